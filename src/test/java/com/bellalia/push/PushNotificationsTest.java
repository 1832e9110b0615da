/*
 * Exercises push handling end to end through SignedInApp. SignedInApp starts a local API server,
 * brings the seed agent from the launcher to Home with today's tasks, and passes each push through
 * GcmBroadcastReceiver into GcmIntentService. The tests check the count stored by
 * NotificationOperations, the rows under the bell, the in-app dialog, the status bar, and the
 * job_status the server keeps for the task. Countdowns are driven by advancing the main looper's
 * clock with idleFor, and idleUntil waits for server answers handled on that looper.
 */
package com.bellalia.push;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.bellalia.HomeActivity;
import com.bellalia.R;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Keys;
import com.bellalia.database.NotificationOperations;
import com.bellalia.location.LocationUpdateService;
import com.bellalia.utility.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.bellalia.push.SignedInApp.idleUntil;
import static com.bellalia.push.SignedInApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushed notifications, from the GCM intent to the bell's list, the in-app dialog, the
 * status bar and the flags that change the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    /**
     * Rebuilt for each test. tearDown stops its server and clears the URL property.
     */
    private SignedInApp app;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        app = new SignedInApp();
        home = app.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Reads the task's job_status straight from the server store, not from the app.
     */
    private String status(String jobId) {
        return app.server.getStore().getTask(jobId).get("job_status").getAsString();
    }

    /**
     * Idling after the tap lets the list show before its rows are laid out and read.
     */
    private List<View> openBell() {
        home.findViewById(R.id.rlNotifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return app.notificationRows();
    }

    /**
     * Counts the notifications kept in the app's local database.
     */
    private int stored() {
        return new NotificationOperations(home).getAllNotifications().size();
    }

    @Test
    public void aNewTaskPushIsStoredAndListedUnderTheBellWithItsBadge() {
        // A timer of 0 gives a push with no countdown. The row shows the message in upper case and
        // the customer name capitalized.
        app.push(SignedInApp.newTask("101", 0));

        assertEquals(1, stored());
        assertEquals(View.VISIBLE, home.findViewById(R.id.relBadge).getVisibility());
        assertEquals("1", text(home, R.id.tvNotificationCount));
        List<View> rows = openBell();
        assertEquals(1, rows.size());
        assertEquals("101: NEW TASK", text(rows.get(0), R.id.tvMessage));
        assertEquals("Maria Jansen", text(rows.get(0), R.id.tvCustomerName));
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.btnNegative).getVisibility());
    }

    @Test
    public void acceptAndDeclineAnswerTheServerAndReloadTheTasks() {
        // Accepting sets the task's status to "7" at the server and removes the row. Home's card
        // of the task then reads Accepted.
        app.push(SignedInApp.newTask("101", 0));
        openBell().get(0).findViewById(R.id.btnPositive).performClick();
        idleUntil(() -> "7".equals(status("101")) && app.notificationRows().isEmpty());
        home.findViewById(R.id.rlNotifications).performClick();
        idleUntil(() -> "Accepted".equals(text(app.card("Maria Jansen"), R.id.tvTaskStatus)));

        app.push(SignedInApp.newTask("102", 0));
        // Declining sets "8" and leaves nothing stored, so the bell shows its empty message.
        openBell().get(0).findViewById(R.id.btnNegative).performClick();
        idleUntil(() -> "8".equals(status("102")) && app.notificationRows().isEmpty());
        assertEquals(0, stored());
        assertEquals(home.getString(R.string.no_notifications_for_now), text(home.getNotificationsFragment().getView(), R.id.tvMessage));
    }

    @Test
    public void aTimedPushThatRunsOutIsIgnoredAndLeavesTheList() {
        // With a 30-second timer the row shows a countdown. Moving the clock 32 s past it makes
        // the app report the task as ignored ("10") and drop the row.
        app.push(SignedInApp.newTask("104", 30));
        List<View> rows = openBell();
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.tvTimer).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        idleUntil(() -> "10".equals(status("104")) && app.notificationRows().isEmpty());
        assertEquals(0, stored());
    }

    @Test
    public void anAcceptBeforeTheCountdownEndsIsNotOverwrittenAsIgnored() {
        app.push(SignedInApp.newTask("104", 30));
        ShadowDialog.getLatestDialog().onBackPressed();   // the in-app dialog is closed; the bell's row answers
        openBell().get(0).findViewById(R.id.btnPositive).performClick();
        idleUntil(() -> "7".equals(status("104")) && app.notificationRows().isEmpty());

        // The same clock move after an accept must send no ignore, so the status stays "7".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());   // an ignore would wait for its answer
        assertEquals("7", status("104"));
    }

    @Test
    public void aCountdownGoesOnAfterAnotherNotificationLeavesTheList() {
        app.push(SignedInApp.newTask("101", 0));
        app.push(SignedInApp.newTask("900", 60));   // not yet in today's list, which clears its tasks' notifications
        for (View row : openBell())
            if (text(row, R.id.tvMessage).startsWith("101")) row.findViewById(R.id.btnPositive).performClick();
        // Accepting task 101 must leave only task 900's row, whose countdown is checked next.
        idleUntil(() -> "7".equals(status("101")) && app.notificationRows().size() == 1);

        // The timer text changes after 3 s, so the countdown kept running after the other row left
        // the list.
        String shown = text(app.notificationRows().get(0), R.id.tvTimer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals(shown, text(app.notificationRows().get(0), R.id.tvTimer));
    }

    @Test
    public void clearAllAsksFirst() {
        app.push(SignedInApp.newTask("101", 0));
        app.push(SignedInApp.newTask("102", 0));
        openBell();

        // Both notifications stay stored until the question's positive button is pressed.
        home.findViewById(R.id.tvClearNotifications).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.clear_all_notifications_text), text(ask.getWindow().getDecorView(), R.id.tvMessage));
        assertEquals(2, stored());
        ask.findViewById(R.id.btnPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stored());
        assertTrue(app.notificationRows().isEmpty());
    }

    @Test
    public void withTheAppOpenThePushShowsInTheInAppDialog() {
        // With Home in front the push shows a dialog. Accepting from it stores nothing.
        app.push(SignedInApp.newTask("101", 0));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("101: New task", text(dialog.getWindow().getDecorView(), R.id.tvMessage));
        dialog.findViewById(R.id.btnPositive).performClick();
        idleUntil(() -> "7".equals(status("101")) && !dialog.isShowing());
        assertEquals(0, stored());
    }

    @Test
    public void theToneOfAPushToTheOpenAppIsReleasedWhenItEnds() {
        // The push's tone resource is given 1000 ms of media info, and the create listener
        // collects every player made. After 2 s exactly one player exists and it is in the END
        // state, which the shadow reaches when the player is released.
        Uri tone = Uri.parse("android.resource://" + home.getPackageName() + "/" + R.raw.solemn);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        app.push(SignedInApp.newTask("101", 0));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void withTheAppInTheBackgroundThePushGoesToTheStatusBar() {
        // Pausing and stopping Home puts the app in the background. The push then becomes status
        // bar notification 11 and is still stored.
        app.controller.pause().stop();
        app.push(SignedInApp.newTask("101", 0));

        NotificationManager manager = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(11);
        assertEquals("New task", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, stored());
    }

    @Test
    public void theDutyAndLocationModeFlagsChangeTheAppsValues() throws Exception {
        // Flag 14: the location mode is kept; only a background mode restarts the recording.
        app.push("{\"flag\":14,\"battery_usage\":1}");
        // The battery_usage value is kept as the location mode. Mode 1 starts no service, while
        // mode 0 restarts LocationUpdateService.
        assertEquals(1, Prefs.with(app.app).getInt(Keys.LOCATION_MODE, -1));
        assertNull(shadowOf(app.app).getNextStartedService());
        app.push("{\"flag\":14,\"battery_usage\":0}");
        assertEquals(0, Prefs.with(app.app).getInt(Keys.LOCATION_MODE, -1));
        Intent restarted = shadowOf(app.app).getNextStartedService();
        assertEquals(LocationUpdateService.class.getName(), restarted.getComponent().getClassName());

        // Flag 7 to an app that is not running (a fresh AppManager): the agent goes off duty.
        Field instance = AppManager.class.getDeclaredField("instance");
        // Clearing AppManager's static instance makes the next getInstance build a fresh manager,
        // as if the app were not running. That manager reads the agent as on duty.
        instance.setAccessible(true);
        instance.set(null, null);
        assertTrue(AppManager.getInstance().getFleetStatus(app.app));
        app.push("{\"flag\":7,\"is_available\":0,\"message\":\"You are off duty\"}");
        assertFalse(AppManager.getInstance().getFleetStatus(app.app));
        // Going off duty through flag 7 starts no service.
        assertEquals(0, shadowOf(app.app).getAllStartedServices().size());
    }
}
