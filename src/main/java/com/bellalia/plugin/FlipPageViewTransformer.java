package com.bellalia.plugin;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transformer that turns pages over like a card: the page stays in place and rotates about its
 * vertical axis, showing the front half of the turn for the leaving page and the back half for the
 * arriving one.
 */
public class FlipPageViewTransformer implements ViewPager.PageTransformer {

    private static final float CAMERA_DISTANCE = 12000;

    @Override
    public void transformPage(View page, float position) {
        float percentage = 1 - Math.abs(position);

        page.setCameraDistance(CAMERA_DISTANCE);
        // Only the page nearer the middle of the turn is shown, so the two never overlap.
        page.setVisibility(position > -0.5f && position < 0.5f ? View.VISIBLE : View.INVISIBLE);
        // Cancels the pager's own slide so the page turns where it stands.
        page.setTranslationX(-position * page.getWidth());
        // Shrinks a little towards the middle of the turn, as a card lifted to be flipped.
        float scale = 0.9f + 0.1f * Math.min(1, Math.abs(percentage * 2 - 1));
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setRotationY(-180 * position);
    }
}
