/*
 * Opens the checklist of task 102 from its row and builds CheckListActivity from the intent the
 * row started. It then ticks items through their checkboxes while a harness server records what is
 * saved. Back is tried both while saves are pending and after they end. The result intent is then
 * fed back to TaskActivity to check the task's copy. A second test stores text that is not a JSON
 * list and checks that back leaves the field's data unchanged.
 */
package com.bellalia.customfield;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import com.bellalia.CheckListActivity;
import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.Constants.TaskStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.bellalia.customfield.TaskScreens.field;
import static com.bellalia.task.TaskScreen.idleUntil;
import static com.bellalia.task.TaskScreen.layout;
import static com.bellalia.customfield.TaskScreens.row;
import static com.bellalia.customfield.TaskScreens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Checklist field (CustomFieldCheckList opens CheckListActivity with CheckListAdapter):
 * tick and untick items; back waits for the saves still pending.
 */
@RunWith(RobolectricTestRunner.class)
public class ChecklistTest {

    /**
     * The value expected after ticking items 0 and 1 and then unticking 0: only the middle item is
     * true, and the check values are strings, not booleans.
     */
    private static final String UNTICKED = "[{\"value\":\"Parcels intact\",\"check\":\"false\"},"
            + "{\"value\":\"ID checked\",\"check\":\"true\"},{\"value\":\"Receipt given\",\"check\":\"false\"}]";

    private final TaskScreens screens = new TaskScreens();

    @Before
    public void setUp() throws Exception {
        screens.start();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void tickAndUntickReachTheServerAndTheTaskAfterPendingSaves() throws Exception {
        screens.setStatus("101", TaskStatus.SUCCESSFUL);
        screens.setStatus("102", TaskStatus.ARRIVED);
        TaskActivity activity = screens.openTask("102");

        row(activity, "handover_checks").performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // Robolectric does not launch the started activity itself, so the test builds it from the
        // very intent the row sent, keeping its extras.
        CheckListActivity checklist = Robolectric.buildActivity(CheckListActivity.class, open).setup().get();
        RecyclerView items = checklist.findViewById(R.id.rvCheckList);
        layout(items);
        assertEquals(3, items.getAdapter().getItemCount());

        item(items, 0).performClick();
        item(items, 1).performClick();
        // Back pressed while both ticks are still saving must not finish; it shows the please-wait
        // message instead.
        checklist.onBackPressed();
        assertFalse(checklist.isFinishing());
        assertTrue(shows(checklist, checklist.getString(R.string.please_wait_while_updating_data_text)));
        // Each item is enabled again when its save ends.
        idleUntil("the ticks", () -> item(items, 0).isEnabled() && item(items, 1).isEnabled());
        item(items, 0).performClick();
        idleUntil("the untick", () -> item(items, 0).isEnabled());
        assertEquals(UNTICKED, screens.serverValue("102", "handover_checks"));

        // With no save pending, back finishes with RESULT_OK.
        checklist.onBackPressed();
        assertTrue(checklist.isFinishing());
        assertEquals(TaskActivity.RESULT_OK, shadowOf(checklist).getResultCode());
        // The result is handed to TaskActivity by hand, since the shadow does not deliver it.
        shadowOf(activity).receiveResult(open, TaskActivity.RESULT_OK, shadowOf(checklist).getResultIntent());
        assertEquals(UNTICKED, field(activity, "handover_checks").getFleet_data());
    }

    @Test
    public void backFromAChecklistThatCannotBeReadKeepsItsData() {
        // Plain text instead of a JSON list, which the checklist cannot read.
        screens.storeValue("102", "handover_checks", "Parcels intact");
        TaskActivity activity = screens.openTask("102");
        String data = field(activity, "handover_checks").getData();
        row(activity, "handover_checks").performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        CheckListActivity checklist = Robolectric.buildActivity(CheckListActivity.class, open).setup().get();

        // Back from the unreadable checklist must not overwrite the field's data.
        checklist.onBackPressed();
        shadowOf(activity).receiveResult(open, TaskActivity.RESULT_OK, shadowOf(checklist).getResultIntent());
        assertEquals(data, field(activity, "handover_checks").getData());
    }

    /**
     * findViewHolderForAdapterPosition gives null for positions that are not laid out, so each
     * lookup lays the list out again first, which also picks up rows rebuilt after a save.
     */
    private static CheckBox item(RecyclerView items, int position) {
        layout(items);
        return items.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cbCheckListItem);
    }
}
