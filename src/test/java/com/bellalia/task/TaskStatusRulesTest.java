/*
 * Checks the guards in front of status changes on the task screen against a fresh in-process
 * server per test. Each test opens a task, sometimes after walking it forward on the server, acts
 * through buttons, sliders and dialogs, then compares the stored status with what the screen
 * shows. The item helper finds a row of the mandatory fields dialog by part of its text. fieldRow
 * is shared from TaskStatusTest.
 */
package com.bellalia.task;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.fragment.task.TaskDetailsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bellalia.task.TaskScreen.in;
import static com.bellalia.task.TaskScreen.tap;
import static com.bellalia.task.TaskScreen.text;
import static com.bellalia.task.TaskStatusTest.fieldRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the status changes: cancelling needs a reason (declining does not), success waits
 * for the mandatory items and well-formed custom fields, and "No" on the confirmation changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskStatusRulesTest {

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
    public void cancellingNeedsAReason() {
        TaskDetailsFragment details = screen.open("103").getTaskDetailsFragment();
        // Task 103 opens accepted on this server, so the negative button offers Cancel.
        assertEquals("Cancel", text(details.getView(), R.id.btnNegative));

        tap(in(details, R.id.btnNegative));
        assertTrue(screen.shows("Add a reason"));
        EditText reason = TaskScreen.dialog().findViewById(R.id.input);
        // Tapping OK with an empty reason sets an error on the input and leaves the dialog open,
        // while the server status stays accepted.
        TaskScreen.tapInDialog(android.R.id.button1);
        assertEquals("Please add some text to proceed", String.valueOf(reason.getError()));
        assertTrue(TaskScreen.dialog().isShowing());
        assertEquals(TaskStatus.ACCEPTED, screen.status("103"));

        reason.setText("Clinic closed today");
        TaskScreen.tapInDialog(android.R.id.button1);
        TaskScreen.idleUntil("cancelled", () -> screen.status("103") == TaskStatus.CANCELED);
        assertEquals("Clinic closed today", screen.task("103").get("reason").getAsString());
        // Completed with no delivery: the screen closes and the list shows the new status.
        TaskScreen.idleUntil("the screen closed", screen.activity::isFinishing);
        // The result is handed to Home by hand, as the system would do, before its list can show
        // Cancelled.
        screen.handBackToHome();
        TaskScreen.idleUntil("the list", () -> "Cancelled".equals(text(screen.card("Dental Clinic West"), R.id.tvTaskStatus)));
    }

    @Test
    public void decliningWithTheInvertSliderNeedsNoReason() {
        TaskDetailsFragment details = screen.open("102").getTaskDetailsFragment();
        // Task 102's invert slider offers Decline. After the confirmation the task is declined,
        // with no reason key at all on the server.
        assertEquals("Decline", text(details.getView(), R.id.tvInvertSliderText));
        screen.slide((SeekBar) in(details, R.id.sliderInvert));
        TaskScreen.tapInDialog(R.id.btnPositive);
        TaskScreen.idleUntil("declined", () -> screen.status("102") == TaskStatus.DECLINED);
        assertTrue(!screen.task("102").has("reason"));
    }

    @Test
    public void aMissingMandatorySignatureStopsSuccessAndLeadsToIt() {
        // Pickup 101 is completed first, since delivery 102 cannot be started while its pickup is
        // open, as TaskStatusTest shows.
        screen.onServer("101", TaskStatus.ACCEPTED, TaskStatus.STARTED, TaskStatus.ARRIVED, TaskStatus.SUCCESSFUL);
        screen.onServer("102", TaskStatus.ACCEPTED, TaskStatus.STARTED, TaskStatus.ARRIVED);
        TaskActivity activity = screen.open("102");

        screen.slide((SeekBar) in(activity.getTaskDetailsFragment(), R.id.slider));
        assertTrue(screen.shows("Please fill in these mandatory fields:"));
        // Tapping the Add Signature row of the dialog opens the signature screen and leaves the
        // status unchanged.
        tap(item("Add Signature"));
        assertTrue(activity.getAddSignatureFragment().isVisible());
        assertEquals(TaskStatus.ARRIVED, screen.status("102"));
    }

    @Test
    public void aMalformedCustomFieldStopsSuccess() {
        screen.onServer("101", TaskStatus.ACCEPTED, TaskStatus.STARTED, TaskStatus.ARRIVED);
        TaskDetailsFragment details = screen.open("101").getTaskDetailsFragment();
        ((EditText) fieldRow(details, "Contact email").findViewById(R.id.etCustomFieldValue)).setText("desk at example");

        // The email value has no at sign, so success is stopped. The dialog lists the field with
        // its reason in exactly this form: asterisk, heading, newline, four spaces, then the
        // field.
        tap(in(details, R.id.btnPositive));
        assertEquals("* Custom Fields\n    - Contact email(Invalid email)", item("Custom Fields").getText().toString());
        assertEquals(TaskStatus.ARRIVED, screen.status("101"));
    }

    @Test
    public void noOnTheConfirmationKeepsTheStatus() {
        // Task 104 opens started on this server, so the positive button would move it to arrived.
        TaskDetailsFragment details = screen.open("104").getTaskDetailsFragment();
        tap(in(details, R.id.btnPositive));
        assertTrue(screen.shows("Do you want to change the status of this task?"));
        TaskScreen.tapInDialog(R.id.btnNegative);
        assertEquals("Arrived", text(details.getView(), R.id.btnPositive));
        assertEquals(TaskStatus.STARTED, screen.status("104"));
        // After No, both the server and the app's own task stay started.
        assertEquals(TaskStatus.STARTED, screen.activity.getCurrentTask().getTaskStatus());
    }

    /** A row of the mandatory fields dialog. */
    private static TextView item(String text) {
        // Searches only the latest dialog and matches any part of a row's text. Throws an
        // AssertionError when no row matches.
        ViewGroup items = TaskScreen.dialog().findViewById(R.id.llItems);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().contains(text)) return (TextView) items.getChildAt(i);
        }
        throw new AssertionError("No item " + text);
    }
}
