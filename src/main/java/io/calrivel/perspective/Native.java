package io.calrivel.perspective;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class Native {
    private native static float[] getPoints(Bitmap bitmap);
    public native static Bitmap cropBitmap(Bitmap src, float[] coordinates);

    static {
        // Must run before any native method is called, so it sits in the static initializer.
        System.loadLibrary("rect_detect");
    }

    /**
     * Get the corners detected by the native library, ordered by quadrant
     *
     * @param src bitmap to search
     * @return corner points rounded to whole pixels
     */
    public static List<Point> detectCorners(Bitmap src) {
        // sortQuadrants returns null if the native result is null or not 8 floats: no corners.
        List<PointF> floatPts = sortQuadrants(getPoints(src));
        if (floatPts == null) return null;
        List<Point> pts = new ArrayList<>();
        for (PointF p : floatPts) {
            // Math.round rounds halves up, e.g. 2.5 becomes 3 and -2.5 becomes -2.
            pts.add(new Point(Math.round(p.x), Math.round(p.y)));
        }
        return pts;
    }

    /**
     * Order the points of a Quad
     * describing a polygon starting from the top left to the bottom left
     * in a counter-clockwise ordering.
     *
     * @param src Src points to be sorted
     * @return Sorted points
     */
    public static List<PointF> orderPoints(List<PointF> src) {
        // Description of the points placement
        /**        P0            P3
         *               ____
         *              /    \
         *             /      \
         *        P1  /________ \   P2
         */
        if (src == null || src.size() != 4) return src;
        float[] baseCoordinates = new float[8];
        for (int x = 0; x < 8; x += 2) {
            PointF p = src.get(x / 2);
            baseCoordinates[x] = p.x;
            baseCoordinates[x + 1] = p.y;
        }
        return sortQuadrants(baseCoordinates);
    }

    /**
     * Return a list of PointFs from the given coordinates.
     * Points are listed in a counter-clockwise order from the top left
     * if the coordinates belong in one quadrant each.
     *
     * @param coordinates in format [x1,y1,x2,y2,x3,y3,x4,y4]
     * @return sorted list of points
     */
    private static List<PointF> sortQuadrants(float[] coordinates) {
        if (coordinates == null || coordinates.length != 8) return null;
        float avgX = 0;
        float avgY = 0;
        // Calculate the average center of the coordinates
        for (int c = 0; c < 8; c += 2) {
            avgX += coordinates[c];
            avgY += coordinates[c + 1];
        }
        // Centroid of the four corners, e.g. x values 0, 0, 10, 10 give avgX 5.
        avgX /= 4f;
        avgY /= 4f;
        // Allocate points to their respective sections 0,1,2,3
        SparseArray<PointF> sortedMap = new SparseArray<>(4);
        for (int c = 0; c < 8; c += 2) {
            PointF current = new PointF(coordinates[c], coordinates[c + 1]);
            // Strict comparisons: a point exactly on avgX or avgY matches no branch and is dropped
            // from the map.
            if (current.x < avgX && current.y < avgY) {
                sortedMap.put(0, current);
            } else if (current.x < avgX && current.y > avgY) {
                sortedMap.put(1, current);
            } else if (current.x > avgX && current.y > avgY) {
                sortedMap.put(2, current);
            } else if (current.x > avgX && current.y < avgY) {
                sortedMap.put(3, current);
            }
        }
        List<PointF> sortedPoints = new ArrayList<>(4);
        // Only when each of the four points lands in a different quadrant is the P0..P3 order
        // used; a point on a centre line, or two points in one quadrant, leaves fewer than four
        // keys.
        if (sortedMap.size() == 4) {
            for (int c = 0; c < 4; c++) {
                sortedPoints.add(sortedMap.get(c));
            }
        } else {
            // Fallback keeps the input order unchanged, so callers cannot rely on the
            // counter-clockwise ordering.
            for (int c = 0; c < 8; c += 2) {
                PointF currentPoint = new PointF(coordinates[c], coordinates[c + 1]);
                sortedPoints.add(currentPoint);
            }
        }
        return sortedPoints;
    }
}
