package com.bellalia.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.Constants;
import com.bellalia.dialog.ViewImagesDialog;
import com.bellalia.model.CustomField;
import com.bellalia.model.ImageListItem;
import com.bellalia.model.Task;
import com.bellalia.plugin.RoundedCornerTransform;
import com.bellalia.utility.Log;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * This is the {@code RecyclerViewAdapter} to show images of multipleImage type Custom Fields.
 */
public class CustomFieldImagesAdapter extends RecyclerView.Adapter<CustomFieldImagesAdapter.ViewHolder> {

    /**
     * The instance of the TaskActivity
     **/
    private TaskActivity activity;
    /**
     * The instance of the context to get context of the view
     **/
    private Context context;

    private ArrayList<ImageListItem> imagesList;
    /**
     * Half the screen width in pixels, computed once. For example, a 1080-pixel-wide display gives
     * 540. It is used only to size the filler shown when an item has no URL.
     */
    private final int SQUARE_EDGE;

    private Task task;
    private CustomField customField;

    public CustomFieldImagesAdapter(TaskActivity activity,
                                    @NonNull ArrayList<ImageListItem> imagesList,
                                    CustomField customField) {
        this.imagesList = imagesList;
        this.activity = activity;
        // The task is captured once here, and viewImages looks up the field's index in this task.
        task = activity.getCurrentTask();
        this.customField = customField;
        final DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        SQUARE_EDGE = dm.widthPixels / 2;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View taskItem = LayoutInflater.from(context).
                inflate(R.layout.horizontal_scroll_image_item, parent, false);
        return new ViewHolder(taskItem);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        ImageListItem imageListItem = imagesList.get(position);

        Log.i("image", "===" + imageListItem.getImageUrl());

        // Loads the image and ends its LOADING state (the viewer's caption) when it is shown.
        loadImage(imageListItem, viewHolder);

        viewHolder.imgSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewImages(position);
            }
        });

    }

    private void loadImage(final ImageListItem imageListItem, final ViewHolder viewHolder) {
        String image = imageListItem.getImageUrl();

        // Set on every bind because holders are reused; the overlay is shown only for items whose
        // event is UPLOADING.
        viewHolder.rlProgressBar.setVisibility(imageListItem.getEvent() == Constants.ActionEvent.UPLOADING ? View.VISIBLE : View.GONE);

        // With no image path, the app_text_color resource is drawn as a SQUARE_EDGE square
        // instead.
        if (image == null) {
            Picasso.with(activity).load(R.color.app_text_color).
                    resize(SQUARE_EDGE, SQUARE_EDGE).centerCrop().into(viewHolder.imgSnapshot);
        } else {
            Callback onLoadImageListener = new Callback() {
                @Override
                public void onSuccess() {
                    // Only an item still in LOADING changes state; for example, an UPLOADING item
                    // keeps its state when its preview loads.
                    if (imageListItem.getEvent() == Constants.ActionEvent.LOADING) {
                        imageListItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                    }
                }

                @Override
                public void onError() {
                    if (imageListItem.getEvent() == Constants.ActionEvent.LOADING) {
                        imageListItem.setEvent(Constants.ActionEvent.FAILED_TO_LOAD);
                    }
                }
            };
            // Any path without an http or https scheme is treated as a local file. For example, a
            // path under device storage is loaded through File.
            if (image.startsWith("https://") || imageListItem.getImageUrl().startsWith("http://")) {
                Picasso.with(activity)
                        .load(image).transform(new RoundedCornerTransform())
                        .placeholder(R.mipmap.image_placeholder)
                        .into(viewHolder.imgSnapshot, onLoadImageListener);
            } else {
                Picasso.with(activity)
                        .load(new File(image)).transform(new RoundedCornerTransform())
                        .placeholder(R.mipmap.image_placeholder)
                        .into(viewHolder.imgSnapshot, onLoadImageListener);
            }
        }
    }

    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    private void viewImages(int position) {
        // indexOf uses equals against the task's fields and gives -1 when this field is not among
        // them.
        activity.setCustomFieldPosition(task.getFields().getCustom_field().indexOf(customField));
        // The dialog receives the whole list and opens at the tapped image, with an empty title.
        new ViewImagesDialog.Builder(activity.getTaskDetailsFragment()).
                images(imagesList).title("").position(position).build().show();
    }

    /**
     * Provide a reference to the views for each data item.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private View snapshotView;

        private ImageView imgSnapshot;
        private RelativeLayout rlProgressBar;

        public ViewHolder(View itemView) {
            super(itemView);
            snapshotView = itemView;
            imgSnapshot = (ImageView) snapshotView.findViewById(R.id.imgSnapshot);

            rlProgressBar = (RelativeLayout) snapshotView.findViewById(R.id.rlProgress);
        }
    }

}
