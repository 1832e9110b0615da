package com.bellalia.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.bellalia.utility.Log;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

/**
 * The agent's last known position. LocationUpdateService feeds every fix in through
 * {@link #setLocation(Location)}; before the first fix, Android's last known location stands in.
 */
public class LocationUtils {

    private static final String TAG = "LocationUtils";

    /**
     * A fix is good when its accuracy (if it has one) is within this many metres.
     */
    private static final float GOOD_ACCURACY = 50f;

    public static double LATITUDE = 0, LONGITUDE = 0;

    private static Location lastLocation, lastGoodLocation;

    /**
     * Records a new fix as the last position (and as the last good one when it is accurate).
     */
    public static synchronized void setLocation(Location location) {
        lastLocation = location;
        LATITUDE = location.getLatitude();
        LONGITUDE = location.getLongitude();
        if (!location.hasAccuracy() || location.getAccuracy() <= GOOD_ACCURACY) {
            lastGoodLocation = location;
        }
    }

    public static double getLATITUDE(Context context) {
        return getLastLocation(context).getLatitude();
    }

    public static double getLONGITUDE(Context context) {
        return getLastLocation(context).getLongitude();
    }

    /**
     * The last fix; else the newest location that Android knows; else a location at
     * LATITUDE/LONGITUDE. Never null.
     */
    public static synchronized Location getLastLocation(Context context) {
        if (lastLocation == null) {
            Location known = getLastKnownLocation(context);
            if (known != null) {
                setLocation(known);
            }
        }
        return lastLocation != null ? lastLocation : toLocation(new LatLng(LATITUDE, LONGITUDE));
    }

    /**
     * The last accurate fix, or a location at 0, 0 when there has been none. Never null.
     */
    public static synchronized Location getLastGoodLocation(Context context) {
        getLastLocation(context);
        return lastGoodLocation != null ? lastGoodLocation : toLocation(new LatLng(0, 0));
    }

    public static LatLng getLastLatLng(Context context) {
        Location location = getLastLocation(context);
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * The address lines of the place at latLng joined by ", ", or "lat, lng" when the geocoder
     * finds none.
     */
    public static String getAddressFromLatLng(Context context, LatLng latLng) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                StringBuilder text = new StringBuilder();
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (text.length() > 0) {
                        text.append(", ");
                    }
                    text.append(address.getAddressLine(i));
                }
                if (text.length() > 0) {
                    return text.toString();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getAddressFromLatLng: " + e.getMessage());
        }
        return latLng.latitude + ", " + latLng.longitude;
    }

    public static Location toLocation(LatLng latLng) {
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * The newest of the providers' last known locations, or null (also without the permission).
     */
    private static Location getLastKnownLocation(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
