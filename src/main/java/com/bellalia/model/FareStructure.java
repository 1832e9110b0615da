package com.bellalia.model;

import com.bellalia.utility.Utils;

import java.util.List;

/**
 * A taxi ride's fare, from rates read off the task's custom fields (labels matched ignoring case,
 * value fleet_data else data, a missing or unreadable rate counts as 0): baseFare,
 * farePerDistance (per distance unit), farePerMinute and minimumFare.
 */
public class FareStructure {

    private final double baseFare, farePerDistance, farePerMinute, minimumFare;

    public FareStructure(List<CustomField> customFields) {
        baseFare = getRate(customFields, "baseFare");
        farePerDistance = getRate(customFields, "farePerDistance");
        farePerMinute = getRate(customFields, "farePerMinute");
        minimumFare = getRate(customFields, "minimumFare");
    }

    private static double getRate(List<CustomField> customFields, String label) {
        if (customFields != null) {
            for (CustomField customField : customFields) {
                if (customField.getLabel().equalsIgnoreCase(label)) {
                    try {
                        return Double.parseDouble(Utils.assign(customField.getFleet_data(), customField.getData()).trim());
                    } catch (Exception e) {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * The base fare plus the distance and minute rates, and never less than the minimum fare.
     */
    public double calculateFare(double distance, double minutes) {
        return Math.max(minimumFare, baseFare + farePerDistance * distance + farePerMinute * minutes);
    }
}
