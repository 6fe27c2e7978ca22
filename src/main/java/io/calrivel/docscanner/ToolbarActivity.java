package io.calrivel.docscanner;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import io.calrivel.docscanner.utils.FileUtils;
import io.calrivel.docscanner.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of the list screens: the Up arrow of the picker and the FAB menu that starts a new scan.
 */
public class ToolbarActivity extends BaseActivity {
    private static final int REQUEST_CAMERA = 101;
    private static final int REQUEST_GALLERY = 102;

    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readPickMode();
    }

    /**
     * Shows the Up arrow, which leaves the picker.
     */
    protected void readPickMode() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClickCamera(View view) {
        try {
            cameraFile = FileUtils.createImageFile(this);
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)), REQUEST_CAMERA);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickGallery(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CAMERA && cameraFile != null) {
            startCrop(cameraFile);
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            try {
                File file = FileUtils.createImageFile(this);
                IoUtils.copyStream(getContentResolver().openInputStream(data.getData()),
                        new FileOutputStream(file));
                startCrop(file);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The new page goes into this screen's own document, or into a new one from the list.
     */
    private void startCrop(File image) {
        startActivity(new Intent(this, CropActivity.class)
                .putExtra("image_path", image.getAbsolutePath())
                .putExtra("scanned_doc", getIntent().getSerializableExtra("scanned_doc")));
    }
}
