/*
 * Drives a checkbox field and a dropdown field on task 101's screen through a TaskScreens harness.
 * The harness runs a test server and opens TaskActivity. The tests compare the row on screen, the
 * value the server holds and the field's data in the task. Each change is a click followed by
 * idleUntil, with a condition on both the server value and the row. The second test stops the
 * server first, so every save fails and each row must go back to what it showed before.
 */
package com.bellalia.customfield;

import android.view.View;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.Constants.ActionEvent;
import com.bellalia.appdata.Constants.TaskStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.bellalia.customfield.TaskScreens.field;
import static com.bellalia.task.TaskScreen.idleUntil;
import static com.bellalia.customfield.TaskScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Checkbox (CustomFieldCheckBox) and Dropdown (CustomFieldDropDownView) fields.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckboxDropdownTest {

    private final TaskScreens screens = new TaskScreens();
    private TaskActivity activity;

    @Before
    public void setUp() throws Exception {
        // The task is marked ARRIVED before it is opened, so the screen is built from that status.
        screens.start();
        screens.setStatus("101", TaskStatus.ARRIVED);
        activity = screens.openTask("101");
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void tickUntickAndPickReachTheServerAndTheTask() {
        View checkbox = row(activity, "fragile");
        View box = checkbox.findViewById(R.id.vCheckbox);
        // The checkbox keeps its current icon's resource id as the view's tag, which is how these
        // tests read whether it is ticked.
        assertEquals(R.drawable.custom_field_uncheck_icon, box.getTag());

        checkbox.performClick();
        // The test waits for the row to be enabled again as well as for the server value, so the
        // icon is not read in the middle of a save.
        idleUntil("the tick", () -> "true".equals(screens.serverValue("101", "fragile")) && checkbox.isEnabled());
        assertEquals(R.drawable.custom_field_check_icon, box.getTag());
        // A tick stores the text true in the task's data.
        assertEquals("true", field(activity, "fragile").getFleet_data());

        checkbox.performClick();
        idleUntil("the untick", () -> "false".equals(screens.serverValue("101", "fragile")) && checkbox.isEnabled());
        assertEquals(R.drawable.custom_field_uncheck_icon, box.getTag());
        // An untick sends false to the server but leaves the task's data empty rather than false.
        assertEquals("", field(activity, "fragile").getFleet_data());

        View dropdown = row(activity, "packaging");
        TextView shown = dropdown.findViewById(R.id.tvDropDownValue);
        assertEquals(activity.getString(R.string.select_text), shown.getText().toString());
        dropdown.performClick();
        // Position 2 of the dialog's list is the option named Envelope, as the assertions below
        // show.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        // The pick has finished once the server holds it and the row's progress view is no longer
        // visible.
        idleUntil("the pick", () -> "Envelope".equals(screens.serverValue("101", "packaging"))
                && dropdown.findViewById(R.id.vProgress).getVisibility() != View.VISIBLE);
        assertEquals("Envelope", shown.getText().toString());
        assertEquals("Envelope", field(activity, "packaging").getFleet_data());
        assertFalse(field(activity, "packaging").needsUpdate());
    }

    @Test
    public void failedSavesPutTheLastValueBack() {
        // With the server down, every save below fails.
        screens.server.stop();
        View checkbox = row(activity, "fragile");
        checkbox.performClick();
        idleUntil("the failure", () -> field(activity, "fragile").getStatus() == ActionEvent.FAILED);
        // After the failure, the icon is back to unticked.
        assertEquals(R.drawable.custom_field_uncheck_icon, checkbox.findViewById(R.id.vCheckbox).getTag());

        View dropdown = row(activity, "packaging");
        dropdown.performClick();
        // Position 3, a different option from the one in the first test, still leaves nothing
        // stored.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
        idleUntil("the failure", () -> field(activity, "packaging").getStatus() == ActionEvent.FAILED);
        // On failure, the shown value returns to the select prompt and the data stays empty.
        assertEquals(activity.getString(R.string.select_text),
                ((TextView) dropdown.findViewById(R.id.tvDropDownValue)).getText().toString());
        assertEquals("", field(activity, "packaging").getFleet_data());
    }
}
