package com.bellalia.plugin;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Slide-to-confirm bar for the positive action: rests at 0 and completes at 100 (see
 * {@link SlideBar}).
 */
public class Slider extends SlideBar {

    public interface Listener {
        /** The user has started to slide. */
        void onSlide();

        /** The user has let go; isMax is true when the slide reached the end. */
        void onSlideCompleted(boolean isMax);
    }

    private Listener listener;

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    void onSlideStarted() {
        if (listener != null)
            listener.onSlide();
    }

    @Override
    void onSlideEnded(boolean completed) {
        if (listener != null)
            listener.onSlideCompleted(completed);
    }
}
