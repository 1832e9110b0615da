package com.bellalia.model;

import com.bellalia.appdata.Constants.ActionEvent;
import com.bellalia.utility.Utils;

/**
 * An image shown in a list: its url or local path, the url the server gave it once uploaded, and
 * the state of its loading, upload or deletion (never null).
 */
public class ImageListItem {

    private String imageUrl, serverUrl;
    private ActionEvent event = ActionEvent.NONE;

    public ImageListItem(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return Utils.assign(imageUrl);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public ActionEvent getEvent() {
        return event;
    }

    public void setEvent(ActionEvent event) {
        this.event = event;
    }
}
