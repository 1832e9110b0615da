/*
 * An immutable day value built only through the create factories. It is parcelled as three ints
 * and compared with the device's current date by isToday.
 */
package com.bellalia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * A day of the calendar: day of month, month (0-based, as in Calendar) and year. A padding day
 * of another month is made with its day only (month and year -1).
 */
public class DateItem implements Parcelable {

    public static final Creator<DateItem> CREATOR = new Creator<DateItem>() {
        @Override
        public DateItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads take day, month and year
            // in the order writeToParcel wrote them.
            return new DateItem(in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public DateItem[] newArray(int size) {
            return new DateItem[size];
        }
    };
    private final int day, month, year;

    private DateItem(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public static DateItem create(int day) {
        // Month and year of -1 never match a Calendar field, so isToday is always false for a
        // padding day.
        return new DateItem(day, -1, -1);
    }

    public static DateItem create(int day, int month, int year) {
        return new DateItem(day, month, year);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(day);
        dest.writeInt(month);
        dest.writeInt(year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public boolean isToday() {
        // Reads the current date in the device's default time zone at each call. Month 0 matches
        // January because Calendar.MONTH is also 0-based.
        Calendar today = Calendar.getInstance();
        return day == today.get(Calendar.DAY_OF_MONTH) && month == today.get(Calendar.MONTH) && year == today.get(Calendar.YEAR);
    }
}
