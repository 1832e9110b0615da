package com.bellalia.model.availability;

import java.util.ArrayList;
import java.util.List;

/**
 * The fleet's schedule as getAvailability gives it:
 * {"is_edit": 1, "days": [{Day}...]}, one Day a column of the schedule grid (its slots are
 * 15 minutes, as HourViewAdapter shows them).
 */
public class AvailabilityData {

    private int is_edit;
    private List<Day> days;

    /**
     * @return whether the fleet may change its schedule
     */
    public boolean isEdit() {
        return is_edit == 1;
    }

    public List<Day> getDays() {
        if (days == null) {
            days = new ArrayList<>();
        }
        return days;
    }
}
