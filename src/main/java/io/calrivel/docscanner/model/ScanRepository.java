/*
 * Lists the scan folders in the .DocScanner directory under external storage, keeping only folders
 * that contain at least one valid page, newest first. It returns an empty list when that directory
 * is missing, is a file, or cannot be listed.
 */
package io.calrivel.docscanner.model;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScanRepository {
    private static final File scanDirectory = new File(Environment.getExternalStorageDirectory(), ".DocScanner");

    public static List<ScanFolder> loadAll() {
        if (!scanDirectory.exists() || scanDirectory.isFile()) {
            return new ArrayList<>();
        }

        File[] folders = scanDirectory.listFiles();
        List<ScanFolder> files = new ArrayList<>();
        if (folders == null) {
            return files;
        }
        for (File folder : folders) {
            ScanFolder scanFolder = new ScanFolder(folder);
            if (scanFolder.isValid()) {
                files.add(scanFolder);
            }
        }

        Collections.sort(files, (o1, o2) -> compareByLastModified(o1, o2));

        return files;
    }

    private static int compareByLastModified(ScanFolder o1, ScanFolder o2) {
        // The arguments are compared as o2 before o1, which puts the most recently modified folder
        // first.
        return Long.compare(o2.getDir().lastModified(), o1.getDir().lastModified());
    }
}
