package io.calrivel.docscanner.combiner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import io.calrivel.docscanner.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The custom paper sizes and the last chosen size, kept in preferences, and the dialog that adds a
 * size.
 */
public class SizeDialogHelper {
    private static final String PREFS = "paper_sizes";
    private static final String KEY_LAST = "last_size";
    private static final String KEY_CUSTOM = "custom_sizes";
    private static final Gson gson = new Gson();

    public interface CustomSizeListener {
        void onSizeSaved(PaperSize size);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static PaperSize loadLastSize(Context context) {
        return gson.fromJson(prefs(context).getString(KEY_LAST, null), PaperSize.class);
    }

    public static void saveLastSize(Context context, PaperSize size) {
        prefs(context).edit().putString(KEY_LAST, gson.toJson(size)).apply();
    }

    public static List<PaperSize> loadCustomSizes(Context context) {
        PaperSize[] sizes = gson.fromJson(prefs(context).getString(KEY_CUSTOM, null), PaperSize[].class);
        return sizes == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(sizes));
    }

    private static void addCustomSize(Context context, PaperSize size) {
        List<PaperSize> sizes = loadCustomSizes(context);
        sizes.add(size);
        prefs(context).edit().putString(KEY_CUSTOM, gson.toJson(sizes)).apply();
    }

    /**
     * Asks for a name, width and height; a bad entry shows an error, a good one is saved and handed
     * to the activity.
     */
    public static <T extends Activity & CustomSizeListener> void showSizeDialog(T activity, int titleRes) {
        View view = activity.getLayoutInflater().inflate(R.layout.size_dialog, null);
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    PaperSize size = readSize(view);
                    if (size == null) {
                        Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    addCustomSize(activity, size);
                    activity.onSizeSaved(size);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static PaperSize readSize(View view) {
        String name = ((EditText) view.findViewById(R.id.size_dialog_name)).getText().toString().trim();
        try {
            float width = Float.parseFloat(((EditText) view.findViewById(R.id.size_dialog_width)).getText().toString());
            float height = Float.parseFloat(((EditText) view.findViewById(R.id.size_dialog_height)).getText().toString());
            if (name.isEmpty() || !(width > 0) || !(height > 0)) {
                return null;
            }
            return new PaperSize(name, width, height);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
