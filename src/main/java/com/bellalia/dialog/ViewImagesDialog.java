/*
 * Shows a translucent full-window dialog that pages through a task's images and labels each page
 * as "n of total". The nested Builder fills the instance from a fragment or a TaskActivity, and
 * build() calls init(), which inflates the layout, wires the back and delete buttons and attaches
 * the pager adapter. PageListener keeps currentItem in step with the visible page, and the delete
 * button uses it to confirm a deletion through the activity, or to show a wait message while the
 * image's event is busy. Callers must call show() on the built instance.
 */
package com.bellalia.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.adapter.ViewImagesAdapter;
import com.bellalia.fragment.task.TaskDetailsFragment;
import com.bellalia.model.ImageListItem;
import com.bellalia.model.Task;
import com.bellalia.utility.Log;
import com.bellalia.utility.Utils;

import java.util.ArrayList;

public class ViewImagesDialog {

	private static final String TAG = ViewImagesDialog.class.getSimpleName();

	private TaskActivity activity;

	private String title;

	private ArrayList<ImageListItem> imagesList = new ArrayList<ImageListItem>();

	/**
	 * Not read here; it is passed back unchanged to the listener's onBackPressed, together with
	 * backpack.
	 */
	private int purpose;
	/**
	 * Index of the visible page; it starts at the value given to position() and is updated on each
	 * page change so that delete acts on the page on screen.
	 */
	private int currentItem;

	private Bundle backpack;

	private Listener listener;
	private Dialog mDialog;
	private TextView tvTitle;
	private ViewImagesAdapter viewImagesAdapter;

	private ViewPager vpImages;

	private Fragment fragment;
	private Task task;

	public static class Builder {

		private ViewImagesDialog viewImagesDialog = new ViewImagesDialog();

		/**
		 * The fragment must belong to a TaskActivity, or the cast throws. Only this constructor
		 * sets fragment, which the delete button requires. A later call to listener() replaces the
		 * listener picked here.
		 */
		public Builder(Fragment fragment) {
			this.viewImagesDialog.activity = (TaskActivity) fragment.getActivity();
			this.viewImagesDialog.fragment = fragment;
			this.viewImagesDialog.task = this.viewImagesDialog.activity.getCurrentTask();
			if (fragment instanceof Listener) {
				this.viewImagesDialog.listener = (Listener) fragment;
			}
		}

		/**
		 * No fragment is stored, so the delete button is never wired for a dialog built this way.
		 */
		public Builder(TaskActivity activity) {
			this.viewImagesDialog.activity = activity;
			this.viewImagesDialog.task = this.viewImagesDialog.activity.getCurrentTask();
			if (activity instanceof Listener) {
				this.viewImagesDialog.listener = (Listener) activity;
			}
		}

		public Builder title(String title) {
			viewImagesDialog.title = title;
			return this;
		}

		public Builder purpose(int purpose) {
			viewImagesDialog.purpose = purpose;
			return this;
		}

		public Builder position(int currentItem) {
			viewImagesDialog.currentItem = currentItem;
			return this;
		}

		public Builder listener(Listener listener) {
			viewImagesDialog.listener = listener;
			return this;
		}

		public Builder backpack(Bundle backpack) {
			viewImagesDialog.backpack = backpack;
			return this;
		}

		public ViewImagesDialog build() {

			// assign values if values are not set.

			viewImagesDialog.title = Utils.assign(viewImagesDialog.title, viewImagesDialog.activity.getString(R.string.view_images_text));

			return viewImagesDialog.init();
		}

		public Builder images(ArrayList<ImageListItem> imagesList) {
			viewImagesDialog.imagesList = imagesList;
			return this;
		}

	}

	/**
	 * Any exception is only logged, and the partly set-up instance is still returned to build().
	 */
	private ViewImagesDialog init() {
		try {

			mDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			mDialog.setContentView(R.layout.dialog_view_images);
			Window dialogWindow = mDialog.getWindow();
			// FLAG_DIM_BEHIND, added below, makes this 0.6 dim amount darken the activity behind
			// the dialog.
			dialogWindow.getAttributes().dimAmount = 0.6f;
			dialogWindow.getAttributes().windowAnimations = R.style.CustomDialog;
			dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			mDialog.setCancelable(true);
			mDialog.setCanceledOnTouchOutside(true);
			// Layout views
			tvTitle = (TextView) mDialog.findViewById(R.id.tvTitle);
            tvTitle.setText(title);

            // init listeners
            View rlBack = mDialog.findViewById(R.id.rlBack);
            rlBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss the dialog and tell the listener
                    dismiss();
                    if (listener != null) {
                        listener.onBackPressed(purpose, backpack);
                    }
                }
            });

            // The delete button is made visible and wired only for an editable task opened from a
            // TaskDetailsFragment.
            if(task.isEditable() && fragment != null && fragment instanceof TaskDetailsFragment) {
                View rlDelete = mDialog.findViewById(R.id.rlDelete);
                rlDelete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ask to delete the current image
                        checkDeleteStatus(currentItem);
                    }
                });
                rlDelete.setVisibility(View.VISIBLE);
            }

			// inflate indicator
            inflateIndicators(currentItem);

			// setup view pager
			vpImages = (ViewPager) mDialog.findViewById(R.id.vpImages);

			// The adapter gets the same list object, so pager positions match the indexes used by
			// checkDeleteStatus.
			vpImages.setAdapter(viewImagesAdapter = new ViewImagesAdapter(activity, imagesList));
			// This runs before the page listener is attached, so it fires no onPageSelected. The
			// counter for the first page was set by the inflateIndicators call above.
			vpImages.setCurrentItem(currentItem);
			vpImages.addOnPageChangeListener(new PageListener());

		} catch (Exception e) {
			Log.e(TAG, "init(): " + e);
		}
		return this;
	}

	private class PageListener extends SimpleOnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
            inflateIndicators(position);
            currentItem = position;
		}

	}

	private void inflateIndicators(int position) {
		// For example, position 0 with three images shows "1 of 3".
		tvTitle.setText((position + 1) + " of " + imagesList.size());
	}

	public void show() {
		if (activity != null && mDialog != null) {
			try {
				mDialog.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void dismiss() {
		// Setting mDialog to null after dismissing means a later show() does nothing, so a closed
		// viewer needs a new build().
		if (activity != null && mDialog != null && mDialog.isShowing()) {
			try {
				mDialog.dismiss();
				mDialog = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

    public void checkDeleteStatus(final int position) {

        // The position must be a valid index into imagesList, or get() throws.
        final ImageListItem imageListItem = imagesList.get(position);
        if (imageListItem.getEvent().isIdle()) {

            OptionsDialog optionsDialog = new OptionsDialog.Builder(activity)
                    .message(R.string.delete_this_image_text)
                    .listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int purpose, Bundle backpack) {

                            // The viewer is closed first, and the activity then deletes by the
                            // same list index.
                            dismiss();

                            activity.deleteCustomFieldImage(position);
                        }

                        @Override
                        public void performNegativeAction(int purpose, Bundle backpack) {

                        }
                    }).build();
            optionsDialog.show();
        } else {
            String message = imageListItem.getEvent().getMessage();
            // For example, an event message "Uploading..." becomes "Please wait: Uploading is in
            // progress...".
            message = message.replace("...","");
            message = "Please wait: "+message+" is in progress...";
            // The snack bar is anchored to the dialog's own decor view, so it appears over the
            // viewer rather than the activity.
            Utils.snackBar(activity, message, mDialog.getWindow().getDecorView(), 2);
        }
    }

	/*
	 * Listener
	 */

	public static interface Listener {
		/**
		 * Called after the dialog is dismissed, with the purpose and backpack given to the
		 * Builder.
		 */
		public abstract void onBackPressed(int purpose, Bundle backpack);
	}

}
