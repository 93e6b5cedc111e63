/*
 * Checks BitmapBlur with radius 1 on an 8 by 4 picture that is black on the left half and white on
 * the right.
 */
package base.media.image.bitmap;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapBlurTest {

    @Test
    public void blurSoftensASharpEdgeAndLeavesTheSource() {
        Bitmap sharp = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        sharp.eraseColor(Color.BLACK);
        for (int x = 4; x < 8; x++) {
            for (int y = 0; y < 4; y++) {
                sharp.setPixel(x, y, Color.WHITE);
            }
        }
        // Every row is the same, so the column pass keeps the row results.
        Bitmap blurred = BitmapBlur.blur(sharp, 1);
        // Beside the edge: one white pixel of three; farther off the window stays on one side.
        assertEquals(Color.rgb(85, 85, 85), blurred.getPixel(3, 2));
        assertEquals(Color.rgb(170, 170, 170), blurred.getPixel(4, 2));
        assertEquals(Color.BLACK, blurred.getPixel(0, 0));
        assertEquals(Color.WHITE, blurred.getPixel(7, 3));
        // The source still shows its original black, so blur wrote only into its new bitmap.
        assertEquals(Color.BLACK, sharp.getPixel(3, 2));
    }
}
