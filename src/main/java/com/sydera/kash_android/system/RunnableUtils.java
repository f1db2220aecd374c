package com.sydera.kash_android.system;

import android.app.Activity;

import com.sydera.kash_android.controls.dialogs.KashAlertDialog;

/**
 * Small helpers for work that must run on an activity's UI thread.
 */
public class RunnableUtils {

    /**
     * Shows an error alert with the given message. Safe to call from any thread; the dialog is
     * built and shown on the activity's UI thread. Nothing is shown when the activity is null or
     * finishing.
     */
    public static void showErrorAlert(final Activity activity, final String message) {
        if (activity == null) {
            return;
        }

        // runOnUiThread runs the action at once when already on the UI thread, otherwise it posts
        // it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog can't be attached to a window that is going away.
                if (activity.isFinishing()) {
                    return;
                }

                // The dialog belongs to this activity's window, so it goes away with it.
                KashAlertDialog dialog = new KashAlertDialog(activity);
                dialog.setTitle("Error");
                dialog.setText(message);
                dialog.show();
            }
        });
    }
}
