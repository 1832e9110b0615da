/*
 * Holds the task list's filter choices and carries them through a Parcel in order: status values,
 * templates, sorting code. The status list is repaired to empty on read, while a null template
 * list is kept as a meaningful state.
 */
package com.bellalia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bellalia.appdata.Constants.TaskSortingFilter;

import java.util.ArrayList;

/**
 * The task list's filter, kept in Prefs ("filters") as Gson JSON: the chosen status values
 * (never null), the templates (null until fetched) and the sorting code.
 */
public class Filters implements Parcelable {

    public static final Creator<Filters> CREATOR = new Creator<Filters>() {
        @Override
        public Filters createFromParcel(Parcel in) {
            return new Filters(in);
        }

        @Override
        public Filters[] newArray(int size) {
            return new Filters[size];
        }
    };
    /**
     * Starts empty so a new filter has no status chosen. A Parcel or setTaskStatusList(null) can
     * still leave it null, which the getter repairs.
     */
    private ArrayList<String> taskStatusList = new ArrayList<>();
    private ArrayList<Template> templateList;
    /**
     * The default sorting code applies only to a new filter; the Parcel constructor overwrites it
     * with the stored code.
     */
    private int taskSorting = TaskSortingFilter.DEFAULT.code;

    public Filters() {
    }

    protected Filters(Parcel in) {
        taskStatusList = in.createStringArrayList();
        // A null list written by writeTypedList reads back as null, so the not-yet-fetched state
        // survives the Parcel.
        templateList = in.createTypedArrayList(Template.CREATOR);
        taskSorting = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(taskStatusList);
        dest.writeTypedList(templateList);
        dest.writeInt(taskSorting);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<String> getTaskStatusList() {
        // Stores the new empty list, so status values added through the returned list are kept.
        if (taskStatusList == null) {
            taskStatusList = new ArrayList<>();
        }
        return taskStatusList;
    }

    public void setTaskStatusList(ArrayList<String> taskStatusList) {
        this.taskStatusList = taskStatusList;
    }

    public ArrayList<Template> getTemplateList() {
        // Returns null as is, with no empty default; callers must check before iterating.
        return templateList;
    }

    public void setTemplateList(ArrayList<Template> templateList) {
        this.templateList = templateList;
    }

    public int getTaskSorting() {
        return taskSorting;
    }

    public void setTaskSorting(int taskSorting) {
        this.taskSorting = taskSorting;
    }
}
