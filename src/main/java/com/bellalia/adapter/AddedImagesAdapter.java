/*
 * Shows a task's attached images in a horizontal strip, loading remote URLs or local files with
 * rounded corners and a placeholder. Each item's event drives its row: UPLOADING shows a progress
 * overlay. A LOADING item moves to SUCCESSFULLY_UPLOADED or FAILED_TO_LOAD once Picasso reports
 * the result. Tapping an image opens an AddImagesDialog over the whole list at that position, and
 * dismissImageDialog lets the owner close the last dialog opened.
 */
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
import com.bellalia.dialog.AddImagesDialog;
import com.bellalia.model.AddImageItem;
import com.bellalia.model.Task;
import com.bellalia.plugin.RoundedCornerTransform;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class AddedImagesAdapter extends RecyclerView.Adapter<AddedImagesAdapter.ViewHolder> {
    private ArrayList<AddImageItem> imagesList;
    private Context context;
    private TaskActivity activity;
    /**
     * Half the screen width, e.g. 540 on a 1080 px wide display. It is used only to size the
     * colour fill shown for items without an image.
     */
    private final int SQUARE_EDGE;
    private AddImagesDialog dialog;
    private Task task;

    public AddedImagesAdapter(TaskActivity activity, @NonNull ArrayList<AddImageItem> imagesList) {
        this.imagesList = imagesList;
        this.activity = activity;
        task = activity.getCurrentTask();

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        SQUARE_EDGE = dm.widthPixels / 2;
    }

    @Override
    public AddedImagesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View taskItem = LayoutInflater.from(context).inflate(R.layout.horizontal_scroll_image_item, parent, false);
        return new AddedImagesAdapter.ViewHolder(taskItem);
    }

    @Override
    public void onBindViewHolder(AddedImagesAdapter.ViewHolder viewHolder, final int position) {
        AddImageItem addImageItem = imagesList.get(position);

        // Evaluated on every bind, so a recycled row loses the overlay once its item is no longer
        // UPLOADING.
        viewHolder.rlProgressBar.setVisibility(addImageItem.getEvent() == Constants.ActionEvent.UPLOADING ? View.VISIBLE: View.GONE);
        // Loads the image and ends its LOADING state when it is shown.
        loadImage(addImageItem, viewHolder);

        viewHolder.imgSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewImages(position);
            }
        });
    }

    private void loadImage(final AddImageItem addImageItem, ViewHolder viewHolder) {
        String image = addImageItem.getImage();

        // No image path: a colour resource is drawn as a centre-cropped square and no callback is
        // attached, so the item's event stays unchanged.
        if(image == null){
            Picasso.with(activity).load(R.color.app_text_color).resize(SQUARE_EDGE, SQUARE_EDGE).centerCrop().into(viewHolder.imgSnapshot);
        }else{
            Callback callback = new Callback()
            {
                @Override
                public void onSuccess()
                {
                    // Only a LOADING item changes state; an item in any other state, such as
                    // UPLOADING, keeps its event whatever the load result.
                    if(addImageItem.getEvent() == Constants.ActionEvent.LOADING)
                    addImageItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                }

                @Override
                public void onError()
                {
                    if(addImageItem.getEvent() == Constants.ActionEvent.LOADING)
                    addImageItem.setEvent(Constants.ActionEvent.FAILED_TO_LOAD);
                }
            };

            if (image.startsWith("https://") || image.startsWith("http://")) {
                Picasso.with(activity).load(image).transform(new RoundedCornerTransform()).placeholder(R.mipmap.image_placeholder).into(viewHolder.imgSnapshot, callback);
            } else {
                Picasso.with(activity).load(new File(image)).transform(new RoundedCornerTransform()).placeholder(R.mipmap.image_placeholder).into(viewHolder.imgSnapshot, callback);
            }
        }
    }

    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgSnapshot;
        private View snapshotView;
        private RelativeLayout rlProgressBar;

        public ViewHolder(View itemView) {
            super(itemView);
            snapshotView = itemView;
            imgSnapshot = (ImageView) snapshotView.findViewById(R.id.imgSnapshot);
            rlProgressBar = (RelativeLayout) snapshotView.findViewById(R.id.rlProgress);
        }
    }

    private void viewImages(int position) {
        // The dialog is kept in a field so dismissImageDialog can close it; opening another image
        // replaces the reference.
        dialog = new AddImagesDialog.Builder(activity).images(imagesList).title("Images").position(position).build();
        dialog.show();
    }

    public void dismissImageDialog(){
        // Does nothing if no image has been opened yet.
        if(dialog != null){
            dialog.dismiss();
        }
    }
}
