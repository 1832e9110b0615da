/*
 * Stand-in for com.google.android.gms.maps.UiSettings (Google Play services maps): no controls are
 * shown, so the compass and my-location-button flags change nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
