package com.bellalia.plugin;

import android.app.Activity;

import com.bellalia.utility.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Draws the path between two points on a map in the given colour and width, and brings both ends
 * into view. With no routing service, the path is the straight (geodesic) line between them.
 */
public class GoogleMapPath {

    private final Activity activity;
    private final GoogleMap googleMap;
    private final int color;
    private final float width;

    public GoogleMapPath(Activity activity, GoogleMap googleMap, int color, float width) {
        this.activity = activity;
        this.googleMap = googleMap;
        this.color = color;
        this.width = width;
    }

    public void draw(LatLng from, LatLng to) {
        googleMap.addPolyline(new PolylineOptions()
                .add(from)
                .add(to)
                .color(color)
                .width(width)
                .geodesic(true));

        LatLngBounds bounds = new LatLngBounds.Builder().include(from).include(to).build();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, Utils.convertDpToPixels(activity, 48)));
    }
}
