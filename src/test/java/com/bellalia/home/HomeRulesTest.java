/*
 * Checks Home's rules under conditions that each test sets up itself. This class has no @Before:
 * each test saves preferences or a location first, and only then calls home.start(), so they are
 * in place for Home's first load. saveFilter writes a Filters object under the "filters" key with
 * status codes, a sorting code and at most one selected template. Other tests add a task straight
 * into the server store, point Home at another day, stop the server so the duty call fails, or
 * change the local duty flag.
 */
package com.bellalia.home;

import android.location.Location;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.bellalia.R;
import com.bellalia.activities.TaxiActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.Filters;
import com.bellalia.model.Template;
import com.bellalia.utility.Prefs;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the home tests rest on: a saved filter and sorting applied to the day's list, an
 * empty day, the duty switch going back when the call fails, and the taxi ride needing duty.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    private final HomeScreen home = new HomeScreen();

    @After
    public void tearDown() {
        home.stop();
    }

    /**
     * Statuses are stored as their numeric values in string form. A null template leaves the
     * template list as new Filters() holds it.
     */
    private static void saveFilter(int sorting, String template, Constants.TaskStatus... statuses) {
        Filters filters = new Filters();
        ArrayList<String> codes = new ArrayList<>();
        for (Constants.TaskStatus status : statuses) codes.add(String.valueOf(status.value));
        filters.setTaskStatusList(codes);
        filters.setTaskSorting(sorting);
        if (template != null)
            filters.setTemplateList(new ArrayList<>(Collections.singletonList(
                    new Gson().fromJson("{\"templateName\":\"" + template + "\",\"isSelected\":1}", Template.class))));
        // The tests save the filter before home.start(), or before a refresh, so the next load
        // uses it.
        Prefs.with(RuntimeEnvironment.getApplication()).save("filters", filters);
    }

    @Test
    public void aSavedStatusFilterSortedByDistanceOrdersTheMatchesNearestFirst() throws Exception {
        Location here = new Location("test");
        here.setLatitude(52.3580);      // at the parks depot (task 104)
        here.setLongitude(4.8686);
        // Set before Home starts, so sorting by distance measures from this point.
        LocationUtils.setLocation(here);
        // Only ASSIGNED and STARTED tasks pass the filter. The four matches must come nearest
        // first, with task 104 first because it sits at this point.
        saveFilter(Constants.TaskSortingFilter.DISTANCE.code, null, Constants.TaskStatus.ASSIGNED, Constants.TaskStatus.STARTED);
        home.start();

        assertEquals(Arrays.asList("City Parks Depot", "Pieter de Vries", "Maria Jansen", "Lena Bakker"), home.shownCustomers());
    }

    @Test
    public void nearestFirstKeepsTheDaysOnlyTask() throws Exception {
        home.start();
        Map<String, String> p = new HashMap<>();
        // Read as key/value pairs, two at a time. The task is dated 2000-01-03, and that day's
        // list is expected to hold only this task.
        String[] fields = {"access_token", "seed-agent-token", "has_pickup", "0", "has_delivery", "1", "layout_type", "0",
                "delivery_datetime", "2000-01-03 10:00:00", "name", "Solo Stop", "latitude", "52.37", "longitude", "4.89"};
        for (int i = 0; i < fields.length; i += 2) p.put(fields[i], fields[i + 1]);
        // Created through the store directly rather than over HTTP.
        home.server.getStore().call("createTask", p, null);
        home.activity.showTasksFragment("2000-01-03");
        HomeScreen.waitUntil(() -> home.shownCustomers().equals(Collections.singletonList("Solo Stop")));

        // Picking the DISTANCE code in the sort spinner with a one-item list must keep that item.
        home.tasks().onItemSelected(null, null, Constants.TaskSortingFilter.DISTANCE.code, 0);
        assertEquals(Collections.singletonList("Solo Stop"), home.shownCustomers());
    }

    @Test
    public void aTemplateAndAStatusMustBothMatchElseNoResultsShow() throws Exception {
        // Template and status must both match: with STARTED, one task remains.
        saveFilter(Constants.TaskSortingFilter.DEFAULT.code, "Service Visit", Constants.TaskStatus.STARTED);
        home.start();
        assertEquals(Collections.singletonList("City Parks Depot"), home.shownCustomers());

        // The filter is read from Prefs again on each load.
        saveFilter(Constants.TaskSortingFilter.DEFAULT.code, "Service Visit", Constants.TaskStatus.ASSIGNED);
        home.list().onRefresh();
        // rlNoResults shows once the filter with ASSIGNED leaves nothing to list.
        HomeScreen.waitUntil(() -> ((View) home.inTasks(R.id.rlNoResults)).getVisibility() == View.VISIBLE);
        assertTrue(home.shownCustomers().isEmpty());

        // Back from a task (Home hands its tasks to update): the lists stay as the filter has them.
        home.tasks().update(new ArrayList<>());
        assertTrue(home.shownCustomers().isEmpty());
    }

    @Test
    public void anEmptyDayShowsItsMessageOffersNoFilterAndRetriesOnTap() throws Exception {
        home.start();
        // 2000-01-02 is a day on which the tests expect no tasks.
        home.activity.showTasksFragment("2000-01-02");
        final String noTasks = home.activity.getString(R.string.no_tasks_for_the_day_text);
        HomeScreen.waitUntil(() -> noTasks.equals(home.listMessage()));
        // With no tasks, both the list view and the map view show their message.
        assertEquals(View.VISIBLE, ((View) home.inList(R.id.vRefresh)).getVisibility());
        assertEquals(View.VISIBLE, ((View) home.inMap(R.id.cvMessage)).getVisibility());

        home.inTasks(R.id.llFilter).performClick();
        // On an empty day the filter control starts no activity.
        assertNull(shadowOf(home.activity).getNextStartedActivity());

        // A tap on the message reloads the day: the text turns to the please-wait text at once,
        // and back to the no-tasks text when the reload ends.
        home.inList(R.id.rlMessage).performClick();
        assertEquals(home.activity.getString(R.string.please_wait_text), home.listMessage());
        HomeScreen.waitUntil(() -> noTasks.equals(home.listMessage()));
    }

    @Test
    public void theDutySwitchGoesBackWhenTheCallFails() throws Exception {
        home.start();
        final SwitchCompat duty = home.inTasks(R.id.vFleetStatus);
        // With the server stopped, changeFleetStatus fails. The switch must then end checked, the
        // local flag on and the on-duty text shown.
        home.server.stop();

        duty.performClick();
        HomeScreen.waitUntil(duty::isEnabled);
        assertTrue(duty.isChecked());
        assertTrue(AppManager.getInstance().getFleetStatus(home.activity));
        assertEquals(home.activity.getString(R.string.on_duty_text), duty.getText().toString());
    }

    @Test
    public void theTaxiRideOpensOnlyWhileOnDuty() throws Exception {
        home.start();
        // Only the local duty flag is turned off here, before the card is tapped.
        AppManager.getInstance().setFleetStatus(home.activity, false);
        home.rowOf("Lena Bakker").findViewById(R.id.rlTask).performClick();
        // Off duty, the taxi card starts nothing. On duty it starts TaxiActivity and Home
        // finishes, as asserted below.
        assertNull(shadowOf(home.activity).getNextStartedActivity());

        AppManager.getInstance().setFleetStatus(home.activity, true);
        home.rowOf("Lena Bakker").findViewById(R.id.rlTask).performClick();
        assertEquals(TaxiActivity.class.getName(), shadowOf(home.activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.activity.isFinishing());
    }
}
