/*
 * Runs as a started, never bound service. In onCreate it registers itself with every provider it
 * can use, but only when fine or coarse location permission is granted; otherwise it stops at
 * once. Each fix then passes through onLocationChanged, which updates the shared last position and
 * saves the fix as an AppLocation together with network and battery state. onDestroy unregisters
 * the same listener.
 */
package com.bellalia.location;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.bellalia.database.LocationOperations;
import com.bellalia.model.AppLocation;
import com.bellalia.utility.Log;
import com.bellalia.utility.NetworkUtils;

/**
 * Records the agent's path while on duty: takes fixes from the GPS and network providers, stores
 * each one with LocationOperations (PathUploadReceiver uploads them) and makes it the last
 * position in LocationUtils. Updates stop when the service is destroyed.
 */
public class LocationUpdateService extends Service implements LocationListener {

    private static final String TAG = "LocationUpdateService";
    /**
     * Minimum time and distance hints passed with each provider's registration.
     */
    private static final long MIN_TIME_MS = 5000;
    private static final float MIN_DISTANCE_M = 5;

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the permission check so that onDestroy, which follows stopSelf, still
        // has a manager for removeUpdates.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either permission is enough to record; the service stops only when both are missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "No location permission: not recording");
            stopSelf();
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // getAllProviders also lists disabled providers, so only providers the device lacks
            // are skipped. Both registrations share this listener, so GPS and network fixes
            // interleave in onLocationChanged.
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; the intent is never read, so
        // a restart with a null intent behaves the same.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationUtils.setLocation(location);

        AppLocation appLocation = new AppLocation();
        // A fix without a time (0) is stamped with the device clock, so every stored fix carries a
        // usable time.
        appLocation.setTimestamp(location.getTime() > 0 ? location.getTime() : System.currentTimeMillis());
        appLocation.setLatitude(location.getLatitude());
        appLocation.setLongitude(location.getLongitude());
        appLocation.setIsMock(location.isFromMockProvider());
        appLocation.setAccuracy(location.getAccuracy());
        // Only GPS fixes count as high accuracy, whatever accuracy they report.
        appLocation.setIsHighAccuracy(LocationManager.GPS_PROVIDER.equals(location.getProvider()));
        appLocation.setSpeed(location.getSpeed());
        appLocation.setAltitude(location.getAltitude());
        appLocation.setIsInternetAvailable(NetworkUtils.isDeviceOnline(this));
        appLocation.setBatteryLevel(getBatteryLevel());
        new LocationOperations(this).saveLocation(appLocation);
    }

    /**
     * Provider state changes are ignored; the registrations made in onCreate stay in place.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * The battery charge in percent, or -1 when unknown.
     */
    private int getBatteryLevel() {
        // With a null receiver this returns the sticky battery broadcast without registering
        // anything, so nothing needs unregistering.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Percent by integer division: level 150 of scale 200 gives 75, and 1 of 3 gives 33. A
        // missing level or a scale of zero or less gives -1 instead of dividing.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }
}
