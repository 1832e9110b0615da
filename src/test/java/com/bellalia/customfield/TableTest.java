/*
 * Before each test, opens the table field of task 103 from its row into SubTaskActivity, then
 * works its rows and cells while a harness server keeps the saved table. Row buttons set a row's
 * status, and the edit, save and cancel controls change cell values. Each change is checked by
 * reading the cell straight from the server's JSON, where body is a list of rows and each row is a
 * list of cells holding val. Some tests store a different table first and then reopen it.
 */
package com.bellalia.customfield;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.activities.SubTaskActivity;
import com.bellalia.appdata.Constants.TaskStatus;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Table field (CustomFieldCheckList opens SubTaskActivity with SubTaskAdapter and
 * TableField): row status complete, cancel and undo; cells edited and saved, with the
 * mandatory-cell message, an edited table keeping its location cells; phone and location cells
 * open their apps.
 */
@RunWith(RobolectricTestRunner.class)
public class TableTest {

    /**
     * Column indices in each server row; column 0 is not used by name. STATUS is the last column,
     * which the row's views leave out, so the other columns have the same index in the views as on
     * the server.
     */
    private static final int READING = 1, CONTACT = 2, ROOM = 3, STATUS = 4;

    private final TaskScreens screens = new TaskScreens();
    private TaskActivity activity;
    /**
     * Kept so the table's result can be handed back to the task with the same request intent.
     */
    private Intent open;
    private SubTaskActivity table;
    private RecyclerView rows;

    @Before
    public void setUp() throws Exception {
        screens.start();
        screens.setStatus("103", TaskStatus.STARTED);
        activity = screens.openTask("103");
        row(activity, "equipment").performClick();
        open = shadowOf(activity).getNextStartedActivity();
        table = Robolectric.buildActivity(SubTaskActivity.class, open).setup().get();
        rows = table.findViewById(R.id.rvCheckList);
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void rowStatusesAndEditedCellsReachTheServerAndTheTask() {
        tableRow(0).findViewById(R.id.btnComplete).performClick();
        tableRow(1).findViewById(R.id.btnCancel).performClick();
        // Complete writes status 1, and cancel writes 2.
        idleUntil("the statuses", () -> "2".equals(cell(1, STATUS)) && "1".equals(cell(0, STATUS)));
        // Laid out again so the holders show the new statuses.
        layout(rows);
        assertEquals(table.getString(R.string.completed), ((Button) tableRow(0).findViewById(R.id.btnAction)).getText().toString());
        assertEquals(table.getString(R.string.canceled_text), ((Button) tableRow(1).findViewById(R.id.btnAction)).getText().toString());
        // Undo puts the status back to 0 and shows the complete and cancel buttons again.
        tableRow(0).findViewById(R.id.rlRevert).performClick();
        idleUntil("the undo", () -> "0".equals(cell(0, STATUS)));
        assertEquals(View.VISIBLE, tableRow(0).findViewById(R.id.llCompleteCancel).getVisibility());

        table.findViewById(R.id.rlEdit).performClick();
        // Both READING cells are filled, because READING is mandatory in this table, as the
        // empty-cell test shows.
        value(0, READING).setText("42");
        value(1, READING).setText("7");
        table.findViewById(R.id.rlSave).performClick();
        idleUntil("the save", () -> "7".equals(cell(1, READING)));
        // After waiting on row 1, this checks row 0 and, next, that the earlier cancel status
        // survived the cell save.
        assertEquals("42", cell(0, READING));
        assertEquals("2", cell(1, STATUS));
        // After the edit, the location cell's val is still an object, with the address under add.
        JsonObject room = new JsonParser().parse(screens.serverValue("103", "equipment")).getAsJsonObject()
                .getAsJsonArray("body").get(0).getAsJsonArray().get(ROOM).getAsJsonObject();
        assertEquals("Overtoom 120, room 2", room.getAsJsonObject("val").get("add").getAsString());
        assertEquals(View.VISIBLE, table.findViewById(R.id.rlEdit).getVisibility());

        // Back is pressed inside the condition, so it repeats until the table finishes.
        idleUntil("back after the save", () -> {
            table.onBackPressed();
            return table.isFinishing();
        });
        shadowOf(activity).receiveResult(open, TaskActivity.RESULT_OK, shadowOf(table).getResultIntent());
        // The task's copy holds the new reading.
        assertTrue(field(activity, "equipment").getFleet_data().contains("\"val\":\"42\""));
    }

    @Test
    public void aSecondRowTappedBeforeTheListIsLaidOutAgainIsDropped() {
        // Both row views are taken before any tap, so the second tap lands on a view the list has
        // not rebuilt.
        View first = tableRow(0), second = tableRow(1);
        first.findViewById(R.id.btnComplete).performClick();
        second.findViewById(R.id.btnCancel).performClick();   // the first tap's change is not laid out yet
        idleUntil("the first status", () -> "1".equals(cell(0, STATUS)));
        // Row 1 still offers complete and cancel, because its cancel was not saved.
        assertEquals(View.VISIBLE, tableRow(1).findViewById(R.id.llCompleteCancel).getVisibility());
    }

    @Test
    public void anEmptyMandatoryCellStopsTheSave() {
        table.findViewById(R.id.rlEdit).performClick();
        // Only row 0's mandatory reading is filled.
        value(0, READING).setText("42");
        table.findViewById(R.id.rlSave).performClick();

        assertTrue(shows(table, "Please fill all mandatory fields"));
        // The save control stays up and nothing reaches the server.
        assertEquals(View.VISIBLE, table.findViewById(R.id.rlSave).getVisibility());
        assertEquals("", cell(0, READING));

        // Filling row 1 lets the same save go through, with both readings.
        value(1, READING).setText("7");
        table.findViewById(R.id.rlSave).performClick();
        idleUntil("the save", () -> "7".equals(cell(1, READING)) && "42".equals(cell(0, READING)));
    }

    @Test
    public void cancelAfterAFailedSaveUndoesTheEdit() {
        table.findViewById(R.id.rlEdit).performClick();
        value(0, READING).setText("42");
        // This save is refused because row 1's mandatory reading is empty; cancel then puts back
        // the stored empty value.
        table.findViewById(R.id.rlSave).performClick();
        table.findViewById(R.id.rlCancel).performClick();
        assertEquals("", value(0, READING).getText().toString());
    }

    @Test
    public void cancelDropsWhatWasTyped() {
        // A one-column table whose only cell is text.
        reopen("{\"head\":[{\"label\":\"Note\",\"type\":\"text\",\"mandatory\":0,\"editable\":1}],"
                + "\"body\":[[{\"head\":\"Note\",\"val\":\"Oil low\"}]]}");
        table.findViewById(R.id.rlEdit).performClick();
        value(0, 0).setText("Oil ok");
        // Cancel drops the typed text, so editing and saving again must keep Oil low.
        table.findViewById(R.id.rlCancel).performClick();
        table.findViewById(R.id.rlEdit).performClick();
        table.findViewById(R.id.rlSave).performClick();
        assertEquals("Oil low", value(0, 0).getText().toString());
    }

    @Test
    public void aTableThatCannotBeReadOffersNoEdit() {
        // Text that is not table JSON.
        reopen("Compressor");
        assertTrue(shows(table, "Parse problem"));
        assertEquals(View.GONE, table.findViewById(R.id.rlEdit).getVisibility());
    }

    @Test
    public void phoneAndLocationCellsOpenTheirApps() {
        // The contact cell is clickable and opens the dialer with its number as a tel: URI.
        View phone = cellView(0, CONTACT).findViewById(R.id.rlTableFieldParent);
        assertTrue(phone.isEnabled());
        phone.performClick();
        Intent dialer = shadowOf(table).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dialer.getAction());
        assertEquals("tel:+31205556667", dialer.getDataString());

        // The room cell shows the address but navigates by its coordinates.
        assertEquals("Overtoom 120, room 2", value(0, ROOM).getText().toString());
        View room = cellView(0, ROOM).findViewById(R.id.rlTableFieldParent);
        assertTrue(room.isEnabled());
        room.performClick();
        Intent navigation = shadowOf(table).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertTrue(navigation.getDataString(), navigation.getDataString().contains("52.3612,4.869"));
    }

    /**
     * Opens the table again from the task, with the value stored on the server.
     */
    private void reopen(String fleetData) {
        screens.storeValue("103", "equipment", fleetData);
        activity = screens.openTask("103");
        row(activity, "equipment").performClick();
        table = Robolectric.buildActivity(SubTaskActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        rows = table.findViewById(R.id.rvCheckList);
    }

    /**
     * Lays the list out before each lookup, so the holder exists and reflects the latest data.
     */
    private View tableRow(int position) {
        layout(rows);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The cell's view: the row's fields hold every column but the status one, in order.
     */
    private View cellView(int row, int column) {
        return ((ViewGroup) tableRow(row).findViewById(R.id.llTablesItems)).getChildAt(column);
    }

    private EditText value(int row, int column) {
        return cellView(row, column).findViewById(R.id.tvTableValue);
    }

    /**
     * The cell's value on the server.
     */
    private String cell(int row, int column) {
        String fleetData = screens.serverValue("103", "equipment");
        // When nothing is stored yet, the cell reads as empty rather than going to the parser.
        if (fleetData.isEmpty()) {
            return "";
        }
        JsonArray body = new JsonParser().parse(fleetData).getAsJsonObject().getAsJsonArray("body");
        // Reads body[row][column].val as text.
        return body.get(row).getAsJsonArray().get(column).getAsJsonObject().get("val").getAsString();
    }
}
