/*
 * String keys for values the app keeps in Prefs, shared by the code that saves and reads them
 * (Dependencies uses the first four), plus an enum of on/off settings whose keys come from their
 * constant names.
 */
package com.bellalia.appdata;

import java.util.Locale;

/**
 * Names under which the app keeps its values in Prefs.
 */
public class Keys {

    /**
     * A saved value is found only under the exact text it was saved with, so changing any of these
     * strings leaves earlier values unread.
     */
    public static final String ACCESS_TOKEN = "access_token";
    public static final String FLEET_ID = "fleet_id";
    public static final String FLEET_INFO = "fleet_info";
    public static final String DEVICE_TOKEN = "device_token";
    public static final String LOGIN_STATUS = "login_status";
    public static final String LAST_EMAIL = "last_email";
    public static final String FLEET_STATUS = "fleet_status";
    public static final String LOCATION_MODE = "location_mode";
    public static final String ROUTING = "routing";
    public static final String INVOICING_MODULE = "invoicing_module";
    public static final String CACHING = "caching";
    public static final String UDP_MODE = "udp_mode";
    public static final String NOTIFICATION_TONE = "notification_tone";
    public static final String NOTIFICATION_VIBRATION = "notification_vibration";
    public static final String LANGUAGE = "language";
    public static final String NAVIGATION_APP = "navigation_app";

    /**
     * The on/off settings, each with the value it has until the user changes it.
     */
    public enum Setting {
        NOTIFICATIONS(true),
        REPEAT_NOTIFICATIONS(false),
        TRAFFIC_ON_MAP(false),
        POWER_SAVING(false);

        public final boolean defaultValue;

        Setting(boolean defaultValue) {
            this.defaultValue = defaultValue;
        }

        /**
         * TRAFFIC_ON_MAP gives "setting_traffic_on_map", so renaming a constant changes its key;
         * Locale.US keeps the lowercasing the same under every device locale, such as Turkish.
         */
        public String getKey() {
            return "setting_" + name().toLowerCase(Locale.US);
        }
    }
}
