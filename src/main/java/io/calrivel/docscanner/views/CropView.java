/*
 * Shows a bitmap fitted into the view, draws a dashed four-sided outline with round handles over
 * it, and lets a touch drag the handle nearest to it. Corners are held in view pixels.
 * getCornerPoints and setCornerPoints convert them to and from bitmap pixels through the inherited
 * offset and scale, which hold only after FittedBitmapView.computeLayout has run for the current
 * bitmap and size. detectCorners hands the bitmap to a DetectTask, and its onDetected callback
 * replaces the corners with detected points clamped inside the bitmap. When a drag ends, the
 * corner list is replaced by the one Native.orderPoints returns.
 */
package io.calrivel.docscanner.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import io.calrivel.docscanner.tasks.DetectTask;
import io.calrivel.perspective.Native;

import java.util.ArrayList;
import java.util.List;

/**
 * View that lets the user drag the four crop corners over a fitted bitmap
 */
public class CropView extends FittedBitmapView implements DetectTask.DetectListener {

    private Paint blackDashPaint;
    private Paint whiteDashPaint;
    private Paint cornerPaint;

    private List<PointF> corners = new ArrayList<>();
    /**
     * Refers to an element of corners, so setting it moves that corner in place without rebuilding
     * the list.
     */
    private PointF draggedPoint;

    private Path path;
    /**
     * Pixel size of the platform app icon, read lazily by dpToPixels; -1 means it has not been
     * read yet.
     */
    private int iconSize = -1;

    public CropView(Context context) {
        super(context);
        initPaints();
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        blackDashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackDashPaint.setStrokeWidth(dpToPixels(1));
        blackDashPaint.setColor(Color.BLACK);
        blackDashPaint.setStyle(Paint.Style.STROKE);

        // Copied before the dash effects are set, so the corner circles keep a solid stroke of the
        // same width.
        cornerPaint = new Paint(blackDashPaint);
        cornerPaint.setColor(Color.BLUE);

        whiteDashPaint = new Paint(blackDashPaint);
        whiteDashPaint.setColor(Color.WHITE);

        float dashLen = dpToPixels(2);
        blackDashPaint.setPathEffect(new DashPathEffect(new float[]{dashLen, dashLen}, 0));
        // The white pattern is shifted by one dash length, so its dashes fall in the black
        // pattern's gaps and the outline alternates black and white, which keeps it visible on
        // both light and dark images.
        whiteDashPaint.setPathEffect(new DashPathEffect(new float[]{dashLen, dashLen}, dashLen));

        path = new Path();
        // Four fixed starting corners in view pixels give an outline to draw until detection or
        // setCornerPoints replaces them.
        corners.add(new PointF(3, 100));
        corners.add(new PointF(290, 19));
        corners.add(new PointF(430, 142));
        corners.add(new PointF(99, 305));
    }

    /**
     * Scales by the app icon size over 48: with a 96 px icon, dpToPixels(7) gives round(96 / 48 *
     * 7) = 14.
     */
    private int dpToPixels(float dp) {
        if (iconSize == -1) {
            iconSize = getContext().getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        }
        return Math.round(iconSize / 48f * dp);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Corners are kept in view pixels, so they are carried over the new layout in bitmap pixels.
        float[] points = bitmapRect == null || corners.size() < 4 ? null : getCornerPoints();
        // super resets bitmapRect to null, so computeLayout below rebuilds offset and scale for
        // the new size before the saved bitmap-pixel corners are mapped back; setCornerPoints
        // ignores the null array saved when there was no layout or fewer than four corners.
        super.onSizeChanged(w, h, oldw, oldh);
        computeLayout();
        setCornerPoints(points);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap == null) {
            return;
        }

        // draw the bitmap
        canvas.drawBitmap(bitmap, bitmapRect, displayRect, paint);

        // draw overlay
        drawOverlay(canvas);
    }

    private void drawOverlay(Canvas canvas) {
        path.reset();
        if (corners.isEmpty()) {
            return;
        }
        // The path joins the corners in list order and closes back to the first one, so the
        // outline depends on the order the list holds.
        path.moveTo(corners.get(0).x, corners.get(0).y);
        for (PointF point : corners) {
            path.lineTo(point.x, point.y);
        }
        path.close();

        // draw lines twice for contrast
        canvas.drawPath(path, blackDashPaint);
        canvas.drawPath(path, whiteDashPaint);

        // draw the corner points
        for (int i = 0; i < corners.size(); i++) {
            PointF pt = corners.get(i);
            float radius = dpToPixels(7);
            canvas.drawCircle(pt.x, pt.y,
                    radius,
                    cornerPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Without a bitmap the event is left unconsumed; otherwise returning true keeps the
        // following move and up events coming to this view.
        if (bitmap == null) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        // ACTION_MOVE moves nothing while draggedPoint is null, as after a down on an empty corner
        // list.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Any touch picks a corner, however far away it is, because findNearestCorner
                // applies no distance limit.
                draggedPoint = findNearestCorner(x, y);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (draggedPoint == null) {
                    break;
                }
                draggedPoint.set(x, y);
                // Keeps the dragged corner within the displayed bitmap even when the finger leaves
                // it.
                clampToBitmap(draggedPoint);
                break;
            }
            case MotionEvent.ACTION_UP: {
                // The list returned by Native.orderPoints replaces corners, so later draws and
                // getCornerPoints use its order.
                corners = Native.orderPoints(corners);
                break;
            }
        }

        invalidate();
        return true;
    }

    /**
     * Converts the point to bitmap pixels, clamps each axis to 0..width or 0..height, and maps a
     * clamped axis back to view pixels; the point is edited in place and also returned. With
     * offsetX 0, scaleX 1.25 and a 1000 px wide bitmap, view x 900 maps to 1125, is clamped to
     * 1000 and comes back as 800.
     */
    private PointF clampToBitmap(PointF point) {

        // clamp points withing the drawn bitmap
        float x = point.x;
        float y = point.y;

        float bitmapX = toBitmapX(x);
        float bitmapY = toBitmapY(y);

        if (bitmapX < 0) {
            x = toViewX(0);
        } else if (bitmapX > bitmap.getWidth()) {
            x = toViewX(bitmap.getWidth());
        }

        if (bitmapY < 0) {
            y = toViewY(0);
        } else if (bitmapY > bitmap.getHeight()) {
            y = toViewY(bitmap.getHeight());
        }

        point.set(x, y);
        return point;
    }

    private PointF findNearestCorner(float x, float y) {
        if (corners.isEmpty()) {
            return null;
        }
        PointF nearest = corners.get(0);
        float dist = squaredDistance(nearest.x, nearest.y, x, y);
        for (PointF pt : corners) {
            float tmpDist = squaredDistance(pt.x, pt.y, x, y);
            // The strict comparison keeps the earliest corner on a tie. Squared distances sort the
            // same way as real distances, so no square root is needed.
            if (tmpDist < dist) {
                nearest = pt;
                dist = tmpDist;
            }
        }
        return nearest;
    }

    /**
     * Returns x0, y0 … x3, y3 in bitmap pixels for the first four corners, or eight zeros when
     * fewer than four are held.
     */
    public float[] getCornerPoints() {
        float[] result = new float[8];

        if (corners.size() < 4) {
            return result;
        }
        for (int i = 0; i < 8; i += 2) {
            float x = corners.get(i / 2).x;
            float y = corners.get(i / 2).y;
            result[i] = toBitmapX(x);
            result[i + 1] = toBitmapY(y);
        }


        return result;
    }

    /**
     * sets the corner points of the view from bitmap coordinates
     */
    public void setCornerPoints(float[] points) {

        // An array of any other length is ignored and the corners stay as they are; unlike the
        // points from onDetected, these are not clamped.
        if (points == null || points.length != 8) {
            return;
        }

        corners.clear();
        for (int i = 0; i < 4; i++) {
            float x = toViewX(points[2 * i]);
            float y = toViewY(points[2 * i + 1]);
            corners.add(new PointF(x, y));
        }

        invalidate();
    }

    // detection

    public void detectCorners() {
        if (bitmap == null) {
            return;
        }
        // DetectTask reports its result back through onDetected on this view.
        new DetectTask(getContext(), this).execute(bitmap);
    }

    @Override
    public void onDetected(List<Point> points) {
        // A null result keeps the current corners. Otherwise each reported point, given in bitmap
        // pixels, is mapped to view pixels and clamped, and the list takes as many corners as were
        // reported.
        if (points == null) {
            return;
        }
        corners.clear();
        for (Point pt : points) {
            float x = toViewX(pt.x);
            float y = toViewY(pt.y);
            PointF point = new PointF(x, y);
            clampToBitmap(point);

            corners.add(point);
        }

        invalidate();
    }

    private float squaredDistance(float x1, float y1, float x2, float y2) {
        return (y2 - y1) * (y2 - y1) + (x2 - x1) * (x2 - x1);
    }

}
