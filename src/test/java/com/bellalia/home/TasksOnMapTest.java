/*
 * Checks the map half of the tasks screen against the server's store: marker order, icons and
 * camera as the cards turn, the route polylines between tasks, and the travel summary built from
 * uploaded location fixes. setUp moves the default time zone so that the past hour falls on today,
 * starts Home and waits for the GoogleMap through getMapAsync; tearDown stops the server and
 * restores the zone. Other tests cover coming back from a task, the hints timer thread, an empty
 * list, a null map and a failed summary request.
 */
package com.bellalia.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.model.Task;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The day's tasks on the map, markers and cards in step, the route polylines, and the
 * day's travel summary (getPathForDate).
 */
@RunWith(RobolectricTestRunner.class)
public class TasksOnMapTest {

    private final HomeScreen home = new HomeScreen();
    private GoogleMap map;
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        // The day's travel below starts an hour ago: in a zone where it is midday, that is today.
        zone = TimeZone.getDefault();
        // Sets the offset to 12 minus the UTC hour, so local time is always noon: at 15:00 UTC the
        // offset is -3, at 00:00 UTC it is +12, staying within the -11 to +12 range that
        // ZoneOffset accepts.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        home.start();
        SupportMapFragment mapFragment = (SupportMapFragment) home.map().getChildFragmentManager().findFragmentById(R.id.google_map);
        // The callback stores the GoogleMap and setUp waits until it has run, so each test reads
        // markers and polylines from the map the fragment draws on.
        mapFragment.getMapAsync(googleMap -> map = googleMap);
        HomeScreen.waitUntil(() -> map != null);
    }

    @After
    public void tearDown() {
        home.stop();
        // Restores the zone saved in setUp only after the server stops, so later tests see the
        // default zone again.
        TimeZone.setDefault(zone);
    }

    private Task task(String jobId) {
        // Parses the store's JSON for jobId into a Task, so marker icons and positions are
        // compared with what the Task model derives from the same data.
        return new Gson().fromJson(home.server.getStore().getTask(jobId), Task.class);
    }

    /** The day's travel: two fixes uploaded today, an hour apart. */
    private void travelToday() {
        // The two fixes end now and are 3600000 ms, one hour, apart, which is why the summary
        // shows 1.0 hours; they are posted straight to the store's updateFleetLocation.
        long now = System.currentTimeMillis();
        Map<String, String> p = new HashMap<>();
        p.put("access_token", "seed-agent-token");
        p.put("location", "[{\"timestamp\":" + (now - 3600000) + ",\"latitude\":52.37,\"longitude\":4.89},"
                + "{\"timestamp\":" + now + ",\"latitude\":52.38,\"longitude\":4.90}]");
        home.server.getStore().call("updateFleetLocation", p, null);
    }

    private void openTheSummary() {
        home.inMap(R.id.rlToggleView).performClick();
        HomeScreen.waitUntil(() -> ((View) home.inMap(R.id.cvPathDetails)).getVisibility() == View.VISIBLE);
        // After the details card appears, two seconds of main-looper time are run so delayed work
        // on the summary has finished before its texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void tasksShowOnTheMapWithCardsInStepAndTheTravelSummary() throws Exception {
        home.inTasks(R.id.rlToggleView).performClick();
        assertTrue(home.tasks().isMapView());

        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        assertEquals(Arrays.asList("106", "101", "102", "103", "104", "105"), titles);
        // One route between each two tasks, decoded from the server's encoded polylines.
        List<Polyline> routes = map.getPolylines();
        // Six tasks give five routes, one between each neighbouring pair, and the first joins task
        // 106 to task 101.
        assertEquals(5, routes.size());
        assertEquals(Arrays.asList(task("106").getLatLng(), task("101").getLatLng()), routes.get(0).getPoints());

        // Swiping the cards selects the marker; tapping a marker turns the cards.
        ViewPager cards = home.inMap(R.id.vpTasksListHorizontal);
        HomeScreen.layout(home.activity);
        // Turning the cards to item 2 must give the third marker, task 102's, its selected icon,
        // leave the first marker with its plain icon and move the camera onto the third.
        cards.setCurrentItem(2);
        Marker third = map.getMarkers().get(2);
        assertEquals(task("102").getSelectedMarkerIcon(), third.getIcon().getResourceId());
        assertEquals(task("106").getMarkerIcon(), map.getMarkers().get(0).getIcon().getResourceId());
        assertEquals(third.getPosition(), map.getCameraPosition().target);
        map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(4));
        // Tapping the fifth marker must turn the cards to item 4, the same index.
        assertEquals(4, cards.getCurrentItem());

        // The day's travel, then the summary.
        travelToday();
        openTheSummary();

        assertEquals("1", ((TextView) home.inMap(R.id.tvTasks)).getText().toString());
        assertEquals("1.0", ((TextView) home.inMap(R.id.tvHours)).getText().toString());
        assertEquals("km", ((TextView) home.inMap(R.id.tvDistanceUnit)).getText().toString());
        // Opening the summary replaces the five routes with one polyline through the two uploaded
        // fixes.
        assertEquals(1, map.getPolylines().size());
        assertEquals(Arrays.asList(new LatLng(52.37, 4.89), new LatLng(52.38, 4.90)), map.getPolylines().get(0).getPoints());
    }

    @Test
    public void backFromATaskTheMapHoldsOneMarkerForEachTask() {
        home.inTasks(R.id.rlToggleView).performClick();
        HomeScreen.layout(home.activity);
        ViewPager cards = home.inMap(R.id.vpTasksListHorizontal);
        cards.getChildAt(0).findViewById(R.id.rlTask).performClick();
        Intent opened = shadowOf(home.activity).getNextStartedActivityForResult().intent;
        // An OK result with an empty Task list comes back from the opened task; the map must still
        // hold six markers and five routes afterwards.
        shadowOf(home.activity).receiveResult(opened, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(Task.class.getName(), new ArrayList<Task>()));

        assertEquals(6, map.getMarkers().size());
        assertEquals(5, map.getPolylines().size());
    }

    @Test
    public void theHintsTimerEndsItsThread() {
        // Threads alive before the map opens are noted so only new java.util.Timer threads, whose
        // default names begin with Timer-, count; the test passes once none is left after the
        // hints hide.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        home.inTasks(R.id.rlToggleView).performClick();
        HomeScreen.waitUntil(() -> ((View) home.inMap(R.id.tvViewSummary)).getVisibility() == View.GONE);
        HomeScreen.waitUntil(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getName().startsWith("Timer-") && !before.contains(thread)) return false;
            return true;
        });
    }

    @Test
    public void anEmptyListLeavesTheMapEmpty() {
        // An empty task list for another date must leave the map without markers.
        home.map().render(new ArrayList<Task>(), "2000-01-02");
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void withoutAMapTheTravelSummaryStillShowsItsFigures() {
        travelToday();
        home.map().onMapReady(null);    // as when the map can't be started
        openTheSummary();
        // The hours figure still comes from the travel fixes when onMapReady was given null.
        assertEquals("1.0", ((TextView) home.inMap(R.id.tvHours)).getText().toString());
    }

    @Test
    public void aFailedTravelSummaryGoesBackToTheTasks() {
        // With the server stopped the summary request fails; once the message card hides, the task
        // cards and vShowPath must be visible again.
        home.server.stop();
        home.inMap(R.id.rlToggleView).performClick();
        HomeScreen.waitUntil(() -> ((View) home.inMap(R.id.cvMessage)).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, ((View) home.inMap(R.id.vpTasksListHorizontal)).getVisibility());
        assertEquals(View.VISIBLE, ((View) home.inMap(R.id.vShowPath)).getVisibility());
    }
}
