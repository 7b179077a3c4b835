/*
 * Shows and dismisses one progress dialog for the whole app. Each request is posted to the main
 * thread, so calls made from any thread run there in the order they were made, and the dialog
 * field is only touched on that thread.
 */
package com.draviza.sdk.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * One progress dialog at a time; show and dismiss may be called from any thread.
 */
public class LoadingDialog {
    private static final LoadingDialog INSTANCE = new LoadingDialog();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog dialog;

    public static LoadingDialog getInstance() {
        return INSTANCE;
    }

    public void show(final Activity activity, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Closing first keeps at most one dialog open. Showing on a finishing activity is
                // skipped because that activity's window is going away.
                close();
                if (!activity.isFinishing()) {
                    // The dialog is indeterminate and can't be cancelled, so only dismiss or the
                    // next show removes it.
                    dialog = ProgressDialog.show(activity, null, message, true, false);
                }
            }
        });
    }

    public void dismiss() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    private void close() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when it wasn't showing, so a later close does nothing.
        dialog = null;
    }
}
