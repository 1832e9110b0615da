package com.bellalia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bellalia.utility.Utils;

/**
 * One entry of a task's history: {"id": "55", "type": "text_added", "description": "the note",
 * "creation_datetime": "2017-05-04T10:20:30.000Z" (UTC)}. Types: text_added/updated/deleted,
 * barcode_added/updated/deleted, image_added/deleted, signature_image_added/updated, state_changed.
 * For images and signatures the description is the image's url or local path.
 */
public class TaskHistory implements Parcelable {

    public static final Creator<TaskHistory> CREATOR = new Creator<TaskHistory>() {
        @Override
        public TaskHistory createFromParcel(Parcel in) {
            return new TaskHistory(in);
        }

        @Override
        public TaskHistory[] newArray(int size) {
            return new TaskHistory[size];
        }
    };
    private String id, type, description, creation_datetime;

    public TaskHistory() {
    }

    protected TaskHistory(Parcel in) {
        id = in.readString();
        type = in.readString();
        description = in.readString();
        creation_datetime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(description);
        dest.writeString(creation_datetime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return Utils.assign(id);
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Never null, so that callers can switch on it.
     */
    public String getType() {
        return Utils.assign(type);
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return Utils.assign(description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreation_datetime() {
        return creation_datetime;
    }

    public void setCreation_datetime(String creation_datetime) {
        this.creation_datetime = creation_datetime;
    }
}
