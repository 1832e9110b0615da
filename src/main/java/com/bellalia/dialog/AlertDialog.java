/*
 * Builds a one-button message dialog. The Builder fills the fields of a single AlertDialog, and
 * build() calls init(), which creates the card dialog and wires the title, message and button into
 * its layout. The caller shows it afterwards through show(). Pressing the button closes the dialog
 * first, then passes the stored purpose and a null backpack to the listener if one is set.
 */
package com.bellalia.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.utility.Utils;

/**
 * A message with one button. The dialog cannot be cancelled: it closes through its button, which
 * then hands the purpose to the listener. dismiss() closes it without a callback.
 */
public class AlertDialog extends CardDialog {

    private Activity activity;
    private int purpose;
    private String title;
    private String message;
    /**
     * Button text resource; it stays OK unless button() sets another.
     */
    private int button = R.string.ok_text;
    private Listener listener;

    public static class Builder {

        /**
         * Every setter writes straight into this one instance, so build() returns that same
         * object.
         */
        private AlertDialog alertDialog = new AlertDialog();

        public Builder(Activity activity) {
            alertDialog.activity = activity;
        }

        /**
         * The fragment's activity hosts the dialog.
         */
        public Builder(Fragment fragment) {
            // The fragment should be attached, since getActivity() is read here and later used to
            // create the dialog and resolve message resources.
            alertDialog.activity = fragment.getActivity();
        }

        public Builder purpose(int purpose) {
            alertDialog.purpose = purpose;
            return this;
        }

        public Builder title(String title) {
            alertDialog.title = title;
            return this;
        }

        public Builder message(String message) {
            alertDialog.message = message;
            return this;
        }

        public Builder message(int messageResourceId) {
            // The resource is resolved at once through the activity, so this relies on the
            // constructor having run. A later message(String) call replaces it.
            alertDialog.message = alertDialog.activity.getString(messageResourceId);
            return this;
        }

        public Builder button(int textResourceId) {
            alertDialog.button = textResourceId;
            return this;
        }

        public Builder listener(Listener listener) {
            alertDialog.listener = listener;
            return this;
        }

        public AlertDialog build() {
            return alertDialog.init();
        }
    }

    private AlertDialog init() {
        create(activity, R.layout.dialog_alert, false);

        TextView tvTitle = (TextView) mDialog.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        // The title row is dropped when Utils.assign(title) gives an empty string, so a dialog
        // without a title shows only the message.
        tvTitle.setVisibility(Utils.assign(title).isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) mDialog.findViewById(R.id.tvMessage)).setText(message);

        Button btnPositive = (Button) mDialog.findViewById(R.id.btnPositive);
        btnPositive.setText(button);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    // The backpack is always null here, and purpose is whatever purpose() stored,
                    // or 0 if it was never set.
                    listener.performPostAlertAction(purpose, null);
                }
            }
        });
        return this;
    }

    public interface Listener {
        void performPostAlertAction(int purpose, Bundle backpack);
    }
}
