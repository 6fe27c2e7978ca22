package io.calrivel.docscanner.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
    private static final String TIMESTAMP = "yyyyMMdd_HHmmss";

    /**
     * The folder of scanned documents, the same one ScanRepository reads.
     */
    public static File getHiddenDir() {
        return new File(Environment.getExternalStorageDirectory(), ".DocScanner");
    }

    /**
     * The folder of exported files, created on demand.
     */
    public static File getPublicDir() throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "DocScanner");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return dir;
    }

    public static String currentDateTime() {
        return addSecondsTimestamp(0);
    }

    public static String addSecondsTimestamp(int seconds) {
        Date date = new Date(System.currentTimeMillis() + seconds * 1000L);
        return new SimpleDateFormat(TIMESTAMP, Locale.US).format(date);
    }

    private static File getTempDir(Context context) {
        return new File(context.getExternalCacheDir(), "temp");
    }

    /**
     * A new empty file in the temp folder, where the camera can write too.
     */
    public static File createImageFile(Context context) throws IOException {
        File dir = getTempDir(context);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return File.createTempFile("img_", ".jpg", dir);
    }

    public static void clearTempDir(Context context) {
        File[] files = getTempDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursive(file);
            }
        }
    }

    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    public static void scanMediaFile(Context context, File file) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }
}
