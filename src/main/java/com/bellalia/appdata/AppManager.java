package com.bellalia.appdata;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.bellalia.LauncherActivity;
import com.bellalia.R;
import com.bellalia.dialog.TaskNotificationDialog;
import com.bellalia.location.LocationUpdateService;
import com.bellalia.model.AppNotification;
import com.bellalia.model.FleetInfo;
import com.bellalia.utility.Log;
import com.bellalia.utility.NetworkUtils;
import com.bellalia.utility.Prefs;
import com.bellalia.utility.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's shared state: the signed-in fleet and its settings (kept in Prefs), the activity in
 * front and whether the app is in the foreground, and the end of the session.
 */
public class AppManager {

    private static final String TAG = AppManager.class.getSimpleName();
    private static AppManager instance;

    /**
     * The application context, known from the first call that passes a context.
     */
    private Context context;
    private FleetInfo fleetInfo;
    private Activity activity;
    private Constants.AppStatus appStatus;
    private TaskNotificationDialog.Listener taskNotificationListener;

    private AppManager() {
    }

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    private Prefs prefs(Context context) {
        this.context = context.getApplicationContext();
        return Prefs.with(context);
    }

    /*
     * Analytics: events go to the log only.
     */

    public void logFirebaseEvent(String event) {
        logFirebaseEvent(event, null);
    }

    public void logFirebaseEvent(String event, Bundle params) {
        Log.i("Analytics", event + (params == null ? "" : " " + params));
    }

    /*
     * The signed-in fleet and the session
     */

    /**
     * @return the fleet info last set, else the one saved; null before any
     */
    public FleetInfo getFleetInfo() {
        if (fleetInfo == null && context != null) {
            fleetInfo = Prefs.with(context).getObject(Keys.FLEET_INFO, FleetInfo.class);
        }
        return fleetInfo;
    }

    /**
     * Keeps the fleet info, saves it and its email (which loadCredentials offers at the next
     * sign-in). A null only drops the copy in memory.
     */
    public void setFleetInfo(FleetInfo fleetInfo) {
        this.fleetInfo = fleetInfo;
        if (fleetInfo != null && context != null) {
            Prefs prefs = Prefs.with(context);
            prefs.save(Keys.FLEET_INFO, fleetInfo);
            if (fleetInfo.getEmail() != null) {
                prefs.save(Keys.LAST_EMAIL, fleetInfo.getEmail());
            }
        }
    }

    /**
     * Fills the sign-in email with the one of the last fleet signed in here.
     */
    public void loadCredentials(Activity activity, EditText etEmail) {
        etEmail.setText(prefs(activity).getString(Keys.LAST_EMAIL, ""));
        Utils.adjustCursor(etEmail);
    }

    /**
     * Ends the session: forgets the access token, fleet id and fleet info, goes off duty (which
     * stops location updates), removes posted notifications and opens the sign-in screen as a new
     * task. When the server ended the session (sessionExpired), the user is told so.
     */
    public void invalidateSession(Activity activity, boolean sessionExpired) {
        Prefs prefs = prefs(activity);
        prefs.remove(Keys.ACCESS_TOKEN);
        prefs.remove(Keys.FLEET_ID);
        prefs.remove(Keys.FLEET_INFO);
        prefs.save(Keys.LOGIN_STATUS, false);
        fleetInfo = null;
        setFleetStatus(activity, false);
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        if (sessionExpired) {
            Toast.makeText(context, R.string.session_expired_text, Toast.LENGTH_LONG).show();
        }
        Intent intent = new Intent(activity, LauncherActivity.class);
        intent.putExtra("manual_logout", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /*
     * The activity in front
     */

    public void resume(Activity activity) {
        context = activity.getApplicationContext();
        this.activity = activity;
        appStatus = Constants.AppStatus.IN_FOREGROUND;
    }

    public void pause(Activity activity) {
        appStatus = Constants.AppStatus.IN_BACKGROUND;
    }

    public void onDestroy(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
        }
        if (taskNotificationListener == activity) {
            taskNotificationListener = null;
        }
    }

    /**
     * @return the activity last resumed, null once it is destroyed
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * @return null until an activity has been resumed in this process
     */
    public Constants.AppStatus getAppStatus() {
        return appStatus;
    }

    public void registerTaskNotificationListener(TaskNotificationDialog.Listener listener) {
        taskNotificationListener = listener;
    }

    /**
     * Shows a pushed task notification: in a TaskNotificationDialog over the activity in front when
     * the app is in the foreground, otherwise in the status bar (if notifications are on). May be
     * called from any thread.
     */
    public void showNotification(final AppNotification appNotification) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity current = activity;
                if (appStatus == Constants.AppStatus.IN_FOREGROUND && current != null && !current.isFinishing()) {
                    TaskNotificationDialog.Builder builder = new TaskNotificationDialog.Builder(current)
                            .notification(appNotification);
                    if (taskNotificationListener != null) {
                        builder.listener(taskNotificationListener);
                    }
                    builder.build().show();
                } else if (context != null && getSetting(context, Keys.Setting.NOTIFICATIONS)) {
                    postNotification(context, appNotification);
                }
            }
        });
    }

    private void postNotification(Context context, AppNotification appNotification) {
        Intent intent = new Intent(context, LauncherActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        String message = appNotification.getMessage();
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_notif)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(appNotification.getJob_id(), notification);
    }

    /**
     * @return true when all the permissions are granted. Otherwise asks for the missing ones
     * (after showing the rationale if the user refused before) and returns false; the answer
     * comes to the activity's onRequestPermissionsResult with requestCode.
     */
    public boolean askUserToGrantPermission(final Activity activity, String[] permissions, String rationale, final int requestCode) {
        List<String> missing = new ArrayList<>();
        boolean explain = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        final String[] request = missing.toArray(new String[0]);
        if (explain) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, request, requestCode);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, request, requestCode);
        }
        return false;
    }

    /*
     * The fleet's duty status and the modes the server gives at sign-in
     */

    public boolean getFleetStatus(Context context) {
        return prefs(context).getBoolean(Keys.FLEET_STATUS, false);
    }

    /**
     * Saves the duty status and starts or stops location updates to match it.
     */
    public void setFleetStatus(Context context, boolean isOnDuty) {
        prefs(context).save(Keys.FLEET_STATUS, isOnDuty);
        restartLocationUpdateService(context);
    }

    /**
     * Restarts location updates while the fleet is on duty (so a new location mode applies);
     * stops them otherwise.
     */
    public void restartLocationUpdateService(Context context) {
        Intent intent = new Intent(context, LocationUpdateService.class);
        context.stopService(intent);
        if (getFleetStatus(context)) {
            context.startService(intent);
        }
    }

    public void setLocationMode(Context context, int locationMode) {
        prefs(context).save(Keys.LOCATION_MODE, locationMode);
    }

    public void setRouting(Context context, boolean isEnabled) {
        prefs(context).save(Keys.ROUTING, isEnabled);
    }

    public boolean isRoutingEnabled(Context context) {
        return prefs(context).getBoolean(Keys.ROUTING, false);
    }

    public void setInvoicingModule(Context context, boolean isEnabled) {
        prefs(context).save(Keys.INVOICING_MODULE, isEnabled);
    }

    public void setCaching(Context context, boolean isEnabled) {
        prefs(context).save(Keys.CACHING, isEnabled);
    }

    public boolean isCachingEnable(Context context) {
        return prefs(context).getBoolean(Keys.CACHING, false);
    }

    /**
     * @return true when caching is on and the device is offline: work from the cache
     */
    public boolean isCachingRequired(Context context) {
        return isCachingEnable(context) && !NetworkUtils.isDeviceOnline(context);
    }

    /**
     * @return true when caching is on and a request failed for want of a network
     */
    public boolean isCachingRequired(Context context, int statusCode) {
        return isCachingEnable(context) && statusCode == Codes.StatusCode.NETWORK_ERROR.getStatusCode();
    }

    public void setUdpMode(Context context, boolean isEnabled) {
        prefs(context).save(Keys.UDP_MODE, isEnabled);
    }

    public boolean isUdpEnable(Context context) {
        return prefs(context).getBoolean(Keys.UDP_MODE, false);
    }

    /*
     * The user's settings
     */

    public boolean getSetting(Context context, Keys.Setting setting) {
        return prefs(context).getBoolean(setting.getKey(), setting.defaultValue);
    }

    public void saveSetting(Context context, Keys.Setting setting, boolean isEnabled) {
        prefs(context).save(setting.getKey(), isEnabled);
    }

    /**
     * @return the chosen tone's URI; null for the app's own tone
     */
    public String getNotificationTone(Context context) {
        return prefs(context).getString(Keys.NOTIFICATION_TONE, null);
    }

    public void setNotificationTone(Context context, String toneUri) {
        prefs(context).save(Keys.NOTIFICATION_TONE, toneUri);
    }

    /**
     * @return the index of the chosen Constants.VibrationLevel
     */
    public int getNotificationVibration(Context context) {
        return prefs(context).getInt(Keys.NOTIFICATION_VIBRATION, Constants.VibrationLevel.DEFAULT.ordinal());
    }

    public void setNotificationVibration(Context context, int vibrationLevel) {
        prefs(context).save(Keys.NOTIFICATION_VIBRATION, vibrationLevel);
    }

    /**
     * @return the chosen Constants.AppLanguage code
     */
    public String getLanguage(Context context) {
        return prefs(context).getString(Keys.LANGUAGE, Constants.AppLanguage.ENGLISH.code);
    }

    public void setLanguage(Context context, String languageCode) {
        prefs(context).save(Keys.LANGUAGE, languageCode);
    }

    /**
     * @return the chosen Constants.NavigationApps code
     */
    public int getNavigationApp(Context context) {
        return prefs(context).getInt(Keys.NAVIGATION_APP, Constants.NavigationApps.GOOGLE_MAPS.code);
    }

    public void setNavigationApp(Context context, int navigationAppCode) {
        prefs(context).save(Keys.NAVIGATION_APP, navigationAppCode);
    }
}
