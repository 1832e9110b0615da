/*
 * Checks the rules by which queued offline changes are sent once the server is back. There is no
 * @Before: each test calls app.start itself, so one test can first seed a note on the server. The
 * call helper changes task 104 directly in the server's store, outside the app, to set up a
 * conflict or a prior state.
 */
package com.bellalia.offline;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.bellalia.R;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.database.RealmOperations;
import com.bellalia.fragment.task.AddNotesFragment;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.bellalia.launcher.LauncherDriver.dialog;
import static com.bellalia.task.TaskScreen.idleUntil;
import static com.bellalia.task.TaskScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * How the queue is sent: a change the server refuses is dropped and the rest still goes; a status
 * change back online sends the queue first; a server note edited twice offline goes as one edit.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSyncRulesTest {

    private final OfflineApp app = new OfflineApp();

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void aChangeTheServerRefusesIsDroppedAndTheRestIsSent() throws Exception {
        app.start();
        app.goOffline();
        app.open("City Parks Depot");
        app.changeStatus();
        app.addNote("Gate was locked");
        app.leaveTask();
        // Meanwhile the task is completed on the server: the queued arrival is refused.
        call("changeJobStatus", "job_status", String.valueOf(TaskStatus.SUCCESSFUL.value));
        app.syncOnline();
        // The refused arrival does not block the queued note, and the server keeps the completed
        // status.
        assertEquals("Gate was locked", app.serverHistory("104", "text_added").get(0).get("description").getAsString());
        assertEquals(String.valueOf(TaskStatus.SUCCESSFUL.value), app.serverTask("104").get("job_status").getAsString());
        assertFalse(RealmOperations.syncingFail);
        // A refusal is not treated as a failed sync: no retry flag and no dialog.
        assertNull(dialog());
    }

    @Test
    public void aStatusChangeBackOnlineSendsTheQueueFirst() throws Exception {
        app.start();
        app.goOffline();
        app.open("City Parks Depot");
        app.changeStatus();
        app.addNote("Gate was locked");
        // Only reconnects; no list load happens, so the queue is still waiting when the next
        // status change is made.
        app.goOnline();
        app.changeStatus();
        idleUntil("completed on the server", () -> String.valueOf(TaskStatus.SUCCESSFUL.value)
                .equals(app.serverTask("104").get("job_status").getAsString()));
        List<JsonObject> changes = app.serverHistory("104", "state_changed");
        // The last two status entries show the queued arrival reached the server before the new
        // completion.
        assertEquals("Arrived at", changes.get(changes.size() - 2).get("description").getAsString());
        assertEquals("Successful at", changes.get(changes.size() - 1).get("description").getAsString());
        // The note queued offline is sent exactly once.
        assertEquals(1, app.serverHistory("104", "text_added").size());
    }

    @Test
    public void aServerNoteEditedTwiceOfflineIsSentAsOneEdit() throws Exception {
        // Seeded before start because start does not touch the server's store; inserted_id is kept
        // to match the note later.
        String id = call("addTaskDetails", "type", "text_added", "text", "Ring twice")
                .getAsJsonObject("data").get("inserted_id").getAsString();
        app.start();
        app.goOffline();
        app.open("City Parks Depot");
        app.changeStatus();
        AddNotesFragment notes = app.openNotes();
        edit(notes, "Ring twice, then wait");
        // Two edits of the same server note, both queued while offline.
        edit(notes, "Ring twice, then knock");
        tap(app.task.findViewById(R.id.rlBack));
        app.leaveTask();
        app.syncOnline();
        List<JsonObject> notesOnServer = app.serverHistory("104", "text_added");
        assertEquals(1, notesOnServer.size());
        // Same id, so the edits changed the existing note instead of adding a new one.
        assertEquals(id, notesOnServer.get(0).get("id").getAsString());
        assertEquals("Ring twice, then knock", notesOnServer.get(0).get("description").getAsString());
    }

    /** Edits the first note through its Edit dialog. */
    private static void edit(AddNotesFragment notes, String text) {
        notes.editNoteAction(0);
        AlertDialog dialog = (AlertDialog) dialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(text);
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** A change made on the server by another hand (the dashboard), for task 104. */
    private JsonObject call(String method, String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", "seed-agent-token");
        params.put("job_id", "104");
        // Reads the arguments as key and value pairs; an odd count makes the last index overflow
        // and throw.
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        return app.server.getStore().call(method, params, Collections.emptyMap());
    }
}
