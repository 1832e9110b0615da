package com.bellalia.metering.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Distances on the map.
 */
public class MapUtils {

    /**
     * The distance in metres between two points (WGS84 ellipsoid).
     */
    public static double distance(LatLng from, LatLng to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }
}
