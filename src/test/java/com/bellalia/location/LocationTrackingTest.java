/*
 * Checks the location path recorded while on duty: Home's switch asks for LocationUpdateService,
 * the test creates that service itself and feeds fixes through the shadow LocationManager, and
 * LocationOperations stores them. SignedInApp supplies the signed-in app, Home, its task cards and
 * the server, and idleUntil waits on the main looper. The offline test turns caching on, stops the
 * server and accepts a task, then checks that the task still reaches ACCEPTED while the stored
 * fixes stay in place.
 */
package com.bellalia.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.database.LocationOperations;
import com.bellalia.model.AppLocation;
import com.bellalia.push.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.bellalia.push.SignedInApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The path recorded while on duty, and kept when its upload fails offline with caching on.
 * (Its upload before a status change: TaskStatusTest; the day's travel summary: TasksOnMapTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {

    /**
     * A fresh signed-in app per test, started in setUp and stopped in tearDown.
     */
    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = new SignedInApp();
        // Set before start(), so Home opens with the duty switch off, as recordPath asserts.
        app.onServer("changeFleetStatus", "is_available", "0");
        app.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Goes on duty with Home's switch, starts the service it asks for, and feeds it two fixes 111 m apart. */
    private List<AppLocation> recordPath() {
        SwitchCompat duty = app.home.findViewById(R.id.vFleetStatus);
        assertFalse(duty.isChecked());
        // Clears earlier service starts, so the next one read is the start the switch asks for.
        shadowOf(app.app).clearStartedServices();
        duty.performClick();
        // The switch waits until it is enabled again, which marks the end of the duty change.
        idleUntil(duty::isEnabled);
        Intent started = shadowOf(app.app).getNextStartedService();
        assertEquals(LocationUpdateService.class.getName(), started.getComponent().getClassName());
        // Robolectric records a started service without running it, so the service is created and
        // given its start command here.
        Robolectric.buildService(LocationUpdateService.class, started).create().startCommand(0, 1);
        long now = System.currentTimeMillis();
        // 0.001 degrees of latitude is about 111 m; the two fixes are 10 s apart both by wall
        // clock and by elapsed realtime.
        fix(52.370, 4.890, now - 60000, 0);
        fix(52.371, 4.890, now - 50000, 10);
        return new LocationOperations(app.app).getAllLocations();
    }

    private void fix(double lat, double lng, long time, int second) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(time);
        // Elapsed realtime is given in nanoseconds: 10 s becomes 10,000,000,000.
        location.setElapsedRealtimeNanos(second * 1000000000L);
        shadowOf((LocationManager) app.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The location is delivered on the main looper, so it must be idled before anything is
        // stored.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the task from its card on Home. */
    private TaskActivity open(String customer) {
        app.card(customer).findViewById(R.id.rlTask).performClick();
        // Home opens the task for a result, so the intent is read from the for-result list.
        Intent intent = shadowOf(app.home).getNextStartedActivityForResult().intent;
        TaskActivity task = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }

    /** Taps the task's positive button (accept). */
    private static void accept(TaskActivity task) {
        task.getTaskDetailsFragment().getView().findViewById(R.id.btnPositive).performClick();
    }

    @Test
    public void goingOnDutyRecordsAndStoresTheFixes() {
        List<AppLocation> stored = recordPath();

        // Both fixes are stored in order; the second is at 52.371, is marked high accuracy and is
        // also the last latitude LocationUtils keeps.
        assertEquals(2, stored.size());
        assertEquals(52.371, stored.get(1).getLatitude(), 1e-9);
        assertTrue(stored.get(1).isHighAccuracy());
        assertEquals(52.371, LocationUtils.getLATITUDE(app.app), 1e-9);
    }

    @Test
    public void oneStoreSavesReadsAndDeletesInTurn() {
        LocationOperations store = new LocationOperations(app.app);
        AppLocation fix = new AppLocation();
        fix.setTimestamp(1000);
        store.saveLocation(fix);
        assertEquals(1, store.getAllLocations().size());
        // Deleting up to timestamp 1000 returns the count removed, here 1, and leaves the store
        // empty.
        assertEquals(1, store.deleteAllLocations(1000));
        assertTrue(store.getAllLocations().isEmpty());
    }

    @Test
    public void offlineWithCachingTheFixesWaitAndTheStatusChangesOffline() {
        recordPath();
        // Caching is turned on before the server stops, so the accept must complete offline.
        AppManager.getInstance().setCaching(app.app, true);
        TaskActivity task = open("Maria Jansen");
        app.server.stop();
        accept(task);

        idleUntil(() -> task.getCurrentTask().getTaskStatus() == TaskStatus.ACCEPTED);
        // The upload failed, so both recorded fixes are still stored.
        assertEquals(2, new LocationOperations(app.app).getAllLocations().size());
    }
}
