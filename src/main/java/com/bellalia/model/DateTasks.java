/*
 * Carries one day's task counts as strings through a Parcel. The Parcel constructor reads date,
 * total, then incomplete, in writeToParcel's order. The count getters fall back to "0" so a cell
 * with a missing count still shows a number.
 */
package com.bellalia.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A day's task counts in the month view: {"date": "yyyy-MM-dd", "total_tasks": "4",
 * "incomplete_tasks": "1"} (counts as strings, for setText).
 */
public class DateTasks implements Parcelable {

    public static final Creator<DateTasks> CREATOR = new Creator<DateTasks>() {
        @Override
        public DateTasks createFromParcel(Parcel in) {
            return new DateTasks(in);
        }

        @Override
        public DateTasks[] newArray(int size) {
            return new DateTasks[size];
        }
    };
    private String date, total_tasks, incomplete_tasks;

    protected DateTasks(Parcel in) {
        date = in.readString();
        total_tasks = in.readString();
        incomplete_tasks = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeString(total_tasks);
        dest.writeString(incomplete_tasks);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the date string as stored, which may be null.
     */
    public String getDate() {
        return date;
    }

    public String getTotal_tasks() {
        // Passes the stored text through without parsing, so a non-numeric server value reaches
        // setText unchanged.
        return total_tasks != null ? total_tasks : "0";
    }

    public String getIncomplete_tasks() {
        return incomplete_tasks != null ? incomplete_tasks : "0";
    }
}
