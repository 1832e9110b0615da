/*
 * Holds a filter template's name and selection flag and passes them through a Parcel; CREATOR
 * rebuilds a template from the string and the int in the order writeToParcel wrote them.
 */
package com.bellalia.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A task template in the filter: {"templateName": "Parcel", "isSelected": 1}.
 */
public class Template implements Parcelable {

    public static final Creator<Template> CREATOR = new Creator<Template>() {
        @Override
        public Template createFromParcel(Parcel in) {
            return new Template(in);
        }

        @Override
        public Template[] newArray(int size) {
            return new Template[size];
        }
    };
    private String templateName;
    private Integer isSelected = 0;

    public Template() {
    }

    protected Template(Parcel in) {
        templateName = in.readString();
        // readInt gives a plain int, so a restored template never holds a null flag.
        isSelected = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(templateName);
        // Writes through getIsSelected so that a null flag goes out as 0 instead of failing when
        // it is unboxed for writeInt.
        dest.writeInt(getIsSelected());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTemplateName() {
        return templateName;
    }

    /**
     * 1 when chosen; 0 by default.
     */
    public Integer getIsSelected() {
        return isSelected != null ? isSelected : 0;
    }

    public void setIsSelected(Integer isSelected) {
        this.isSelected = isSelected;
    }
}
