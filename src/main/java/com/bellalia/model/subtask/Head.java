package com.bellalia.model.subtask;

/**
 * A column of a table custom field: {"label": "Item", "type": "text" (text, number, phone,
 * location, status), "mandatory": 1, "editable": 1}.
 */
public class Head {

    private String label, type;
    private int mandatory, editable;

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type != null ? type : "";
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMandatory() {
        return mandatory == 1;
    }

    public boolean isEditable() {
        return editable == 1;
    }
}
