/*
 * Two static helpers turn a source bitmap into notification-sized images, each working on its own.
 * toLargeIcon always crops and then scales to a fixed square. toBigPicture only ever shrinks, and
 * it returns the same object it was given when the image is already small enough.
 */
package app.camera;

import android.graphics.Bitmap;

/**
 * Bitmaps sized for notifications: a square large icon and a bounded big picture.
 */
public class BitmapUtils {
    private static final int LARGE_ICON_SIZE = 256;
    private static final int BIG_PICTURE_MAX_SIDE = 1024;

    /**
     * The centre square of the image, scaled to the large icon size.
     */
    public static Bitmap toLargeIcon(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // The offsets centre the crop. A 400x300 image gives side 300 and origin (50, 0), so 50
        // pixels are trimmed from each horizontal edge.
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                (bitmap.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, LARGE_ICON_SIZE, LARGE_ICON_SIZE, true);
    }

    /**
     * Scaled down in proportion so that its longer side is at most BIG_PICTURE_MAX_SIDE.
     */
    public static Bitmap toBigPicture(Bitmap bitmap) {
        int longerSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longerSide <= BIG_PICTURE_MAX_SIDE) {
            return bitmap;
        }
        // Float division keeps the fractional scale. For example, 2048x1536 gives scale 0.5 and a
        // 1024x768 result, and 3000x1000 gives about 0.341 and 1024x341.
        float scale = (float) BIG_PICTURE_MAX_SIDE / longerSide;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }
}
