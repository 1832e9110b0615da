package com.bellalia.model;

import com.bellalia.utility.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A note row of a task: made from a "text_added"/"text_updated" history entry, or typed anew
 * (then animated on its first showing). toTaskHistory gives the entry that records it.
 */
public class AddNoteItem {

    private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private String note, id, information;
    private Date creationDate;
    private boolean animate, uploaded;

    public AddNoteItem(String note) {
        this.note = note;
        this.creationDate = new Date();
        this.animate = true;
    }

    public AddNoteItem(TaskHistory history) {
        this.note = history.getDescription();
        this.id = history.getId();
        this.creationDate = parseUtc(history.getCreation_datetime());
        this.uploaded = true;
    }

    /**
     * The history type that records a new item of this kind.
     */
    protected String getHistoryType() {
        return "text_added";
    }

    public TaskHistory toTaskHistory() {
        TaskHistory history = new TaskHistory();
        history.setType(getHistoryType());
        history.setId(id);
        history.setDescription(note);
        SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        history.setCreation_datetime(format.format(creationDate));
        return history;
    }

    /**
     * Reads the server's UTC times, with or without milliseconds; now when unreadable.
     */
    private static Date parseUtc(String dateTime) {
        for (String pattern : new String[]{UTC_FORMAT, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(Utils.assign(dateTime));
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return new Date();
    }

    public String getNote() {
        return Utils.assign(note);
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getId() {
        return Utils.assign(id);
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The local day of the item, e.g. "04 May, 2017".
     */
    public String getDate() {
        return new SimpleDateFormat("dd MMM, yyyy", Locale.US).format(creationDate);
    }

    /**
     * The local time of the item, e.g. "09:05 AM".
     */
    public String getTime() {
        return new SimpleDateFormat("hh:mm aa", Locale.US).format(creationDate);
    }

    public boolean isAnimate() {
        return animate;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public void setInformation(String information) {
        this.information = information;
    }
}
