package io.calrivel.docscanner;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    /**
     * Closes the screen when storage access is not granted; returns true when it did.
     */
    protected boolean abortIfNeeded() {
        boolean permissionOK = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!permissionOK) {
            finish();
        }
        return !permissionOK;
    }
}
