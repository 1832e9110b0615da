/*
 * Reads the invoice as the HTML that the invoice fragment last loaded into its WebView, through
 * the shadow's getLastLoadDataWithBaseURL. The first test completes task 104, set to ARRIVED on
 * the server, through the details buttons, waits for the invoice to show, then reopens it from its
 * card. The second opens task 106 as stored and goes straight to its invoice card.
 */
package com.bellalia.task;

import android.webkit.WebView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.fragment.task.ShowInvoiceFragment;
import com.bellalia.fragment.task.TaskDetailsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bellalia.task.TaskScreen.in;
import static com.bellalia.task.TaskScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A task with an invoice shows it (getExtras) once it has succeeded, and again from its
 * card; a task completed earlier shows the invoice it came with.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskInvoiceTest {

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
    public void theInvoiceShowsWhenTheTaskSucceedsAndFromItsCard() {
        screen.onServer("104", TaskStatus.ARRIVED);
        TaskActivity activity = screen.open("104");
        TaskDetailsFragment details = activity.getTaskDetailsFragment();
        // The fragment is fetched before it is shown, and this same instance is checked both
        // times.
        ShowInvoiceFragment invoice = activity.getShowInvoiceFragment();

        tap(in(details, R.id.btnPositive));
        // The positive action and its confirm dialog are what move the task to SUCCESSFUL on the
        // server.
        TaskScreen.tapInDialog(R.id.btnPositive);
        TaskScreen.idleUntil("the invoice", invoice::isVisible);
        assertEquals(TaskStatus.SUCCESSFUL, screen.status("104"));
        assertEquals("View Invoice", screen.title());
        assertTrue(page(invoice).contains("<h2>Invoice #104</h2>"));

        // Back from the invoice returns to the details, where the invoice card opens it again.
        screen.tap(R.id.rlBack);
        assertTrue(details.isVisible());
        tap(in(details, R.id.cvInvoice));
        assertTrue(invoice.isVisible());
        assertTrue(page(invoice).contains("<h2>Invoice #104</h2>"));
    }

    @Test
    public void aTaskCompletedEarlierShowsItsInvoice() {
        TaskActivity activity = screen.open("106");
        tap(in(activity.getTaskDetailsFragment(), R.id.cvInvoice));
        assertTrue(page(activity.getShowInvoiceFragment()).contains("<h2>Invoice #106</h2>"));
    }

    private static String page(ShowInvoiceFragment invoice) {
        // Only content given to loadDataWithBaseURL is seen here; data is the HTML text of that
        // last call.
        return shadowOf((WebView) in(invoice, R.id.webViewInvoice)).getLastLoadDataWithBaseURL().data;
    }
}
