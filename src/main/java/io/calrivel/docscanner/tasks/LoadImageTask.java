/*
 * Decodes an image file into a mutable bitmap on a background thread and turns it upright
 * according to its EXIF orientation. The result, or null on failure or cancellation, goes to a
 * listener on the UI thread. decodeOriented is static and can also be called on its own.
 */
package io.calrivel.docscanner.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.media.ExifInterface;

import java.io.IOException;

public class LoadImageTask extends ProgressTask<String, Void, Bitmap> {
  private LoadListener listener;

  @Override
  protected Bitmap doInBackground(String... strs) {
    return decodeBitmap(strs);
  }

  @Override
  protected void onPostExecute(Bitmap bitmap) {
    deliverResult(bitmap);
  }

  public LoadImageTask(Context context, LoadListener listener) {
    super(context, "Loading...");
    this.listener = listener;
  }

  /**
   * No progress dialog is created, so getContext returns null for this task.
   */
  public LoadImageTask(LoadListener listener) {
    this.listener = listener;
  }

  /**
   * Clearing the listener before cancelling means the null result from the cancel path is
   * delivered to no one.
   */
  public void setListener(LoadListener listener) {
    this.listener = listener;
    if (listener == null) {
      cancel(true);
    }
  }

  protected Bitmap decodeBitmap(String... paths) {
    try {
      Bitmap bitmap = decodeOriented(paths[0]);
      if (bitmap == null) {
        return null;
      }
      // A large decode can finish after cancellation; in that case the bitmap is freed here
      // instead of being returned.
      if (isCancelled()) {
        bitmap.recycle();
        return null;
      }
      return bitmap;
    } catch (Throwable e) {
      e.printStackTrace();
      return null;
    }
  }

  protected void deliverResult(Bitmap bitmap) {
    super.onPostExecute(bitmap);
    if (listener != null) {
      listener.onComplete(bitmap);
    }
    listener = null;
  }

  public static Bitmap decodeOriented(String path) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inMutable = true;
    Bitmap bitmap = BitmapFactory.decodeFile(path, options);
    if (bitmap == null) {
      return null;
    }

    try {
      // Rotate the decoded image upright according to its EXIF orientation
      ExifInterface exifInterface = new ExifInterface(path);
      // A missing tag reads as normal. Flipped or transposed orientations also leave the angle at
      // 0, so those images are not rotated.
      int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      int angle = 0;

      if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
        angle = 90;
      } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
        angle = 180;
      } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
        angle = 270;
      }

      if (angle != 0) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // For 90 and 270 degrees the copy's width and height are swapped. The original is recycled
        // only after the rotated copy exists.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        Runtime.getRuntime().gc();

        bitmap = rotated;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    return bitmap;
  }

  public interface LoadListener {
    void onComplete(Bitmap bitmap);
  }
}
