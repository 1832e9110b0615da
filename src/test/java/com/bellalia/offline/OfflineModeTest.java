/*
 * Drives the app through OfflineApp to check offline mode end to end. Each test starts from a
 * signed-in Home whose list came from the server with caching on, then cuts the connection with
 * goOffline and works a task screen through taps. It then checks the screen, the queue that
 * RealmOperations.isPending reports, or, after syncOnline, the server's stored task. setUp and
 * tearDown wrap every test so that cache, queue and server start afresh, and the private helpers
 * at the end hold the steps several tests share.
 */
package com.bellalia.offline;


import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.bellalia.R;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.database.RealmOperations;
import com.bellalia.fragment.task.AddNotesFragment;
import com.bellalia.fragment.task.TaskDetailsFragment;
import com.bellalia.model.Task;
import com.bellalia.model.offlinedatabase.RealmTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.bellalia.launcher.LauncherDriver.dialog;
import static com.bellalia.task.TaskScreen.idleUntil;
import static com.bellalia.task.TaskScreen.shows;
import static com.bellalia.task.TaskScreen.tap;
import static com.bellalia.task.TaskScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Offline mode with the fleet's caching on: the cached list, changes made offline, their sync on
 * the next list load, and the retry offered when the sync fails.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineModeTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own server, activities
     * and saved intents.
     */
    private final OfflineApp app = new OfflineApp();

    @Before
    public void setUp() throws Exception {
        // start clears the Realm cache first, so no queued action from an earlier test leaks in.
        app.start();
    }

    @After
    public void tearDown() {
        // Stops the server and clears the cache again, leaving an empty queue for the next test.
        app.stop();
    }

    @Test
    public void theDaysTasksStayListedWhenTheConnectionGoes() {
        // Read while online, so the later list must equal the one the server sent, in the same
        // order.
        List<String> listed = app.customers();
        app.goOffline();
        // The server is stopped, so this fresh Home can only fill its list from the cache;
        // openHome waits until the row count matches the server's tasks.
        app.openHome();
        assertEquals(listed, app.customers());
        assertTrue(shows(app.home.getWindow().getDecorView(), app.home.getString(R.string.still_update_in_offline_mode)));
    }

    @Test
    public void aStatusNoteAndSignatureMadeOfflineShowAtOnce() {
        app.goOffline();
        // Every change here happens with the server stopped, so what follows is read from local
        // state only.
        TaskDetailsFragment details = arriveNoteAndSignOffline();
        assertEquals(TaskStatus.SUCCESSFUL.getActive(app.task), text(details.getView(), R.id.btnPositive));
        assertEquals("(1 note added)", text(details.getView(), R.id.tvNotesTaken));
        assertTrue(shows(details.getView(), "Gate was locked"));
        assertEquals(app.task.getString(R.string.view_signature_text), text(details.getView(), R.id.tvAddSignatureText));
        // The server was stopped, so its stored status for job 104 must not have moved to the
        // arrival.
        assertEquals("1", app.serverTask("104").get("job_status").getAsString());
    }

    @Test
    public void theNextListLoadOnlineSendsTheOfflineChanges() throws Exception {
        app.goOffline();
        arriveNoteAndSignOffline();
        // Home must get the task screen's result before the sync; the queue is only sent on a list
        // load.
        app.leaveTask();
        // Restarts the server on the same port, reports a network, pulls the list and waits until
        // nothing is pending.
        app.syncOnline();
        assertEquals(String.valueOf(TaskStatus.ARRIVED.value), app.serverTask("104").get("job_status").getAsString());
        assertEquals("Gate was locked", app.serverHistory("104", "text_added").get(0).get("description").getAsString());
        assertEquals(1, app.serverHistory("104", "signature_image_added").size());
        // The card's label changes only once the reloaded list arrives from the server, hence the
        // wait.
        idleUntil("the list from the server", () -> "Arrived".equals(text(app.card("City Parks Depot"), R.id.tvTaskStatus)));
    }

    @Test
    public void aFailedSyncOffersARetry() throws Exception {
        app.goOffline();
        arriveNoteAndSignOffline();
        app.leaveTask();
        // The server is still stopped, so the pull's sync attempt fails with a network error
        // rather than taking the offline path.
        OfflineApp.setOnline(true); // the device has a network again, but the server cannot be reached yet
        app.pullToRefresh();
        idleUntil("the retry dialog", () -> dialog() != null);
        assertEquals(app.home.getString(R.string.sync_error), text(dialog().getWindow().getDecorView(), R.id.tvMessage));
        // A failed sync keeps the queue, so the retry has something to send.
        assertTrue(RealmOperations.isPending(app.home));

        app.goOnline();
        // The server is back before the retry, so the dialog's positive button resends the whole
        // queue.
        tap(dialog().findViewById(R.id.btnPositive));
        idleUntil("the sync", () -> !RealmOperations.isPending(app.home));
        assertEquals(String.valueOf(TaskStatus.ARRIVED.value), app.serverTask("104").get("job_status").getAsString());
    }

    @Test
    public void aNoteAddedAndDeletedOfflineIsNotSent() throws Exception {
        app.goOffline();
        app.open("City Parks Depot");
        app.changeStatus();
        app.addNote("Gate was locked");
        app.openNotes().deleteNoteAction(0);
        // Confirms the delete; the first back then leaves the notes and leaveTask leaves the task.
        tap(dialog().findViewById(R.id.btnPositive));
        tap(app.task.findViewById(R.id.rlBack));
        app.leaveTask();
        app.syncOnline();
        assertEquals(String.valueOf(TaskStatus.ARRIVED.value), app.serverTask("104").get("job_status").getAsString());
        // The add and the delete cancel out locally, so no note reaches the server while the
        // arrival still does.
        assertTrue(app.serverHistory("104", "text_added").isEmpty());
    }

    @Test
    public void aServerNoteEditedAndDeletedOfflineIsDeletedOnTheServer() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", "seed-agent-token");
        params.put("job_id", "104");
        params.put("type", "text_added");
        params.put("text", "Ring twice");
        // Adds a note on the server before Home reloads, so the cache then holds a note that
        // already exists on the server.
        app.server.getStore().call("addTaskDetails", params, Collections.emptyMap());
        app.openHome();
        app.goOffline();
        app.open("City Parks Depot");
        app.changeStatus();
        AddNotesFragment notes = app.openNotes();
        notes.editNoteAction(0);
        ((EditText) dialog().findViewById(R.id.input)).setText("Ring twice, then wait");
        tap(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        notes.deleteNoteAction(0);
        tap(dialog().findViewById(R.id.btnPositive));
        tap(app.task.findViewById(R.id.rlBack));
        app.leaveTask();
        app.syncOnline();
        // An edit followed by a delete must end as a delete: no note of that type is left on the
        // server.
        assertTrue(app.serverHistory("104", "text_added").isEmpty());
    }

    @Test
    public void aPickupWhoseDeliveryIsNotCachedIsAcceptedOffline() {
        // Removes only cached task 102, the task linked to Maria Jansen's (see the handed-back
        // tests), so the change must go through without it.
        RealmOperations.getRealmInstance(app.home).where(RealmTask.class).equalTo("taskId", "102").findAll().deleteAllFromRealm();
        app.goOffline();
        app.open("Maria Jansen");
        app.changeStatus();
        assertEquals("Start", text(app.task.getTaskDetailsFragment().getView(), R.id.btnPositive));
        // The change was made offline, so it waits in the queue.
        assertTrue(RealmOperations.isPending(app.home));
    }

    @Test
    public void aStatusChangeThatMeetsANetworkErrorIsKeptForTheSync() {
        app.open("City Parks Depot");
        app.goOffline();
        // Opened while online; now the device reports a network but the server is stopped, so the
        // status call meets a network error.
        OfflineApp.setOnline(true); // the device has a network, but the server cannot be reached
        app.changeStatus();
        // The failed call ends asynchronously, so the test waits until the button shows the next
        // action.
        idleUntil("the change", () -> TaskStatus.SUCCESSFUL.getActive(app.task).equals(text(app.task.getTaskDetailsFragment().getView(), R.id.btnPositive)));
        assertTrue(RealmOperations.isPending(app.home));
    }

    @Test
    public void theTaskLeftForItsCachedDeliveryIsHandedBackToo() {
        app.goOffline();
        app.open("Maria Jansen");
        tap(app.task.findViewById(R.id.llViewRelatedTask));
        assertEquals("Pieter de Vries", text(app.task.getTaskDetailsFragment().getView(), R.id.tvCustomerName));
        tap(app.task.findViewById(R.id.rlBack));
        // The opened task comes first, then the related one it went on to.
        assertEquals(Arrays.asList("101", "102"), handedBack());
    }

    @Test
    public void theDeliveryLeftForItsOpenPickupIsHandedBackToo() {
        app.goOffline();
        app.open("Pieter de Vries");
        app.task.performChangeTaskStatusAction(true);
        tap(dialog().findViewById(R.id.btnPositive));
        assertEquals("Maria Jansen", text(app.task.getTaskDetailsFragment().getView(), R.id.tvCustomerName));
        tap(app.task.findViewById(R.id.rlBack));
        // Opened from the other side, so the order is reversed: 102, then 101.
        assertEquals(Arrays.asList("102", "101"), handedBack());
    }

    /**
     * The job ids of the tasks that the closed task screen hands back to Home.
     */
    private List<String> handedBack() {
        List<String> jobIds = new ArrayList<>();
        // The result intent carries the tasks as a parcelable list keyed by the Task class name.
        for (Task task : shadowOf(app.task).getResultIntent().<Task>getParcelableArrayListExtra(Task.class.getName())) {
            jobIds.add(task.getJob_id());
        }
        return jobIds;
    }

    /**
     * Opens task 104 (started, so its cards show), arrives, adds a note and signs.
     */
    private TaskDetailsFragment arriveNoteAndSignOffline() {
        app.open("City Parks Depot");
        app.changeStatus();
        app.addNote("Gate was locked");
        app.sign();
        // After saving the signature the details must be showing again, or the caller's reads
        // would hit the wrong fragment.
        assertTrue(app.task.getTaskDetailsFragment().isVisible());
        return app.task.getTaskDetailsFragment();
    }
}
