package com.bellalia.model;

/**
 * One point of the fleet's path: {"lat": 30.71, "lng": 76.80}.
 */
public class PathHistory {

    private double lat, lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
