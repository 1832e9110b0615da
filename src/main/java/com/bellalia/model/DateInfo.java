/*
 * Bundles a month-view cell's day, its task counts and its padding flag, and carries them through
 * a Parcel. The Parcel constructor reads in writeToParcel's order: day, counts, then the flag
 * byte. Changing one order without the other would scramble the fields.
 */
package com.bellalia.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One cell of the month view: its day, that day's task counts once loaded, and whether it pads
 * the grid with a day of another month.
 */
public class DateInfo implements Parcelable {

    public static final Creator<DateInfo> CREATOR = new Creator<DateInfo>() {
        @Override
        public DateInfo createFromParcel(Parcel in) {
            return new DateInfo(in);
        }

        @Override
        public DateInfo[] newArray(int size) {
            return new DateInfo[size];
        }
    };
    private DateItem dateItem;
    private DateTasks dateTasks;
    private boolean isExtra;

    /**
     * Leaves the day and counts null and the flag false until the setters fill them in.
     */
    public DateInfo() {
    }

    protected DateInfo(Parcel in) {
        // Each nested Parcelable is read with its own class's loader. Either one may come back
        // null, since a cell's counts can still be unloaded when it is parcelled.
        dateItem = in.readParcelable(DateItem.class.getClassLoader());
        dateTasks = in.readParcelable(DateTasks.class.getClassLoader());
        // The boolean travels as one byte: 1 for true, 0 for false.
        isExtra = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(dateItem, flags);
        dest.writeParcelable(dateTasks, flags);
        dest.writeByte((byte) (isExtra ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public DateItem getDateItem() {
        return dateItem;
    }

    public void setDateItem(DateItem dateItem) {
        this.dateItem = dateItem;
    }

    public DateTasks getDateTasks() {
        return dateTasks;
    }

    public void setDateTasks(DateTasks dateTasks) {
        this.dateTasks = dateTasks;
    }

    public boolean isExtra() {
        return isExtra;
    }

    public void setIsExtra(boolean isExtra) {
        this.isExtra = isExtra;
    }
}
