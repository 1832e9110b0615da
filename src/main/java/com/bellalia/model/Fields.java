/*
 * Groups a task's custom fields, extras and reference image urls, and carries them through a
 * Parcel in a fixed order: custom fields, extras, then image urls. The two lists are created
 * lazily on first access; extras has no such default.
 */
package com.bellalia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A task's "fields" object: {"custom_field": [...], "extras": {...}, "ref_images": ["url", ...]}.
 * The lists are never null.
 */
public class Fields implements Parcelable {

    public static final Creator<Fields> CREATOR = new Creator<Fields>() {
        @Override
        public Fields createFromParcel(Parcel in) {
            return new Fields(in);
        }

        @Override
        public Fields[] newArray(int size) {
            return new Fields[size];
        }
    };
    private ArrayList<CustomField> custom_field;
    private Extras extras;
    private ArrayList<String> ref_images;

    public Fields() {
    }

    protected Fields(Parcel in) {
        // createTypedArrayList returns null when a null list was written, so the lazy getters
        // still guard against null after unparcelling.
        custom_field = in.createTypedArrayList(CustomField.CREATOR);
        extras = in.readParcelable(Extras.class.getClassLoader());
        ref_images = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(custom_field);
        dest.writeParcelable(extras, flags);
        dest.writeStringList(ref_images);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<CustomField> getCustom_field() {
        // Stores the new empty list rather than returning a throwaway one, so items a caller adds
        // are kept and later parcelled.
        if (custom_field == null) {
            custom_field = new ArrayList<>();
        }
        return custom_field;
    }

    public ArrayList<String> getRef_images() {
        if (ref_images == null) {
            ref_images = new ArrayList<>();
        }
        return ref_images;
    }

    /**
     * Unlike the lists, extras gets no empty default; check this before getExtras, which may
     * return null.
     */
    public boolean hasExtras() {
        return extras != null;
    }

    public Extras getExtras() {
        return extras;
    }

    public void setExtras(Extras extras) {
        this.extras = extras;
    }
}
