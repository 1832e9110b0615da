/*
 * Drives a task's barcodes page on a TaskScreen and checks each step against the server that the
 * screen holds. Every test gets a fresh TaskScreen in setUp and stops it in tearDown. The first
 * test takes one task from an empty list through a scan, a typed code, an edit and a delete,
 * reading the server history after each step. The second test holds the server store's lock so
 * that an edit's reply lands while the next edit's dialog is already open. Row menus are reached
 * through openRowMenu.
 */
package com.bellalia.task;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.fragment.task.AddBarCodesFragment;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.bellalia.task.TaskScreen.in;
import static com.bellalia.task.TaskScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A barcode scanned (the scanner's answer comes back to onActivityResult) or typed, edited
 * and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskBarcodesTest {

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
    public void barcodesAreScannedTypedEditedAndDeleted() {
        // Task 104 is put in ARRIVED on the server before the screen opens, because an assigned
        // task shows the barcodes card as GONE (see TaskDetailsTest).
        screen.onServer("104", TaskStatus.ARRIVED);
        TaskActivity activity = screen.open("104");
        tap(in(activity.getTaskDetailsFragment(), R.id.cvAddBarCodes));
        AddBarCodesFragment barcodes = activity.getAddBarCodesFragment();
        assertTrue(barcodes.isVisible());

        // With no codes yet the screen asks at once: scan.
        assertTrue(screen.shows("Add Barcode"));
        // The prompt's positive button starts the scanner for a result. The activity shadow only
        // records that start, so the test has to answer it itself.
        TaskScreen.tapInDialog(R.id.btnPositive);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // Matching IntentIntegrator.REQUEST_CODE shows the scan went through the ZXing integrator,
        // and the reply below is delivered with that code.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // receiveResult passes the reply back into the activity, carrying the code in the
        // SCAN_RESULT extra.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "8712345678906"));
        // The wait needs both conditions: exactly one barcode_added entry in the server history,
        // and screen.answered reporting the scanned code.
        TaskScreen.idleUntil("the scanned code on the server", () -> screen.historyCount("104", "barcode_added") == 1
                && screen.answered("8712345678906"));
        // The history entry's description holds the code text itself, which the edit step later
        // looks for.
        assertEquals("8712345678906", screen.lastHistory("104").get("description").getAsString());

        // The header's Add New: typed by hand.
        screen.tap(R.id.tvAddNewBarcode);
        // Negative on the add prompt picks typing instead of scanning, which opens a text dialog
        // with R.id.input.
        TaskScreen.tapInDialog(R.id.btnNegative);
        ((EditText) TaskScreen.dialog().findViewById(R.id.input)).setText("PALLET-7");
        // android.R.id.button1 is the platform dialog's positive button, not the app's
        // btnPositive.
        TaskScreen.tapInDialog(android.R.id.button1);
        // The count reaches 2 because the scanned code is still stored alongside the typed one.
        TaskScreen.idleUntil("the typed code on the server", () -> screen.historyCount("104", "barcode_added") == 2
                && screen.answered("PALLET-7"));

        // Row 0 holds the scanned code, as the prefilled text checked below confirms.
        openRowMenu(barcodes, 0);
        TaskScreen.pickFromMenu("Edit");
        TaskScreen.tapInDialog(R.id.btnNegative);
        EditText input = TaskScreen.dialog().findViewById(R.id.input);
        assertEquals("8712345678906", input.getText().toString());
        input.setText("8712345678913");
        TaskScreen.tapInDialog(android.R.id.button1);
        TaskScreen.idleUntil("the edit on the server", () -> screen.answered("8712345678913"));
        // The edit replaces the entry instead of adding one: the new code is in the history and
        // the old one is gone.
        assertTrue(screen.hasHistory("104", "8712345678913"));
        assertTrue(!screen.hasHistory("104", "8712345678906"));

        // With row 0 already edited, row 1 is the typed PALLET-7, so deleting it should leave one
        // row.
        openRowMenu(barcodes, 1);
        TaskScreen.pickFromMenu("Delete");
        assertTrue(screen.shows("Delete this barcode?"));
        TaskScreen.tapInDialog(R.id.btnPositive);
        // The count falls back to 1 once the server drops the entry, and the list must then agree
        // with a single row.
        TaskScreen.idleUntil("the delete on the server", () -> screen.historyCount("104", "barcode_added") == 1);
        assertEquals(1, ((RecyclerView) in(barcodes, R.id.rvNotes)).getAdapter().getItemCount());
    }

    @Test
    public void anEditAnsweredWhileAnotherCodeIsEditedKeepsBothCodes() {
        screen.onServer("104", TaskStatus.ARRIVED);
        // Two codes are written straight into the store through addTaskDetails with the test
        // token, so the page opens with two rows without going through the UI.
        for (String code : new String[]{"CRATE-1", "CRATE-2"}) {
            Map<String, String> params = new HashMap<>();
            params.put("access_token", TaskScreen.TOKEN);
            params.put("job_id", "104");
            params.put("type", "barcode_added");
            params.put("text", code);
            screen.server.getStore().call("addTaskDetails", params, Collections.emptyMap());
        }
        TaskActivity activity = screen.open("104");
        tap(in(activity.getTaskDetailsFragment(), R.id.cvAddBarCodes));
        AddBarCodesFragment barcodes = activity.getAddBarCodesFragment();
        synchronized (screen.server.getStore()) { // the first edit's answer comes once the second has begun
            // Every step in this block runs before the lock is released, so the second Edit dialog
            // is already up when the CRATE-1A reply is handled.
            openRowMenu(barcodes, 0);
            TaskScreen.pickFromMenu("Edit");
            TaskScreen.tapInDialog(R.id.btnNegative);
            ((EditText) TaskScreen.dialog().findViewById(R.id.input)).setText("CRATE-1A");
            TaskScreen.tapInDialog(android.R.id.button1);
            openRowMenu(barcodes, 1);
            TaskScreen.pickFromMenu("Edit");
        }
        TaskScreen.idleUntil("the first edit's answer", () -> screen.answered("CRATE-1A"));
        TaskScreen.tapInDialog(R.id.btnNegative); // the second edit goes on, typed
        // After the first reply, the open dialog must still carry row 1's own code, CRATE-2, and
        // not CRATE-1A.
        assertEquals("CRATE-2", ((EditText) TaskScreen.dialog().findViewById(R.id.input)).getText().toString());
    }

    /**
     * Taps the edit-menu icon of the row at position. The list is laid out first because
     * findViewHolderForAdapterPosition returns null for rows not yet laid out, and the tap would
     * then throw.
     */
    private void openRowMenu(AddBarCodesFragment barcodes, int position) {
        RecyclerView list = in(barcodes, R.id.rvNotes);
        TaskScreen.layout(list);
        tap(list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rlEditMenu));
    }
}
