package com.bellalia.model;

import android.content.Context;

import com.bellalia.R;
import com.bellalia.utility.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The fleet's travel summary for a day: {"distance": 12, "distance_unit": "km",
 * "time_in_hour": 2.5, "completed_tasks": 3, "path_history": [{PathHistory}]}.
 */
public class PathHistoryData {

    private int distance, completed_tasks;
    private float time_in_hour;
    private String distance_unit;
    private List<PathHistory> path_history;

    public int getDistance() {
        return distance;
    }

    /**
     * The server's unit, or the app's default one.
     */
    public String getDistanceUnit(Context context) {
        return Utils.assign(distance_unit, context.getString(R.string.default_distance_unit));
    }

    public float getTimeInHour() {
        return time_in_hour;
    }

    public int getCompletedTasks() {
        return completed_tasks;
    }

    public List<PathHistory> getPathHistory() {
        return path_history != null ? path_history : new ArrayList<PathHistory>();
    }
}
