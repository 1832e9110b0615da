/*
 * Travels between screens as a Parcelable. The parcel constructor must read label, value and
 * required in the order writeToParcel writes them, or the values land in the wrong fields.
 */
package com.bellalia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bellalia.utility.Utils;

/**
 * One of a task's options: {"label": "notes" (notes, barcode, images, signature, confirm),
 * "value": 1 (shown), "required": 0 (must be given before the task succeeds)}.
 */
public class AppOptionalField implements Parcelable {

    public static final Creator<AppOptionalField> CREATOR = new Creator<AppOptionalField>() {
        @Override
        public AppOptionalField createFromParcel(Parcel in) {
            return new AppOptionalField(in);
        }

        @Override
        public AppOptionalField[] newArray(int size) {
            return new AppOptionalField[size];
        }
    };
    private String label;
    /**
     * Integer flags where only exactly 1 counts as true; 0, 2 or any other number means hidden or
     * optional.
     */
    private int value, required;

    public AppOptionalField() {
    }

    protected AppOptionalField(Parcel in) {
        label = in.readString();
        value = in.readInt();
        required = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeInt(value);
        dest.writeInt(required);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    public String getLabel() {
        return Utils.assign(label);
    }

    public boolean isShow() {
        return value == 1;
    }

    public boolean isMandatory() {
        return required == 1;
    }
}
