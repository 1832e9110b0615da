/*
 * Opens My schedule from the calendar, loads the week's slots into the Availability grid, edits
 * today's slots in EditAvailability and checks the result against the server's store. serverSlot
 * reads a slot straight from the store, so each check does not depend on what the screens show.
 * One test rebinds a locked cell to another slot; the other saves slot 40, then goes back through
 * the editor and the schedule, handing each result on as the framework would.
 */
package com.bellalia.home;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.activities.Availability;
import com.bellalia.adapter.AvailabilityAdapter;
import com.bellalia.activities.EditAvailability;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My schedule, opened from the calendar; a day's slots changed and saved through the
 * server (getAvailability, updateAvailability).
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private final HomeScreen home = new HomeScreen();
    /**
     * Formatted with Locale.US so the date sent to getAvailability is yyyy-MM-dd with ASCII
     * digits, whatever the default locale.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    @Before
    public void setUp() throws Exception {
        home.start();
    }

    @After
    public void tearDown() {
        home.stop();
    }

    /**
     * Today's slot on the server: its available_status.
     */
    private int serverSlot(int index) {
        // Calls getAvailability on the store directly, with the seed agent token, for one day
        // starting today, and reads available_status of the slot at index from the first day's
        // slots array.
        Map<String, String> p = new HashMap<>();
        p.put("access_token", "seed-agent-token");
        p.put("date", today);
        p.put("days", "1");
        JsonObject day = home.server.getStore().call("getAvailability", p, null).getAsJsonObject("data")
                .getAsJsonArray("days").get(0).getAsJsonObject();
        return day.getAsJsonArray("slots").get(index).getAsJsonObject().get("available_status").getAsInt();
    }

    @Test
    public void aLockedBusyCellReusedForAnotherSlotLosesItsLock() {
        home.activity.findViewById(R.id.llHome).performClick();
        home.activity.findViewById(R.id.btnViewSchedule).performClick();
        Availability schedule = Robolectric.buildActivity(Availability.class,
                shadowOf(home.activity).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView grid = schedule.findViewById(R.id.rvAvailability);
        // Seven days of 96 slots each gives 672 items; waiting for that count means the server's
        // answer has reached the adapter before the grid is laid out.
        HomeScreen.waitUntil(() -> grid.getAdapter().getItemCount() == 96 * 7);
        HomeScreen.layout(schedule);
        View locked = null;
        // Takes the first laid-out cell whose lock icon shows; if none shows, locked stays null
        // and getChildViewHolder fails.
        for (int i = 0; locked == null && i < grid.getChildCount(); i++)
            if (grid.getChildAt(i).findViewById(R.id.imgLock).getVisibility() == View.VISIBLE) locked = grid.getChildAt(i);

        // Position 0 is today's first slot, at midnight: outside working hours.
        ((AvailabilityAdapter) grid.getAdapter()).onBindViewHolder((AvailabilityAdapter.ViewHolder) grid.getChildViewHolder(locked), 0);
        // Binding the same holder to position 0 has to set the lock icon back to GONE.
        assertEquals(View.GONE, locked.findViewById(R.id.imgLock).getVisibility());
    }

    @Test
    public void theWeekIsShownAndADaysChangedSlotIsSaved() throws Exception {
        home.activity.findViewById(R.id.llHome).performClick();
        home.activity.findViewById(R.id.btnViewSchedule).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(home.activity).getNextStartedActivityForResult();
        assertEquals(Availability.class.getName(), opened.intent.getComponent().getClassName());

        final Availability schedule = Robolectric.buildActivity(Availability.class, opened.intent).setup().get();
        final RecyclerView grid = schedule.findViewById(R.id.rvAvailability);
        HomeScreen.waitUntil(() -> grid.getAdapter().getItemCount() == 96 * 7);
        HomeScreen.layout(schedule);
        RecyclerView dates = schedule.findViewById(R.id.rvDates);
        assertEquals(7, dates.getChildCount());
        // The first date cell shows today as a short weekday and a two-digit day on two lines, in
        // the default locale.
        assertEquals(new SimpleDateFormat("EEE\ndd", Locale.getDefault()).format(new Date()),
                ((TextView) dates.getChildAt(0)).getText().toString());

        // Today opens for editing; 10:00 (slot 40) is selected and saved, which flips it.
        int before = serverSlot(40);
        dates.getChildAt(0).performClick();
        Intent edit = shadowOf(schedule).getNextStartedActivityForResult().intent;
        final EditAvailability editor = Robolectric.buildActivity(EditAvailability.class, edit).setup().get();
        HomeScreen.layout(editor);
        RecyclerView slots = editor.findViewById(R.id.rvSlots);
        // getChildAt(40) relies on the 6000-pixel-tall window from HomeScreen.layout having laid
        // out at least 41 slot rows.
        slots.getChildAt(40).findViewById(R.id.rlChild).performClick();
        final View save = editor.findViewById(R.id.tvSave);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // tvSave turns GONE once the save is done, so waiting on it puts the server check after
        // the update.
        HomeScreen.waitUntil(() -> save.getVisibility() == View.GONE);
        // Saving flips the slot: one read as 1 before must now be 0, and any other value must now
        // be 1.
        assertEquals(before == 1 ? 0 : 1, serverSlot(40));

        // Back: the schedule reloads, and Home keeps its schedule button.
        editor.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        schedule.onBackPressed();
        // Hands the schedule's result back to Home as the framework would; the result intent must
        // carry is_view_scheduled set to true.
        shadowOf(home.activity).receiveResult(opened.intent, shadowOf(schedule).getResultCode(), shadowOf(schedule).getResultIntent());
        assertTrue(shadowOf(schedule).getResultIntent().getBooleanExtra("is_view_scheduled", false));
        assertEquals(View.VISIBLE, home.activity.findViewById(R.id.btnViewSchedule).getVisibility());
    }
}
