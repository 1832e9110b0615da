/*
 * Builds a dialog listing missing task fields. The Builder collects items in the order add() is
 * called, and build() calls init(), which creates a cancelable card dialog, fills the message and
 * adds one tappable TextView per item to the layout's list. A row tap closes the dialog and then
 * runs that item's own click handler with the row view; the OK button only closes it. A dismiss
 * listener set in init() reports every close to the listener with a null backpack.
 */
package com.bellalia.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellalia.R;

import java.util.ArrayList;

/**
 * Lists what a task still lacks before its status can change: a message, then one bulleted row per
 * item with its bulleted sub-items below it. Tapping a row closes the dialog and runs that item's
 * click handler. However the dialog closes (a row, OK, back or a tap outside), the listener is told.
 */
public class TaskMandatoryFieldsDialog extends CardDialog {

    private Activity activity;
    private String message;
    /**
     * Items keep their insertion order; duplicates are allowed, and each becomes its own row.
     */
    private final ArrayList<Item> items = new ArrayList<>();
    /**
     * These are the bullet characters put before item and sub-item lines; the builder can replace
     * either before build().
     */
    private char itemBullet = '\u2022';
    private char subItemBullet = '-';
    private Listener listener;

    private static class Item {
        String text;
        String[] subItems;
        View.OnClickListener onClickListener;
    }

    public static class Builder {

        private TaskMandatoryFieldsDialog dialog = new TaskMandatoryFieldsDialog();

        /**
         * The fragment's activity hosts the dialog.
         */
        public Builder(Fragment fragment) {
            // The fragment should be attached, since its activity is used to create the dialog and
            // to scale the row padding.
            dialog.activity = fragment.getActivity();
        }

        public Builder message(String message) {
            dialog.message = message;
            return this;
        }

        /**
         * @param subItems shown under the item, or null for none
         */
        public Builder add(String item, String[] subItems, View.OnClickListener onClickListener) {
            Item newItem = new Item();
            newItem.text = item;
            newItem.subItems = subItems;
            newItem.onClickListener = onClickListener;
            dialog.items.add(newItem);
            return this;
        }

        public Builder itemBullet(char bullet) {
            dialog.itemBullet = bullet;
            return this;
        }

        public Builder subItemBullet(char bullet) {
            dialog.subItemBullet = bullet;
            return this;
        }

        public Builder listener(Listener listener) {
            dialog.listener = listener;
            return this;
        }

        public TaskMandatoryFieldsDialog build() {
            return dialog.init();
        }
    }

    private TaskMandatoryFieldsDialog init() {
        // The dialog is cancelable, so back and a tap outside also close it, and the dismiss
        // listener below fires for those closes as well.
        create(activity, R.layout.dialog_task_mandatory_fields, true);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.performPostAlertAction(null);
                }
            }
        });

        ((TextView) mDialog.findViewById(R.id.tvMessage)).setText(message);

        LinearLayout llItems = (LinearLayout) mDialog.findViewById(R.id.llItems);
        // Eight density-independent pixels are converted to pixels; at density 2.0 this gives 16
        // px, applied above and below each row.
        int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
        // Rows show the platform's touch feedback, as they are tappable.
        TypedValue touchFeedback = new TypedValue();
        mDialog.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, touchFeedback, true);
        for (final Item item : items) {
            // For an item "Photo" with sub-items {"Front", "Back"}, the text is the item bullet, a
            // space and "Photo". Then, for each sub-item, it adds a newline, four spaces, the
            // sub-item bullet, a space and the sub-item text.
            StringBuilder text = new StringBuilder().append(itemBullet).append(' ').append(item.text);
            // A null sub-item array gives a single-line row.
            if (item.subItems != null) {
                for (String subItem : item.subItems) {
                    text.append("\n    ").append(subItemBullet).append(' ').append(subItem);
                }
            }
            TextView tvItem = new TextView(mDialog.getContext());
            tvItem.setText(text);
            tvItem.setTextAppearance(mDialog.getContext(), android.R.style.TextAppearance_Medium);
            tvItem.setPadding(0, padding, 0, padding);
            tvItem.setBackgroundResource(touchFeedback.resourceId);
            tvItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog closes before the item's handler runs; a null handler just closes
                    // it.
                    dismiss();
                    if (item.onClickListener != null) {
                        item.onClickListener.onClick(view);
                    }
                }
            });
            llItems.addView(tvItem);
        }

        TextView btnPositive = (TextView) mDialog.findViewById(R.id.btnPositive);
        // The OK text is fixed. Closing through OK still reaches the listener, by way of the
        // dismiss listener.
        btnPositive.setText(R.string.ok_text);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return this;
    }

    public interface Listener {
        void performPostAlertAction(Bundle backpack);
    }
}
