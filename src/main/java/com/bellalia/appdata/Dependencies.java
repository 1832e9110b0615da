package com.bellalia.appdata;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bellalia.model.FleetInfo;
import com.bellalia.utility.Prefs;

import java.util.TimeZone;

/**
 * The signed-in fleet's identity (kept in Prefs) and facts about the device and the app.
 */
public class Dependencies {

    public static String getAccessToken(Context context) {
        return Prefs.with(context).getString(Keys.ACCESS_TOKEN, "");
    }

    public static void saveAccessToken(Context context, String accessToken) {
        Prefs.with(context).save(Keys.ACCESS_TOKEN, accessToken);
    }

    public static String getFleetId(Context context) {
        return Prefs.with(context).getString(Keys.FLEET_ID, "");
    }

    public static void saveFleetId(Context context, String fleetId) {
        Prefs.with(context).save(Keys.FLEET_ID, fleetId);
    }

    /**
     * @return the fleet info last given to AppManager.setFleetInfo, null before any
     */
    public static FleetInfo getFleetInfo(Context context) {
        FleetInfo fleetInfo = AppManager.getInstance().getFleetInfo();
        return fleetInfo != null ? fleetInfo : Prefs.with(context).getObject(Keys.FLEET_INFO, FleetInfo.class);
    }

    /**
     * @return the push token of this device; empty while it has none
     */
    public static String getDeviceToken(Context context) {
        return Prefs.with(context).getString(Keys.DEVICE_TOKEN, "");
    }

    /**
     * @return the device's offset from UTC now, in minutes (east positive, e.g. 330 for UTC+5:30)
     */
    public static int getTimeZoneInMinutes() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null || packageInfo.versionName == null ? "" : packageInfo.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
