package io.calrivel.docscanner.combiner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import io.calrivel.docscanner.model.ScanPage;
import io.calrivel.docscanner.model.ScannedData;
import io.calrivel.docscanner.tasks.CropTask;
import io.calrivel.docscanner.tasks.LoadImageTask;
import io.calrivel.perspective.Native;

import java.util.List;

/**
 * The pages to combine and the style that places them on the sheet.
 */
public class ScannedPages {
    // Space around each page, in pixels of a 300 dpi sheet.
    private static final int MARGIN = 40;

    private final List<ScanPage> pages;
    private final CombineStyle style;

    public ScannedPages(List<ScanPage> pages, CombineStyle style) {
        this.pages = pages;
        this.style = style;
    }

    /**
     * Pages beyond the style's slots are left out.
     */
    public int getPageCount() {
        return Math.min(pages.size(), style.slots.length);
    }

    /**
     * The page's original warped by its points and rotation, or its thumbnail for a preview.
     */
    public Bitmap renderPage(int i, boolean preview) {
        ScanPage page = pages.get(i);
        if (preview) {
            return LoadImageTask.decodeOriented(page.getThumbFile().getAbsolutePath());
        }
        Bitmap original = LoadImageTask.decodeOriented(page.getOriginalFile().getAbsolutePath());
        if (original == null) {
            return null;
        }
        ScannedData data = page.getScannedData();
        float[] points = data.getPoints();
        CropTask.rotateCorners(points, data.rotation);
        Bitmap warped = Native.cropBitmap(original, points);
        original.recycle();
        return warped;
    }

    public Rect getRect(int i, int width, int height) {
        return style.getCorners(width, height).get(i);
    }

    public int getMargin() {
        return MARGIN;
    }

    /**
     * All pages drawn into their slots on a white sheet of width x height scaled by scale.
     */
    public Bitmap render(int width, int height, boolean preview, float scale) {
        int sheetWidth = Math.round(width * scale);
        int sheetHeight = Math.round(height * scale);
        Bitmap sheet = Bitmap.createBitmap(sheetWidth, sheetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sheet);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < getPageCount(); i++) {
            Bitmap page = renderPage(i, preview);
            if (page != null) {
                CornerDrawer.draw(canvas, page, getRect(i, sheetWidth, sheetHeight), Math.round(MARGIN * scale));
                page.recycle();
            }
        }
        return sheet;
    }
}
