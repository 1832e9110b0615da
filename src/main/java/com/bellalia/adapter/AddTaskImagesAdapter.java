/*
 * Shows the images chosen for a new task as thumbnails loaded from local file paths, each row with
 * a remove button. Tapping remove opens a confirmation dialog, and only the positive answer calls
 * the activity's removeImage with that row's position. The adapter itself never edits the list; it
 * holds the activity's list by reference.
 */
package com.bellalia.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bellalia.R;
import com.bellalia.activities.addNewTask.AddTaskActivity;
import com.bellalia.dialog.OptionsDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class AddTaskImagesAdapter extends RecyclerView.Adapter<AddTaskImagesAdapter.ViewHolder> {
    private ArrayList<String> imagesList;
    private Context context;
    private AddTaskActivity activity;
    private final int SQUARE_EDGE;

    public AddTaskImagesAdapter(AddTaskActivity activity, @NonNull ArrayList<String> imagesList) {
        this.imagesList = imagesList;
        this.activity = activity;

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // A quarter of the screen width in pixels, e.g. 270 on a 1080 px wide display.
        SQUARE_EDGE = dm.widthPixels / 4;
    }

    @Override
    public AddTaskImagesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        // Passing the parent with attachToRoot false lets the row take its layout params from the
        // RecyclerView without adding it twice.
        View taskItem = LayoutInflater.from(context).inflate(R.layout.layout_add_task_image_item, parent, false);
        return new AddTaskImagesAdapter.ViewHolder(taskItem);
    }

    @Override
    public void onBindViewHolder(AddTaskImagesAdapter.ViewHolder viewHolder, final int position) {
        final String image = imagesList.get(position);

        loadImage(image, viewHolder);

        viewHolder.rlRemoveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured when this row was bound.
                deleteImageConfirmation(position);
            }
        });
    }

    private void loadImage(final String image, ViewHolder viewHolder) {
        // Each entry is treated as a file-system path, and Picasso loads it into the thumbnail off
        // the main thread.
        Picasso.with(activity).load(new File(image)).into(viewHolder.imgSnapshot);

    }

    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgSnapshot;
        private View snapshotView;
        private final RelativeLayout rlRemoveImage;

        public ViewHolder(View itemView) {
            super(itemView);
            snapshotView = itemView;
            imgSnapshot = (ImageView) snapshotView.findViewById(R.id.imgSnapshot);
            rlRemoveImage = (RelativeLayout) snapshotView.findViewById(R.id.rlRemoveImages);
        }
    }

    /**
     * The negative action is empty, so cancelling leaves the list unchanged.
     */
    public void deleteImageConfirmation(final Integer position) {
        new OptionsDialog.Builder(activity).message(R.string.delete_this_image_text).listener(new OptionsDialog.Listener() {
            @Override
            public void performPositiveAction(int purpose, Bundle backpack) {
                activity.removeImage(position);
            }

            @Override
            public void performNegativeAction(int purpose, Bundle backpack) {

            }
        }).build().show();
    }
}
