/*
 * Robolectric tests of the taxi ride's status flow. Each test gets a TaxiRide helper with the
 * server running and the agent at the pickup point. Some tests set statuses on the server before
 * launch, while others open the ride from Home's task list before it is accepted. A slide is
 * followed by the confirmation dialog and by a wait until the server store shows the expected
 * status, except where the slide is refused or the server is down. The caching test leaves rows in
 * the local Realm database and deletes them itself.
 */
package com.bellalia.taxi;

import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.SeekBar;

import com.bellalia.HomeActivity;
import com.bellalia.R;
import com.bellalia.activities.RideCompletedWebView;
import com.bellalia.activities.TaxiActivity;
import com.bellalia.database.RealmOperations;
import com.bellalia.model.offlinedatabase.PendingAction;
import com.bellalia.model.offlinedatabase.RealmTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

import static com.bellalia.appdata.Constants.TaskStatus.ACCEPTED;
import static com.bellalia.appdata.Constants.TaskStatus.ARRIVED;
import static com.bellalia.appdata.Constants.TaskStatus.CANCELED;
import static com.bellalia.appdata.Constants.TaskStatus.DECLINED;
import static com.bellalia.appdata.Constants.TaskStatus.STARTED;
import static com.bellalia.appdata.Constants.TaskStatus.SUCCESSFUL;
import static com.bellalia.task.TaskScreen.idleUntil;
import static com.bellalia.taxi.TaxiRide.PICKUP_LAT;
import static com.bellalia.taxi.TaxiRide.PICKUP_LNG;
import static com.bellalia.taxi.TaxiRide.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The ride moves through its statuses with the sliders; the start is refused outside the
 * pickup radius; a cancel needs a reason, a decline does not.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxiStatusTest {

    private TaxiRide ride;

    @Before
    public void setUp() throws Exception {
        ride = new TaxiRide();
        // No status is set here, so each test decides how far the ride has gone before the app
        // starts.
        TaxiRide.at(PICKUP_LAT, PICKUP_LNG);
    }

    @After
    public void tearDown() {
        ride.stop();
    }

    @Test
    public void acceptStartArriveAndEndWithTheSliders() {
        final TaxiActivity taxi = ride.startFromHomeList();
        // These are parallel arrays: after the slide that sets statuses[i], the slider must read
        // nextTexts[i]. For example, i = 0 sets ACCEPTED and then waits for the start-ride text.
        int[] nextTexts = {R.string.taxi_start_ride, R.string.taxi_arrive, R.string.taxi_end_ride};
        com.bellalia.appdata.Constants.TaskStatus[] statuses = {ACCEPTED, STARTED, ARRIVED};
        assertEquals(taxi.getString(R.string.taxi_accept_ride), text(taxi, R.id.tvSliderText));
        for (int i = 0; i < statuses.length; i++) {
            ride.slideAndConfirm(taxi, true, statuses[i]);
            final String expected = taxi.getString(nextTexts[i]);
            // The label changes only after the server answers, so it is waited for rather than
            // asserted at once.
            idleUntil(expected, () -> expected.equals(text(taxi, R.id.tvSliderText)));
        }
        // After ARRIVED, a fourth slide ends the ride and opens the invoice screen.
        ride.slideAndConfirm(taxi, true, SUCCESSFUL);
        assertTrue(TaxiRide.next(taxi) instanceof RideCompletedWebView);
    }

    @Test
    public void theRideStaysWhenTheScreenIsRecreated() {
        TaxiActivity taxi = ride.startFromHomeList();
        // recreate() destroys the activity and builds it again from the same intent; the title
        // must still show the same customer afterwards.
        TaxiActivity again = Robolectric.buildActivity(TaxiActivity.class, taxi.getIntent()).setup().recreate().get();
        assertEquals("Lena Bakker", text(again, R.id.tvTitle));
    }

    @Test
    public void startIsRefusedOutsideThePickupRadius() {
        ride.statusOnServer(ACCEPTED);
        TaxiRide.at(PICKUP_LAT + 0.02, PICKUP_LNG); // about 2.2 km north, the radius is 500 m
        TaxiActivity taxi = (TaxiActivity) ride.start();
        SeekBar slider = taxi.findViewById(R.id.slider);
        TaxiRide.slide(slider, true);

        // The refusal shows a snackbar and opens no confirmation dialog; the slider falls back to
        // 0 and the server still holds ACCEPTED.
        assertEquals(taxi.getString(R.string.outside_pickup_radius_error), TaxiRide.snackbar(taxi));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, slider.getProgress());
        assertEquals(String.valueOf(ACCEPTED.value), ride.status());
    }

    @Test
    public void withCachingOnAStatusMetByANetworkErrorIsQueued() {
        // Caching is switched on in the store's fleet info before start(), so it is in place when
        // the app launches.
        ride.server.getStore().setFleetInfo("app_caching", 1);
        ride.statusOnServer(ACCEPTED);
        TaxiActivity taxi = (TaxiActivity) ride.start();
        // The server is stopped after the screen is built, so the status call that follows fails
        // with a network error.
        ride.server.stop();
        TaxiRide.slide((SeekBar) taxi.findViewById(R.id.slider), true);
        // With the server down there is no server status to wait for; instead, the label moving on
        // to "arrive" shows the app took STARTED locally.
        TaxiRide.confirm();
        String arrive = taxi.getString(R.string.taxi_arrive);
        idleUntil(arrive, () -> arrive.equals(text(taxi, R.id.tvSliderText)));
        Realm realm = RealmOperations.getRealmInstance(taxi);
        // The queued action saved in Realm carries STARTED's value.
        assertEquals(STARTED.value, realm.where(PendingAction.class).findFirst().getStatus());
        // The test clears the pending actions and cached tasks that it left in Realm.
        realm.where(PendingAction.class).findAll().deleteAllFromRealm();
        realm.where(RealmTask.class).findAll().deleteAllFromRealm();
    }

    @Test
    public void cancelNeedsAReasonAndGoesHome() {
        ride.statusOnServer(ACCEPTED);
        TaxiActivity taxi = (TaxiActivity) ride.start();
        // The inverted slider is dragged from right to left, the reverse of the positive slider.
        TaxiRide.slide((SeekBar) taxi.findViewById(R.id.sliderInvert), false);
        TaxiRide.confirm();

        // After Yes in the confirmation, a second dialog asks for the reason; it is now the latest
        // dialog.
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = reason.findViewById(R.id.input);
        // With the input empty, the positive button sets an error on the field and the dialog
        // stays open.
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(input.getError());
        assertTrue(reason.isShowing());

        input.setText("The customer did not come");
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once text is entered, the cancel reaches the server with the reason stored on the task,
        // and the screen then moves to Home.
        idleUntil("the cancel", () -> ride.status().equals(String.valueOf(CANCELED.value)));
        assertEquals("The customer did not come", ride.task().get("reason").getAsString());
        assertTrue(TaxiRide.next(taxi) instanceof HomeActivity);
    }

    @Test
    public void declineNeedsNoReason() {
        TaxiActivity taxi = ride.startFromHomeList();
        // Before acceptance, the inverted slider offers to decline.
        assertEquals(taxi.getString(R.string.taxi_decline_ride), text(taxi, R.id.tvInvertSliderText));
        // A decline shows the confirmation but no reason dialog; slideAndConfirm clicks Yes and
        // waits for DECLINED.
        ride.slideAndConfirm(taxi, false, DECLINED);
        assertTrue(TaxiRide.next(taxi) instanceof HomeActivity);
    }
}
