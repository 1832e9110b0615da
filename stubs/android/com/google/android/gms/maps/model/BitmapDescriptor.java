/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps). It
 * only remembers the drawable resource it was made from; nothing is decoded or drawn.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Stand-in only (not in the real API): the resource id given to BitmapDescriptorFactory.
     */
    public int getResourceId() {
        return resourceId;
    }
}
