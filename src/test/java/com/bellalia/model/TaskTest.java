/*
 * Checks Task's status rules by parsing tasks from JSON in the server's shape, so the same field
 * names and values the screens read are the ones tested here. One helper builds each task from a
 * status and any extra fields, and each test then asks the task for its next action, flags, texts,
 * icons or times. The negative, positive and text methods depend on accept_button, skip_arrive and
 * the hide flags, so the tests vary those fields on top of the base status. The last two tests
 * check that absorb and parceling keep the values that these rules read.
 */
package com.bellalia.model;

import android.os.Parcel;

import com.bellalia.R;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.appdata.Constants.TaskType;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The status rules that the task screens rest on, read from tasks in the server's JSON shape.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    /**
     * Builds a task with job_id "7" and job_status set from the status's value, plus any extra
     * fields; task(ACCEPTED, "\"vertical\": \"1\"") adds "vertical": "1" after the status.
     */
    private static Task task(TaskStatus status, String more) {
        return new Gson().fromJson("{\"job_id\": \"7\", \"job_status\": \"" + status.value + "\""
                + (more.isEmpty() ? "" : ", " + more) + "}", Task.class);
    }

    private static Task task(TaskStatus status) {
        // The empty string adds no extra field, so only job_id and job_status are set.
        return task(status, "");
    }

    @Test
    public void nextPositiveStatus() {
        // From ASSIGNED, accept_button 0 or 1 leads to ACCEPTED, while 2 skips to STARTED.
        assertEquals(TaskStatus.ACCEPTED, task(TaskStatus.ASSIGNED, "\"accept_button\": 0").getNextPositiveStatus());
        assertEquals(TaskStatus.ACCEPTED, task(TaskStatus.ASSIGNED, "\"accept_button\": 1").getNextPositiveStatus());
        assertEquals(TaskStatus.STARTED, task(TaskStatus.ASSIGNED, "\"accept_button\": 2").getNextPositiveStatus());
        assertEquals(TaskStatus.STARTED, task(TaskStatus.ACKNOWLEDGED).getNextPositiveStatus());
        assertEquals(TaskStatus.STARTED, task(TaskStatus.ACCEPTED).getNextPositiveStatus());
        assertEquals(TaskStatus.ARRIVED, task(TaskStatus.STARTED).getNextPositiveStatus());
        // skip_arrive 1 takes STARTED straight to SUCCESSFUL; finished or NONE tasks have no next
        // step.
        assertEquals(TaskStatus.SUCCESSFUL, task(TaskStatus.STARTED, "\"skip_arrive\": 1").getNextPositiveStatus());
        assertEquals(TaskStatus.SUCCESSFUL, task(TaskStatus.ARRIVED).getNextPositiveStatus());
        assertEquals(TaskStatus.NONE, task(TaskStatus.SUCCESSFUL).getNextPositiveStatus());
        assertEquals(TaskStatus.NONE, task(TaskStatus.NONE).getNextPositiveStatus());
    }

    @Test
    public void nextNegativeStatus() {
        // From ASSIGNED, accept_button 0 offers no negative step, 1 offers decline and 2 offers
        // cancel.
        assertEquals(TaskStatus.NONE, task(TaskStatus.ASSIGNED, "\"accept_button\": 0").getNextNegativeStatus());
        assertEquals(TaskStatus.DECLINED, task(TaskStatus.ASSIGNED, "\"accept_button\": 1").getNextNegativeStatus());
        assertEquals(TaskStatus.CANCELED, task(TaskStatus.ASSIGNED, "\"accept_button\": 2").getNextNegativeStatus());
        assertEquals(TaskStatus.CANCELED, task(TaskStatus.ACCEPTED).getNextNegativeStatus());
        // Once a task has started it can only fail, and a failed task has nothing further.
        assertEquals(TaskStatus.FAILED, task(TaskStatus.STARTED).getNextNegativeStatus());
        assertEquals(TaskStatus.FAILED, task(TaskStatus.ARRIVED).getNextNegativeStatus());
        assertEquals(TaskStatus.NONE, task(TaskStatus.FAILED).getNextNegativeStatus());
    }

    @Test
    public void completedEditableAndInProgress() {
        // Every status is checked against the three sets built from it, and the status name labels
        // any failure.
        for (TaskStatus status : TaskStatus.values()) {
            Task task = task(status);
            boolean completed = status == TaskStatus.SUCCESSFUL || status == TaskStatus.FAILED || status == TaskStatus.DECLINED
                    || status == TaskStatus.CANCELED || status == TaskStatus.IGNORED;
            boolean underWay = status == TaskStatus.STARTED || status == TaskStatus.ARRIVED;
            boolean inProgress = underWay || status == TaskStatus.ACCEPTED || status == TaskStatus.ACKNOWLEDGED;
            assertEquals(status.name(), completed, task.isCompleted());
            // Only STARTED and ARRIVED are editable, while ACCEPTED and ACKNOWLEDGED are in
            // progress but not editable.
            assertEquals(status.name(), underWay, task.isEditable());
            assertEquals(status.name(), inProgress, task.isInProgress());
            assertEquals(status.name(), status == TaskStatus.SUCCESSFUL, task.isSuccessful());
        }
    }

    @Test
    public void negativeActionOptions() {
        assertFalse(task(TaskStatus.ASSIGNED, "\"accept_button\": 0").isDecline());
        assertTrue(task(TaskStatus.ASSIGNED, "\"accept_button\": 1").isDecline());
        // hide_cancel set to 1 makes isCancelOption true and its absence makes it false; hide_fail
        // drives isFailedOption in the same way.
        assertTrue(task(TaskStatus.ACCEPTED, "\"hide_cancel\": 1").isCancelOption());
        assertFalse(task(TaskStatus.ACCEPTED).isCancelOption());
        assertTrue(task(TaskStatus.STARTED, "\"hide_fail\": 1").isFailedOption());
        assertFalse(task(TaskStatus.STARTED).isFailedOption());
    }

    @Test
    public void optionsShownAndMandatory() {
        // value controls whether an option shows and required whether it is mandatory; "CONFIRM"
        // is found under "confirm", so the lookup ignores case.
        Task task = task(TaskStatus.ARRIVED, "\"app_optional_fields\": ["
                + "{\"label\": \"notes\", \"value\": 1, \"required\": 1},"
                + "{\"label\": \"barcode\", \"value\": 1, \"required\": 0},"
                + "{\"label\": \"images\", \"value\": 0, \"required\": 1},"
                + "{\"label\": \"CONFIRM\", \"value\": 1}]");
        assertTrue(task.hasNotes());
        assertTrue(task.getAppOptionalField("notes").isMandatory());
        assertTrue(task.hasBarcode());
        assertFalse(task.getAppOptionalField("barcode").isMandatory());
        assertFalse(task.hasImages());
        assertFalse(task.hasSignature());
        // A label absent from the list returns null instead of an empty option.
        assertNull(task.getAppOptionalField("signature"));
        assertTrue(task.getAppOptionalField("confirm").isShow());
    }

    @Test
    public void linkedPickupAndDelivery() {
        // A pickup is linked by delivery_job_id and a delivery by pickup_job_id; a pickup without
        // that id has no delivery.
        Task pickup = task(TaskStatus.ASSIGNED, "\"job_type\": \"" + TaskType.PICK_UP.value + "\", \"delivery_job_id\": \"8\"");
        Task delivery = task(TaskStatus.ASSIGNED, "\"job_type\": \"" + TaskType.DELIVERY.value + "\", \"pickup_job_id\": \"6\"");
        assertTrue(pickup.hasDelivery());
        assertFalse(pickup.hasPickup());
        assertTrue(delivery.hasPickup());
        assertFalse(delivery.hasDelivery());
        assertFalse(task(TaskStatus.ASSIGNED, "\"job_type\": \"" + TaskType.PICK_UP.value + "\"").hasDelivery());
    }

    @Test
    public void actionTexts() {
        // accept_button 0 labels the positive action acknowledge and 1 labels it accept; a
        // finished task gets the empty string.
        assertEquals(R.string.acknowledge_text, task(TaskStatus.ASSIGNED, "\"accept_button\": 0").getNextPositiveStatusText());
        assertEquals(R.string.accept_text, task(TaskStatus.ASSIGNED, "\"accept_button\": 1").getNextPositiveStatusText());
        assertEquals(R.string.task_action_start, task(TaskStatus.ACCEPTED).getNextPositiveStatusText());
        assertEquals(R.string.task_action_arrive, task(TaskStatus.STARTED).getNextPositiveStatusText());
        assertEquals(R.string.task_action_complete, task(TaskStatus.ARRIVED).getNextPositiveStatusText());
        assertEquals(R.string.empty, task(TaskStatus.SUCCESSFUL).getNextPositiveStatusText());
        assertEquals(R.string.task_action_decline, task(TaskStatus.ASSIGNED, "\"accept_button\": 1").getNextNegativeStatusText());
        assertEquals(R.string.cancel_text, task(TaskStatus.ACCEPTED).getNextNegativeStatusText());
        assertEquals(R.string.task_action_fail, task(TaskStatus.STARTED).getNextNegativeStatusText());
        // Taxi texts replace the task texts except for failing, which keeps the plain task text.
        assertEquals(R.string.taxi_accept_ride, task(TaskStatus.ASSIGNED, "\"accept_button\": 1").getNextPositiveStatusTaxiText());
        assertEquals(R.string.taxi_start_ride, task(TaskStatus.ACCEPTED).getNextPositiveStatusTaxiText());
        assertEquals(R.string.taxi_arrive, task(TaskStatus.STARTED).getNextPositiveStatusTaxiText());
        assertEquals(R.string.taxi_end_ride, task(TaskStatus.ARRIVED).getNextPositiveStatusTaxiText());
        assertEquals(R.string.taxi_decline_ride, task(TaskStatus.ASSIGNED, "\"accept_button\": 1").getNextNegativeStatusTaxiText());
        assertEquals(R.string.taxi_cancel_ride, task(TaskStatus.ACCEPTED).getNextNegativeStatusTaxiText());
        assertEquals(R.string.task_action_fail, task(TaskStatus.STARTED).getNextNegativeStatusTaxiText());
        // The status description is the status's passive resource.
        assertEquals(TaskStatus.STARTED.passiveResourceId, task(TaskStatus.STARTED).getTaskStatusDescription());
    }

    @Test
    public void markerIcons() {
        assertEquals(R.mipmap.marker_assigned, task(TaskStatus.ASSIGNED).getMarkerIcon());
        assertEquals(R.mipmap.marker_accepted, task(TaskStatus.ACCEPTED).getMarkerIcon());
        assertEquals(R.mipmap.marker_intransit, task(TaskStatus.STARTED).getMarkerIcon());
        assertEquals(R.mipmap.marker_completed, task(TaskStatus.SUCCESSFUL).getMarkerIcon());
        // CANCELED takes the failed marker, and every status uses the same selected marker.
        assertEquals(R.mipmap.marker_failed, task(TaskStatus.CANCELED).getMarkerIcon());
        assertEquals(R.mipmap.marker_selected, task(TaskStatus.CANCELED).getSelectedMarkerIcon());
    }

    @Test
    public void timeOfTask() throws Exception {
        // Pickup reads the pickup time, delivery the delivery time and appointment both, in
        // 12-hour format: 14:15 becomes "02:15 PM".
        String times = "\"job_pickup_datetime\": \"2017-05-04 09:30:00\", \"job_delivery_datetime\": \"2017-05-05 14:15:00\"";
        Task pickup = task(TaskStatus.ASSIGNED, "\"job_type\": \"" + TaskType.PICK_UP.value + "\", " + times);
        Task delivery = task(TaskStatus.ASSIGNED, "\"job_type\": \"" + TaskType.DELIVERY.value + "\", " + times);
        Task appointment = task(TaskStatus.ASSIGNED, "\"job_type\": \"" + TaskType.APPOINTMENT.value + "\", " + times);
        assertEquals("09:30 AM", pickup.getTimeOfTask(RuntimeEnvironment.getApplication()));
        assertEquals("02:15 PM", delivery.getTimeOfTask(RuntimeEnvironment.getApplication()));
        assertEquals("09:30 AM - 02:15 PM", appointment.getTimeOfTask(RuntimeEnvironment.getApplication()));
        // Without datetimes the time text is empty.
        assertEquals("", task(TaskStatus.ASSIGNED).getTimeOfTask(RuntimeEnvironment.getApplication()));
        assertEquals("02:15 PM", delivery.getTimeOfTaskForSorting());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // The date keeps only the day: "2017-05-04 09:30:00" becomes midnight of 4 May.
        assertEquals(day.parse("2017-05-04 00:00"), pickup.getOnlyDateOfTask());
        assertEquals(day.parse("2017-05-05 00:00"), delivery.getOnlyDateOfTask());
    }

    @Test
    public void rideTimeCountsFromStartToArrival() throws Exception {
        // Before it starts, the ride time is 0.
        Task ride = task(TaskStatus.ACCEPTED, "\"vertical\": \"1\"");
        assertEquals(0, ride.getRideTimeTillArrived());
        // Setting STARTED and then ARRIVED 20 ms apart gives at least 20 ms.
        ride.setJob_status("" + TaskStatus.STARTED.value);
        Thread.sleep(20);
        ride.setJob_status("" + TaskStatus.ARRIVED.value);
        long atArrival = ride.getRideTimeTillArrived();
        assertTrue(atArrival >= 20);
        Thread.sleep(20);
        // After arrival the value stays fixed, even as time goes on.
        assertEquals(atArrival, ride.getRideTimeTillArrived());
    }

    @Test
    public void absorbTakesTheNewValuesAndKeepsTheObject() {
        Task shown = task(TaskStatus.ASSIGNED);
        shown.setAnimate(true);
        // absorb copies the new status and customer name while keeping the object and its animate
        // flag, so a shown task can be updated in place.
        shown.absorb(task(TaskStatus.SUCCESSFUL, "\"customer_username\": \"Ann\""));
        assertEquals(TaskStatus.SUCCESSFUL, shown.getTaskStatus());
        assertEquals("Ann", shown.getCustomerName());
        assertTrue(shown.isAnimate());
    }

    @Test
    public void parcelKeepsTheTask() {
        Task task = task(TaskStatus.STARTED, "\"accept_button\": 2, \"skip_arrive\": 1,"
                + " \"fields\": {\"custom_field\": [{\"label\": \"weight\", \"fleet_data\": \"5\"}], \"extras\": {\"invoice\": \"1\"}},"
                + " \"task_history\": [{\"id\": \"1\", \"type\": \"text_added\", \"description\": \"hi\"}],"
                + " \"app_optional_fields\": [{\"label\": \"notes\", \"value\": 1}]");
        // The write leaves the position at the end, so it is reset to 0 before the copy reads.
        Parcel parcel = Parcel.obtain();
        task.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Task copy = Task.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The copies are compared through their Gson JSON, so every field must match, nested
        // fields and history included.
        assertEquals(new Gson().toJson(task), new Gson().toJson(copy));
        // The copy still holds skip_arrive, so STARTED leads straight to SUCCESSFUL; the invoice
        // extra is kept as well.
        assertSame(TaskStatus.SUCCESSFUL, copy.getNextPositiveStatus());
        assertTrue(copy.getFields().getExtras().hasInvoice());
    }
}
