/*
 * Shows a list of reference image URLs as square thumbnails in an AdapterView, loading each one
 * with Picasso and opening a ViewImagesDialog at the tapped index. Each URL is wrapped in an
 * ImageListItem whose event tracks its load state: it starts as LOADING, then becomes NONE on
 * success or FAILED_TO_LOAD on error. The same item list is handed to the dialog, so it sees those
 * states.
 */
package com.bellalia.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.Constants;
import com.bellalia.dialog.ViewImagesDialog;
import com.bellalia.model.ImageListItem;
import com.bellalia.utility.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TaskDescriptionImagesAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<ImageListItem> imageListItems;
    /**
     * 72dp converted to pixels once; it serves as both the resize width and height, and centerCrop
     * then fills that square.
     */
    private final int squareEdge;

    public TaskDescriptionImagesAdapter(Activity activity, ArrayList<String> referenceImages) {
        this.activity = activity;
        imageListItems = new ArrayList<>();
        for (String imageUrl : referenceImages) {
            ImageListItem imageListItem = new ImageListItem(imageUrl);
            imageListItem.setEvent(Constants.ActionEvent.LOADING);
            imageListItems.add(imageListItem);
        }
        squareEdge = Utils.convertDpToPixels(this.activity, 72.0F);
    }

    @Override
    public int getCount() {
        return imageListItems.size();
    }

    @Override
    public Object getItem(int position) {
        return imageListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated only when none is offered for reuse; a reused view carries its holder
        // in the tag.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.layout_custom_field_image_item_square, parent, false);
            holder = new ViewHolder();
            holder.imgSnapshot = (ImageView) convertView.findViewById(R.id.imgSnapshot);
            holder.tvInformation = (TextView) convertView.findViewById(R.id.tvInformation);
            holder.pbLoading = (ProgressBar) convertView.findViewById(R.id.pbLoading);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ImageListItem imageListItem = imageListItems.get(position);
        // A recycled view keeps the last image's end state, so loading starts from the layout's.
        holder.pbLoading.setVisibility(View.VISIBLE);
        holder.tvInformation.setVisibility(View.GONE);
        // The placeholder shows until the load ends. The callbacks then hide the spinner and
        // update the item's event, and a failure shows "!" in the information label.
        Picasso.with(activity)
                .load(imageListItem.getImageUrl())
                .resize(squareEdge,
                        squareEdge)
                .centerCrop()
                .placeholder(R.mipmap.image_placeholder)
                .into(holder.imgSnapshot, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.pbLoading
                                .setVisibility(View.GONE);
                        imageListItem.setEvent(Constants.ActionEvent.NONE);
                    }

                    @Override
                    public void onError() {
                        holder.pbLoading
                                .setVisibility(View.GONE);
                        imageListItem.setEvent(Constants.ActionEvent.FAILED_TO_LOAD);
                        holder.tvInformation.setText("!");
                        holder.tvInformation
                                .setVisibility(View.VISIBLE);
                    }
                });
        // The listener is replaced on every bind so that it captures this position. The activity
        // must be a TaskActivity, or the cast throws when the thumbnail is tapped.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ViewImagesDialog.Builder((TaskActivity) activity)
                        .title("")
                        .images(imageListItems)
                        .position(position)
                        .build().show();
            }
        });
        return convertView;
    }

    /**
     * Caches the three child views of a thumbnail so that reuse skips findViewById.
     */
    private static class ViewHolder {
        ImageView imgSnapshot;
        ProgressBar pbLoading;
        TextView tvInformation;
    }
}
