/*
 * Handles GCM message intents: the "message" extra is parsed as JSON into an AppNotification,
 * routed by its flag and by the app's current status, and then optionally forwarded as a UDP
 * packet. Depending on those two values, a notification may trigger a location-service action, be
 * stored, update the home badge, be shown inside the app with sound and vibration, or be posted to
 * the status bar. Every status bar post uses the same NOTIFICATION_ID, so a new one replaces the
 * previous one, and cancelNotification removes it. The static appStatus is overwritten on each
 * message that gets past the early flag returns.
 */
package com.bellalia.gcm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.bellalia.HomeActivity;
import com.bellalia.LauncherActivity;
import com.bellalia.R;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.appdata.Keys;
import com.bellalia.model.AppNotification;
import com.bellalia.utility.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;

public class GcmIntentService extends IntentService {

    /**
     * A single id is shared by all posted notifications, so at most one from this service is
     * visible at a time.
     */
    public static final int NOTIFICATION_ID = 11;
    public static final String TAG = "GcmIntentService";
    public static Constants.AppStatus appStatus;

    public GcmIntentService() {
        super("GcmIntentService");
    }


    /**
     * Removes whatever notification this service last posted, because all of them share
     * NOTIFICATION_ID.
     */
    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }


    @SuppressLint("LongLogTag")
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);
            if (!extras.isEmpty()) {
                if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    try {
                        // Parsing and UDP forwarding share one try block, so any exception during
                        // parsing or dispatch also skips the UDP send.
                        resolvePushNotification(extras);
                        informServerViaUDP(extras.getString("message"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.e(TAG, "Received a GCM: " + extras.toString());
                }
            }
            // Releases the wake lock held by GcmBroadcastReceiver for this intent, once the
            // message has been processed.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }

    }


    /**
     * Wraps the raw message in a JSON envelope with device_type, fleet_id and flag 1 and sends it
     * as one datagram, but only when isUdpEnable is true. A null or non-JSON msg makes new
     * JSONObject throw; the exception is caught, and the finally block closes the socket.
     */
    private void informServerViaUDP(String msg) {
        String udpHostName = "udp.fleet-server.example";
        if (AppManager.getInstance().isUdpEnable(this)) {
            DatagramSocket udpSocket = null;
            try {
                int port = 8015;
                String packet= "";
                JSONObject jObjPacket = new JSONObject();
                jObjPacket.put("device_type", 134);
                jObjPacket.put("fleet_id", Dependencies.getFleetId(getApplicationContext()));
                jObjPacket.put("flag", 1);
                jObjPacket.put("data", new JSONObject(msg));
                packet = jObjPacket.toString();

                udpSocket = new DatagramSocket();
                InetAddress IPAddress = InetAddress.getByName(udpHostName);
                // getBytes() uses the platform default charset to encode the packet.
                byte[] message = packet.getBytes();
                DatagramPacket p = new DatagramPacket(message, message.length, IPAddress, port);
                udpSocket.send(p);
                //displaying sent message
                Log.i("Message", "==" + packet);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (udpSocket != null)
                    udpSocket.close();
            }
        }
    }


    /**
     * Gson returns null for a null message string, so the setArrived_at call would then throw, and
     * the caller's catch would handle the NullPointerException. Arrival time is stamped as epoch
     * milliseconds in string form.
     */
    private void resolvePushNotification(Bundle extras) throws Exception {
        String JSONResponseString = extras.getString("message");
        Log.e(TAG, "Message: " + JSONResponseString);

        Gson gson = new Gson();
        AppNotification notification = gson.fromJson(JSONResponseString, AppNotification.class);
        notification.setArrived_at(Long.toString(System.currentTimeMillis()));

        int flag = notification.getFlag();
        Log.e(TAG, "flag: " + flag);
        // Flags 9, 10 and 14 return early, so they are never stored or shown. Flag 10 restarts
        // location updates. Flag 14 saves battery_usage as the location mode and restarts updates
        // unless that mode maps to FOREGROUND_MODE.
        switch (flag) {
            case 9:
                return;
            case 10:
                AppManager.getInstance().restartLocationUpdateService(getApplicationContext());
                return;
            case 14:
                AppManager appManager = AppManager.getInstance();
                appManager.setLocationMode(getApplicationContext(), notification.getBattery_usage());
                if (Constants.LocationMode.getLocationMode(notification.getBattery_usage()) != Constants.LocationMode.FOREGROUND_MODE) {
                    appManager.restartLocationUpdateService(getApplicationContext());
                }
                return;
        }
        Log.e(TAG, "not return: " + flag);

        // flag 8 is neither stored nor shown
        if (flag != 8) {
            // Stored notifications refresh the badge right away, but only when HomeActivity is the
            // current activity.
            notification.saveToDatabase(getApplicationContext());
            if (AppManager.getInstance().getActivity() instanceof HomeActivity) {
                HomeActivity activity = (HomeActivity) AppManager.getInstance().getActivity();
                activity.manageNotificationBadge();
            }
        }

        // A null status takes the flag-based path. IN_FOREGROUND shows the notification in the
        // app, IN_BACKGROUND posts it to the status bar, and any other status does nothing
        // further.
        appStatus = AppManager.getInstance().getAppStatus();
        if (appStatus == null) {
            resolveNotificationAction(notification);
            return;
        }
        switch (appStatus) {
            case IN_FOREGROUND:
                analyseNotification(notification);
                break;
            case IN_BACKGROUND:
                sendNotification(notification);
                break;
            default:
                break;
        }
    }

    //app in foreground: show the notification in the UI, or post it to the status bar while the launcher is showing

    private void analyseNotification(AppNotification notification) {
        // While LauncherActivity is in front, the notification goes to the status bar. Otherwise
        // it is shown in the app, and only flags other than 8 also ring and vibrate.
        AppManager appManager = AppManager.getInstance();
        Activity activity = appManager.getActivity();
        if (activity instanceof LauncherActivity) {
            sendNotification(notification);
        } else {
            if (notification.getFlag() != 8) {
                ringtone();
            }
            appManager.showNotification(notification);
        }
    }


    /**
     * Used when the app status is unknown. Flag 7 sets fleet availability to true only when
     * is_available equals 1, flag 8 is dropped, and every other flag is posted to the status bar.
     */
    private void resolveNotificationAction(AppNotification notification) {
        switch (notification.getFlag()) {
            case 7:
                AppManager.getInstance().setFleetStatus(getApplicationContext(), notification.getIs_available() == 1);
                return;
            case 8:
                return;
            default:
                sendNotification(notification);
                return;
        }

    }

    /**
     * The notification is saved to shared preferences whenever its flag is not 8. It is posted
     * only when the NOTIFICATIONS setting is on.
     */
    private void sendNotification(final AppNotification appNotification) {
        if (appNotification.getFlag() != 8) {
            Context context = getApplicationContext();
            appNotification.saveToSharedPreferences(context);
            if (AppManager.getInstance().getSetting(context, Keys.Setting.NOTIFICATIONS)) {
                String message = appNotification.getMessage();

                NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent notificationIntent = new Intent(this, LauncherActivity.class);
                notificationIntent.setAction(Intent.ACTION_MAIN);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                // Tapping the notification opens LauncherActivity as the app's main entry, using
                // request code 0 and no PendingIntent flags.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                NotificationCompat.Builder mBuilder = new NotificationCompat
                        .Builder(this)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setSmallIcon(R.mipmap.ic_notif)
                        .setContentTitle(getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message);

                mBuilder.setContentIntent(contentIntent);


                int vibrationLevel = AppManager.getInstance().getNotificationVibration(context);
                // With LONG_BUZZ the pattern {0, 3000} means no delay, then one 3000 ms vibration;
                // every other level uses the system default vibration.
                if (vibrationLevel == Constants.VibrationLevel.LONG_BUZZ.ordinal()) {
                    mBuilder.setVibrate(new long[]{0, 3000});
                } else {
                    mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                }

                String sound = AppManager.getInstance().getNotificationTone(context);
                // With no saved tone, the notification plays the bundled solemn sound through an
                // android.resource URI.
                if (sound == null) {
                    sound = "android.resource://" + getPackageName() + "/" + R.raw.solemn;
                }

                mBuilder.setSound(Uri.parse(sound));

                Notification notification = mBuilder.build();
                // AUTO_CANCEL dismisses the notification when it is tapped. With
                // REPEAT_NOTIFICATIONS on, INSISTENT keeps the sound repeating until the
                // notification is cancelled or opened.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;


                if (AppManager.getInstance().getSetting(context, Keys.Setting.REPEAT_NOTIFICATIONS))
                    notification.flags |= Notification.FLAG_INSISTENT;
                notification.defaults |= Notification.DEFAULT_LIGHTS;

                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

    }



    /**
     * onHandleIntent runs on a worker thread, so the vibration and playback are posted to a
     * Handler on the main looper. Each call vibrates for 1000 ms and plays the chosen tone,
     * falling back to the bundled sound, through a new MediaPlayer that is released when playback
     * completes. If MediaPlayer.create returns null, the inner catch handles the resulting
     * exception.
     */
    public void ringtone() {
        try {
            android.os.Handler mHandler = new android.os.Handler(getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrate for 1000 milliseconds
                        v.vibrate(1000);
                        Log.v("Start play", "Play");
                        String sound = AppManager.getInstance().getNotificationTone(getApplicationContext());
                        if (sound == null) {
                            sound = "android.resource://" + getPackageName() + "/" + R.raw.solemn;
                        }
                        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), Uri.parse(sound));
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                player.release();
                            }
                        });
                        mp.start();
                        Log.v("Play", "Play");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
