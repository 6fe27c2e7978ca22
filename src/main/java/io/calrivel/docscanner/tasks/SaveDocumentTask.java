/*
 * Saves one scanned page into a scan folder on a background thread: a scaled, rotated JPEG of the
 * bitmap, a copy of the original image file, and a data file holding the corners and rotation.
 * That data file is then attached to the page. Any exception along the way makes the result false.
 * Reporting works as in the bitmap save task, but the messages come from string resources.
 */
package io.calrivel.docscanner.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import io.calrivel.docscanner.R;
import io.calrivel.docscanner.model.ScanFolder;
import io.calrivel.docscanner.model.ScanPage;
import io.calrivel.docscanner.model.ScannedData;
import io.calrivel.docscanner.utils.BitmapUtils;
import io.calrivel.docscanner.utils.FileUtils;
import io.calrivel.docscanner.utils.FinishCallback;
import io.calrivel.docscanner.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

public class SaveDocumentTask extends ProgressTask<Bitmap, Void, Boolean> {
  private String dirName;
  private float[] corners;
  private FinishCallback callback;
  private String imagePath;
  private int rotation;
  private ScanFolder scanRoot;

  @Override
  protected Boolean doInBackground(Bitmap... bitmaps) {
    return saveInBackground(bitmaps);
  }

  @Override
  protected void onPostExecute(Boolean result) {
    deliverResult(result);
  }

  public SaveDocumentTask(Context context, ScanFolder scanRoot, String imagePath,
                          float[] corners, int rotation, String dirName, FinishCallback callback) {
    super(context, "Saving...");
    this.scanRoot = scanRoot;
    this.corners = corners;
    this.imagePath = imagePath;
    this.rotation = rotation;
    this.dirName = dirName;
    this.callback = callback;
  }

  protected Boolean saveInBackground(Bitmap... bitmaps) {
    try {
      Bitmap bitmap = bitmaps[0];
      writeDocument(bitmap);

      return true;
    } catch (Throwable e) {
      e.printStackTrace();
      return false;
    }
  }

  protected void deliverResult(Boolean result) {
    Context context = getContext();
    super.onPostExecute(result);
    if (context != null && result != null) {
      String prompt = context.getString(result ? R.string.image_saved : R.string.failed_to_save_image);
      Toast.makeText(context, prompt, Toast.LENGTH_SHORT).show();

      if (callback != null) {
        callback.onFinish(result);
      }
    }
  }

  private void writeDocument(Bitmap bitmap) throws Exception {
    // With no folder given, a new one is created under the hidden directory and named by the
    // current date and time.
    if (scanRoot == null) {
      scanRoot = new ScanFolder(new File(FileUtils.getHiddenDir(), FileUtils.currentDateTime()));
    }
    ScanPage scanPage = new ScanPage(new File(scanRoot.getDir(), dirName));

    // The bitmap recycled after the JPEG is written is the one scaleAndRotate returns.
    bitmap = BitmapUtils.scaleAndRotate(bitmap, rotation);
    File dir = scanPage.getDir();
    // The exists check keeps an existing directory from counting as a failure, because mkdirs
    // returns false when nothing was created.
    if (!dir.exists() && !dir.mkdirs()) {
      throw new Exception("Cannot create dir.");
    }

    File file = new File(dir, ScanPage.THUMBNAIL);
    try (FileOutputStream outputStream = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
    }
    bitmap.recycle();

    File originalImageFile = new File(dir, ScanPage.ORIGINAL_FILE);
    // The unchanged original is kept next to the corners and rotation written below, so the page
    // keeps its uncropped source.
    IoUtils.copyFile(new File(imagePath), originalImageFile);

    // getContext is still set here because this constructor always creates the dialog and it is
    // cleared only after this method finishes.
    File dataFile = FileUtils.createImageFile(getContext());
    try (FileWriter writer = new FileWriter(dataFile)) {
      writer.write(ScannedData.getFileDataStr(corners, rotation));
    }

    // The page is linked to its data only after every file write has succeeded; a failure earlier
    // leaves it unlinked.
    scanPage.setScannedData(new ScannedData(dataFile));
  }
}
