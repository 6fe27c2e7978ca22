/*
 * Fetches a bitmap by URL through a disk cache in the app's files directory. A decodable cached
 * file is returned directly; otherwise the URL is downloaded, decoded and, when decoding succeeds,
 * saved back as PNG. Null arguments or any exception yield null.
 */
package io.calrivel.docscanner.fcm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

@SuppressWarnings("WeakerAccess")
public class BitmapCache {
    public static Bitmap loadBitmap(Context context, String url) {
        if (url == null || context == null) {
            return null;
        }
        try {
            File cacheFile = cacheFile(context, url);
            // decodeFile returns null for a missing or unreadable file, which is treated as a
            // cache miss.
            Bitmap bmp = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            if (bmp == null) {
                InputStream input = new URL(url).openStream();
                bmp = BitmapFactory.decodeStream(input);
                input.close();
                if (bmp != null) {
                    writeBitmap(bmp, cacheFile);
                }
            }
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // The cache file name is the Base64-encoded URL.
    private static File cacheFile(Context context, String url) throws UnsupportedEncodingException {
        File base = new File(context.getFilesDir(), "cache");
        if (!base.exists()) {
            base.mkdirs();
        }
        // URL_SAFE keeps '/' and '+' out of the file name, and NO_WRAP keeps out line breaks.
        String encoded = Base64.encodeToString(url.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
        return new File(base, encoded);
    }

    private static void writeBitmap(Bitmap bmp, File file) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        // PNG is lossless, so the quality value 100 has no effect here.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
    }
}
