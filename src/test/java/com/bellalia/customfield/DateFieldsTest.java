/*
 * Works date and date-time fields on tasks 102 to 104 through the real picker dialogs. A row click
 * shows a DatePickerDialog; for date-time fields, confirming it shows a TimePickerDialog, and
 * confirming that saves to the harness server. The tests check the bounds each kind of field sets
 * on the date picker and the messages for a date-time on the wrong side of now. They also check
 * the text that is stored and that a stored value is preset when the pickers open again. Dialogs
 * are found as the latest one shown after the main looper is idled, and the pick helpers press the
 * positive button as a user would.
 */
package com.bellalia.customfield;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.bellalia.customfield.TaskScreens.field;
import static com.bellalia.task.TaskScreen.idleUntil;
import static com.bellalia.customfield.TaskScreens.row;
import static com.bellalia.customfield.TaskScreens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Date, Date-Today, Date-Future, Date-Past, Date-Time, Datetime-Future and Datetime-Past
 * fields (CustomFieldCalendarView with the date and time pickers), with their checks.
 */
@RunWith(RobolectricTestRunner.class)
public class DateFieldsTest {

    private final TaskScreens screens = new TaskScreens();
    /**
     * Read when the test object is built, and used as the day picked in several tests.
     */
    private final Calendar today = Calendar.getInstance();
    private TaskActivity activity;

    @Before
    public void setUp() throws Exception {
        screens.start();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void pickedDateAndTimeReachTheServerAndTheTask() throws Exception {
        open("104", TaskStatus.ARRIVED);
        View row = row(activity, "report_due");
        row.performClick();
        DatePickerDialog date = (DatePickerDialog) latestDialog();
        // report_due is a future date-time field: its date picker's floor is the current time,
        // checked to within a minute.
        assertTrue(Math.abs(date.getDatePicker().getMinDate() - System.currentTimeMillis()) < 60000);

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pick(date, tomorrow);
        // Confirming the date opens the time picker, which becomes the latest dialog.
        pick((TimePickerDialog) latestDialog(), 10, 30);

        // The value is stored as the day, a space and a 12-hour time with a two-digit hour, so
        // 10:30 gives 10:30 AM.
        String expected = dayOf(tomorrow) + " 10:30 AM";
        idleUntil("the save", () -> row.findViewById(R.id.vProgress).getVisibility() != View.VISIBLE);
        assertEquals(expected, screens.serverValue("104", "report_due"));
        assertEquals(expected, field(activity, "report_due").getFleet_data());
        assertEquals(expected, ((TextView) row.findViewById(R.id.tvCustomFieldValue)).getText().toString());
    }

    @Test
    public void aFailedSaveShowsTheSavedValueAndTheSamePickIsSentAgain() throws Exception {
        open("104", TaskStatus.ARRIVED);
        View row = row(activity, "report_due");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The server is stopped before the pick so that the save fails.
        screens.server.stop();
        row.performClick();
        pick((DatePickerDialog) latestDialog(), tomorrow);
        pick((TimePickerDialog) latestDialog(), 10, 30);
        idleUntil("the failure", () -> field(activity, "report_due").getStatus() == ActionEvent.FAILED);
        // After the failure, the row shows the saved value, which is still empty, not the failed
        // pick.
        assertEquals("", ((TextView) row.findViewById(R.id.tvCustomFieldValue)).getText().toString());

        // start() returns the server's base URL, which is put back in api.url for the app's next
        // request.
        System.setProperty("api.url", screens.server.start());
        // The same pick, made again, now reaches the server.
        row.performClick();
        pick((DatePickerDialog) latestDialog(), tomorrow);
        pick((TimePickerDialog) latestDialog(), 10, 30);
        idleUntil("the save", () -> (dayOf(tomorrow) + " 10:30 AM").equals(screens.serverValue("104", "report_due")));
    }

    @Test
    public void aStoredAfternoonTimeIsPresetInTheTimePicker() throws Exception {
        screens.setStatus("101", TaskStatus.SUCCESSFUL);
        Map<String, String> stored = new HashMap<>();
        // Seeds the stored value straight through the server's store with the account's access
        // token, instead of through the screen.
        stored.put("access_token", screens.server.getStore().getAccount().getAsJsonObject("fleet_info").get("access_token").getAsString());
        stored.put("job_id", "102");
        stored.put("custom_field_label", "delivered_at");
        stored.put("data", "1/5/2026 03:30 PM");
        screens.server.getStore().call("updateCustomFields", stored, Collections.emptyMap());
        open("102", TaskStatus.ARRIVED);
        row(activity, "delivered_at").performClick();
        ((DatePickerDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowTimePickerDialog time = shadowOf((TimePickerDialog) latestDialog());
        // A stored PM time is preset in 24-hour form: 03:30 PM gives hour 15 and minute 30.
        assertEquals(15, time.getHourOfDay());
        assertEquals(30, time.getMinute());
    }

    @Test
    public void dateTimesOnTheWrongSideOfNowAreRefused() throws Exception {
        open("104", TaskStatus.ARRIVED);
        View future = row(activity, "report_due");
        future.performClick();
        // Midnight today is already past, so the future field refuses it.
        pick((DatePickerDialog) latestDialog(), today);
        pick((TimePickerDialog) latestDialog(), 0, 0);
        assertTrue(shows(activity, "Please select future date time"));
        // The refused pick is not shown on the row.
        assertEquals("", ((TextView) future.findViewById(R.id.tvCustomFieldValue)).getText().toString());

        View past = row(activity, "last_incident");
        past.performClick();
        DatePickerDialog date = (DatePickerDialog) latestDialog();
        // The past field's ceiling sits about a minute after now: its difference from now plus 60
        // s must be under 60 s.
        assertTrue(Math.abs(date.getDatePicker().getMaxDate() - System.currentTimeMillis() - 60000) < 60000);
        pick(date, today);
        // 23:59 today, which is later than now, is refused by the past field.
        pick((TimePickerDialog) latestDialog(), 23, 59);
        assertTrue(shows(activity, "Please select past date time"));
        // Runs any posted work before the server is checked, so that a save sent by a refused pick
        // would show up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", screens.serverValue("104", "report_due"));
        assertEquals("", screens.serverValue("104", "last_incident"));

        // Midnight today is in the past, so the past field saves it, and hour 0 is written as
        // 12:00 AM.
        past.performClick();
        pick((DatePickerDialog) latestDialog(), today);
        pick((TimePickerDialog) latestDialog(), 0, 0);
        idleUntil("the save", () -> !screens.serverValue("104", "last_incident").isEmpty());
        assertEquals(dayOf(today) + " 12:00 AM", screens.serverValue("104", "last_incident"));
    }

    @Test
    public void dateTodayIsBoundToTheTasksDay() throws Exception {
        open("104", TaskStatus.ARRIVED);
        // The task's day as a time, which is the value the picker's bounds are compared to.
        long taskDay = activity.getCurrentTask().getOnlyDateOfTask().getTime();
        View row = row(activity, "inspected_on");
        row.performClick();
        DatePickerDialog date = (DatePickerDialog) latestDialog();
        // A Date-Today field pins both bounds to the task's day, so only that day can be picked.
        assertEquals(taskDay, date.getDatePicker().getMinDate());
        assertEquals(taskDay, date.getDatePicker().getMaxDate());

        // No time picker follows for a date-only field, and the stored value is the day alone.
        pick(date, today);
        idleUntil("the save", () -> !screens.serverValue("104", "inspected_on").isEmpty());
        assertEquals(dayOf(today), screens.serverValue("104", "inspected_on"));
    }

    @Test
    public void dateFutureAndDatePastAreBoundByTheTasksDay() throws Exception {
        open("103", TaskStatus.STARTED);
        long taskDay = activity.getCurrentTask().getOnlyDateOfTask().getTime();
        row(activity, "next_visit").performClick();
        DatePickerDialog future = (DatePickerDialog) latestDialog();
        assertEquals(taskDay, future.getDatePicker().getMinDate());
        // Cancels the future field's picker without saving.
        future.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        row(activity, "last_visit").performClick();
        DatePickerDialog past = (DatePickerDialog) latestDialog();
        // 86340000 ms is 23 h 59 min, so the past field's ceiling is the last minute of the task's
        // day.
        assertEquals(taskDay + 86340000, past.getDatePicker().getMaxDate());
        Calendar january = Calendar.getInstance();
        // The 15th of January of last year, well inside the past field's range.
        january.set(january.get(Calendar.YEAR) - 1, Calendar.JANUARY, 15);
        pick(past, january);
        // Waits for the task's copy, then checks that the server holds the same day.
        idleUntil("the save", () -> dayOf(january).equals(field(activity, "last_visit").getFleet_data()));
        assertEquals(dayOf(january), screens.serverValue("103", "last_visit"));

        row(activity, "last_visit").performClick();
        DatePickerDialog again = (DatePickerDialog) latestDialog();
        // Opening again presets the picker to the stored day; getMonth is zero-based, like
        // Calendar.
        assertEquals(Calendar.JANUARY, again.getDatePicker().getMonth());
        assertEquals(15, again.getDatePicker().getDayOfMonth());
    }

    private void open(String jobId, TaskStatus status) throws Exception {
        screens.setStatus(jobId, status);
        activity = screens.openTask(jobId);
    }

    /**
     * Idles the main looper first, so a dialog shown by posted work exists before the lookup.
     */
    private static DialogInterface latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Month values are zero-based in both Calendar and the picker, so they pass through unchanged.
     */
    private static void pick(DatePickerDialog dialog, Calendar day) {
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void pick(TimePickerDialog dialog, int hour, int minute) {
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The day as the field stores it: M/d/yyyy.
     */
    private static String dayOf(Calendar day) {
        // Calendar.MONTH is zero-based, hence the +1, and nothing is zero-padded, so month index 0
        // and day 5 give 1/5/ followed by the year.
        return (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH) + "/" + day.get(Calendar.YEAR);
    }
}
