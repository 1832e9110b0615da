/*
 * Stand-in for com.google.android.gms.location.places.Place (the legacy Play services Places API,
 * which no registry serves and which has been turned off): a picked place's address and position,
 * as PlaceAutocomplete.getPlace reads them from the picker's result.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    private final CharSequence address;
    private final LatLng latLng;

    public Place(CharSequence address, LatLng latLng) {
        this.address = address;
        this.latLng = latLng;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
