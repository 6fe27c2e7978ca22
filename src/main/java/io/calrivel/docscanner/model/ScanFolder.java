/*
 * Wraps one folder of scanned pages. Construction lists the folder's entries and keeps each one
 * that ScanPage accepts by its quick check, sorted oldest first. files is null rather than empty
 * when the folder has no entries at all, so isValid, getCount and getThumbFile all guard against
 * null. Two folders are equal when their directories are equal.
 */
package io.calrivel.docscanner.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScanFolder implements Serializable {
    private final File dir;
    private ArrayList<ScanPage> files;
    private String name;

    public ScanFolder(File dir) {
        this.dir = dir;
        this.name = dir.getName();
        this.refresh();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ScanFolder) && this.dir.equals(((ScanFolder) obj).dir);
    }

    public File getDir() {
        return dir;
    }

    public List<ScanPage> getFiles() {
        return files;
    }

    public File getThumbFile() {
        // The thumbnail comes from the first page in sort order whose thumbnail file exists on
        // disk, which is the oldest such page; the result is null when there is none.
        if (files == null) {
            return null;
        }
        for (int i = 0; i < files.size(); i++) {
            File thumb = files.get(i).getThumbFile();
            if (thumb.exists()) {
                return thumb;
            }
        }
        return null;
    }

    public boolean isValid() {
        return files != null && files.size() > 0;
    }

    public int getCount() {
        return isValid() ? files.size() : 0;
    }

    @Override
    public String toString() {
        return name == null ? "null" : name;
    }

    public void refresh() {
        // A missing or non-directory path leaves any previous list unchanged.
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }

        File[] files = this.dir.listFiles();
        // No entries sets files to null. Entries that are all invalid leave an empty list instead;
        // isValid is false in both cases.
        if (files.length == 0) {
            this.files = null;
            return;
        }

        if (this.files == null) {
            this.files = new ArrayList<>();
        } else {
            this.files.clear();
        }

        for (File file : files) {
            ScanPage page = new ScanPage(file);
            if (page.isValid(false)) {
                this.files.add(page);
            }
        }

        // Ascending by each page directory's lastModified time.
        Collections.sort(this.files, (o1, o2) -> Long.compare(o1.getDir().lastModified(), o2.getDir().lastModified()));
    }
}
