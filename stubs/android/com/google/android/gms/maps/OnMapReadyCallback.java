/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Play services maps): told by
 * SupportMapFragment.getMapAsync when its GoogleMap stand-in is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
