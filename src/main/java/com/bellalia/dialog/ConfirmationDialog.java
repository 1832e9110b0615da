package com.bellalia.dialog;

import android.app.Activity;
import android.os.Bundle;

import com.bellalia.R;

/**
 * Asks, with Yes and No, whether the task's status should change (the task screens show it when
 * the task's "confirm" option is on). It is an {@link OptionsDialog} with that question.
 */
public class ConfirmationDialog {

    private OptionsDialog optionsDialog;

    public static class Builder {

        private final OptionsDialog.Builder optionsBuilder;

        public Builder(Activity activity) {
            // Only a ConfirmationDialog.Listener is told, never the activity as an options listener.
            optionsBuilder = new OptionsDialog.Builder(activity)
                    .message(R.string.dialog_confirm_status_change_text)
                    .positiveButton(R.string.dialog_yes_text)
                    .negativeButton(R.string.dialog_no_text)
                    .listener(null);
            if (activity instanceof Listener) {
                listener((Listener) activity);
            }
        }

        public Builder listener(final Listener listener) {
            optionsBuilder.listener(new OptionsDialog.Listener() {
                @Override
                public void performPositiveAction(int purpose, Bundle backpack) {
                    listener.performPositiveAction(purpose, backpack);
                }

                @Override
                public void performNegativeAction(int purpose, Bundle backpack) {
                    listener.performNegativeAction(purpose, backpack);
                }
            });
            return this;
        }

        public ConfirmationDialog build() {
            ConfirmationDialog confirmationDialog = new ConfirmationDialog();
            confirmationDialog.optionsDialog = optionsBuilder.build();
            return confirmationDialog;
        }
    }

    public void show() {
        optionsDialog.show();
    }

    public interface Listener {
        void performPositiveAction(int purpose, Bundle backpack);

        void performNegativeAction(int purpose, Bundle backpack);
    }
}
