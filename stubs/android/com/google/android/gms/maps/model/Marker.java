/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps): a marker that
 * GoogleMap records; it keeps its options and icon changes and draws nothing.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /**
     * Stand-in only (not in the real API): the icon last set, for tests.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
