/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps): a change that
 * GoogleMap.moveCamera/animateCamera applies at once to its recorded CameraPosition.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /**
     * @return the camera position that follows from the current one
     */
    abstract CameraPosition apply(CameraPosition current);
}
