package com.bellalia.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.database.LocationOperations;
import com.bellalia.fragment.home.TasksFragment;
import com.bellalia.fragment.home.TasksMapFragment;
import com.bellalia.model.AppLocation;
import com.bellalia.push.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static com.bellalia.push.SignedInApp.idleUntil;
import static com.bellalia.push.SignedInApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 16: the path recorded while on duty, its upload before a status change, the day's travel
 * summary on the map, and a failed upload.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {

    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = new SignedInApp();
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
        shadowOf(app.app).clearStartedServices();
        duty.performClick();
        idleUntil(duty::isEnabled);
        Intent started = shadowOf(app.app).getNextStartedService();
        assertEquals(LocationUpdateService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LocationUpdateService.class, started).create().startCommand(0, 1);
        long now = System.currentTimeMillis();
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
        location.setElapsedRealtimeNanos(second * 1000000000L);
        shadowOf((LocationManager) app.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the task from its card on Home. */
    private TaskActivity open(String customer) {
        app.card(customer).findViewById(R.id.rlTask).performClick();
        Intent intent = shadowOf(app.home).getNextStartedActivityForResult().intent;
        TaskActivity task = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }

    /** Taps the task's positive button (accept). */
    private static void accept(TaskActivity task) {
        task.getTaskDetailsFragment().getView().findViewById(R.id.btnPositive).performClick();
    }

    private String status(String jobId) {
        return app.server.getStore().getTask(jobId).get("job_status").getAsString();
    }

    @Test
    public void goingOnDutyRecordsAndStoresTheFixes() {
        List<AppLocation> stored = recordPath();

        assertEquals(2, stored.size());
        assertEquals(52.371, stored.get(1).getLatitude(), 1e-9);
        assertTrue(stored.get(1).isHighAccuracy());
        assertEquals(52.371, LocationUtils.getLATITUDE(app.app), 1e-9);
    }

    @Test
    public void aStatusChangeUploadsThePathFirst() {
        recordPath();
        accept(open("Maria Jansen"));

        idleUntil(() -> "7".equals(status("101")));
        assertEquals(2, app.server.getStore().getLocations().size());
        assertTrue(new LocationOperations(app.app).getAllLocations().isEmpty());
    }

    @Test
    public void theMapsTravelSummaryShowsTheUploadedPathsDistance() {
        recordPath();
        accept(open("Maria Jansen"));
        idleUntil(() -> "7".equals(status("101")));

        TasksFragment tasks = null;
        for (Fragment f : app.home.getSupportFragmentManager().getFragments())
            if (f instanceof TasksFragment) tasks = (TasksFragment) f;
        tasks.getView().findViewById(R.id.rlToggleView).performClick();
        TasksMapFragment map = null;
        for (Fragment f : tasks.getChildFragmentManager().getFragments())
            if (f instanceof TasksMapFragment) map = (TasksMapFragment) f;
        View summary = map.getView();
        summary.findViewById(R.id.rlToggleView).performClick();
        idleUntil(() -> summary.findViewById(R.id.cvPathDetails).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("111", text(summary, R.id.tvDistanceCovered));
        assertEquals("m", text(summary, R.id.tvDistanceUnit));
    }

    @Test
    public void aFailedUploadShowsTheRetryMessageAndKeepsTheFixes() {
        recordPath();
        TaskActivity task = open("Maria Jansen");
        app.server.stop();
        accept(task);

        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && app.home.getString(R.string.remote_server_failed_error).equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvMessage)));
        assertEquals(2, new LocationOperations(app.app).getAllLocations().size());
    }

    @Test
    public void offlineWithCachingTheFixesWaitAndTheStatusChangesOffline() {
        recordPath();
        AppManager.getInstance().setCaching(app.app, true);
        TaskActivity task = open("Maria Jansen");
        app.server.stop();
        accept(task);

        idleUntil(() -> task.getCurrentTask().getTaskStatus() == TaskStatus.ACCEPTED);
        assertEquals(2, new LocationOperations(app.app).getAllLocations().size());
    }
}
