/*
 * Base for the background tasks. It can show a progress dialog from onPreExecute until the result
 * is handled. Cancellation is sent into onPostExecute(null), so subclasses handle success, failure
 * and cancel in one override. getContext comes from the dialog, so it is null for tasks without a
 * dialog and after completion.
 */
package io.calrivel.docscanner.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

public abstract class ProgressTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
  protected ProgressDialog dialog;

  public ProgressTask(Context context, String message) {
    dialog = new ProgressDialog(context);
    // Back and outside taps cannot close the dialog; only its Cancel button can, and that button
    // cancels the task with interruption.
    dialog.setCancelable(false);
    dialog.setMessage(message);
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.cancel),
        this::onCancelClicked);
  }

  private void onCancelClicked(DialogInterface dialog, int which) {
    cancel(true);
  }

  public ProgressTask() {
  }

  @Override
  protected void onPreExecute() {
    if (dialog != null) {
      dialog.show();
    }
  }

  @Override
  protected void onCancelled() {
    // Makes cancellation dismiss the dialog and run the subclass result handling with a null
    // result.
    onPostExecute(null);
  }

  @Override
  protected void onPostExecute(Result result) {
    if (dialog != null) {
      dialog.dismiss();
    }
    // After this, getContext returns null, so subclasses that need the context read it before
    // calling super.
    dialog = null;
  }

  public Context getContext() {
    return dialog == null ? null : dialog.getContext();
  }
}
