package com.bellalia.offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.bellalia.HomeActivity;
import com.bellalia.LauncherActivity;
import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.database.RealmOperations;
import com.bellalia.fragment.home.TasksFragment;
import com.bellalia.fragment.home.TasksListFragment;
import com.bellalia.fragment.task.AddNotesFragment;
import com.bellalia.fragment.task.AddSignatureFragment;
import com.bellalia.model.offlinedatabase.PendingAction;
import com.bellalia.model.offlinedatabase.RealmTask;
import com.bellalia.server.ApiServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import static com.bellalia.launcher.LauncherDriver.dialog;
import static com.bellalia.task.TaskScreen.idle;
import static com.bellalia.task.TaskScreen.idleUntil;
import static com.bellalia.task.TaskScreen.tap;
import static com.bellalia.task.TaskScreen.text;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper of the offline tests: the API stand-in with the fleet's app_caching on, the agent
 * signed in on the launcher screen, Home with today's list, a task opened from its card, and the
 * connection taken away (device offline and the server down) and brought back.
 */
class OfflineApp {

    final ApiServer server = new ApiServer();
    private int port;
    HomeActivity home;
    TaskActivity task;
    private Intent homeIntent, taskIntent;

    /** Signs in (the sign-in answer turns caching on) and waits for today's list. */
    HomeActivity start() throws Exception {
        clearCache();
        server.getStore().setFleetInfo("app_caching", 1);
        String url = server.start();
        port = URI.create(url).getPort();
        System.setProperty("api.url", url);
        setOnline(true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        JsonObject account = server.getStore().getAccount();
        launcher.loginViaEmailPassword(account.get("email").getAsString(), account.get("password").getAsString());
        idleUntil("Home", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        homeIntent = shadowOf(launcher).getNextStartedActivity();
        return openHome();
    }

    /** Opens Home (again) and waits for today's list. */
    HomeActivity openHome() {
        home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        idleUntil("today's list", () -> customers().size() == server.getStore().getTasks().size());
        return home;
    }

    void stop() {
        server.stop();
        System.clearProperty("api.url");
        clearCache();
    }

    /** Empties the offline cache and queue (the Realm stand-in's store lives as long as the JVM). */
    private static void clearCache() {
        RealmOperations.getRealmInstance(RuntimeEnvironment.getApplication()).where(RealmTask.class).findAll().deleteAllFromRealm();
        RealmOperations.getRealmInstance(RuntimeEnvironment.getApplication()).where(PendingAction.class).findAll().deleteAllFromRealm();
        RealmOperations.syncingFail = false;
    }

    /** The connection goes: the device reports no network and the server cannot be reached. */
    void goOffline() {
        setOnline(false);
        server.stop();
    }

    /** The connection comes back. */
    void goOnline() throws Exception {
        server.start(port);
        setOnline(true);
    }

    /** Back online, a pull on the list syncs what was queued. */
    void syncOnline() throws Exception {
        goOnline();
        pullToRefresh();
        idleUntil("the sync", () -> !RealmOperations.isPending(home));
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The agent pulls the list down to reload it. */
    void pullToRefresh() {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof TasksFragment)) continue;
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (child instanceof TasksListFragment) ((TasksListFragment) child).onRefresh();
            }
        }
        idle();
    }

    /** The task list's rows. */
    List<View> rows() {
        layout(home);
        RecyclerView list = home.findViewById(R.id.rvTasks);
        List<View> rows = new ArrayList<>();
        if (list == null || !list.isShown()) return rows;
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    List<String> customers() {
        List<String> names = new ArrayList<>();
        for (View row : rows()) names.add(text(row, R.id.tvCustomerName));
        return names;
    }

    View card(String customer) {
        for (View row : rows()) if (customer.equals(text(row, R.id.tvCustomerName))) return row;
        return null;
    }

    /** A tap on the task's card opens the task screen. */
    TaskActivity open(String customer) {
        card(customer).findViewById(R.id.rlTask).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        taskIntent = started.intent;
        task = Robolectric.buildActivity(TaskActivity.class, taskIntent).setup().get();
        idle();
        return task;
    }

    /** Taps the task's positive action (and confirms it). */
    void changeStatus() {
        tap(task.getTaskDetailsFragment().getView().findViewById(R.id.btnPositive));
        if (dialog() != null) tap(dialog().findViewById(R.id.btnPositive));
    }

    /** Opens the notes from the task's details. */
    AddNotesFragment openNotes() {
        tap(task.getTaskDetailsFragment().getView().findViewById(R.id.cvAddNotes));
        return task.getAddNotesFragment();
    }

    /** Adds a note and goes back to the details. */
    void addNote(String note) {
        AddNotesFragment notes = openNotes();
        ((EditText) notes.getView().findViewById(R.id.etAddNote)).setText(note);
        tap(notes.getView().findViewById(R.id.rlAddNote));
        tap(task.findViewById(R.id.rlBack));
    }

    /** Signs on the pad and saves; the details show again. */
    void sign() {
        tap(task.getTaskDetailsFragment().getView().findViewById(R.id.cvAddSignature));
        AddSignatureFragment signature = task.getAddSignatureFragment();
        layout(task);
        View pad = signature.getView().findViewById(R.id.spSignaturePad);
        long time = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[][] points = {{20, 20}, {80, 60}, {140, 30}, {200, 90}};
        for (int i = 0; i < actions.length; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 30 * i, actions[i], points[i][0], points[i][1], 0));
        }
        tap(signature.getView().findViewById(R.id.btnAction));
    }

    /** The task screen's back button; Home gets its result. */
    void leaveTask() {
        tap(task.findViewById(R.id.rlBack));
        shadowOf(home).receiveResult(taskIntent, shadowOf(task).getResultCode(), shadowOf(task).getResultIntent());
        idle();
    }

    JsonObject serverTask(String jobId) {
        return server.getStore().getTask(jobId);
    }

    /** The server's history entries of the task of that type. */
    List<JsonObject> serverHistory(String jobId, String type) {
        List<JsonObject> entries = new ArrayList<>();
        for (JsonElement e : serverTask(jobId).getAsJsonArray("task_history")) {
            if (type.equals(e.getAsJsonObject().get("type").getAsString())) entries.add(e.getAsJsonObject());
        }
        return entries;
    }

    static void layout(Activity activity) {
        idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }}
