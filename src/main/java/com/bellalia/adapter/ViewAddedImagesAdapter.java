package com.bellalia.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.model.AddImageItem;
import com.bellalia.plugin.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class ViewAddedImagesAdapter extends PagerAdapter {

    private Activity activity;
    private final LayoutInflater layoutInflater;
    private ArrayList<AddImageItem> imagesList;

    public ViewAddedImagesAdapter(Activity activity, ArrayList<AddImageItem> imagesList) {
        this.activity = activity;
        this.imagesList = imagesList;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View customFieldImageView = layoutInflater.inflate(R.layout.list_item_custom_field_image, container, false);

        AddImageItem addImageItem = imagesList.get(position);
        String imagePath = addImageItem.getImage();
        String event = addImageItem.getEvent().getMessage();
        TouchImageView imgSnapshot = (TouchImageView) customFieldImageView.findViewById(R.id.imgSnapshot);
        // Final so the Picasso callback can overwrite the caption when the load finishes, which
        // can be after this method has returned.
        final TextView tvInformation = (TextView) customFieldImageView.findViewById(R.id.tvInformation);
        tvInformation.setText(event);

        // A null path skips loading entirely and shows a fixed text in place of the event message.
        if (imagePath == null) {
            tvInformation.setText("Could not load image.");
        } else {

            // On success the event caption stays as it is; only onError changes it.
            Callback callback = new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    tvInformation.setText(activity.getString(R.string.internet_connectivity_issue_text));
                }
            };

            if (imagePath.startsWith("http://") || imagePath.startsWith("https://")) {
                Picasso.with(activity)
                        .load(imagePath)
                        .into(imgSnapshot,callback);

            } else {
                Picasso.with(activity)
                        .load(new File(imagePath))
                        .into(imgSnapshot, callback);
            }

        }

        // The returned root view is the page key compared by identity in isViewFromObject and
        // removed in destroyItem.
        container.addView(customFieldImageView);
        return customFieldImageView;
    }

    @Override
    public int getCount() {
        return imagesList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page counts as changed, so notifyDataSetChanged recreates all pages from the
        // current list.
        return POSITION_NONE;
    }
}
