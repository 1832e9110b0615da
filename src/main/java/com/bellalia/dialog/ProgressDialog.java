package com.bellalia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.bellalia.R;
import com.bellalia.utility.Log;

/**
 * The one app-wide "loading" dialog that blocks the screen while a request runs. show() replaces
 * any dialog still open; dismiss() closes it, and does nothing when none is open.
 */
public class ProgressDialog {

    private static final String TAG = ProgressDialog.class.getSimpleName();

    private static Dialog mDialog;

    public static void show(Context context) {
        dismiss();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        try {
            mDialog = new Dialog(context, R.style.AppDialogTheme);
            mDialog.setContentView(R.layout.dialog_progress);
            mDialog.setCancelable(false);
            mDialog.show();
        } catch (Exception e) {
            Log.e(TAG, "show(): " + e);
            mDialog = null;
        }
    }

    public static void dismiss() {
        if (mDialog != null) {
            try {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            } catch (Exception e) {
                // The activity that showed it may be gone already.
                Log.e(TAG, "dismiss(): " + e);
            }
            mDialog = null;
        }
    }
}
