/*
 * Checks the end of a taxi ride. The ride is already accepted, started and arrived on the server;
 * a positive slide with confirmation moves it to SUCCESSFUL. The next activity is the invoice web
 * view, whose HTML comes from the server, and its back control leads to Home.
 */
package com.bellalia.taxi;

import android.webkit.WebView;

import com.bellalia.HomeActivity;
import com.bellalia.R;
import com.bellalia.activities.RideCompletedWebView;
import com.bellalia.activities.TaxiActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bellalia.appdata.Constants.TaskStatus.ACCEPTED;
import static com.bellalia.appdata.Constants.TaskStatus.ARRIVED;
import static com.bellalia.appdata.Constants.TaskStatus.STARTED;
import static com.bellalia.appdata.Constants.TaskStatus.SUCCESSFUL;
import static com.bellalia.taxi.TaxiRide.PICKUP_LAT;
import static com.bellalia.taxi.TaxiRide.PICKUP_LNG;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The end of the ride shows the server's invoice; back from it goes Home.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxiInvoiceTest {

    private TaxiRide ride;

    @Before
    public void setUp() throws Exception {
        ride = new TaxiRide();
        TaxiRide.at(PICKUP_LAT, PICKUP_LNG);
        // The three calls, made in this order, leave the ride at ARRIVED, so the slider's next
        // step ends the ride.
        ride.statusOnServer(ACCEPTED, STARTED, ARRIVED);
    }

    @After
    public void tearDown() {
        ride.stop();
    }

    @Test
    public void endOfRideShowsTheInvoiceAndBackGoesHome() {
        TaxiActivity taxi = (TaxiActivity) ride.start();
        // Returns only after the server store reports SUCCESSFUL.
        ride.slideAndConfirm(taxi, true, SUCCESSFUL);

        RideCompletedWebView invoice = (RideCompletedWebView) TaxiRide.next(taxi);
        WebView webView = invoice.findViewById(R.id.webViewInvoice);
        // The page is read from the WebView's last loadDataWithBaseURL call, so the invoice has to
        // be loaded as data and not from a URL.
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Invoice #105") && html.contains("Total: €8.00"));

        invoice.findViewById(R.id.rlBack).performClick();
        // next() waits for the intent started by the back click and builds that activity.
        assertTrue(TaxiRide.next(invoice) instanceof HomeActivity);
    }
}
