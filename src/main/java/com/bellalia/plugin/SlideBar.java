package com.bellalia.plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Slide-to-confirm bar shared by {@link Slider} and {@link InvertSlider}: progress 0 to 100, resting
 * at one end. A slide starts only from the thumb; let go near the other end it completes and stays
 * there, let go anywhere else it falls back to rest.
 */
abstract class SlideBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    private static final int MAX = 100;
    /** How far from the thumb (in progress units) a touch may start a slide. */
    private static final int GRAB_TOLERANCE = 15;
    /** How far short of the end a slide that is let go still counts as complete. */
    private static final int END_TOLERANCE = 10;

    private final int rest, end;

    SlideBar(Context context, AttributeSet attrs, int rest) {
        super(context, attrs);
        this.rest = rest;
        this.end = MAX - rest;
        setMax(MAX);
        setProgress(rest);
        setOnSeekBarChangeListener(this);
    }

    /** The user has started to slide. */
    abstract void onSlideStarted();

    /** The user has let go: completed is true when the slide reached the end. */
    abstract void onSlideEnded(boolean completed);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap on the track away from the thumb must not jump there, least of all to the end.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int track = getWidth() - getPaddingLeft() - getPaddingRight();
            if (track > 0) {
                float touched = (event.getX() - getPaddingLeft()) * MAX / track;
                if (Math.abs(touched - getProgress()) > GRAB_TOLERANCE)
                    return false;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        onSlideStarted();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        boolean completed = Math.abs(getProgress() - end) <= END_TOLERANCE;
        setProgress(completed ? end : rest);
        onSlideEnded(completed);
    }
}
