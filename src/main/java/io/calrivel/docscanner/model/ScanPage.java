/*
 * Represents one page directory whose data.json, original image and thumbnail sit at fixed names.
 * refresh only locates data.json. Parsing happens lazily in getScannedData, or eagerly when
 * isValid runs a deep check. The quick check relies on the lookup done at construction; the deep
 * check rescans the directory and reparses the file.
 */
package io.calrivel.docscanner.model;

import io.calrivel.docscanner.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class ScanPage implements Serializable {
    public static final String DATA_FILE = "data.json";
    public static final String ORIGINAL_FILE = ".original_file";
    public static final String THUMBNAIL = ".thumb";

    private final File dir;
    private File scannedDataFile;
    private ScannedData scannedData;

    public ScanPage(File dir) {
        this.dir = dir;
        refresh(false);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ScanPage) && this.dir.equals(((ScanPage) obj).dir);
    }

    public File getDir() {
        return dir;
    }

    private void refresh(boolean readData) {
        if (dir.isFile() || !dir.exists()) {
            return;
        }

        File[] files = dir.listFiles();

        File dataFile = null;
        // A directory with fewer than three entries counts as having no data file, even when
        // data.json is one of them; a directory holding only data.json and the original yields a
        // null scannedDataFile.
        if (files.length >= 3) { // 3 = 2 (thumb, original) + 1 (data)
            for (File f : files) {
                if (f.isFile() && f.getName().equals(DATA_FILE)) {
                    dataFile = f;
                    break;
                }
            }
        }

        // A failed lookup clears scannedDataFile, which makes both forms of isValid report false.
        scannedDataFile = dataFile;
        if (readData && dataFile != null) {
            scannedData = new ScannedData(dataFile);
        }
    }

    public void setScannedData(ScannedData data) throws IOException {
        try {
            // If the directory is missing and cannot be created, the method returns without
            // copying anything or throwing.
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }

            scannedDataFile = new File(dir, DATA_FILE);
            // Copies the given file into this page's own data.json and parses that copy, so the
            // page refers to its own file and not to the source. A copy failure is logged and then
            // rethrown.
            IoUtils.copyFile(data.getFile(), scannedDataFile);
            scannedData = new ScannedData(scannedDataFile);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public ScannedData getScannedData() {
        // Parsed on first request and cached afterwards.
        if (scannedData == null && scannedDataFile != null) {
            scannedData = new ScannedData(scannedDataFile);
        }
        return scannedData;
    }

    public File getOriginalFile() {
        return new File(dir, ORIGINAL_FILE);
    }

    public File getThumbFile() {
        return new File(dir, THUMBNAIL);
    }

    public boolean isValid(boolean deepCheck) {
        if (deepCheck) {
            refresh(true);
            // All three must hold: data.json was found, it was parsed, and the parsed data
            // reparses with exactly eight points.
            return scannedDataFile != null && scannedData != null && scannedData.isValid(true);
        }

        return scannedDataFile != null;
    }
}
