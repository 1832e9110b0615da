package com.bellalia.model.availability;

/**
 * One cell of the schedule grid: its Constants.AvailableStatus code and, for a busy cell, how it
 * is filled (0 upper half, 2 lower half, 3 the whole cell, else plain).
 */
public class AvailabilityCustomData {

    private final int availableStatus, layoutType;

    public AvailabilityCustomData(int availableStatus, int layoutType) {
        this.availableStatus = availableStatus;
        this.layoutType = layoutType;
    }

    public int getAvailableStatus() {
        return availableStatus;
    }

    public int getLayoutType() {
        return layoutType;
    }
}
