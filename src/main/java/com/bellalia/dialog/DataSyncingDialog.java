package com.bellalia.dialog;

import android.app.Activity;
import android.os.Bundle;

import com.bellalia.R;

/**
 * Tells the result of syncing the offline changes: an {@link AlertDialog} titled "Data sync" with
 * the given message and button, whose press reaches the listener.
 */
public class DataSyncingDialog {

    private AlertDialog alertDialog;

    public static class Builder {

        private final AlertDialog.Builder alertBuilder;

        public Builder(Activity activity) {
            // Only a DataSyncingDialog.Listener is told, never the activity as an alert listener.
            alertBuilder = new AlertDialog.Builder(activity)
                    .title(activity.getString(R.string.dialog_data_syncing_title))
                    .listener(null);
            if (activity instanceof Listener) {
                listener((Listener) activity);
            }
        }

        public Builder message(String message) {
            alertBuilder.message(message);
            return this;
        }

        public Builder button(int textResourceId) {
            alertBuilder.button(textResourceId);
            return this;
        }

        public Builder listener(final Listener listener) {
            alertBuilder.listener(new AlertDialog.Listener() {
                @Override
                public void performPostAlertAction(int purpose, Bundle backpack) {
                    listener.performPostAlertAction(purpose, backpack);
                }
            });
            return this;
        }

        public DataSyncingDialog build() {
            DataSyncingDialog dataSyncingDialog = new DataSyncingDialog();
            dataSyncingDialog.alertDialog = alertBuilder.build();
            return dataSyncingDialog;
        }
    }

    public void show() {
        alertDialog.show();
    }

    public interface Listener {
        void performPostAlertAction(int purpose, Bundle backpack);
    }
}
