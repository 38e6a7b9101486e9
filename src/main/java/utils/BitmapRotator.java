/*
 * Static helpers that return either a new bitmap or the very bitmap passed in. The no-op cases
 * hand back the same object, so callers must not treat the result as a copy.
 */
package utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

/** Turns bitmaps upright by their EXIF orientation, and shrinks them to thumbnails. */
public class BitmapRotator {

    public static Bitmap rotate(Bitmap bitmap, ExifInterface exif) {
        int degrees = exif.getRotationDegrees();
        if (degrees == 0 && !exif.isFlipped()) {
            return bitmap;
        }
        // ExifInterface gives the rotation that follows a horizontal flip
        Matrix matrix = new Matrix();
        // postScale and postRotate append in order, so the mirror is applied before the turn. For
        // example, flipped with 90 degrees mirrors horizontally, then turns 90 degrees.
        if (exif.isFlipped()) {
            matrix.postScale(-1, 1);
        }
        matrix.postRotate(degrees);
        // createBitmap sizes the output from the transformed bounds, so a 90-degree turn swaps
        // width and height. Passing true filters the resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Longest side at most size pixels, aspect kept. */
    public static Bitmap thumbnail(Bitmap bitmap, int size) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= size) {
            return bitmap;
        }
        // For example, 4000x3000 with size 400 gives ratio 0.1 and a result of 400x300. Math.max
        // keeps a thin side from rounding to zero: 4000x3 gives 400x1.
        double ratio = size / (double) longest;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, (int) Math.round(bitmap.getHeight() * ratio)), true);
    }
}
