/*
 * Holds one dropdown choice's text and carries it across a Parcel. The Parcel constructor and
 * writeToParcel each handle the single string, so they must stay in step.
 */
package com.bellalia.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One choice of a dropdown custom field: {"value": "Fragile"}.
 */
public class CustomFieldDropDownItem implements Parcelable {

    /**
     * Android finds this field by its name when it rebuilds instances from a Parcel.
     */
    public static final Creator<CustomFieldDropDownItem> CREATOR = new Creator<CustomFieldDropDownItem>() {
        @Override
        public CustomFieldDropDownItem createFromParcel(Parcel in) {
            return new CustomFieldDropDownItem(in);
        }

        @Override
        public CustomFieldDropDownItem[] newArray(int size) {
            return new CustomFieldDropDownItem[size];
        }
    };
    private String value;

    /**
     * Reads back the one string written below; a null value comes back as null.
     */
    protected CustomFieldDropDownItem(Parcel in) {
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getValue() {
        return value;
    }
}
