package com.bellalia.model;

/**
 * The update prompt sent at login under data.popup: {"title": "...", "text": "...",
 * "app_url": "store url", "is_force": "1" (the update is forced)}.
 */
public class Popup {

    private String title, text, app_url, is_force;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getApp_url() {
        return app_url;
    }

    public String getIs_force() {
        return is_force;
    }
}
