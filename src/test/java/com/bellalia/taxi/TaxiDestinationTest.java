/*
 * Robolectric tests of the taxi screen during a started ride. Each test gets a TaxiRide helper
 * that runs the local API server, places the agent at ride 105's pickup point and sets ACCEPTED,
 * then STARTED, on the server before the app launches. The first test drives the Places picker by
 * hand, hands its result back to the taxi screen, then reads the ride's custom fields from the
 * server store and checks the navigation intent. The second test only needs a tap on my-location,
 * made before the map's callback, to run without throwing.
 */
package com.bellalia.taxi;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bellalia.R;
import com.bellalia.activities.TaxiActivity;
import com.google.android.gms.location.places.ui.PlaceAutocompleteActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.bellalia.appdata.Constants.TaskStatus.ACCEPTED;
import static com.bellalia.appdata.Constants.TaskStatus.STARTED;
import static com.bellalia.task.TaskScreen.idleUntil;
import static com.bellalia.taxi.TaxiRide.PICKUP_LAT;
import static com.bellalia.taxi.TaxiRide.PICKUP_LNG;
import static com.bellalia.taxi.TaxiRide.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * During the ride the destination is picked in the Places picker, saved in the ride's
 * custom fields and navigated to.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxiDestinationTest {

    /**
     * A fresh helper for each test; it owns the server that tearDown stops.
     */
    private TaxiRide ride;

    @Before
    public void setUp() throws Exception {
        ride = new TaxiRide();
        // Sets the fix that the app reads through LocationUtils, before any screen starts.
        TaxiRide.at(PICKUP_LAT, PICKUP_LNG);
        // Each status is a separate changeJobStatus call made in this order, so the ride is
        // already started when the screen opens.
        ride.statusOnServer(ACCEPTED, STARTED);
    }

    @After
    public void tearDown() {
        ride.stop();
    }

    @Test
    public void destinationIsPickedSavedAndNavigatedTo() {
        TaxiActivity taxi = (TaxiActivity) ride.start();
        View fab = taxi.findViewById(R.id.fabNavigation);
        // With no destination yet, the navigation button is hidden.
        assertEquals(View.GONE, fab.getVisibility());
        taxi.findViewById(R.id.cvDestination).performClick();

        // The tap on the destination card starts the picker for a result; Robolectric only records
        // that intent, so the test builds the picker itself from the same intent.
        ShadowActivity.IntentForResult search = shadowOf(taxi).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(PlaceAutocompleteActivity.class, search.intent).setup().get();
        // The picker's form is the first child of its content view; children 0 to 2 are filled as
        // name, latitude and longitude, and child 3 is clicked to submit, all by position only.
        ViewGroup form = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("Schiphol Airport");
        ((EditText) form.getChildAt(1)).setText("52.3105");
        ((EditText) form.getChildAt(2)).setText("4.7683");
        form.getChildAt(3).performClick();
        // Feeds the picker's result code and intent back to the taxi screen, keyed by the original
        // request intent.
        shadowOf(taxi).receiveResult(search.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The save reaches the server asynchronously, so the test idles until the longitude is in
        // the store before it checks the other fields.
        idleUntil("the saved destination", () -> "4.7683".equals(field("destinationLongitude")));
        assertEquals("Schiphol Airport", field("destinationAddress"));
        assertEquals("52.3105", field("destinationLatitude"));
        assertEquals("Schiphol Airport", text(taxi, R.id.tvDestinationAddress));

        // The navigation intent's data string must hold the entered coordinates as "lat,lng", here
        // "52.3105,4.7683".
        fab.performClick();
        Intent navigation = shadowOf(taxi).getNextStartedActivity();
        assertTrue(navigation.getDataString(), navigation.getDataString().contains("52.3105,4.7683"));
    }

    @Test
    public void myLocationBeforeTheMapIsReadyIsIgnored() {
        // start() fully sets up one screen; its intent is reused to build a second instance that
        // stops at resume.
        Intent intent = ride.start().getIntent();
        // On screen, before the map has called back.
        TaxiActivity taxi = Robolectric.buildActivity(TaxiActivity.class, intent).create().start().resume().get();
        // There is no assertion: the test passes as long as this click does not throw.
        taxi.findViewById(R.id.rlMyLocation).performClick();
    }

    /**
     * Looks up a custom field of ride 105 in the server store by its label and returns its
     * fleet_data as a string, or null when no field has that label.
     */
    private String field(String label) {
        for (JsonElement field : ride.task().getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            JsonObject customField = field.getAsJsonObject();
            if (customField.get("label").getAsString().equals(label)) return customField.get("fleet_data").getAsString();
        }
        return null;
    }
}
