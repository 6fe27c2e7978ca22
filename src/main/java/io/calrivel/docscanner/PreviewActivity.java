/*
 * Shows a full-screen, swipeable preview of every page in the folder that contains a given page,
 * opening at that page. onCreate styles the window with a black background and a see-through
 * status bar, checks storage permission and the "scanned_file" extra, then loads the sibling pages
 * into scannedFiles. ScannedFilePagerAdapter turns each entry of scannedFiles into a
 * PreviewFragment for the pager.
 */
package io.calrivel.docscanner;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.g;
import android.support.v4.app.l;
import android.support.v4.app.q;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import io.calrivel.docscanner.model.ScanFolder;
import io.calrivel.docscanner.model.ScanPage;
import io.calrivel.docscanner.views.SafeViewPager;

import java.util.List;

public class PreviewActivity extends BaseActivity {

    private List<ScanPage> scannedFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Black window background; on KitKat and later the status bar is made translucent, and on
        // Lollipop and later it is drawn transparent over the content.
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        }

        super.onCreate(savedInstanceState);

        boolean permissionOK = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        // Without write permission the screen closes with no message.
        if (!permissionOK) {
            finish();
            return;
        }

        ScanPage scannedFile = (ScanPage) getIntent().getSerializableExtra("scanned_file");
        // A missing page or one that fails isValid(true) shows an error and closes.
        if (scannedFile == null || !scannedFile.isValid(true)) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The page's directory's parent is the folder, and all of its pages become the pager
        // items; the pager then opens at the given page's index.
        scannedFiles = new ScanFolder(scannedFile.getDir().getParentFile()).getFiles();
        final SafeViewPager pager = new SafeViewPager(this);
        // The pager is built in code rather than inflated, so it gets an id here.
        pager.setId(android.R.id.home);
        pager.setAdapter(new ScannedFilePagerAdapter(f()));
        pager.setCurrentItem(scannedFiles.indexOf(scannedFile));
        setContentView(pager);

        android.support.v7.app.a actionBar = g();
        if (actionBar != null) {
            actionBar.a(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Page count is the size of scannedFiles, and each position builds a new PreviewFragment for
     * the page at that index.
     */
    private class ScannedFilePagerAdapter extends q {

        ScannedFilePagerAdapter(l fm) {
            super(fm);
        }

        @Override
        public g a(int position) {
            return PreviewFragment.newInstance(scannedFiles.get(position));
        }

        @Override
        public int b() {
            return scannedFiles.size();
        }
    }
}
