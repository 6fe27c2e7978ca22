/*
 * Scales a bitmap to fit inside the view while keeping its aspect ratio, centers it along the axis
 * with spare room, and keeps the offset and scale needed to map between view pixels and bitmap
 * pixels. The layout is computed lazily from onDraw and is rebuilt only after setBitmap or a size
 * change clears bitmapRect. Subclasses draw the bitmap themselves using bitmapRect and
 * displayRect, and convert coordinates with the toBitmap and toView methods.
 */
package io.calrivel.docscanner.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * base class to handle fitting a centered bitmap inside the bounds of a view
 */
public class FittedBitmapView extends View {

    protected Paint paint;
    protected Bitmap bitmap;
    /**
     * Top-left corner of the displayed bitmap in view pixels; after computeLayout one of the two
     * is always 0.
     */
    protected float offsetX = 0;
    protected float offsetY = 0;
    protected int[] location = new int[2];

    /**
     * Bitmap pixels per view pixel on each axis; scale is their average.
     */
    protected float scaleX = 1f;
    protected float scaleY = 1f;
    protected float scale = 1f;

    // the source bitmap rect i.e the whole bitmap (0,0)- (w,h)
    protected Rect bitmapRect;

    // the destination rect in actual screen pixels, calculate to fit the bitmap in the view
    protected Rect displayRect;

    /**
     * Unrounded twin of displayRect, used for the scale factors so rounding does not skew them.
     */
    protected RectF displayRectF;

    public FittedBitmapView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    public FittedBitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    public FittedBitmapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        bitmapRect = null;
        invalidate();
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * bitmapRect is not cleared here; setBitmap clears it when a new bitmap arrives.
     */
    public void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    /**
     * Draws nothing itself; it only makes sure the layout exists before a subclass draws.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        computeLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bitmapRect = null;
    }

    protected void computeLayout() {
        // Runs once per bitmap and size. setBitmap and a size change clear bitmapRect to force a
        // recompute.
        if (bitmap == null || bitmapRect != null) {
            return;
        }
        bitmapRect = new Rect();
        displayRect = new Rect();
        displayRectF = new RectF();

        getLocationInWindow(location);

        float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
        // compute the view rect for the image
        float newWidth;
        float newHeight;
        // A bitmap that is relatively wider than the view fills the full width and is centered
        // vertically; otherwise it fills the height and is centered horizontally. For a 1000x500
        // bitmap in an 800x800 view, ratio 2 >= 1 gives 800x400 at offsetY 200, and scaleX =
        // scaleY = 1000 / 800 = 1.25.
        if (ratio >= (float) getWidth() / getHeight()) {
            newWidth = getWidth();
            newHeight = getWidth() / ratio;
            offsetX = 0;
            offsetY = (getHeight() - newHeight) / 2;
        } else {
            newWidth = ratio * getHeight();
            newHeight = getHeight();
            offsetX = (getWidth() - newWidth) / 2;
            offsetY = 0;
        }

        bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        displayRect.set(Math.round(offsetX), Math.round(offsetY),
                Math.round(offsetX + newWidth),
                Math.round(offsetY + newHeight));
        displayRectF.set(offsetX, offsetY,
                offsetX + newWidth,
                offsetY + newHeight);

        scaleX = (float) bitmapRect.width() / displayRectF.width();
        scaleY = (float) bitmapRect.height() / displayRectF.height();
        scale = (scaleX + scaleY) / 2;

    }

    /**
     * The toBitmap and toView methods invert each other: with offsetY 200 and scaleY 1.25, view y
     * 400 maps to bitmap y (400 - 200) * 1.25 = 250 and back.
     */
    protected float toBitmapX(float x) {
        return (x - offsetX) * scaleX;
    }

    protected float toBitmapY(float y) {
        return (y - offsetY) * scaleY;
    }

    protected float toViewX(float x) {
        return (x / scaleX) + offsetX;
    }

    protected float toViewY(float y) {
        return (y / scaleY) + offsetY;
    }
}
