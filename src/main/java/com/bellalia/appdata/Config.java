/*
 * Chooses which server the app talks to. Each AppMode pairs a base server URL with a dashboard
 * label. getCurrentAppMode picks the built-in default in release builds, or otherwise the mode
 * name saved in Prefs, then writes that choice back to Prefs. getServerUrl and getDashboardServer
 * read their field from that choice, so each of their calls also re-saves the mode.
 */
package com.bellalia.appdata;

import android.content.Context;

import com.bellalia.utility.Prefs;

public class Config {

    public static boolean isWhiteLabel = true;

    // Use to change the mode of the app
    public enum AppMode {

        APP("https://api.service.example/", "app"),

        DEV("https://api2.service.example:7777/", "dev"),

        TEST("https://api2.service.example/", "test"),

        BETA("http://203.0.113.10:8888/", ""),

        TEMPORARY("https://api2.service.example:8005/", "");

        private final String serverUrl;
        private final String dashboardServer;
        AppMode(String serverUrl, String dashboardServer) {
            this.serverUrl = serverUrl;
            this.dashboardServer = dashboardServer;
        }
    }

    // The default mode of the app
    // will make the getCurrentAppMode() to return this if
    // isRelease() return true
    private static AppMode getDefaultAppMode() {
        return AppMode.APP;
    }

    public static boolean isRelease() {
        // Release means the default is anything but DEV; with APP as the default this is true, so
        // the saved mode is never read.
        return getDefaultAppMode() != AppMode.DEV;
    }

    public static AppMode getCurrentAppMode(Context context) {
        AppMode appMode;
        if (isRelease()) {
            appMode = getDefaultAppMode();
        } else {
            appMode = getAppMode(context);
        }
        // Saving the chosen name keeps getCurrentAppModeName in step with the mode in use.
        setAppMode(context, appMode.name());

        return appMode;
    }

    public static String getServerUrl(Context context) {
        return getCurrentAppMode(context).serverUrl;
    }

    public static String getDashboardServer(Context context) {
        return getCurrentAppMode(context).dashboardServer;
    }

    public static void setAppMode(Context context, String appModeName) {
        Prefs.with(context)
                .save("tookan_app_mode", appModeName);
    }

    public static AppMode getAppMode(Context context) {
        String appModeName = getCurrentAppModeName(context);
        // valueOf throws IllegalArgumentException if the saved name matches no constant.
        return AppMode.valueOf(appModeName);
    }

    public static String getCurrentAppModeName(Context context) {
        // Falls back to "APP", the default's name, when nothing is saved.
        return Prefs.with(context).getString(
                "tookan_app_mode",
                getDefaultAppMode().name());
    }
}
