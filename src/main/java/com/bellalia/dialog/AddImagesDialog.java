/*
 * Shows a full-screen pager over a task's attached images, with a page counter in the title bar,
 * and lets the user delete the current image while the task is not completed. Builder fills the
 * fields, and build sets a default title and calls init, which creates the Dialog and wires the
 * back button, the delete button and the ViewPager; show and dismiss then act on that Dialog. A
 * deletion passes through checkDeleteStatus, which requires an idle image with an id and asks for
 * confirmation, and then deleteImage. deleteImage removes the image from the list and the task
 * history, then hands the removal to RealmOperations or sends it to the server.
 */
package com.bellalia.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.adapter.ViewAddedImagesAdapter;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.database.RealmOperations;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.AddImageItem;
import com.bellalia.model.Task;
import com.bellalia.model.TaskHistory;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.utility.Log;
import com.bellalia.utility.Utils;

import java.util.ArrayList;

public class AddImagesDialog {
    private static final String TAG = AddImagesDialog.class.getSimpleName();

    static final int[] actionEventSwitchMap = new int[Constants.ActionEvent.values().length];

    private TaskActivity activity;

    private String title;
    private int purpose;
    /**
     * purpose and backpack are not read by the dialog itself; they are handed back unchanged
     * through Listener.onBackPressed.
     */
    private Bundle backpack;
    private Listener listener;

    private TextView tvTitle;
    private ViewAddedImagesAdapter viewAddedImagesAdapter;
    private ViewPager vpImages;
    private RelativeLayout rlActionBar;
    private Dialog mDialog;
    private ArrayList<AddImageItem> imagesList = new ArrayList<>();
    /**
     * Holds the index of the visible page. The builder sets the start page, and each page change
     * updates it, so delete acts on the image being shown.
     */
    private int currentItem;

    private Task task;

    public interface Listener {
        /**
         * Called when the back control is pressed, after the dialog has already been dismissed.
         */
        void onBackPressed(int purpose, Bundle backpack);
    }

    public static class Builder {
        private AddImagesDialog addImagesDialog;

        /**
         * The host activity must be a TaskActivity, or the cast throws. The fragment becomes the
         * listener only when it implements Listener, and a later listener() call replaces it.
         */
        public Builder(Fragment fragment) {
            addImagesDialog = new AddImagesDialog();
            addImagesDialog.activity = (TaskActivity)fragment.getActivity();
            addImagesDialog.task = addImagesDialog.activity.getCurrentTask();
            if(fragment instanceof  Listener) {
                addImagesDialog.listener = (Listener)fragment;
            }
        }

        public Builder(TaskActivity activity) {
            addImagesDialog = new AddImagesDialog();
            addImagesDialog.activity = activity;
            addImagesDialog.task = activity.getCurrentTask();
            if (activity instanceof Listener) {
                addImagesDialog.listener = (Listener) activity;
            }
        }

        public Builder title(String title) {
            addImagesDialog.title = title;
            return this;
        }

        public Builder purpose(int purpose) {
            addImagesDialog.purpose = purpose;
            return this;
        }

        public Builder position(int position) {
            addImagesDialog.currentItem = position;
            return this;
        }

        public Builder listener(Listener listener) {
            addImagesDialog.listener = listener;
            return this;
        }

        public Builder backpack(Bundle backpack) {
            addImagesDialog.backpack = backpack;
            return this;
        }

        /**
         * Must be the last builder call, because init reads the title, task, images and start
         * position set by the other calls.
         */
        public AddImagesDialog build() {
            addImagesDialog.title = Utils.assign(addImagesDialog.title, addImagesDialog.activity.getString(R.string.view_images_text));
            return addImagesDialog.init();
        }

        public Builder images(ArrayList<AddImageItem> imagesList) {
            // The list is kept by reference, so deletions made in the dialog also remove items
            // from the caller's list.
            addImagesDialog.imagesList = imagesList;
            return this;
        }
    }

    private AddImagesDialog init() {
        try {
            // The whole body sits in a try block, so any failure is only logged and the dialog is
            // still returned, possibly only partly wired.
            mDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            mDialog.setContentView(R.layout.dialog_view_images);
            Window window = mDialog.getWindow();
            window.getAttributes().dimAmount = 0.6f;
            window.getAttributes().windowAnimations = R.style.CustomDialog;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            mDialog.setCancelable(true);

            tvTitle = (TextView)mDialog.findViewById(R.id.tvTitle);
            tvTitle.setText(title);

            rlActionBar = (RelativeLayout)mDialog.findViewById(R.id.rlActionBar);

            View rlBack = mDialog.findViewById(R.id.rlBack);
            rlBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onBackPressed(purpose, backpack);
                    }
                }
            });

            // The delete control is wired and shown only for a task that is not completed;
            // otherwise it keeps the visibility set in the layout.
            if (!task.isCompleted()) {
                View rlDelete = mDialog.findViewById(R.id.rlDelete);
                rlDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkDeleteStatus(currentItem);
                    }
                });
                rlDelete.setVisibility(View.VISIBLE);
            }

            // This overwrites the title set above with the counter right away; with a start
            // position of 0 and 3 images the title reads "1 of 3".
            inflateIndicators(currentItem);

            vpImages = (ViewPager)mDialog.findViewById(R.id.vpImages);
            vpImages.setAdapter(viewAddedImagesAdapter = new ViewAddedImagesAdapter(activity, imagesList));
            vpImages.setCurrentItem(currentItem);

            vpImages.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Keeps the counter and currentItem in step with swipes, so a later delete
                    // targets the page now on screen.
                    inflateIndicators(position);
                    currentItem = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
        catch (Exception ex) {
            Log.e(TAG, "init(): " + ex);
        }
        return this;
    }

    private void inflateIndicators(int currentItem) {
        // Shows a one-based position over the list size; position 2 of 5 images reads "3 of 5".
        tvTitle.setText((currentItem + 1) + " of " +  imagesList.size());
    }

    public void show() {
        if (activity != null && mDialog != null) {
            try {
                mDialog.show();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void dismiss() {
        // Clearing mDialog means later show and dismiss calls do nothing, so a new dialog has to
        // be built to display the images again.
        if (activity != null && mDialog != null && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
                mDialog = null;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void setHeaderVisibility(boolean isZoomed) {
        // When not zoomed, each call toggles the action bar between shown and gone; when zoomed,
        // it is always hidden.
        if (!isZoomed) {
            rlActionBar.setVisibility(rlActionBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
        else {
            rlActionBar.setVisibility(!isZoomed ? View.VISIBLE : View.GONE);
        }
    }

    private void deleteImage(int position) {
        AddImageItem addImageItem = null;
        try {
            addImageItem = imagesList.get(position);

            imagesList.remove(position);

            // After removal there are three cases. With none left the dialog closes, and with
            // exactly one left index 0 is shown. With more than one left the same index stays, or
            // it steps back one if the last page was removed, so removing index 4 of 5 shows index
            // 3 as "4 of 4".
            if (imagesList.size() == 0) {
                dismiss();
            } else if (imagesList.size() > 1) {
                viewAddedImagesAdapter.notifyDataSetChanged();
                if (position < imagesList.size()) {
                    vpImages.setCurrentItem(position);
                    inflateIndicators(position);
                } else {
                    vpImages.setCurrentItem(position - 1);
                    inflateIndicators(position - 1);
                }
            } else {
                viewAddedImagesAdapter.notifyDataSetChanged();
                vpImages.setCurrentItem(0);
                inflateIndicators(0);
            }

            // Only the first image_added history entry whose id matches is removed, and the task
            // object itself is changed.
            ArrayList<TaskHistory> taskHistoryList = task.getTask_history();
            for (int i = 0; i < taskHistoryList.size(); i++) {
                TaskHistory taskHistory = taskHistoryList.get(i);
                if (taskHistory.getType().equals("image_added") && taskHistory.getId().equals(addImageItem.getId())) {
                    taskHistoryList.remove(i);
                    break;
                }
            }

            String imageId = Utils.assign(addImageItem.getId());

            // When caching is required, the updated task and an image_deleted record go to
            // RealmOperations. Otherwise a request carrying the job id, image id and current
            // latitude and longitude is sent, and the item's event is set to deleted or failed
            // from the reply.
            if (AppManager.getInstance().isCachingRequired(activity)) {
                RealmOperations.updateRealmDatabase(activity, task);
                RealmOperations.deleteImage(activity, addImageItem.getImage(), "", "image_deleted",
                        activity.getCurrentTask().getJob_id(), imageId);
            } else {
                final AddImageItem finalAddImageItem = addImageItem;

                CommonParams commonParams = new CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(activity))
                        .add("type", "image_deleted")
                        .add("job_id", activity.getCurrentTask().getJob_id())
                        .add("id", imageId)
                        .add("lat", LocationUtils.getLATITUDE(activity))
                        .add("lng", LocationUtils.getLONGITUDE(activity))
                        .build();

                RestClient.getApiInterface(activity).deleteTaskDetail(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        finalAddImageItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_DELETED);
                    }

                    @Override
                    public void failure(APIError error) {
                        finalAddImageItem.setEvent(Constants.ActionEvent.FAILED_TO_DELETE);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Every exception in the steps above ends in the same wait message, shown over the
            // dialog's window.
            Utils.snackBar(activity, "Please wait while image is uploading...", mDialog.getWindow().getDecorView(), 2);
        }
    }

    public void checkDeleteStatus(final int position) {

        try {
            final AddImageItem addImageItem = imagesList.get(position);

            // Deletion is offered only when the item's event is idle and its id is not empty.
            // Setting DELETING on confirmation makes a second tap during the request get the wait
            // message instead.
            if (addImageItem.getEvent().isIdle() && !addImageItem.getId().equalsIgnoreCase("")) {

                new OptionsDialog.Builder(activity).message(R.string.delete_this_image_text).listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, Bundle backpack) {
                        addImageItem.setEvent(Constants.ActionEvent.DELETING);
                        deleteImage(position);
                    }

                    @Override
                    public void performNegativeAction(int purpose, Bundle backpack) {

                    }
                }).build().show();
            } else {
                // Builds the wait text from the event's message with any "..." removed, so a
                // message "X..." becomes "Please wait: X is in progress...".
                String actionRequested = addImageItem.getEvent().getMessage().replace("...", "");
                actionRequested = "Please wait: " + actionRequested + " is in progress...";
                Utils.snackBar(activity, actionRequested, mDialog.getWindow().getDecorView(), 2);
            }
        } catch (final Exception e) {
            e.printStackTrace();

            Utils.snackBar(activity, "Please wait while image is uploading...", mDialog.getWindow().getDecorView(), 2);
            dismiss();
        }
    }
}
