package com.bellalia.taxi;

import android.os.Looper;

import com.bellalia.R;
import com.bellalia.activities.TaxiActivity;
import com.bellalia.task.TaskScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.DecimalFormat;
import java.time.Duration;

import static com.bellalia.appdata.Constants.TaskStatus.ACCEPTED;
import static com.bellalia.appdata.Constants.TaskStatus.ARRIVED;
import static com.bellalia.appdata.Constants.TaskStatus.STARTED;
import static com.bellalia.taxi.TaxiRide.PICKUP_LAT;
import static com.bellalia.taxi.TaxiRide.PICKUP_LNG;
import static com.bellalia.taxi.TaxiRide.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * During the ride the meter counts the time, the distance between the location fixes and
 * the fare from the ride's rates (base 3.50, 2.10 a unit, 0.35 a minute, at least 8.00), in the
 * ride's distance unit and currency, and stands still from the arrival on. (NATIVE graphics: only there is the window visible, which
 * the chronometer needs to tick.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaxiMeterTest {

    private TaxiRide ride;

    @Before
    public void setUp() throws Exception {
        ride = new TaxiRide();
        TaxiRide.at(PICKUP_LAT, PICKUP_LNG);
        ride.statusOnServer(ACCEPTED, STARTED);
    }

    @After
    public void tearDown() {
        ride.stop();
    }

    @Test
    public void meterCountsTimeDistanceAndFare() {
        TaxiActivity taxi = (TaxiActivity) ride.start();
        assertEquals("0 kms", text(taxi, R.id.tvDistance));
        assertEquals("€8", text(taxi, R.id.tvFare));

        TaxiRide.at(PICKUP_LAT + 0.09, PICKUP_LNG); // 10.015 km north
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

        // The ride time also holds the (real) time from the start on the server to the screen.
        String[] time = text(taxi, R.id.rideChronometer).split(":");
        int minutes = Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
        assertTrue(minutes >= 4);
        assertEquals("10 kms", text(taxi, R.id.tvDistance));
        assertEquals("€" + new DecimalFormat("#.#").format(3.5 + 2.1 * 10.015 + 0.35 * minutes), text(taxi, R.id.tvFare));
    }

    @Test
    public void meterStandsStillFromArrival() {
        TaxiActivity taxi = (TaxiActivity) ride.start();
        TaxiRide.at(PICKUP_LAT + 0.0342, PICKUP_LNG); // 3.803 km north
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("3.8 kms", text(taxi, R.id.tvDistance));

        ride.slideAndConfirm(taxi, true, ARRIVED);
        String endRide = taxi.getString(R.string.taxi_end_ride);
        TaskScreen.idleUntil("arrived", () -> endRide.equals(text(taxi, R.id.tvSliderText)));
        String time = text(taxi, R.id.rideChronometer), fare = text(taxi, R.id.tvFare);
        String[] hms = time.split(":");
        int minutes = Integer.parseInt(hms[0]) * 60 + Integer.parseInt(hms[1]);
        assertEquals("3.8 kms", text(taxi, R.id.tvDistance));
        assertEquals("€" + new DecimalFormat("#.#").format(3.5 + 2.1 * 3.803 + 0.35 * minutes), fare);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(time, text(taxi, R.id.rideChronometer));
        assertEquals(fare, text(taxi, R.id.tvFare));
        assertEquals("3.8 kms", text(taxi, R.id.tvDistance));
    }

    @Test
    public void fareIsInTheRidesUnitsWithItsMinimum() {
        ride.onServer("updateCustomFields", "custom_field_label", "distanceUnit", "data", "mile");
        ride.onServer("updateCustomFields", "custom_field_label", "distanceConversionFactor", "data", "0.000621371");
        ride.onServer("updateCustomFields", "custom_field_label", "currencySymbol", "data", "$");
        TaxiActivity taxi = (TaxiActivity) ride.start();

        TaxiRide.at(PICKUP_LAT + 0.014463, PICKUP_LNG); // 1609 m: one mile
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("1 mile", text(taxi, R.id.tvDistance));
        assertEquals("$8", text(taxi, R.id.tvFare)); // 3.50 + 2.10 is under the minimum
    }
}
