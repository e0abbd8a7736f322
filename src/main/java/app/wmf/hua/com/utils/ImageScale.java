package app.wmf.hua.com.utils;

import android.graphics.Bitmap;

/**
 * Scales photos before upload.
 */
public class ImageScale {

    /**
     * Returns the bitmap scaled down, aspect ratio kept, so that it fits inside width x height. A
     * bitmap that already fits is returned as it is.
     */
    public static Bitmap createFitBitmap(int width, int height, Bitmap bitmap) {
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        if (srcWidth <= width && srcHeight <= height) {
            return bitmap;
        }
        float scale = Math.min((float) width / srcWidth, (float) height / srcHeight);
        int newWidth = Math.max(1, Math.round(srcWidth * scale));
        int newHeight = Math.max(1, Math.round(srcHeight * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
