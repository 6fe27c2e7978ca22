package io.calrivel.docscanner.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {
    private static final int THUMBNAIL_SIZE = 512;

    /**
     * Always a new bitmap: the longer side is at most THUMBNAIL_SIZE, turned clockwise by the angle.
     */
    public static Bitmap scaleAndRotate(Bitmap bitmap, int angle) {
        float scale = Math.min(1f, THUMBNAIL_SIZE / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(angle);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap hands back the source itself when nothing changes.
        return result == bitmap ? bitmap.copy(bitmap.getConfig(), true) : result;
    }
}
