/*
 * Fixes the agent's location in LocationUtils, reports external storage as mounted and grants
 * location permissions before each test. The test opens task 103 and follows its address to the
 * navigation fragment. The map is reached through getMapAsync on the child SupportMapFragment, and
 * its polyline and marker are compared with the fixed location and the task's coordinates. The
 * start button is tapped twice, before and after the navigation app setting changes, and each
 * started intent's data URI is checked.
 */
package com.bellalia.task;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.fragment.task.TaskNavigationFragment;
import com.bellalia.location.LocationUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;

import static com.bellalia.task.TaskScreen.in;
import static com.bellalia.task.TaskScreen.tap;
import static com.bellalia.task.TaskScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The address opens the navigation screen (map with the path from the agent to the
 * task), which hands off to the navigation app chosen in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskNavigationTest {

    private TaskScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = new TaskScreen();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location("gps");
        here.setLatitude(52.3700);
        here.setLongitude(4.8900);
        // The agent's position is set here so the path's first point is known: 52.3700, 4.8900.
        LocationUtils.setLocation(here);
    }

    @After
    public void tearDown() {
        screen.stop();
    }

    @Test
    public void theAddressShowsThePathAndHandsOffToTheNavigationApp() {
        TaskActivity activity = screen.open("103");
        tap(in(activity.getTaskDetailsFragment(), R.id.rlTaskAddress));
        TaskNavigationFragment navigation = activity.getTaskNavigationFragment();
        assertTrue(navigation.isVisible());
        assertEquals("Navigation", screen.title());
        assertEquals("Overtoom 120, Amsterdam", text(navigation.getView(), R.id.tvTaskAddress));

        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) navigation.getChildFragmentManager().findFragmentById(R.id.frgGoogleMap)).getMapAsync(m -> map[0] = m);
        TaskScreen.idleUntil("the map", () -> map[0] != null);
        LatLng task = new LatLng(52.3612, 4.8690);
        // The polyline has two points, from the agent to the task, in that order.
        assertEquals(Arrays.asList(new LatLng(52.3700, 4.8900), task), map[0].getPolylines().get(0).getPoints());
        assertEquals(task, map[0].getMarkers().get(0).getPosition());

        tap(in(navigation, R.id.btnStartNavigation));
        Intent googleMaps = shadowOf(activity).getNextStartedActivity();
        // The coordinates are printed as doubles, so 4.8690 appears as 4.869.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=52.3612,4.869", googleMaps.getDataString());
        // Changing the stored setting to Waze alters the next start's URL without reopening the
        // screen.
        AppManager.getInstance().setNavigationApp(activity, Constants.NavigationApps.WAZE.code);
        tap(in(navigation, R.id.btnStartNavigation));
        assertEquals("https://waze.com/ul?ll=52.3612,4.869&navigate=yes", shadowOf(activity).getNextStartedActivity().getDataString());

        // Back from navigation returns to the details fragment.
        screen.tap(R.id.rlBack);
        assertTrue(activity.getTaskDetailsFragment().isVisible());
    }
}
