/*
 * Stand-in for com.google.android.gms.location.places.ui.PlaceAutocomplete (the legacy Play services
 * Places API, which no registry serves and which has been turned off). IntentBuilder makes an Intent
 * to PlaceAutocompleteActivity, a plain form in this stand-in; getPlace and getStatus read that
 * activity's result extras. There is no search service behind it.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public final class PlaceAutocomplete {

    /** The result code of a pick that failed; getStatus tells why. */
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    static final String EXTRA_ADDRESS = "places.address";
    static final String EXTRA_LAT_LNG = "places.lat_lng";
    static final String EXTRA_STATUS_MESSAGE = "places.status_message";

    private PlaceAutocomplete() {
    }

    /**
     * @return the place picked, from a RESULT_OK intent; null when the intent holds none
     */
    public static Place getPlace(Context context, Intent intent) {
        LatLng latLng = intent == null ? null : (LatLng) intent.getParcelableExtra(EXTRA_LAT_LNG);
        if (latLng == null)
            return null;
        return new Place(intent.getStringExtra(EXTRA_ADDRESS), latLng);
    }

    /**
     * @return the status of a RESULT_ERROR intent
     */
    public static Status getStatus(Context context, Intent intent) {
        return new Status(intent.getStringExtra(EXTRA_STATUS_MESSAGE));
    }

    public static class IntentBuilder {
        /** The form looks the same in every mode. */
        public IntentBuilder(int mode) {
        }

        public Intent build(Activity activity) {
            return new Intent(activity, PlaceAutocompleteActivity.class);
        }
    }
}
