/*
 * Builds tutorial pages for a ViewPager on demand. instantiateItem inflates a page, fills it from
 * the OnBoarding constant at that position, adds it to the container and returns the view itself
 * as the page's key. isViewFromObject compares against that key by identity, and destroyItem
 * removes the view. getCount follows the enum, so each new constant adds a page.
 */
package com.bellalia.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.appdata.Constants;
import com.bellalia.utility.Font;

/**
 * Tutorial pages, one per Constants.OnBoarding value in declaration order: its picture, title and
 * description. The page view itself is the key used by isViewFromObject.
 */
public class OnBoardingAdapter extends PagerAdapter {

    private final Context context;
    private final LayoutInflater layoutInflater;
    /**
     * Taken once, so a page's position is its index here.
     */
    private final Constants.OnBoarding[] pages = Constants.OnBoarding.values();

    public OnBoardingAdapter(Context context) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because the view is added explicitly below. Passing true would
        // return the container instead of the page.
        View page = layoutInflater.inflate(R.layout.layout_on_boarding_item, container, false);
        Constants.OnBoarding onBoarding = pages[position];

        ImageView ivImage = (ImageView) page.findViewById(R.id.ivOnBoardingImage);
        TextView tvTitle = (TextView) page.findViewById(R.id.tvOnBoardingTitle);
        TextView tvDescription = (TextView) page.findViewById(R.id.tvOnBoardingDescription);

        ivImage.setImageResource(onBoarding.imageResourceId);
        tvTitle.setText(onBoarding.titleResourceId);
        tvDescription.setText(onBoarding.descriptionResourceId);

        Font.bind(context, 2, tvTitle);
        Font.bind(context, 0, tvDescription);

        // The pager requires instantiateItem to add the view. destroyItem later removes this same
        // object.
        container.addView(page);
        return page;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
