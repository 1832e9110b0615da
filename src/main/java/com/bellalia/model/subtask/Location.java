package com.bellalia.model.subtask;

import com.google.android.gms.maps.model.LatLng;

/**
 * A location cell's value: {"add": "address", "lat": 30.71, "lng": 76.80}.
 */
public class Location {

    private String add;
    private double lat, lng;

    public String getAdd() {
        return add;
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }
}
