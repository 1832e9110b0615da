package com.bellalia.plugin;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Chronometer;

import java.util.Locale;

/**
 * Ride-time chronometer that resumes from a time already run: {@link #start()} counts on from
 * {@link #elapsedTime}. Each second it shows the time as "HH:MM:SS", keeps elapsedTime up to date
 * and tells its listener, which recomputes the fare.
 */
public class PausableChronometer extends Chronometer implements Chronometer.OnChronometerTickListener {

    public interface Listener {
        void updateFare();
    }

    /** Milliseconds run so far; set it before start() to resume from there. */
    public long elapsedTime;

    private Listener listener;

    public PausableChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnChronometerTickListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts counting from elapsedTime.
     */
    @Override
    public void start() {
        setBase(SystemClock.elapsedRealtime() - elapsedTime);
        super.start();
    }

    @Override
    public void onChronometerTick(Chronometer chronometer) {
        elapsedTime = SystemClock.elapsedRealtime() - getBase();

        long seconds = elapsedTime / 1000;
        setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));

        if (listener != null)
            listener.updateFare();
    }
}
