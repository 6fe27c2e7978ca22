package io.calrivel.docscanner.combiner;

import android.graphics.Rect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How pages sit on one sheet: each slot is left, top, right, bottom as fractions of the sheet.
 */
public class CombineStyle implements Serializable {
    public String name;
    public float[][] slots;

    public List<Rect> getCorners(int width, int height) {
        List<Rect> rects = new ArrayList<>();
        for (float[] slot : slots) {
            rects.add(new Rect(Math.round(slot[0] * width), Math.round(slot[1] * height),
                    Math.round(slot[2] * width), Math.round(slot[3] * height)));
        }
        return rects;
    }
}
