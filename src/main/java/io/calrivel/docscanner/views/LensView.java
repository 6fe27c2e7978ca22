/*
 * A LinearLayout that watches touches on their way to its first child. While a single finger is
 * down, it dims the view and draws a 1.5x magnified circle of the area under the finger at the top
 * edge, with a crosshair at the lens center. onInterceptTouchEvent records the touch position,
 * decides whether the lens is visible and moves it sideways. dispatchDraw then renders the child
 * into an offscreen circular bitmap through a matrix and paints that bitmap over the children.
 * When the lens is not shown, the crosshair is drawn at the touch point instead, and the lens
 * bitmap and its clip are fixed in init from a radius of 70 units.
 */
package io.calrivel.docscanner.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import io.calrivel.docscanner.R;

public class LensView extends LinearLayout {
    private Path crossHairPath = new Path();

    private boolean forceHidden = false;
    private boolean multiTouch = false;
    private boolean lensVisible = false;
    /**
     * The modes combine as bits, so 3 draws both the fill and the ring.
     */
    private int crossHairMode = 1; // 0 = none, 1 = fill, 2 = border , 4 = crossHair
    private int viewWidth = 0;

    private float touchX, touchY;
    /**
     * Field initializers run after the superclass constructor, so getContext() is already
     * available here.
     */
    private float crossHairRadius = dpToPixels(5f);

    /**
     * Lens center in view pixels; y stays at radius so the lens touches the top edge, and only x
     * moves between the left and right sides.
     */
    PointF center;
    int diameter; // diameter of lens
    int radius; // radius of lens
    private Paint fillPaint, ringPaint, bitmapPaint, glowPaint;
    final float scale = 1.5f;
    private Path lensPath;
    private Bitmap lensBitmap;
    private Canvas lensCanvas;
    private View childView;
    /**
     * Reused on each draw to map child coordinates into the lens bitmap.
     */
    Matrix matrix = new Matrix();

    public LensView(Context context) {
        super(context);
        init();
    }

    public LensView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LensView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private int dpToPixels(float dp) {
        return Math.round(getContext().getResources().getDimension(R.dimen.one_dp) * dp);
    }

    private void init() {
        radius = dpToPixels(70);
        diameter = 2 * radius;
        center = new PointF(radius, radius);

        // The offscreen bitmap is a square one diameter wide, and the circular clip keeps every
        // draw into it inside the circle.
        lensBitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        lensCanvas = new Canvas(lensBitmap);
        Path clip = new Path();
        clip.addCircle(radius, radius, radius, Path.Direction.CCW);
        lensCanvas.clipPath(clip);

        initPaints();
        // Posted so the width is read after the view has been laid out.
        post(() -> updateViewWidth());
    }

    private void updateViewWidth() {

        viewWidth = getWidth();

        // A zero width falls back to one diameter, which puts the lens at x = radius.
        if (viewWidth == 0) {
            viewWidth = 2 * radius;
        }
        resetPosition();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateViewWidth();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Exceptions thrown while the children draw are printed and swallowed, so the lens and
        // crosshair are still drawn.
        try {
            super.dispatchDraw(canvas);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // With a second finger down or forced hiding, neither the lens nor the crosshair is drawn.
        if (forceHidden || multiTouch) {
            return;
        }

        if (lensVisible && childView != null) {

            // render to lens canvas using matrix
            matrix.reset();
            // Moves the touch point to the bitmap center, then scales by 1.5 about that center: a
            // child point 10 px to the right of the touch lands 15 px to the right of the lens
            // center.
            matrix.postTranslate(-touchX + radius, -touchY + radius); // center the source image
            matrix.postScale(scale, scale, radius, radius);
            lensCanvas.setMatrix(matrix);

            // Gray shows wherever the child does not cover the circle.
            lensCanvas.drawColor(Color.GRAY); // background while drawing
            childView.draw(lensCanvas);

            // draw a dim background
            int color = Color.argb(102, 38, 68, 82);
            canvas.drawColor(color);

            if (lensPath != null) {
                // draw the glow path on both the view canvas and the lens canvas
                canvas.drawPath(lensPath, glowPaint);
                lensCanvas.drawPath(lensPath, glowPaint);
            }
            // draw the lens  on the view canvas
            canvas.drawBitmap(lensBitmap, center.x - radius, 0, bitmapPaint);
            canvas.drawCircle(center.x, center.y, radius, ringPaint);
        }
        float crossHairX;
        float crossHairY;
        float crossHairRadius;

        if (lensVisible) {
            // The crosshair grows by the magnification so it matches the enlarged content.
            crossHairRadius = this.crossHairRadius * scale;
            crossHairX = center.x;
            crossHairY = center.y;
        } else {
            crossHairRadius = this.crossHairRadius;
            crossHairX = touchX;
            crossHairY = touchY;
        }
        if (crossHairMode == 0) {
            return;
        }
        if ((crossHairMode & 1) == 1) {
            canvas.drawCircle(crossHairX, crossHairY, crossHairRadius, fillPaint);
        }
        if ((crossHairMode & 2) == 2) {
            canvas.drawCircle(crossHairX, crossHairY, crossHairRadius, ringPaint);
        }
        if ((crossHairMode & 4) == 4) {
            // draw the crosshair
            crossHairPath.reset();
            // Arm lengths are raw pixels, running from 4 to 10 px off the center, not converted
            // from dp.
            crossHairPath.moveTo(crossHairX - 10, crossHairY);
            crossHairPath.lineTo(crossHairX - 4, crossHairY);
            crossHairPath.moveTo(crossHairX + 4, crossHairY);
            crossHairPath.lineTo(crossHairX + 10, crossHairY);
            crossHairPath.moveTo(crossHairX, crossHairY - 10);
            crossHairPath.lineTo(crossHairX, crossHairY - 4);
            crossHairPath.moveTo(crossHairX, crossHairY + 4);
            crossHairPath.lineTo(crossHairX, crossHairY + 10);
            canvas.drawPath(crossHairPath, ringPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // track the touch before it reaches the child so the lens follows it
        multiTouch = ev.getPointerCount() > 1;
        touchX = ev.getX();
        touchY = ev.getY();
        adjustPosition();
        // Pointer-down and pointer-up actions match no case and leave visibility as it was.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                lensVisible = true;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                lensVisible = false;
                break;
            }
        }

        invalidate();
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean redraw = lensVisible;
        lensVisible = false;
        if (redraw) {
            invalidate();
        }
        return true;
    }


    /**
     * Example with radius 140 px, diameter 280 and viewWidth 1080: a touch at (100, 200) puts the
     * lens center at x 940, a touch at (900, 200) puts it at x 140, and a touch at (500, 200) or
     * any touch with y above 280 leaves it where it was.
     */
    private void adjustPosition() {
        // only move the lens aside when the touch is near the top edge
        if (touchY > diameter) {
            return;
        }

        if (touchX < diameter) {
            center.x = viewWidth - radius;
        } else if (touchX + diameter > viewWidth) {
            center.x = radius;
        }
    }

    private void resetPosition() {
        center.x = viewWidth - radius;
        center.y = radius;
    }

    public void setForceHideEveryThing(boolean forceHideEveryThing) {
        if (forceHideEveryThing == forceHidden) {
            return;
        }
        forceHidden = forceHideEveryThing;
        invalidate();
    }

    public void setCrossHairMode(int mode) {
        if (crossHairMode != mode) {
            crossHairMode = mode;
            invalidate();
        }
    }

    /**
     * Does not invalidate, so the change shows on the next redraw.
     */
    public void setShowLens(boolean showLens) {
        lensVisible = showLens;
    }

    public void setCrossHairRadius(float radius) {
        // Values below 1 are raised to 1.
        crossHairRadius = radius < 1 ? 1 : radius;
        invalidate();
    }

    private void initPaints() {
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeWidth(dpToPixels(15));
        glowPaint.setColor(Color.argb(80, 200, 200, 200));
        glowPaint.setStrokeCap(Paint.Cap.ROUND);
        glowPaint.setStrokeJoin(Paint.Join.ROUND);
        glowPaint.setMaskFilter(new BlurMaskFilter(dpToPixels(5), BlurMaskFilter.Blur.NORMAL));

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(dpToPixels(1.5f));
        ringPaint.setShadowLayer(1, 0, 0, Color.DKGRAY);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(90, 255, 255, 255));
    }

    /**
     * The other addView overloads of ViewGroup route through this one, so the first child added,
     * however it is added, is the one drawn in the lens; later children never appear in it.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        if (childView == null) {
            childView = child;
        }
    }
}
