package com.bellalia.dialog;

import android.app.Activity;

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
            optionsBuilder = new OptionsDialog.Builder(activity)
                    .message(R.string.dialog_confirm_status_change_text);
        }

        public Builder listener(Listener listener) {
            optionsBuilder.listener(listener);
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

    public interface Listener extends OptionsDialog.Listener {
    }
}
