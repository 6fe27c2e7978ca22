package io.calrivel.docscanner.combiner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class CornerDrawer {

    /**
     * Draws the bitmap as large as fits inside the rect less the margin, aspect kept, centred.
     */
    public static void draw(Canvas canvas, Bitmap bitmap, Rect rect, int margin) {
        float width = rect.width() - 2f * margin;
        float height = rect.height() - 2f * margin;
        if (width <= 0 || height <= 0) {
            return;
        }
        float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        float drawnWidth = bitmap.getWidth() * scale;
        float drawnHeight = bitmap.getHeight() * scale;
        float left = rect.left + margin + (width - drawnWidth) / 2;
        float top = rect.top + margin + (height - drawnHeight) / 2;
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + drawnWidth, top + drawnHeight),
                new Paint(Paint.FILTER_BITMAP_FLAG));
    }
}
