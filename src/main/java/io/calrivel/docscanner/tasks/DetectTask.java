/*
 * Finds document corner points in a bitmap with native code on a background thread, using a
 * downscaled copy, and maps the points back to the full-size coordinates. The result, or null,
 * goes to the listener on the UI thread behind a progress dialog.
 */
package io.calrivel.docscanner.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import io.calrivel.perspective.Native;

import java.util.List;

public class DetectTask extends ProgressTask<Bitmap, Void, List<Point>> {
  private DetectListener listener;

  @Override
  protected List<Point> doInBackground(Bitmap... bitmaps) {
    return detectCorners(bitmaps);
  }

  @Override
  protected void onPostExecute(List<Point> points) {
    deliverResult(points);
  }

  public DetectTask(Context context, DetectListener listener) {
    super(context, "Detecting...");
    this.listener = listener;
  }

  protected List<Point> detectCorners(Bitmap... bitmaps) {
    Bitmap bitmap = bitmaps[0];
    float width = bitmap.getWidth();
    float height = bitmap.getHeight();
    // Detection runs on a copy whose longer side is 600 px; points are scaled back afterwards
    float ratio;
    if (width > height) {
      // Worked example: 3000 by 2000 gives a ratio of 0.2, so detection runs on 600 by 400, and a
      // point found at (120, 80) maps back to (600, 400).
      ratio = 600.0F / width;
    } else {
      ratio = 600.0F / height;
    }
    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(width * ratio), Math.round(height * ratio), true);

    List<Point> points = Native.detectCorners(scaled);

    // At exactly 600 px the scale call may hand back the caller's own bitmap, which must stay.
    if (scaled != bitmap) {
      scaled.recycle();
    }

    // A null result from native detection is passed on as null; the points are not scaled.
    if (points == null) {
      return null;
    }

    for (Point point : points) {
      point.x = Math.round(point.x / ratio);
      point.y = Math.round(point.y / ratio);
    }

    return points;
  }

  protected void deliverResult(List<Point> points) {
    super.onPostExecute(points);

    // The listener gets null when the task is cancelled, because the base class sends cancellation
    // through onPostExecute(null).
    listener.onDetected(points);
    listener = null;
  }

  public interface DetectListener {
    void onDetected(List<Point> result);
  }

}
