package com.bellalia.push;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bellalia.HomeActivity;
import com.bellalia.LauncherActivity;
import com.bellalia.R;
import com.bellalia.appdata.Dependencies;
import com.bellalia.appdata.Keys;
import com.bellalia.gcm.GcmBroadcastReceiver;
import com.bellalia.gcm.GcmIntentService;
import com.bellalia.server.ApiServer;
import com.bellalia.task.TaskScreen;
import com.bellalia.utility.Prefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper of the push and location tests: the API stand-in, the seed agent signed in from the
 * app's start (the saved token, as LoginDataParser keeps it) up to Home with today's tasks, pushes
 * delivered the way GCM delivers them, and the waits and views that the tests read.
 */
public class SignedInApp {

    public static final String TOKEN = "seed-agent-token";
    public final ApiServer server = new ApiServer();
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<HomeActivity> controller;
    public HomeActivity home;

    public SignedInApp() throws Exception {
        System.setProperty("api.url", server.start());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public void stop() {
        server.stop();
        System.clearProperty("api.url");
    }

    /** Calls an endpoint of the stand-in as the agent (for a state set up before the app starts). */
    public void onServer(String method, String... keyValues) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", TOKEN);
        for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        server.getStore().call(method, params, Collections.emptyMap());
    }

    /** The launcher signs the saved session in again and opens Home, which loads today's tasks. */
    public HomeActivity start() {
        Prefs.with(app).save(Keys.LOGIN_STATUS, true);
        Dependencies.saveAccessToken(app, TOKEN);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        controller = Robolectric.buildActivity(HomeActivity.class, next[0]).setup();
        home = controller.get();
        idleUntil(() -> card("Maria Jansen") != null);
        return home;
    }

    /** A GCM push: the receiver hands it to GcmIntentService, which handles it. */
    public void push(String messageJson) {
        shadowOf(app).clearStartedServices();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", messageJson);
        new GcmBroadcastReceiver().onReceive(app, intent);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The JSON of a new-task push for a seed task (a pickup that expires in two hours). */
    public static String newTask(String jobId, int timerSeconds) {
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 7200000));
        return "{\"flag\":\"1\",\"job_id\":" + jobId + ",\"job_type\":\"0\",\"accept_button\":\"1\",\"message\":\"New task\","
                + "\"start_time\":\"" + start + "\",\"start_address\":\"Damrak 1\",\"cust_name\":\"maria jansen\",\"timer\":\"" + timerSeconds + "\"}";
    }

    /** The rows of the bell's list. */
    public List<View> notificationRows() {
        layout(home);
        RecyclerView list = home.findViewById(R.id.rvNotificationsList);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The card of the customer's task in Home's list, or null. */
    public View card(String customer) {
        layout(home);
        RecyclerView tasks = home.findViewById(R.id.rvTasks);
        for (int i = 0; i < tasks.getChildCount(); i++) {
            if (customer.equals(text(tasks.getChildAt(i), R.id.tvCustomerName))) return tasks.getChildAt(i);
        }
        return null;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 3000);
    }

    /** Idles the main looper until the condition holds (the server's answers arrive on it). */
    public static void idleUntil(BooleanSupplier condition) {
        TaskScreen.idleUntil("the condition", condition);
    }
}
