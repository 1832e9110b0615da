/*
 * Builds a two-button question dialog. The Builder fills one OptionsDialog, and build() fills in a
 * fallback message before calling init(), which creates the card dialog and wires the title,
 * message and both buttons. The caller shows it afterwards through show(). Each button closes the
 * dialog, then calls performPositiveAction or performNegativeAction with the stored purpose and a
 * null backpack if a listener is set.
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
 * A question with a positive and a negative button (Yes / No unless set; the message defaults to a
 * plain "Are you sure?"). The dialog cannot be cancelled: either button closes it and then hands
 * the purpose to the listener's matching action.
 */
public class OptionsDialog extends CardDialog {

    private Activity activity;
    private int purpose;
    private String title;
    private String message;
    private int positiveButton = R.string.dialog_yes_text;
    private int negativeButton = R.string.dialog_no_text;
    private Listener listener;

    public static class Builder {

        /**
         * Setters write straight into this instance, and build() returns it.
         */
        private OptionsDialog optionsDialog = new OptionsDialog();

        public Builder(Activity activity) {
            optionsDialog.activity = activity;
        }

        /**
         * The fragment's activity hosts the dialog; the fragment is the listener when it is one.
         */
        public Builder(Fragment fragment) {
            optionsDialog.activity = fragment.getActivity();
            // A later listener() call replaces the fragment set here; the Activity constructor
            // sets no listener at all.
            if (fragment instanceof Listener) {
                optionsDialog.listener = (Listener) fragment;
            }
        }

        public Builder purpose(int purpose) {
            optionsDialog.purpose = purpose;
            return this;
        }

        public Builder title(String title) {
            optionsDialog.title = title;
            return this;
        }

        public Builder message(String message) {
            optionsDialog.message = message;
            return this;
        }

        public Builder message(int messageResourceId) {
            // The resource is resolved at once through the activity, so a resource message
            // replaces any earlier string message, and a later string replaces it.
            optionsDialog.message = optionsDialog.activity.getString(messageResourceId);
            return this;
        }

        public Builder positiveButton(int textResourceId) {
            optionsDialog.positiveButton = textResourceId;
            return this;
        }

        public Builder negativeButton(int textResourceId) {
            optionsDialog.negativeButton = textResourceId;
            return this;
        }

        public Builder listener(Listener listener) {
            optionsDialog.listener = listener;
            return this;
        }

        public OptionsDialog build() {
            // This runs before init() so the fallback question text is in place when the message
            // view is filled. That text is read through the activity, which must therefore be set.
            optionsDialog.message = Utils.assign(optionsDialog.message,
                    optionsDialog.activity.getString(R.string.dialog_default_question_text));
            return optionsDialog.init();
        }
    }

    private OptionsDialog init() {
        create(activity, R.layout.dialog_options, false);

        TextView tvTitle = (TextView) mDialog.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        // The title row is hidden when Utils.assign(title) gives an empty string, so an untitled
        // dialog shows only the question.
        tvTitle.setVisibility(Utils.assign(title).isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) mDialog.findViewById(R.id.tvMessage)).setText(message);

        Button btnPositive = (Button) mDialog.findViewById(R.id.btnPositive);
        btnPositive.setText(positiveButton);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing comes before the callback. Both buttons report the same purpose, so the
                // listener tells them apart only by which method is called.
                dismiss();
                if (listener != null) {
                    listener.performPositiveAction(purpose, null);
                }
            }
        });

        Button btnNegative = (Button) mDialog.findViewById(R.id.btnNegative);
        btnNegative.setText(negativeButton);
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.performNegativeAction(purpose, null);
                }
            }
        });
        return this;
    }

    public interface Listener {
        void performPositiveAction(int purpose, Bundle backpack);

        void performNegativeAction(int purpose, Bundle backpack);
    }
}
