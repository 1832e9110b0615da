package com.bellalia.model.availability;

/**
 * A date of the schedule's date row: its text and whether the day is blocked.
 */
public class DateData {

    private final String date;
    private final boolean isDayBlocked;

    public DateData(String date, boolean isDayBlocked) {
        this.date = date;
        this.isDayBlocked = isDayBlocked;
    }

    public String getDate() {
        return date;
    }

    public boolean isDayBlocked() {
        return isDayBlocked;
    }
}
