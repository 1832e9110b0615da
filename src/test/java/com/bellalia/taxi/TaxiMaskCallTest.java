/*
 * Checks that, on an accepted masked ride, the call control shows a snackbar and asks the server
 * to place the call, and that no activity is started for it.
 */
package com.bellalia.taxi;

import com.bellalia.R;
import com.bellalia.activities.TaxiActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static com.bellalia.appdata.Constants.TaskStatus.ACCEPTED;
import static com.bellalia.task.TaskScreen.idleUntil;
import static com.bellalia.taxi.TaxiRide.PICKUP_LAT;
import static com.bellalia.taxi.TaxiRide.PICKUP_LNG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call to the customer of a masked ride goes through the server, not the dialer.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxiMaskCallTest {

    private TaxiRide ride;

    @Before
    public void setUp() throws Exception {
        ride = new TaxiRide();
        TaxiRide.at(PICKUP_LAT, PICKUP_LNG);
        ride.statusOnServer(ACCEPTED);
    }

    @After
    public void tearDown() {
        ride.stop();
    }

    @Test
    public void callGoesThroughTheMaskedLine() {
        TaxiActivity taxi = (TaxiActivity) ride.start();
        taxi.findViewById(R.id.rlCall).performClick();

        assertEquals(taxi.getString(R.string.mask_call_message), TaxiRide.snackbar(taxi));
        // The server request is asynchronous, so the test idles until the store has recorded at
        // least one masked call.
        idleUntil("the masked call", () -> !ride.server.getStore().getMaskedCalls().isEmpty());
        // Exactly one call is recorded, written as ride id 105, a colon and a number.
        assertEquals(Collections.singletonList("105:+31699990000"), ride.server.getStore().getMaskedCalls());
        // Null means the tap started no activity at all, so no dialer intent went out.
        assertNull(shadowOf(taxi).getNextStartedActivity());
    }
}
