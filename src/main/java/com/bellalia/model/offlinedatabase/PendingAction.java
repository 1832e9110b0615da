package com.bellalia.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * One change made offline and not yet sent, queued in Realm in the order it was made.
 * RealmOperations writes and reads the fields; which of them are set depends on the action.
 */
public class PendingAction extends RealmObject {

    /** A task status change: status, reason, data = the custom_fields JSON ("null" if none). */
    public static final String STATUS = "status";
    /** A note or barcode history entry with an "offline" id: type and itemId of the entry. */
    public static final String HISTORY = "history";
    /** A custom field value marked needsSync: label. */
    public static final String CUSTOM_FIELD = "custom_field";
    /** A picked image: path, and label for a custom-field image (else type, e.g. image_added). */
    public static final String IMAGE = "image";
    /** A deleted image: label and type as for IMAGE, itemId = the server id or url. */
    public static final String IMAGE_DELETE = "image_delete";
    /** A signature: type (signature_image_added/_updated), path of its copy, itemId. */
    public static final String SIGNATURE = "signature";
    /** A table value: label, data, row and col (both empty for the whole table). */
    public static final String SUB_TASK = "sub_task";

    private String action;
    private String jobId;
    private String type;
    private String label;
    private String itemId;
    private String path;
    private String data;
    private String row;
    private String col;
    private int status;
    private String reason;
    private double lat, lng;

    public PendingAction(String action, String jobId, double lat, double lng) {
        this.action = action;
        this.jobId = jobId;
        this.lat = lat;
        this.lng = lng;
    }

    public String getAction() {
        return action;
    }

    public String getJobId() {
        return jobId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public String getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = col;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
