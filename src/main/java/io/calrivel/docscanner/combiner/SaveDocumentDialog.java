package io.calrivel.docscanner.combiner;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import io.calrivel.docscanner.R;
import io.calrivel.docscanner.model.ScanPage;
import io.calrivel.docscanner.utils.FileUtils;

import java.util.List;

/**
 * Asks PDF, PNG or JPEG and a file name, then saves the combined sheet.
 */
public class SaveDocumentDialog {
    private static final int DPI = 300;
    private static final int JPEG_QUALITY = 90;

    public static void show(Activity activity, List<ScanPage> pages, CombineStyle style, PaperSize size) {
        View view = activity.getLayoutInflater().inflate(R.layout.save_document_dialog, null);
        EditText nameInput = view.findViewById(R.id.save_file_name);
        nameInput.setText(FileUtils.addSecondsTimestamp(0));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.save_as)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String name = nameInput.getText().toString().trim();
                    if (name.isEmpty()) {
                        Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    int format = ((RadioGroup) view.findViewById(R.id.save_format)).getCheckedRadioButtonId();
                    new SaveDocumentTask(activity, activity.getString(R.string.saving), name,
                            toPixels(size.width), toPixels(size.height),
                            format == R.id.save_format_jpeg ? JPEG_QUALITY : 100,
                            format == R.id.save_format_pdf)
                            .execute(new ScannedPages(pages, style));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static int toPixels(float millimetres) {
        return Math.round(millimetres / 25.4f * DPI);
    }
}
