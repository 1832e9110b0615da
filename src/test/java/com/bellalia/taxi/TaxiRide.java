package com.bellalia.taxi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellalia.HomeActivity;
import com.bellalia.LauncherActivity;
import com.bellalia.R;
import com.bellalia.activities.TaxiActivity;
import com.bellalia.appdata.Codes;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.appdata.Dependencies;
import com.bellalia.appdata.Keys;
import com.bellalia.location.LocationUtils;
import com.bellalia.server.ApiServer;
import com.bellalia.utility.Prefs;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.bellalia.task.TaskScreen.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the taxi tests: the API stand-in with the seed's taxi ride 105, the app's start
 * with a signed-in agent, the agent's position, the sliders and the dialogs.
 */
final class TaxiRide {

    static final String JOB = "105", TOKEN = "seed-agent-token";
    /** The seed's pickup point of ride 105. */
    static final double PICKUP_LAT = 52.3791, PICKUP_LNG = 4.9003;

    final ApiServer server = new ApiServer();

    TaxiRide() throws Exception {
        System.setProperty("api.url", server.start());
        // A driver has let the app use the location (else Home's map asks for it).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    void stop() {
        server.stop();
        System.clearProperty("api.url");
    }

    JsonObject task() {
        return server.getStore().getTask(JOB);
    }

    String status() {
        return task().get("job_status").getAsString();
    }

    /** Earlier steps of the ride, made on the server before the app starts. */
    void onServer(String method, String... keyValues) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", TOKEN);
        params.put("job_id", JOB);
        for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        assertEquals(method, Codes.StatusCode.SUCCESS.getStatusCode(), server.getStore().call(method, params, Collections.emptyMap()).get("status").getAsInt());
    }

    void statusOnServer(TaskStatus... statuses) {
        for (TaskStatus status : statuses) onServer("changeJobStatus", "job_status", String.valueOf(status.value));
    }

    /** A location fix, as LocationUpdateService hands it to LocationUtils. */
    static void at(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        LocationUtils.setLocation(location);
    }

    /**
     * The app's start with a signed-in agent (the token saved as LoginDataParser saves it): the
     * launcher signs in again and opens the next screen, which is built and returned.
     */
    Activity start() {
        Context context = RuntimeEnvironment.getApplication();
        Prefs.with(context).save(Keys.LOGIN_STATUS, true);
        Dependencies.saveAccessToken(context, TOKEN);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return next(launcher);
    }

    /** From the start to Home, then a tap on ride 105 in the task list. */
    TaxiActivity startFromHomeList() {
        Activity home = start();
        assertTrue(home instanceof HomeActivity);
        final RecyclerView list = home.findViewById(R.id.rvTasks);
        idleUntil("the task list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null && "Lena Bakker".equals(text(row.itemView, R.id.tvCustomerName))) {
                row.itemView.findViewById(R.id.rlTask).performClick();
                return (TaxiActivity) next(home);
            }
        }
        throw new AssertionError("ride 105 is not in the list");
    }

    /** Waits for the activity that the given one starts, and builds it. */
    static Activity next(Activity from) {
        final Intent[] intent = new Intent[1];
        idleUntil("the next screen", () -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(classOf(intent[0]), intent[0]).setup().get();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            if (intent.getComponent() == null) throw new AssertionError("started " + intent);
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the slider's thumb from its rest end to the other end and lets go. */
    static void slide(SeekBar bar, boolean toRight) {
        idle();
        float left = bar.getPaddingLeft() + 1, right = bar.getWidth() - bar.getPaddingRight() - 1, y = bar.getHeight() / 2f;
        float from = toRight ? left : right, to = toRight ? right : left;
        long time = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, to, y, 0));
        idle();
    }

    /** The positive slider, then Yes in the confirmation that ride 105 asks for; waits for the server. */
    void slideAndConfirm(TaxiActivity taxi, boolean positive, TaskStatus expected) {
        slide((SeekBar) taxi.findViewById(positive ? R.id.slider : R.id.sliderInvert), positive);
        confirm();
        idleUntil("status " + expected, () -> status().equals(String.valueOf(expected.value)));
    }

    /** Yes in the confirmation dialog on screen. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no confirmation dialog", dialog != null && dialog.isShowing());
        dialog.findViewById(R.id.btnPositive).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The message of the snackbar on screen. */
    static String snackbar(Activity activity) {
        idle();
        View view = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return view == null ? null : ((TextView) view).getText().toString();
    }
}
