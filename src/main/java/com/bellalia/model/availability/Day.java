package com.bellalia.model.availability;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A day of the fleet's schedule: {"date": "yyyy-MM-dd", "slots": [{Slot}...]}.
 */
public class Day implements Serializable {

    private String date;
    private List<Slot> slots;

    public String getDate() {
        return date;
    }

    public List<Slot> getSlots() {
        if (slots == null) {
            slots = new ArrayList<>();
        }
        return slots;
    }
}
