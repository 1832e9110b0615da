package com.bellalia.model.subtask;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * A cell of a table custom field: {"head": "column label", "val": "..."}. The value is kept as
 * it came (a string, a number such as a status 1, or a location object); the edit state and the
 * value being typed are the screen's own.
 */
public class Body {

    private String head;
    private JsonElement val;
    private transient boolean editable;
    private transient String updatedValue;

    /**
     * The value as text; an object (a location) as its JSON when the column type is "location",
     * else as its "add" text when it has one.
     */
    public String getVal(String type) {
        if (val == null || val.isJsonNull()) {
            return "";
        }
        if (val.isJsonPrimitive()) {
            return val.getAsString();
        }
        if (!"location".equalsIgnoreCase(type) && val.isJsonObject() && val.getAsJsonObject().has("add")) {
            return val.getAsJsonObject().get("add").getAsString();
        }
        return val.toString();
    }

    public void setVal(String val) {
        this.val = new JsonPrimitive(val);
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getUpdatedValue() {
        return updatedValue;
    }

    public void setUpdatedValue(String updatedValue) {
        this.updatedValue = updatedValue;
    }
}
