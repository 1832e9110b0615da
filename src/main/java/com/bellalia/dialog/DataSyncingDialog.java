/*
 * Wraps an AlertDialog whose title is fixed to the data sync title. The builder forwards message,
 * button and listener to the inner AlertDialog.Builder, and show() delegates to the built dialog.
 */
package com.bellalia.dialog;

import android.app.Activity;

import com.bellalia.R;

/**
 * Tells the result of syncing the offline changes: an {@link AlertDialog} titled "Data sync" with
 * the given message and button, whose press reaches the listener.
 */
public class DataSyncingDialog {

    private AlertDialog alertDialog;

    public static class Builder {

        private final AlertDialog.Builder alertBuilder;

        /**
         * The title is set here, so callers cannot change it; the button defaults to OK as in
         * AlertDialog.
         */
        public Builder(Activity activity) {
            alertBuilder = new AlertDialog.Builder(activity)
                    .title(activity.getString(R.string.dialog_data_syncing_title));
        }

        public Builder message(String message) {
            alertBuilder.message(message);
            return this;
        }

        public Builder button(int textResourceId) {
            alertBuilder.button(textResourceId);
            return this;
        }

        public Builder listener(Listener listener) {
            alertBuilder.listener(listener);
            return this;
        }

        public DataSyncingDialog build() {
            DataSyncingDialog dataSyncingDialog = new DataSyncingDialog();
            // The AlertDialog is built, with its layout wired, at this point rather than on
            // show().
            dataSyncingDialog.alertDialog = alertBuilder.build();
            return dataSyncingDialog;
        }
    }

    public void show() {
        alertDialog.show();
    }

    public interface Listener extends AlertDialog.Listener {
    }
}
