package com.bellalia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import com.bellalia.R;
import com.bellalia.utility.Log;

/**
 * What the app's card dialogs share: the dialog in the app's dialog theme, full width (inside the
 * theme's inset card) so the height follows the wrapped text, and a show() that a closing screen
 * cannot crash.
 */
abstract class CardDialog {

    private static final String TAG = CardDialog.class.getSimpleName();

    Dialog mDialog;

    void create(Activity activity, int layoutResourceId, boolean cancelable) {
        mDialog = new Dialog(activity, R.style.AppDialogTheme);
        mDialog.setContentView(layoutResourceId);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mDialog.setCancelable(cancelable);
    }

    public void show() {
        try {
            mDialog.show();
        } catch (Exception e) {
            Log.e(TAG, "show(): " + e);
        }
    }

    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
