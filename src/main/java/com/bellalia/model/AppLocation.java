/*
 * A plain holder that LocationUpdateService fills field by field from an Android fix.
 * PathUploadReceiver serialises it with Gson, so the snake_case field names are the JSON keys, and
 * renaming a field changes what the server receives.
 */
package com.bellalia.model;

/**
 * A location fix as stored by LocationOperations and sent by the path upload: {"timestamp": ms,
 * "latitude", "longitude", "accuracy", "speed", "altitude", "battery_level", "is_mock",
 * "is_high_accuracy", "is_internet_available"}.
 */
public class AppLocation {

    /**
     * Milliseconds since the epoch, taken from the fix, or from the device clock when the fix had
     * none.
     */
    private long timestamp;
    /**
     * Latitude and longitude in degrees; altitude in metres as the fix reports it.
     */
    private double latitude, longitude, altitude;
    /**
     * Accuracy in metres and speed in metres per second, copied from the fix.
     */
    private float accuracy, speed;
    /**
     * Percent from 0 to 100, or -1 when the battery state could not be read.
     */
    private int battery_level;
    /**
     * is_high_accuracy is true only for GPS fixes; is_internet_available is the device's network
     * state when the fix arrived.
     */
    private boolean is_mock, is_high_accuracy, is_internet_available;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getBatteryLevel() {
        return battery_level;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.battery_level = batteryLevel;
    }

    public boolean isMock() {
        return is_mock;
    }

    public void setIsMock(boolean isMock) {
        this.is_mock = isMock;
    }

    public boolean isHighAccuracy() {
        return is_high_accuracy;
    }

    public void setIsHighAccuracy(boolean isHighAccuracy) {
        this.is_high_accuracy = isHighAccuracy;
    }

    public boolean isInternetAvailable() {
        return is_internet_available;
    }

    public void setIsInternetAvailable(boolean isInternetAvailable) {
        this.is_internet_available = isInternetAvailable;
    }
}
