/*
 * Wraps an Android ProgressDialog that starts as a non-cancelable spinner with the given title and
 * message. Callers can make it cancelable through a single listener, then show and dismiss it
 * repeatedly. Dismissing drops the dialog reference, so the next show builds a fresh one.
 */
package de.renvino.webweaver.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import de.renvino.webweaver.MasterActivity;
import de.renvino.webweaver.R;

public class SpinnerDialog {

    /**
     * Set to null by dismissDialog and rebuilt lazily by showDialog, so it is null between a
     * dismiss and the next show.
     */
    private ProgressDialog progressDialog = null;
    Context context;

    /**
     * The dialog starts non-cancelable; only setCancelListener turns cancelling on.
     */
    public SpinnerDialog(Context context, String title, String message) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
    }

    /**
     * Back-press or outside-touch cancels and the negative button all reach the same listener. The
     * cancel path passes 0 as the button index, so the listener cannot tell it apart by that
     * argument.
     */
    public void setCancelListener(final DialogInterface.OnClickListener listener) {
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.onClick(dialogInterface, 0);
            }
        });
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.ALERT_VIEW_CANCEL), listener);
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * A dialog recreated after a dismiss is a bare ProgressDialog without the constructor's title,
     * message or style. Passing true switches to a horizontal bar reset to 0 out of 100.
     */
    public void showDialog(boolean isLoadingDownloads) {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
            }

            if (isLoadingDownloads) {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                progressDialog.setIndeterminate(false);
            }
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showDialog() {
        showDialog(false);
    }

    /**
     * Dismissal is skipped while the hosting MasterActivity is destroyed (API 17+) or finishing,
     * and the reference is kept in that case. A call after a completed dismiss hits the null
     * field, and the catch prints that exception.
     */
    public void dismissDialog() {
        try {
            if (context instanceof MasterActivity) {
                MasterActivity activity = (MasterActivity) context;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (activity.isDestroyed()) {
                        return;
                    }
                } else {
                    if (activity.isFinishing()) {
                        return;
                    }
                }
            }

            progressDialog.dismiss();
            progressDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
