// Stand-in for Glide's RequestBuilder (shrunk names a = signature / into); decodes the file synchronously with BitmapFactory, scaled to the view, through a static LruCache.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.g.b;

import java.io.File;

/**
 * Decodes the file synchronously on the calling thread with BitmapFactory, subsampled by powers of
 * two toward the view's size, and caches bitmaps in a static LruCache keyed by path and signature,
 * whereas Glide loads images asynchronously off the main thread.
 */
public class RequestBuilder {
    private static final int DEFAULT_SIZE = 512;
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    private final File file;
    private b signature;

    RequestBuilder(File file) {
        this.file = file;
    }

    public RequestBuilder a(b signature) {
        this.signature = signature;
        return this;
    }

    public void a(ImageView view) {
        if (file == null) {
            view.setImageDrawable(null);
            return;
        }
        String key = file.getPath() + "|" + signature;
        Bitmap bitmap = CACHE.get(key);
        if (bitmap == null) {
            bitmap = decode(file.getPath(), targetWidth(view), targetHeight(view));
            if (bitmap == null) {
                view.setImageDrawable(null);
                return;
            }
            CACHE.put(key, bitmap);
        }
        view.setImageBitmap(bitmap);
    }

    private static int targetWidth(ImageView view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (view.getWidth() > 0) {
            return view.getWidth();
        }
        return params != null && params.width > 0 ? params.width : DEFAULT_SIZE;
    }

    private static int targetHeight(ImageView view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (view.getHeight() > 0) {
            return view.getHeight();
        }
        return params != null && params.height > 0 ? params.height : DEFAULT_SIZE;
    }

    private static Bitmap decode(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
