/*
 * Blurs a bitmap with a separable box filter. blur copies the pixels out, and one boxPass averages
 * them along the rows into a second buffer. A second boxPass averages that buffer down the columns
 * back into the first. The result goes into a new ARGB_8888 bitmap and the source is left as it
 * was.
 */
package base.media.image.bitmap;

import android.graphics.Bitmap;

import java.util.Arrays;

public class BitmapBlur {

    /**
     * A box blur: each channel of each pixel becomes the average over radius pixels either side,
     * first along the rows, then along the columns. Returns a new bitmap.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        int[] rows = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // In the row pass, length is the width, neighbouring pixels are 1 apart and rows start
        // width apart.
        boxPass(pixels, rows, width, height, 1, width, radius);
        // The column pass reads the row results and writes over pixels, whose originals are no
        // longer needed: a column is height long, steps width down and columns start 1 apart.
        boxPass(rows, pixels, height, width, width, 1, radius);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Averages lines of length pixels, step apart within a line and lineStep apart between
     * lines; the window is cut short at the line's ends. The window's sums slide along the line.
     */
    private static void boxPass(int[] in, int[] out, int length, int lines, int step, int lineStep,
                                int radius) {
        int[] sums = new int[4];
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            Arrays.fill(sums, 0);
            // Seeds the window for i = 0, which covers 0 through radius, or the whole line when
            // the line is shorter.
            for (int k = 0; k <= Math.min(length - 1, radius); k++) {
                add(sums, in[start + k * step], 1);
            }
            for (int i = 0; i < length; i++) {
                // Counts the pixels actually inside the window; with radius 1 and length 8, i = 0
                // gives 2 and i = 3 gives 3.
                int count = Math.min(length - 1, i + radius) - Math.max(0, i - radius) + 1;
                int pixel = 0;
                for (int c = 0; c < 4; c++) {
                    // Channel c is byte c counted from the low end, so c = 3 is alpha; each
                    // average is at most 255 and fits its byte.
                    pixel |= (sums[c] / count) << (c * 8);
                }
                out[start + i * step] = pixel;
                // After writing i, the pixel leaving the window is dropped and the one entering is
                // added, so each step costs two adds rather than a full resum.
                if (i - radius >= 0) {
                    add(sums, in[start + (i - radius) * step], -1);
                }
                if (i + radius + 1 < length) {
                    add(sums, in[start + (i + radius + 1) * step], 1);
                }
            }
        }
    }

    private static void add(int[] sums, int pixel, int sign) {
        for (int c = 0; c < 4; c++) {
            // sign is 1 to add a pixel to the window and -1 to take it out.
            sums[c] += sign * ((pixel >>> (c * 8)) & 0xff);
        }
    }
}
