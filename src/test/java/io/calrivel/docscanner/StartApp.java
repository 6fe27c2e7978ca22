/*
 * Starts the app's launcher screen under Robolectric on a documents folder seeded from a local
 * tree, then prints what that screen shows and asserts nothing. The flow is to reset storage
 * through TestDocs.setUp, copy the tree, resolve the launcher activity from the launch intent,
 * build it, and drain the main looper. Only after those steps are the list rows, the visible menu
 * titles and the documents folder path read.
 */
package io.calrivel.docscanner;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.calrivel.docscanner.model.ScanFolder;
import io.calrivel.docscanner.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Starts the app as the host would (README): copies the folder named by -Dstart.docs into
 * external storage's .DocScanner, grants storage access, starts the launcher screen and prints it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File docsDir = TestDocs.setUp();
        // When the property names no existing folder, the copy is skipped and the screen starts on
        // the empty documents folder that setUp left.
        File source = new File(System.getProperty("start.docs", ""));
        if (source.isDirectory()) {
            copyTree(source.toPath(), docsDir.toPath());
        }

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher's class name comes from the manifest; asSubclass throws ClassCastException
        // if that class is not an Activity.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // Drains work posted to the main looper so the list already holds the loaded folders when
        // it is read below.
        TestDocs.idle();

        System.out.println("== " + screen.getSimpleName() + ": " + activity.getActionBar().getTitle());
        ListView listView = activity.findViewById(R.id.listView);
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items that are not ScanFolder get a placeholder line, and only folder rows are
            // inflated, each with a null convertView so every row is fresh.
            if (!(adapter.getItem(i) instanceof ScanFolder)) {
                System.out.println("  [banner]");
                continue;
            }
            View row = adapter.getView(i, null, listView);
            System.out.println("  " + ((TextView) row.findViewById(R.id.doc_row_file_name)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.doc_row_file_size)).getText());
        }
        // Only visible items are printed, so the output matches what the action bar would show for
        // the current state.
        Menu menu = TestDocs.menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("  menu: " + menu.getItem(i).getTitle());
            }
        }
        System.out.println("  documents folder: " + FileUtils.getHiddenDir());
    }

    /**
     * Files.walk yields each folder before its contents, so every target folder exists before
     * files are copied into it; Files.copy fails if a target file already exists, which setUp's
     * emptied folder prevents.
     */
    private static void copyTree(Path from, Path to) throws Exception {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        // Folders keep their times, so the list shows them newest first as on the device.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Set in a second pass because copying files into a folder changes that folder's
                // time, which would undo any time set during the copy.
                Files.setLastModifiedTime(to.resolve(from.relativize(path).toString()), Files.getLastModifiedTime(path));
            }
        }
    }
}
