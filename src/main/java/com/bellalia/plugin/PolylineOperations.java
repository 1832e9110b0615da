package com.bellalia.plugin;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads routes written in Google's encoded polyline format: each coordinate is a delta from the
 * previous one, in units of 1e-5 degrees, zig-zag signed and written as 5-bit groups offset by 63.
 */
public class PolylineOperations {

    private PolylineOperations() {
    }

    /**
     * "_p~iF~ps|U_ulLnnqC_mqNvxq`@" gives (38.5, -120.2), (40.7, -120.95), (43.252, -126.453).
     *
     * @return the points in order; an empty list for an empty string
     */
    public static List<LatLng> decode(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0, length = encoded.length();
        int lat = 0, lng = 0;

        while (index < length) {
            int[] result = nextValue(encoded, index);
            lat += result[0];
            result = nextValue(encoded, result[1]);
            lng += result[0];
            index = result[1];

            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }

    /**
     * @return the signed value that starts at index, and the index after it
     */
    private static int[] nextValue(String encoded, int index) {
        int shift = 0, result = 0, b;
        do {
            b = encoded.charAt(index++) - 63;
            result |= (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);
        return new int[]{(result & 1) != 0 ? ~(result >> 1) : (result >> 1), index};
    }
}
