/*
 * Shows one scanned page. It displays the stored thumbnail first, then loads the original image
 * and warps it with the page's saved points and rotation, and the result replaces the thumbnail.
 * The steps run as a callback chain: loadThumbnail, then showThumbnail, then startWarp, then
 * onWarpFinished. Any failure along the chain ends in showInfoText, and tapping that text restarts
 * the chain. processedBitmap is filled only at the end of the chain; export reads it and onDestroy
 * recycles it. A successful edit in the crop screen reruns the chain with the reread data.
 */
package io.calrivel.docscanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;

import io.calrivel.docscanner.model.ScanPage;
import io.calrivel.docscanner.model.ScannedData;
import io.calrivel.docscanner.tasks.CropTask;
import io.calrivel.docscanner.tasks.LoadImageTask;
import io.calrivel.docscanner.tasks.SaveBitmapTask;
import io.calrivel.docscanner.utils.Dialogs;
import io.calrivel.docscanner.utils.FileUtils;
import io.calrivel.docscanner.utils.UnreadFilesBadge;

import java.io.File;
import java.io.IOException;

public class PreviewFragment extends Fragment {

    private ScanPage scanPage;
    private PhotoView photoView;
    private ProgressBar progressBar;
    private TextView infoText;
    /**
     * Warped result. It stays null until a warp succeeds, and it is the only bitmap this fragment
     * keeps once loading is done.
     */
    private Bitmap processedBitmap;

    /**
     * Each task is held so its listener can be detached when a newer task replaces it or when the
     * fragment is destroyed.
     */
    private LoadImageTask thumbLoadTask;
    private LoadImageTask originalLoadTask;
    private CropTask warpTask;

    public static PreviewFragment newInstance(ScanPage scanPage) {
        Bundle bundle = new Bundle();
        // The key "scanned_file" must match the one readArguments reads back; onEditClick also
        // uses it when passing the page to CropActivity.
        bundle.putSerializable("scanned_file", scanPage);
        PreviewFragment fragment = new PreviewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Called in onCreateView before loadThumbnail, because every loader dereferences scanPage.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }

        scanPage = (ScanPage) arguments.getSerializable("scanned_file");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.preview_fragment, container, false);

        readArguments();

        photoView = view.findViewById(R.id.photoView);
        progressBar = view.findViewById(R.id.progressBar);
        infoText = view.findViewById(R.id.preview_info_text);

        view.findViewById(R.id.preview_edit_btn).setOnClickListener(this::onEditClick);
        view.findViewById(R.id.preview_export_btn).setOnClickListener(this::onExportClick);
        infoText.setOnClickListener(this::onInfoClick);

        loadThumbnail();

        return view;
    }

    private void onInfoClick(View v) {
        // Hides the error text and retries the whole chain from the thumbnail.
        v.setVisibility(View.GONE);
        loadThumbnail();
    }

    private void loadThumbnail() {
        // The deep check rereads and reparses data.json from disk, so changes saved by the crop
        // screen are picked up here. An invalid page skips loading and shows the info text.
        if (!scanPage.isValid(true)) {
            showInfoText();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        File thumbFile = scanPage.getThumbFile();
        thumbLoadTask = new LoadImageTask(this::showThumbnail);
        thumbLoadTask.execute(thumbFile.getAbsolutePath());
    }

    private void showThumbnail(Bitmap bitmap) {
        // A null bitmap means the load failed.
        if (bitmap == null) {
            showInfoText();
            return;
        }

        // The thumbnail shows at once while the full original loads and warps; the progress bar
        // stays visible until the warp finishes.
        photoView.setImageBitmap(bitmap);

        // Detaches the listener from an earlier original-image load, for example one started
        // before a retry or an edit, so a stale result cannot start a second warp.
        if (originalLoadTask != null) {
            originalLoadTask.setListener(null);
        }

        originalLoadTask = new LoadImageTask(this::startWarp);
        originalLoadTask.execute(scanPage.getOriginalFile().getAbsolutePath());
    }

    private void startWarp(Bitmap bitmap) {
        if (bitmap == null) {
            showInfoText();
            return;
        }

        // Same detaching for an earlier warp, so only the newest warp result reaches
        // onWarpFinished.
        if (warpTask != null) {
            warpTask.setListener(null);
        }

        ScannedData data = scanPage.getScannedData();
        // The lambda captures the original bitmap so onWarpFinished can recycle it after the warp,
        // whether or not the warp succeeded.
        warpTask = new CropTask(data.getPoints(), data.rotation, newBitmap -> onWarpFinished(bitmap, newBitmap));
        warpTask.execute(bitmap);
    }

    private void onWarpFinished(Bitmap originalBitmap, Bitmap newBitmap) {
        // The original is recycled before the null check, so it is freed on failure too.
        originalBitmap.recycle();
        Runtime.getRuntime().gc();

        if (newBitmap == null) {
            showInfoText();
            return;
        }

        // Setting processedBitmap is what lets onExportClick go past its please-wait toast.
        processedBitmap = newBitmap;
        photoView.setImageBitmap(newBitmap);
        progressBar.setVisibility(View.GONE);
    }

    private void showInfoText() {
        progressBar.setVisibility(View.GONE);
        infoText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        if (photoView != null) {
            // Clears the view's image before processedBitmap is recycled, so the view does not
            // keep drawing a recycled bitmap.
            photoView.setImageBitmap(null);
        }
        if (processedBitmap != null) {
            processedBitmap.recycle();
        }
        // Detaching all three listeners keeps tasks that are still running from calling back into
        // this fragment's views after destroy.
        if (warpTask != null) {
            warpTask.setListener(null);
        }
        if (originalLoadTask != null) {
            originalLoadTask.setListener(null);
        }
        if (thumbLoadTask != null) {
            thumbLoadTask.setListener(null);
        }

        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    public void onExportClick(View view) {
        if (!scanPage.isValid(true)) {
            return;
        }

        Context context = view.getContext();

        // Export before the warp finishes only shows a toast; the user has to tap again later.
        if (processedBitmap == null) {
            Toast.makeText(context, R.string.please_wait, Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is prefilled with a name from FileUtils.addSecondsTimestamp(0), and its
        // callback passes the entered name on to checkAndExport.
        Dialogs.showTextInput(getActivity(), getString(R.string.enter_file_name), FileUtils.addSecondsTimestamp(0),
                fileName -> checkAndExport(context, fileName));
    }

    private void checkAndExport(Context context, String fileName) {
        // A null name is treated as a cancelled dialog; an empty name shows the error toast.
        if (fileName == null) {
            return;
        }

        if ("".equals(fileName)) {
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The target is the entered name plus ".png" in the public directory. If that file
            // exists, export waits for the user to confirm overwriting. If getPublicDir throws,
            // the exists check is skipped and export goes ahead.
            File outFile = new File(FileUtils.getPublicDir(), fileName + ".png");
            if (outFile.exists()) {
                Dialogs.showConfirm(getActivity(), getString(R.string.file_already_exists_overwrite), null, () -> overwriteAndExport(fileName));
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        exportDocument(fileName);
    }

    private void overwriteAndExport(String fileName) {
        exportDocument(fileName);
    }

    private void exportDocument(String fileName) {
        // The task receives processedBitmap as it is when export starts.
        SaveBitmapTask task = new SaveBitmapTask(getContext(), fileName, this::onExportFinished);
        task.execute(processedBitmap);
    }

    private void onExportFinished(boolean successfulSave) {
        if (successfulSave) {
            // The unread badge grows only when the save reports success.
            UnreadFilesBadge.getInstance().incrementUnread(getContext());
        }
    }

    public void onEditClick(View v) {
        if (!scanPage.isValid(true)) {
            return;
        }

        startActivityForResult(
                new Intent(v.getContext(), CropActivity.class)
                        .putExtra("scanned_file", scanPage),
                1235);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the crop screen reloads the page, starting the chain again from
        // the thumbnail.
        if (resultCode == Activity.RESULT_OK && requestCode == 1235) {
            loadThumbnail();
        }
    }

}
