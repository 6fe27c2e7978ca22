/*
 * Writes a bitmap as a PNG named fileName into the public directory and asks the media scanner to
 * index it, on a background thread behind a progress dialog. A short message reports success or
 * failure, and the callback receives the result. Nothing is reported when the task was cancelled.
 */
package io.calrivel.docscanner.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import io.calrivel.docscanner.utils.FileUtils;
import io.calrivel.docscanner.utils.FinishCallback;

import java.io.File;
import java.io.FileOutputStream;

public class SaveBitmapTask extends ProgressTask<Bitmap, Void, Boolean> {
  private String fileName;
  private FinishCallback callback;

  @Override
  protected Boolean doInBackground(Bitmap... bitmaps) {
    return saveBitmap(bitmaps);
  }

  @Override
  protected void onPostExecute(Boolean result) {
    deliverResult(result);
  }

  public SaveBitmapTask(Context context, String fileName, FinishCallback callback) {
    super(context, "Saving...");
    this.fileName = fileName;
    this.callback = callback;
  }

  protected Boolean saveBitmap(Bitmap... bitmaps) {
    try {
      Bitmap bitmap = bitmaps[0];
      // An existing file with the same name is overwritten.
      File file = new File(FileUtils.getPublicDir(), fileName + ".png");
      try (FileOutputStream outputStream = new FileOutputStream(file)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
      }

      // This runs on the worker thread while the dialog still exists, so getContext is not null
      // yet.
      FileUtils.scanMediaFile(getContext(), file);

      return true;
    } catch (Throwable e) {
      e.printStackTrace();
      return false;
    }
  }

  protected void deliverResult(Boolean result) {
    // The context must be read before super.onPostExecute clears the dialog. On cancellation the
    // result is null, so no message is shown and the callback is not called.
    Context context = getContext();
    super.onPostExecute(result);
    if (context != null && result != null) {
      String prompt = result ? "Image saved." : "Failed to save image.";
      Toast.makeText(context, prompt, Toast.LENGTH_SHORT).show();

      if (callback != null) {
        callback.onFinish(result);
      }
    }
  }

}
