package com.bellalia.model.availability;

import java.io.Serializable;

/**
 * One time slot of a day's schedule: {"available_status": 1} (a Constants.AvailableStatus code).
 * Slots are placed by their index in the day.
 */
public class Slot implements Serializable {

    private int available_status;

    public int getAvailableStatus() {
        return available_status;
    }

    public void setAvailableStatus(int availableStatus) {
        this.available_status = availableStatus;
    }
}
