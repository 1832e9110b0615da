package com.bellalia.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The taxi fare, from the rates in a task's custom fields.
 */
public class FareStructureTest {

    private static List<CustomField> fields(String json) {
        return new Gson().fromJson(json, new TypeToken<List<CustomField>>() {
        }.getType());
    }

    @Test
    public void fareIsBasePlusDistanceAndMinutes() {
        FareStructure fare = new FareStructure(fields("[{\"label\": \"baseFare\", \"data\": \"50\"},"
                + " {\"label\": \"FAREPERDISTANCE\", \"data\": \"10\", \"fleet_data\": \"12\"},"
                + " {\"label\": \"farePerMinute\", \"data\": \"2\"},"
                + " {\"label\": \"minimumFare\", \"data\": \"60\"}]"));
        // 50 + 12 x 3.5 + 2 x 10: the label matches ignoring case and fleet_data wins over data
        assertEquals(112, fare.calculateFare(3.5, 10), 1e-9);
        // 50 + 0 + 2 x 1 = 52 is below the minimum fare
        assertEquals(60, fare.calculateFare(0, 1), 1e-9);
    }

    @Test
    public void missingOrUnreadableRatesCountAsZero() {
        assertEquals(0, new FareStructure(null).calculateFare(10, 10), 1e-9);
        FareStructure fare = new FareStructure(fields("[{\"label\": \"baseFare\", \"data\": \"abc\"},"
                + " {\"label\": \"farePerMinute\", \"data\": \"1.5\"}]"));
        assertEquals(15, fare.calculateFare(10, 10), 1e-9);
    }
}
