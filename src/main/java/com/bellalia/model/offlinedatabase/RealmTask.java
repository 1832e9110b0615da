package com.bellalia.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * One task kept for offline use: its job id (taskId), its day (date, "yyyy-MM-dd") and the task
 * as Gson JSON (taskJson), the fields that Realm queries match on.
 */
public class RealmTask extends RealmObject {

    private String taskId, date, taskJson;

    public RealmTask(String taskId, String date, String taskJson) {
        this.taskId = taskId;
        this.date = date;
        this.taskJson = taskJson;
    }

    public void setTaskJson(String taskJson) {
        this.taskJson = taskJson;
    }

    /**
     * The task's JSON.
     */
    public String getTask() {
        return taskJson;
    }
}
