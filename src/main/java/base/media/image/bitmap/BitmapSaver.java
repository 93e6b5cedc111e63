/*
 * Writes a bitmap to a file as JPEG at quality 90, turning any failure into false.
 */
package base.media.image.bitmap;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapSaver {

    /**
     * Writes the bitmap as JPEG; false on any failure.
     */
    public static boolean save(Bitmap bitmap, File file) {
        // try-with-resources closes the stream on every path, including when compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return false;
        }
    }
}
