/*
 * Checks the day's task list that Home shows after sign-in: the customers in the server's order
 * and each row's status text. Changes are made directly in the server's store and then picked up
 * with onRefresh, once for a status change and once for a new task with no customer name, whose
 * row is then rebound to a named task.
 */
package com.bellalia.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.adapter.TasksAsListAdapter;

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
 * After sign-in Home lists today's tasks from viewTaskForDate; pulling to refresh reloads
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
        // Maria Jansen's task is 101; the status change below is made in the store, so the list
        // only shows it after onRefresh.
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
        // Once the reloaded row shows started, the vRefresh indicator must be GONE.
        assertEquals(View.GONE, ((View) home.inList(R.id.vRefresh)).getVisibility());
    }

    @Test
    public void aRowOfATaskWithoutCustomerNameReusedForANamedTaskShowsTheName() throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("access_token", "seed-agent-token");
        p.put("has_pickup", "1");
        p.put("has_delivery", "0");
        p.put("layout_type", "0");
        // A pickup-only task with task 101's pickup time, so it falls on the listed day; it gets
        // no customer name, which rowOf finds as an empty string.
        p.put("pickup_datetime", home.server.getStore().getTask("101").get("job_pickup_datetime").getAsString());
        home.server.getStore().call("createTask", p, null);
        home.list().onRefresh();
        HomeScreen.waitUntil(() -> home.rowOf("") != null);

        RecyclerView rvTasks = home.inList(R.id.rvTasks);
        TasksAsListAdapter.ViewHolder row = (TasksAsListAdapter.ViewHolder) rvTasks.getChildViewHolder(home.rowOf(""));
        assertEquals(View.GONE, row.itemView.findViewById(R.id.llCustomerName).getVisibility());
        ((TasksAsListAdapter) rvTasks.getAdapter()).onBindViewHolder(row, (row.getAdapterPosition() + 1) % 7);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.llCustomerName).getVisibility());
    }
}
