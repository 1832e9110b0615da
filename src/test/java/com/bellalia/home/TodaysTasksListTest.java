package com.bellalia.home;

import android.view.View;
import android.widget.TextView;

import com.bellalia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * Job 1: after sign-in Home lists today's tasks from viewTaskForDate; pulling to refresh reloads
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class TodaysTasksListTest {

    private final HomeScreen home = new HomeScreen();

    @Before
    public void setUp() throws Exception {
        home.start();
    }

    @After
    public void tearDown() {
        home.stop();
    }

    @Test
    public void todaysTasksAreListedAndPullToRefreshReloadsThem() throws Exception {
        // Routing is on for the seed fleet, so the server's (time) order is kept.
        assertEquals(Arrays.asList("Book Corner", "Maria Jansen", "Pieter de Vries", "Dental Clinic West",
                "City Parks Depot", "Lena Bakker"), home.shownCustomers());
        TextView status = home.rowOf("Maria Jansen").findViewById(R.id.tvTaskStatus);
        assertEquals(home.activity.getString(R.string.status_assigned), status.getText().toString());

        // The dispatcher starts task 101 meanwhile; a pull reloads the day.
        Map<String, String> p = new HashMap<>();
        p.put("access_token", "seed-agent-token");
        p.put("job_id", "101");
        p.put("job_status", "1");
        home.server.getStore().call("changeJobStatus", p, null);
        home.list().onRefresh();

        HomeScreen.waitUntil(() -> home.activity.getString(R.string.status_started).equals(
                ((TextView) home.rowOf("Maria Jansen").findViewById(R.id.tvTaskStatus)).getText().toString()));
        assertEquals(View.GONE, ((View) home.inList(R.id.vRefresh)).getVisibility());
    }
}
