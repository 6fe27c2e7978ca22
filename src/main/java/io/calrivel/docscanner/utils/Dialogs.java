package io.calrivel.docscanner.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

public class Dialogs {

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface StringResultListener {
        void onResult(String text);
    }

    public static void showConfirm(Activity activity, String title, String message, ConfirmListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onConfirm())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * OK gives the entered text, cancel gives null.
     */
    public static void showTextInput(Activity activity, String title, String text, StringResultListener listener) {
        EditText input = new EditText(activity);
        input.setSingleLine();
        input.setText(text);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> listener.onResult(input.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onResult(null))
                .show();
    }
}
