/*
 * Stand-in for com.google.android.gms.maps.model.PolylineOptions (Google Play services maps): the
 * points that GoogleMap.addPolyline copies into a Polyline; width, colour and geodesic flag draw
 * nothing here.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> points = new ArrayList<>();

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }
}
