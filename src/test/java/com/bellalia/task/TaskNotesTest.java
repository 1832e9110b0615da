/*
 * Drives the notes screen of task 103 through the real activity and an in-process API server,
 * checking both the server's stored history and the app's list after each action. setUp opens the
 * task and taps into the notes card, and tearDown stops the server. Notes are added by typing and
 * tapping. A row's popup menu is opened only after a forced layout, so the list has view holders.
 * Waits go through idleUntil, which runs the main looper until the server's answer has been
 * applied in the app.
 */
package com.bellalia.task;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.adapter.AddNotesAdapter;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.fragment.task.AddNotesFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bellalia.task.TaskScreen.in;
import static com.bellalia.task.TaskScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Notes added, edited (row menu, Edit) and deleted (row menu, Delete) on the server; an
 * empty, a repeated and a similar note get their messages.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskNotesTest {

    private TaskScreen screen;
    private AddNotesFragment notes;

    @Before
    public void setUp() throws Exception {
        screen = new TaskScreen();
        // Appointment 103, started: its cards are open (it may skip arriving) and it has one note.
        screen.onServer("103", TaskStatus.STARTED);
        TaskActivity activity = screen.open("103");
        tap(in(activity.getTaskDetailsFragment(), R.id.cvAddNotes));
        // The notes fragment is fetched after the tap and kept in the field for every helper and
        // test.
        notes = activity.getAddNotesFragment();
        assertTrue(notes.isVisible());
        assertEquals("Add Notes", screen.title());
    }

    @After
    public void tearDown() {
        screen.stop();
    }

    @Test
    public void aNoteIsAddedEditedAndDeleted() {
        add("Side gate is open");
        // Two text_added entries means the note the task already has plus the new one. answered
        // also waits for the app's own copy, so the row exists before its menu is opened.
        TaskScreen.idleUntil("the note on the server", () -> screen.historyCount("103", "text_added") == 2
                && screen.answered("Side gate is open"));
        // The id is kept to show below that an edit rewrites the same server entry instead of
        // adding one.
        String id = screen.lastHistory("103").get("id").getAsString();
        assertEquals("Side gate is open", screen.lastHistory("103").get("description").getAsString());

        // Row 1 is the note just added, and row 0 is the task's earlier note.
        openRowMenu(1);
        TaskScreen.pickFromMenu("Edit");
        EditText input = TaskScreen.dialog().findViewById(R.id.input);
        assertEquals("Side gate is open", input.getText().toString());
        input.setText("Side gate is locked");
        // button1 is the dialog's positive button. The new text is only sent when it is tapped.
        TaskScreen.tapInDialog(android.R.id.button1);
        TaskScreen.idleUntil("the edit on the server", () -> screen.answered("Side gate is locked"));
        assertEquals("Side gate is locked", screen.lastHistory("103").get("description").getAsString());
        assertEquals(id, screen.lastHistory("103").get("id").getAsString());

        openRowMenu(1);
        TaskScreen.pickFromMenu("Delete");
        assertTrue(screen.shows("Delete this note?"));
        TaskScreen.tapInDialog(R.id.btnPositive);
        // Back to one text_added entry, and the list shows only the earlier note.
        TaskScreen.idleUntil("the delete on the server", () -> screen.historyCount("103", "text_added") == 1);
        assertEquals(1, ((RecyclerView) in(notes, R.id.rvNotes)).getAdapter().getItemCount());
    }

    @Test
    public void anEditAnsweredAfterAnEarlierNoteIsDeletedKeepsItsRow() {
        add("Side gate is open");
        TaskScreen.idleUntil("the note on the server", () -> screen.answered("Side gate is open"));
        // Holding the store's lock while both requests are made means the delete of row 0 is sent
        // before the edit of row 1 is answered.
        synchronized (screen.server.getStore()) { // the edit's answer comes after the delete
            openRowMenu(1);
            TaskScreen.pickFromMenu("Edit");
            ((EditText) TaskScreen.dialog().findViewById(R.id.input)).setText("Side gate is locked");
            TaskScreen.tapInDialog(android.R.id.button1);
            openRowMenu(0);
            TaskScreen.pickFromMenu("Delete");
            TaskScreen.tapInDialog(R.id.btnPositive);
        }
        TaskScreen.idleUntil("the edit's answer", () -> screen.answered("Side gate is locked"));
        // After the delete, the edited note has moved from position 1 to 0. The edit's answer must
        // land on that note, not on whatever sits at its old position.
        assertEquals(1, ((RecyclerView) in(notes, R.id.rvNotes)).getAdapter().getItemCount());
        openRowMenu(0);
        TaskScreen.pickFromMenu("Edit");
        assertEquals("Side gate is locked", ((EditText) TaskScreen.dialog().findViewById(R.id.input)).getText().toString());
    }

    @Test
    public void emptyRepeatedAndSimilarNotesGetTheirMessages() {
        // An empty note is refused locally with a message, so nothing reaches the server.
        add("");
        assertTrue(screen.shows("Please add some text to proceed"));

        add("Bring the ladder");
        TaskScreen.idleUntil("the note on the server", () -> screen.historyCount("103", "text_added") == 2);
        // Only the case differs, yet it counts as the note just added.
        add("bring the LADDER");
        assertTrue(screen.shows("You just added this note. Add it again?"));
        // Declining the repeat adds nothing. The count below goes from 2 to 3 only through the
        // note confirmed anyway.
        TaskScreen.tapInDialog(R.id.btnNegative);

        add("Ring the bell at the side door");
        assertTrue(screen.shows("A similar note already exists. Add it anyway?"));
        TaskScreen.tapInDialog(R.id.btnPositive);
        TaskScreen.idleUntil("the note added anyway", () -> screen.historyCount("103", "text_added") == 3);
    }

    @Test
    public void aRowReboundAfterTheTaskIsCompletedHidesItsMenu() {
        RecyclerView list = in(notes, R.id.rvNotes);
        // layout measures the window at 1080 by 1920, so the list has laid-out rows to find.
        TaskScreen.layout(notes.getActivity().getWindow().getDecorView());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.rlEditMenu).getVisibility());

        ((TaskActivity) notes.getActivity()).getCurrentTask().setJob_status("" + TaskStatus.SUCCESSFUL.value);
        ((AddNotesAdapter) list.getAdapter()).onBindViewHolder((AddNotesAdapter.ViewHolder) row, 0);
        // The status was changed only in the app's task object and the row was rebound by hand, so
        // the adapter must read the status at bind time to hide the menu.
        assertEquals(View.GONE, row.itemView.findViewById(R.id.rlEditMenu).getVisibility());
    }

    /**
     * Sets the text and taps the add button. tap fails if the button is not shown, then idles the
     * looper briefly.
     */
    private void add(String note) {
        ((EditText) in(notes, R.id.etAddNote)).setText(note);
        tap(in(notes, R.id.rlAddNote));
    }

    private void openRowMenu(int position) {
        RecyclerView list = in(notes, R.id.rvNotes);
        TaskScreen.layout(notes.getActivity().getWindow().getDecorView());
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and the
        // assertion then reports which position was missing.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " shows", row);
        tap(row.itemView.findViewById(R.id.rlEditMenu));
    }
}
