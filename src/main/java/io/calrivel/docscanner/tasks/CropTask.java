/*
 * Crops a bitmap to the quadrilateral in an eight-float corner array (x and y for four points)
 * with native code on a background thread, then hands the result to a listener on the UI thread.
 * The context constructor shows a progress dialog. The other constructor shows none and first
 * rotates the corner order in place. A null result reaches the listener on failure or
 * cancellation.
 */
package io.calrivel.docscanner.tasks;

import android.content.Context;
import android.graphics.Bitmap;

import io.calrivel.perspective.Native;

public class CropTask extends ProgressTask<Bitmap, Void, Bitmap> {
  private final float[] corners;
  private CropListener listener;

  @Override
  protected Bitmap doInBackground(Bitmap... bitmaps) {
    return cropImage(bitmaps);
  }

  @Override
  protected void onPostExecute(Bitmap bitmap) {
    deliverResult(bitmap);
  }

  public CropTask(Context context, float[] corners, CropListener listener) {
    super(context, "Cropping...");
    this.corners = corners;
    this.listener = listener;

  }

  public CropTask(float[] corners, int rotation, CropListener listener) {
    // The caller's array is changed in place, not copied.
    rotateCorners(corners, rotation);
    this.corners = corners;
    this.listener = listener;
  }

  // Shifts the four corner points by one position for every 90 degrees of rotation
  public static void rotateCorners(float[] corners, int rotation) {
    // Worked example: a rotation of 180 gives count 2, so points 0, 1, 2, 3 become 2, 3, 0, 1. A
    // rotation of 450 shifts once, 100 rounds down to one shift, and negative values shift zero
    // times.
    rotation %= 360;
    int count = rotation / 90;
    for (int i = 0; i < count; i++) {
      float x0 = corners[0];
      float y0 = corners[1];
      corners[0] = corners[2];
      corners[1] = corners[3];
      corners[2] = corners[4];
      corners[3] = corners[5];
      corners[4] = corners[6];
      corners[5] = corners[7];
      corners[6] = x0;
      corners[7] = y0;
    }
  }

  /**
   * Passing null cancels the task, and the cancel path then finds no listener to call.
   */
  public void setListener(CropListener listener) {
    this.listener = listener;
    if (listener == null) {
      cancel(true);
    }
  }

  protected Bitmap cropImage(Bitmap... bitmaps) {
    try {
      Bitmap bitmap = Native.cropBitmap(bitmaps[0], corners);
      // If the task was cancelled while the native crop ran, the new bitmap is freed rather than
      // delivered.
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
      listener.onFinish(bitmap);
    }
    // Clearing the listener means it is called at most once.
    listener = null;
  }

  public interface CropListener {
    void onFinish(Bitmap result);
  }

}
