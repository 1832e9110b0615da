package com.bellalia.model;

/**
 * One item of a checklist custom field's data: {"value": "Boxes loaded", "check": "true"}
 * ("check" may come as a JSON boolean too).
 */
public class CustomFieldCheckListItem {

    private String value, check;

    public String getValue() {
        return value;
    }

    public boolean getCheck() {
        return "true".equalsIgnoreCase(check) || "1".equals(check);
    }

    public void setCheck(String check) {
        this.check = check;
    }
}
