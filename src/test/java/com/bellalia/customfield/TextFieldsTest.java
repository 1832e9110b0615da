/*
 * Exercises the text-style custom field rows on tasks 101 and 102 through the real task screen.
 * Each test starts a fresh server, sets the task's status, opens the task through Home and finds
 * rows by label with TaskScreens. A save counts as done only when both the server's stored
 * fleet_data and the in-memory field hold the new value. Refused input is checked three ways: the
 * error message, the row still being editable, and the server value still being empty. In display
 * mode, each data type is checked by the Intent that a tap on its value starts.
 */
package com.bellalia.customfield;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.customview.CustomFieldTextView;
import com.bellalia.model.CustomField;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.bellalia.customfield.TaskScreens.field;
import static com.bellalia.task.TaskScreen.idleUntil;
import static com.bellalia.customfield.TaskScreens.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Text, Email, Number, Telephone, URL and Barcode fields (CustomFieldTextView).
 */
@RunWith(RobolectricTestRunner.class)
public class TextFieldsTest {

    /**
     * JUnit makes a new instance for each test method, so no server or token is shared between
     * tests.
     */
    private final TaskScreens screens = new TaskScreens();

    @Before
    public void setUp() throws Exception {
        // Each test starts its own server, with the store's initial data.
        screens.start();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void editedNumberReachesTheServerAndTheTask() throws Exception {
        // The status is changed before the screen opens, so the screen loads the task already in
        // that status.
        screens.setStatus("101", TaskStatus.ARRIVED);
        TaskActivity activity = screens.openTask("101");
        View row = row(activity, "weight");
        EditText value = row.findViewById(R.id.etCustomFieldValue);

        // rlEdit switches the row into edit mode, and the check below proves it by the input
        // becoming enabled.
        row.findViewById(R.id.rlEdit).performClick();
        assertTrue(value.isEnabled());
        value.setText("12.5");
        // The progress view turning GONE marks the end of the save request. Only after that are
        // the server, the in-memory field and the row checked.
        row.findViewById(R.id.rlEditSave).performClick();
        idleUntil("the save", () -> row.findViewById(R.id.vProgress).getVisibility() == View.GONE);

        assertEquals("12.5", screens.serverValue("101", "weight"));
        assertEquals("12.5", field(activity, "weight").getFleet_data());
        // After a successful save the row is back in display mode: the input is disabled and the
        // edit button shows again.
        assertFalse(value.isEnabled());
        assertEquals(View.VISIBLE, row.findViewById(R.id.rlEdit).getVisibility());
    }

    @Test
    public void scannedBarcodeReachesTheServerAndTheTask() throws Exception {
        // Both tasks change status before the screen opens. The barcode field is then read from
        // task 102.
        screens.setStatus("101", TaskStatus.SUCCESSFUL);
        screens.setStatus("102", TaskStatus.ARRIVED);
        TaskActivity activity = screens.openTask("102");
        // Registers an activity for the SCAN Intent, so Robolectric's package manager can resolve
        // it; otherwise it knows no handler for that action.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        View row = row(activity, "parcel_code");

        row.findViewById(R.id.rlEdit).performClick();
        // Edit on a barcode row opens a dialog, and its positive button leads to the scan Intent
        // asserted next.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // Hands a result back as the scanner would: SCAN_RESULT holds the code and
        // SCAN_RESULT_FORMAT its format.
        shadowOf(activity).receiveResult(scan, TaskActivity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "PC-7781").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        // Waits on two signs, the field no longer needing an update and the progress view being
        // gone. Without both, the checks could run between the result arriving and the save
        // finishing.
        idleUntil("the save", () -> !field(activity, "parcel_code").needsUpdate()
                && row.findViewById(R.id.vProgress).getVisibility() == View.GONE);

        assertEquals("PC-7781", screens.serverValue("102", "parcel_code"));
        assertEquals("PC-7781", field(activity, "parcel_code").getFleet_data());
    }

    @Test
    public void formatChecksAndTheMandatoryMessageKeepTheValueFromTheServer() throws Exception {
        screens.setStatus("101", TaskStatus.ARRIVED);
        TaskActivity activity = screens.openTask("101");

        // Each value is typed into its row and saved, and each save must be refused with the
        // message given.
        assertRefused(row(activity, "weight"), "4 kg", "Enter numeric values only");
        assertRefused(row(activity, "contact_email"), "desk@", "Enter valid email");
        assertRefused(row(activity, "desk_phone"), "12345", "Enter valid phone number");
        assertRefused(row(activity, "reference"), "", "Field is mandatory");
        // The URL check uses a row that CustomFieldTextView renders outside the task screen, from
        // a field parsed here with the tracking_page label.
        CustomField url = new Gson().fromJson("{'label':'tracking_page','data_type':'URL','app_side':'2'}", CustomField.class);
        assertRefused(new CustomFieldTextView(activity).render(url), "example .com", "Enter valid URL");
        // All five labels must still hold "" on the server, which shows that no refused save was
        // sent. The label serves as the assertion message.
        for (String label : new String[]{"weight", "contact_email", "desk_phone", "reference", "tracking_page"}) {
            assertEquals(label, "", screens.serverValue("101", label));
        }

        View phone = row(activity, "desk_phone");
        EditText value = phone.findViewById(R.id.etCustomFieldValue);
        // The row is still in edit mode from assertRefused, so one save click sends the value. A
        // number in this international form passes the phone check.
        value.setText("+31201234999");
        phone.findViewById(R.id.rlEditSave).performClick();
        assertNull(value.getError());
        // Waits on the server's stored value itself to tell that this save has finished.
        idleUntil("the save", () -> "+31201234999".equals(screens.serverValue("101", "desk_phone")));
    }

    @Test
    public void linksInDisplayModeOpenTheirApps() throws Exception {
        screens.setStatus("101", TaskStatus.ARRIVED);
        TaskActivity activity = screens.openTask("101");
        View url = row(activity, "tracking_page");
        // In display mode the URL row shows its lock and hides the save control.
        assertEquals(View.VISIBLE, url.findViewById(R.id.imgLock).getVisibility());
        assertEquals(View.GONE, url.findViewById(R.id.rlEditSave).getVisibility());

        // A tap on the value text starts an Intent that depends on the data type: ACTION_VIEW with
        // the URL, ACTION_DIAL with a tel: URI, or ACTION_SENDTO with the address in EXTRA_EMAIL.
        url.findViewById(R.id.tvCustomFieldValue).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/track/1001", browser.getDataString());

        row(activity, "desk_phone").findViewById(R.id.tvCustomFieldValue).performClick();
        Intent dialer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dialer.getAction());
        assertEquals("tel:+31201234567", dialer.getDataString());

        View email = row(activity, "contact_email");
        // The email row offers no edit button, yet a tap on its value still starts the mail
        // Intent.
        assertEquals(View.GONE, email.findViewById(R.id.rlEdit).getVisibility());
        email.findViewById(R.id.tvCustomFieldValue).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"desk@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /**
     * Edits the row to the value and saves: the save is refused with the message, in edit mode.
     */
    private static void assertRefused(View row, String text, String message) {
        // Works whether or not the row is already in edit mode. If the input is disabled, a first
        // click on rlEditSave must enable it before the value is typed. An enabled row skips that
        // click, as for desk_phone after an earlier refusal.
        EditText value = row.findViewById(R.id.etCustomFieldValue);
        if (!value.isEnabled()) {
            row.findViewById(R.id.rlEditSave).performClick();
        }
        value.setText(text);
        row.findViewById(R.id.rlEditSave).performClick();
        // String.valueOf turns a null error into "null", so a save that set no error fails this
        // comparison with a readable value.
        assertEquals(message, String.valueOf(value.getError()));
        // vSave still visible and the input still enabled show that the row did not fall back to
        // display mode.
        assertEquals(View.VISIBLE, row.findViewById(R.id.vSave).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.etCustomFieldValue)).isEnabled());
    }
}
