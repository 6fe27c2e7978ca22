/*
 * Saves scanned pages in the background, either as one image file or as a PDF, then reports the
 * outcome with a toast. doInBackground hands the pages to save, which picks the PDF or image path
 * from asPdf. onPostExecute hands the result to showResult, which bumps the unread-files badge
 * only on success. Both save paths poll isCancelled after the costly rendering and turn a cancel
 * into an IOException, so save reports failure. Output goes to FileUtils.getPublicDir under
 * fileName plus an extension chosen from the format and quality.
 */
package io.calrivel.docscanner.combiner;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.widget.Toast;

import io.calrivel.docscanner.tasks.ProgressTask;
import io.calrivel.docscanner.utils.FileUtils;
import io.calrivel.docscanner.utils.UnreadFilesBadge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class SaveDocumentTask extends ProgressTask<ScannedPages, Void, Boolean> {
    /**
     * Target size in pixels; the PDF path converts it to points through toPoints.
     */
    private int pageWidth, pageHeight;
    private String fileName;
    private boolean asPdf;
    /**
     * Percent from 0 to 100: a JPEG quality for images and a downscale factor for PDF pages; 100
     * selects PNG or no scaling.
     */
    private int quality;

    SaveDocumentTask(Context context, String title, String fileName, int pageWidth, int pageHeight, int quality, boolean asPdf) {
        super(context, title);
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.fileName = fileName;
        this.asPdf = asPdf;
        this.quality = quality;
    }

    /**
     * Returns false on any exception, including the IOException thrown on cancel, and otherwise
     * true unless a cancel arrived meanwhile.
     */
    protected Boolean save(ScannedPages... params) {
        try {
            ScannedPages scannedPages = params[0];
            if (asPdf) {
                savePdf(scannedPages);
            } else {
                saveImage(scannedPages);
            }
            return !isCancelled();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null result returns before the base handler runs, so no badge and no toast follow.
     */
    protected void showResult(Boolean success) {
        if (success == null) {
            return;
        }
        Context context = getContext();
        super.onPostExecute(success);
        if (success)
            UnreadFilesBadge.getInstance().incrementUnread(context);
        Toast.makeText(context,
                (asPdf ? "PDF" : "Image") + (success ? " saved." : " saving failed."), Toast.LENGTH_SHORT).show();
    }

    /**
     * All pages are rendered into one bitmap at pageWidth by pageHeight, then compressed; for
     * example quality 80 writes fileName.jpg as JPEG at 80, and quality 100 writes fileName.png.
     */
    private void saveImage(ScannedPages scannedPages) throws IOException {
        Bitmap bitmap = scannedPages.render(pageWidth, pageHeight, false, 1.0f);
        if (isCancelled()) {
            bitmap.recycle();
            throw new IOException("Cancelled.");
        }
        Context context = getContext();
        File pic = new File(FileUtils.getPublicDir(),
                fileName + (quality == 100 ? ".png" : ".jpg"));
        FileOutputStream out = new FileOutputStream(pic);
        bitmap.compress(quality == 100 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
        bitmap.recycle();
        out.close();
        FileUtils.scanMediaFile(context, pic);
        Runtime.getRuntime().gc();
    }

    // Scales a 300 dpi pixel size to 72 dpi PDF points.
    private static int toPoints(int value) {
        // For example 2480 px gives 2480 * 72 / 300 = 595.2, rounded to 595 points, and 3508 px
        // gives 841.92, rounded to 842.
        return Math.round(value * 72f / 300f);
    }

    @TargetApi(19)
    private void savePdf(ScannedPages scannedPages) throws IOException {
        // Every scanned page is drawn onto this one PDF page, each placed in the rectangle that
        // getRect returns for it.
        PdfDocument pdf = new PdfDocument();
        PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(
                toPoints(pageWidth), toPoints(pageHeight), 0).create();
        PdfDocument.Page page = pdf.startPage(info);
        Canvas canvas = page.getCanvas();
        for (int i = 0; i < scannedPages.getPageCount(); i++) {
            Bitmap bitmap = scannedPages.renderPage(i, false);
            // Quality below 100 shrinks each page bitmap before drawing; for example quality 50
            // turns a 2480 px wide page into 1240 px.
            if (quality != 100) {
                int scaledWidth = Math.round(bitmap.getWidth() * quality / 100f);
                int scaledHeight = Math.round(bitmap.getHeight() * quality / 100f);
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                // createScaledBitmap can hand back the source itself when the size is unchanged,
                // so the source is recycled only when a new bitmap came back.
                if (!resized.equals(bitmap)) {
                    bitmap.recycle();
                }
                bitmap = resized;
            }
            // On cancel the bitmap and document are released before throwing, so no PDF file is
            // written.
            if (isCancelled()) {
                bitmap.recycle();
                pdf.close();
                throw new IOException("Cancelled.");
            }
            // getRect is given the canvas size, which is in points, and the margin is converted to
            // points to match.
            CornerDrawer.draw(canvas, bitmap, scannedPages.getRect(i, canvas.getWidth(), canvas.getHeight()),
                    toPoints(scannedPages.getMargin()));
            bitmap.recycle();
            Runtime.getRuntime().gc();
        }
        pdf.finishPage(page);
        File pdfFile = new File(FileUtils.getPublicDir(), fileName + ".pdf");
        try (FileOutputStream out = new FileOutputStream(pdfFile)) {
            pdf.writeTo(out);
        } finally {
            pdf.close();
        }
    }


    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    @Override
    protected Boolean doInBackground(ScannedPages... pages) {
        return save(pages);
    }
}
