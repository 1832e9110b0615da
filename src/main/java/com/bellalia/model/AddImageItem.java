package com.bellalia.model;

import com.bellalia.appdata.Constants.ActionEvent;
import com.bellalia.utility.Utils;

/**
 * An image of a task: its url or local path (the history entry's description), its id and the
 * state of its upload or deletion (never null).
 */
public class AddImageItem {

    private String image, id;
    private ActionEvent event = ActionEvent.NONE;

    public AddImageItem() {
    }

    public AddImageItem(TaskHistory history) {
        this.image = history.getDescription();
        this.id = history.getId();
    }

    public TaskHistory toTaskHistory() {
        TaskHistory history = new TaskHistory();
        history.setType("image_added");
        history.setId(id);
        history.setDescription(image);
        return history;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getId() {
        return Utils.assign(id);
    }

    public void setId(String id) {
        this.id = id;
    }

    public ActionEvent getEvent() {
        return event;
    }

    public void setEvent(ActionEvent event) {
        this.event = event;
    }
}
