/*
 * Walks tasks through their statuses on the task screen and checks the server's store, the app's
 * task history and Home's list after each step. Task 101 is a pickup whose delivery is 102, so
 * starting 102 is refused until 101 is done, and a completed pickup with a delivery stays open
 * with no controls. The path test stops the shared server and starts a second one on the same
 * port, which sees only what the app sends after the retry. fieldRow and field read custom fields
 * from the screen and from the server.
 */
package com.bellalia.task;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.database.LocationOperations;
import com.bellalia.fragment.task.TaskDetailsFragment;
import com.bellalia.model.AppLocation;
import com.bellalia.model.TaskHistory;
import com.bellalia.server.ApiServer;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.ArrayList;

import static com.bellalia.task.TaskScreen.in;
import static com.bellalia.task.TaskScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Status changes with the buttons or the sliders, the confirmation, the history, the custom
 * fields sent on success, the list on return; the recorded path goes up first.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskStatusTest {

    private TaskScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = new TaskScreen();
    }

    @After
    public void tearDown() {
        screen.stop();
    }

    @Test
    public void acceptStartAndArriveWithTheButtonAreRecordedAndShownOnTheList() {
        TaskActivity activity = screen.open("101");
        TaskDetailsFragment details = activity.getTaskDetailsFragment();

        // Each tap is followed by a wait for the next label, since the label changes only once the
        // server has answered.
        TaskScreen.tap(in(details, R.id.btnPositive));
        TaskScreen.idleUntil("the next action", () -> "Start".equals(text(details.getView(), R.id.btnPositive)));
        assertEquals(TaskStatus.ACCEPTED, screen.status("101"));
        // The list is read once and checked again later, so those checks rely on the app adding
        // entries to this same list.
        ArrayList<TaskHistory> history = activity.getCurrentTask().getTask_history();
        assertEquals("state_changed", history.get(history.size() - 1).getType());
        assertEquals("Accepted at", history.get(history.size() - 1).getDescription());

        TaskScreen.tap(in(details, R.id.btnPositive));
        TaskScreen.idleUntil("the next action", () -> "Arrived".equals(text(details.getView(), R.id.btnPositive)));
        TaskScreen.tap(in(details, R.id.btnPositive));
        TaskScreen.idleUntil("arrived", () -> screen.status("101") == TaskStatus.ARRIVED);
        TaskScreen.idleUntil("the next action", () -> "Successful".equals(text(details.getView(), R.id.btnPositive)));
        // After the arrive step, the last entry is the arrived one.
        assertEquals("Arrived at", history.get(history.size() - 1).getDescription());

        // Leaving hands the result to Home, whose list then shows the card of 101's customer as
        // Arrived.
        screen.leave();
        TaskScreen.idleUntil("the list's new status", () -> "Arrived".equals(text(screen.card("Maria Jansen"), R.id.tvTaskStatus)));
    }

    @Test
    public void slidersAskForConfirmationAndADeliveryWaitsForItsPickup() {
        TaskActivity activity = screen.open("102");
        TaskDetailsFragment details = activity.getTaskDetailsFragment();
        // Task 102 has no positive button. Its status moves through the sliders, each followed by
        // the confirmation dialog.
        assertEquals(View.GONE, in(details, R.id.btnPositive).getVisibility());

        screen.slide((SeekBar) in(details, R.id.slider));
        assertTrue(screen.shows("Do you want to change the status of this task?"));
        TaskScreen.tapInDialog(R.id.btnPositive);
        TaskScreen.idleUntil("accepted", () -> screen.status("102") == TaskStatus.ACCEPTED);

        // Starting is refused by the server while pickup 101 is open; the dialog offers the pickup.
        TaskScreen.idleUntil("the next slider text", () -> "Start".equals(text(details.getView(), R.id.tvSliderText)));
        screen.slide((SeekBar) in(details, R.id.slider));
        TaskScreen.tapInDialog(R.id.btnPositive);
        TaskScreen.idleUntil("the pickup offer", () -> screen.shows("Please complete the pickup task #101 first"));
        // The refusal leaves 102 accepted on the server.
        assertEquals(TaskStatus.ACCEPTED, screen.status("102"));
        TaskScreen.tapInDialog(R.id.btnPositive);
        // The offer's positive button opens the pickup in the same screen, and its title becomes
        // #101.
        TaskScreen.idleUntil("the pickup", () -> "#101".equals(screen.title()));
        assertEquals("Maria Jansen", text(activity.getTaskDetailsFragment().getView(), R.id.tvCustomerName));
    }

    @Test
    public void successSendsTheEditedCustomFields() {
        screen.onServer("101", TaskStatus.ACCEPTED, TaskStatus.STARTED, TaskStatus.ARRIVED);
        TaskActivity activity = screen.open("101");
        TaskDetailsFragment details = activity.getTaskDetailsFragment();
        ((EditText) fieldRow(details, "Weight (kg)").findViewById(R.id.etCustomFieldValue)).setText("12.5");

        // The field shown as Weight (kg) is stored on the server under the label weight, with its
        // value in fleet_data.
        TaskScreen.tap(in(details, R.id.btnPositive));
        TaskScreen.idleUntil("successful", () -> screen.status("101") == TaskStatus.SUCCESSFUL);
        assertEquals("12.5", field("101", "weight"));
        // A pickup with a delivery stays open, with no further action.
        TaskScreen.idleUntil("no controls", () -> in(details, R.id.llControls).getVisibility() == View.GONE);
        // The app's own task is successful too, though the screen stays open.
        assertEquals(TaskStatus.SUCCESSFUL, activity.getCurrentTask().getTaskStatus());
    }

    @Test
    public void theRecordedPathIsUploadedBeforeTheStatusChangesAndRetriedAfterAFailure() throws Exception {
        TaskActivity activity = screen.open("101");
        // Two fixes, at latitudes 52.370 and 52.371 and stamped about a minute ago, are stored in
        // the app's location database as the recorded path.
        for (int i = 0; i < 2; i++) {
            AppLocation fix = new AppLocation();
            fix.setLatitude(52.37 + i / 1000.0);
            fix.setLongitude(4.89);
            fix.setTimestamp(System.currentTimeMillis() - 60000 + i);
            new LocationOperations(activity).saveLocation(fix);
        }
        int port = URI.create(screen.server.getBaseUrl()).getPort();
        // With the server stopped, the tap ends in the retry alert instead of a status change.
        screen.server.stop();

        TaskScreen.tap(in(activity.getTaskDetailsFragment(), R.id.btnPositive));
        TaskScreen.idleUntil("the retry alert", () -> screen.shows("The server could not be reached. Please retry."));

        // A fresh server on the same port has an empty store, so the two locations it counts can
        // only come from the retry.
        ApiServer server = new ApiServer();
        server.start(port);
        try {
            TaskScreen.tapInDialog(R.id.btnPositive);
            // The wait reads the status stored on the fresh server, not on the screen's stopped
            // one.
            TaskScreen.idleUntil("accepted", () -> "7".equals(server.getStore().getTask("101").get("job_status").getAsString()));
            assertEquals(2, server.getStore().getLocations().size());
            // The uploaded fixes are removed from the app's database.
            assertTrue(new LocationOperations(activity).getAllLocations().isEmpty());
        } finally {
            // This second server is stopped here, because tearDown only stops the screen's own
            // one.
            server.stop();
        }
    }

    /** The custom field row under the field's display name. */
    static View fieldRow(TaskDetailsFragment details, String displayName) {
        // Matches the start of each label, so a label may carry more text after the display name.
        // Throws an AssertionError when no row matches.
        android.view.ViewGroup fields = in(details, R.id.llCustomFields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            if (((TextView) fields.getChildAt(i).findViewById(R.id.tvCustomFieldLabel)).getText().toString().startsWith(displayName)) {
                return fields.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + displayName);
    }

    /**
     * Reads the task's custom fields on the server and returns the fleet_data of the one with that
     * label, failing when none has it.
     */
    private String field(String jobId, String label) {
        for (JsonElement e : screen.task(jobId).getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            if (e.getAsJsonObject().get("label").getAsString().equals(label)) return e.getAsJsonObject().get("fleet_data").getAsString();
        }
        throw new AssertionError("No field " + label);
    }
}
