package com.bellalia.plugin;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Slide-to-confirm bar for the negative action, mirrored: rests at 100 and completes at 0 (see
 * {@link SlideBar}).
 */
public class InvertSlider extends SlideBar {

    public interface Listener {
        /** The user has started to slide. */
        void onInvertSlide();

        /** The user has let go; isMax is true when the slide reached the end (progress 0). */
        void onInvertSlideCompleted(boolean isMax);
    }

    private Listener listener;

    public InvertSlider(Context context, AttributeSet attrs) {
        super(context, attrs, 100);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    void onSlideStarted() {
        if (listener != null)
            listener.onInvertSlide();
    }

    @Override
    void onSlideEnded(boolean completed) {
        if (listener != null)
            listener.onInvertSlideCompleted(completed);
    }
}
