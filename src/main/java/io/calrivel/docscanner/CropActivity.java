/*
 * Lets the user set crop corners on a photo, preview the cropped result, rotate it, and save it
 * either as a new page or over an existing page. onCreate picks the source from the intent,
 * LoadImageTask decodes it, and onImageLoaded hands the bitmap to CropView along with either
 * detected or stored corners. The screen switches between two modes through setCropMode: crop mode
 * shows CropView and the lens, and preview mode shows the CropTask output in imageView with a
 * rotate button. The single Crop/Save button runs CropTask in crop mode and the save path in
 * preview mode, which ends either in direct file writes or in SaveDocumentTask.
 */
package io.calrivel.docscanner;

import android.Manifest;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import io.calrivel.docscanner.model.ScanFolder;
import io.calrivel.docscanner.model.ScanPage;
import io.calrivel.docscanner.model.ScannedData;
import io.calrivel.docscanner.tasks.CropTask;
import io.calrivel.docscanner.tasks.LoadImageTask;
import io.calrivel.docscanner.tasks.SaveDocumentTask;
import io.calrivel.docscanner.utils.BitmapUtils;
import io.calrivel.docscanner.utils.Dialogs;
import io.calrivel.docscanner.utils.FileUtils;
import io.calrivel.docscanner.views.CropView;
import io.calrivel.docscanner.views.LensView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

public class CropActivity extends BaseActivity {

    /**
     * cropView keeps the original image and the corner points, while the bitmap field below holds
     * only the cropped result shown in preview mode.
     */
    private CropView cropView;
    private ImageView imageView;
    private View rotateButton;
    private LensView lensView;
    private TextView cropButtonText;
    /**
     * Cropped result from CropTask; it is recycled and nulled whenever crop mode is re-entered or
     * the activity is destroyed.
     */
    private Bitmap bitmap;
    /**
     * Rotation in degrees, kept to 0, 90, 180 or 270 by onClickRotate; for an existing page it
     * starts from the stored value.
     */
    private int rotation = 0;
    /**
     * True while the user edits corners, false while previewing the cropped bitmap; both
     * onClickCrop and onBackPressed branch on it.
     */
    private boolean cropMode = true;
    /**
     * imagePath and scannedDoc are read only for a new page, and scannedFile only when re-editing
     * an existing page, so onCreate fills one group or the other.
     */
    private String imagePath;
    private ScanFolder scannedDoc;
    private ScanPage scannedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_activity);

        // abortIfNeeded comes from the base class; when it returns true, setup stops before any
        // view is looked up, leaving the view fields null.
        if (abortIfNeeded()) {
            return;
        }

        lensView = findViewById(R.id.lensView);
        imageView = findViewById(R.id.imageView);
        cropView = findViewById(R.id.cropView);
        cropButtonText = findViewById(R.id.crop_btn_text);
        rotateButton = findViewById(R.id.rotateBtn);
        // The rotate button and the button bar stay hidden until an image has loaded;
        // onImageLoaded shows the bar and setCropMode controls the rotate button.
        rotateButton.setVisibility(View.GONE);
        findViewById(R.id.crop_activity_btn_holder).setVisibility(View.INVISIBLE);

        lensView.setCrossHairMode(0);

        // An existing page arrives as "scanned_file" and reuses its saved rotation and corner
        // points; otherwise a new image comes as "image_path" together with the target folder
        // "scanned_doc".
        scannedFile = (ScanPage) getIntent().getSerializableExtra("scanned_file");
        if (scannedFile != null) {
            rotation = scannedFile.getScannedData().rotation;
            // The saved rotation is applied only to imageView, which is hidden in crop mode, so
            // corners are always edited on the unrotated image.
            imageView.setRotation(rotation);
            loadImage(scannedFile.getOriginalFile().getAbsolutePath(), scannedFile.getScannedData().getPoints());
        } else {
            imagePath = getIntent().getStringExtra("image_path");
            scannedDoc = (ScanFolder) getIntent().getSerializableExtra("scanned_doc");

            if (imagePath != null) {
                // A null points array makes onImageLoaded run corner detection instead of
                // restoring saved corners.
                loadImage(imagePath, null);
            } else {
                showErrorAndFinish();
            }
        }
    }

    private void loadImage(String path, float[] points) {
        LoadImageTask task = new LoadImageTask(this, bitmap -> onImageLoaded(points, bitmap));
        task.execute(path);
    }

    private void onImageLoaded(float[] points, Bitmap bitmap) {
        // A null bitmap means loading failed, so the screen shows an error and closes.
        if (bitmap == null) {
            showErrorAndFinish();
        } else {
            setCropMode(true);
            findViewById(R.id.crop_activity_btn_holder).setVisibility(View.VISIBLE);
            cropView.setBitmap(bitmap);
            if (points == null) {
                cropView.detectCorners();
            } else {
                // Saved corners are applied 100 ms after setBitmap rather than in the same call.
                cropView.postDelayed(() -> showCropPoints(points), 100);
            }
        }
    }

    private void showCropPoints(float[] points) {
        cropView.setCornerPoints(points);
    }

    private void showErrorAndFinish() {
        Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        finish();
    }

    public void onClickRotate(View view) {
        // Example: from 270 the new value is 0 and the animator runs from -90 to 0, so the view
        // still turns a quarter clockwise instead of spinning back through 270 degrees; the pixels
        // themselves are rotated only at save time.
        rotation = (rotation + 90) % 360;
        ValueAnimator va = ValueAnimator.ofFloat(rotation - 90, rotation);
        va.setDuration(300);
        va.setInterpolator(new AccelerateDecelerateInterpolator());
        va.addUpdateListener(animation -> applyRotationAnimation(animation));
        va.start();
    }

    private void applyRotationAnimation(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        imageView.setRotation(value);
    }

    private void setCropMode(boolean enabled) {
        cropMode = enabled;
        imageView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        rotateButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        lensView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        cropButtonText.setText(enabled ? R.string.crop : R.string.save);

        if (enabled) {
            // Returning to crop mode discards the cropped bitmap, so every crop produces a fresh
            // one from CropView.
            releaseBitmap();
        }
    }

    public void onClickCrop(View view) {
        if (cropMode) {
            // Crops CropView's own bitmap with its current corners; the result arrives in
            // showCroppedImage.
            CropTask task = new CropTask(this, cropView.getCornerPoints(), bitmap -> showCroppedImage(bitmap));
            task.execute(cropView.getBitmap());
        } else {
            // Saving needs write access, so saveDocument runs only after the permission is
            // granted.
            Permissions.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    saveDocument();
                }
            });
        }
    }

    private void showCroppedImage(Bitmap bitmap) {
        // The field is assigned even when null, so a later save attempt shows an error instead of
        // saving.
        this.bitmap = bitmap;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            setCropMode(false);
        } else {
            showErrorToast();
        }
    }

    private void saveDocument() {
        if (bitmap == null) {
            showErrorToast();
        } else if (scannedFile == null) {
            // New page: ask for a name, prefilled with FileUtils.addSecondsTimestamp(0), and
            // continue in onFileNameEntered.
            Dialogs.showTextInput(this, getString(R.string.enter_file_name),
                    FileUtils.addSecondsTimestamp(0), this::onFileNameEntered);
        } else {
            try {
                // Existing page: the rotation is baked into the rewritten thumbnail pixels, while
                // the data file records the corners and rotation separately.
                Bitmap rotated = BitmapUtils.scaleAndRotate(bitmap, rotation);
                try (FileOutputStream stream = new FileOutputStream(new File(scannedFile.getDir(), ScanPage.THUMBNAIL))) {
                    // Written as JPEG at quality 100 into the page's own directory, replacing the
                    // previous thumbnail.
                    rotated.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                }

                try (FileWriter fw = new FileWriter(new File(scannedFile.getDir(), ScanPage.DATA_FILE))) {
                    fw.write(ScannedData.getFileDataStr(cropView.getCornerPoints(), rotation));
                }

                Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                showErrorToast();
            }
        }
    }

    private void onFileNameEntered(String name) {
        // An empty name cancels the save without any message.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // The name is checked only against the target folder; a clash asks for overwrite
        // confirmation before saving.
        if (scannedDoc != null && new File(scannedDoc.getDir(), name).exists()) {
            Dialogs.showConfirm(this, getString(R.string.file_already_exists_overwrite), null,
                    () -> confirmOverwrite(name));
        } else {
            saveWithName(name);
        }
    }

    private void confirmOverwrite(String name) {
        saveWithName(name);
    }

    private void saveWithName(String name) {
        // SaveDocumentTask receives the original image path, the corners and the rotation along
        // with the cropped bitmap.
        SaveDocumentTask task = new SaveDocumentTask(this, scannedDoc, imagePath,
                cropView.getCornerPoints(), rotation, name, success -> onSaveFinished(success));

        task.execute(bitmap);
    }

    private void onSaveFinished(boolean success) {
        // On failure the activity simply stays open.
        if (success) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void showErrorToast() {
        Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Back from preview returns to crop mode and drops the cropped bitmap instead of leaving
        // the screen.
        if (!cropMode) {
            setCropMode(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        releaseBitmap();
        // cropView is null when onCreate returned early through abortIfNeeded, hence the check.
        if (cropView != null) {
            cropView.recycleBitmap();
        }
        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    private void releaseBitmap() {
        // The bitmap is detached from imageView before it is recycled, so the view is never left
        // drawing a recycled bitmap.
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
