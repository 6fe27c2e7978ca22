package io.calrivel.docscanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;

import io.calrivel.docscanner.model.ScannedData;
import io.calrivel.docscanner.utils.FileUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Test helper: one fixed external storage folder for the run, and document folders written as the
 * app writes them.
 */
public class TestDocs {
    private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "docscanner-test-storage");

    /**
     * Empties the fixed storage folder, grants storage access and runs tasks in place; returns the
     * documents folder.
     */
    public static File setUp() {
        FileUtils.deleteRecursive(STORAGE);
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return FileUtils.getHiddenDir();
    }

    /**
     * A page folder with .thumb, .original_file (the bitmap) and data.json; returns the folder.
     */
    public static File writePage(File docDir, String name, Bitmap bitmap, float[] points, int rotation)
            throws Exception {
        File dir = new File(docDir, name);
        dir.mkdirs();
        writePng(bitmap, new File(dir, ".thumb"));
        writePng(bitmap, new File(dir, ".original_file"));
        FileWriter writer = new FileWriter(new File(dir, "data.json"));
        writer.write(ScannedData.getFileDataStr(points, rotation));
        writer.close();
        return dir;
    }

    public static File writePage(File docDir, String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return writePage(docDir, name, bitmap, new float[]{0, 0, 0, 60, 40, 60, 40, 0}, 0);
    }

    public static void writePng(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * The screen's options menu, built as the action bar builds it.
     */
    public static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
