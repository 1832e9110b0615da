package com.bellalia.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellalia.HomeActivity;
import com.bellalia.LauncherActivity;
import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.Constants.TaskStatus;
import com.bellalia.appdata.Dependencies;
import com.bellalia.appdata.Keys;
import com.bellalia.model.Task;
import com.bellalia.model.TaskHistory;
import com.bellalia.server.ApiServer;
import com.bellalia.utility.Prefs;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper of the task screen tests: the API stand-in, the agent signed in (the token saved as
 * LoginDataParser saves it, so the launcher signs in again and opens Home), a task opened by a tap
 * on its card in Home's list, and the waits, taps, dialogs and texts that the tests use.
 */
public class TaskScreen {

    static final String TOKEN = "seed-agent-token";
    final ApiServer server = new ApiServer();
    HomeActivity home;
    TaskActivity activity;
    ActivityController<TaskActivity> controller;
    private Intent taskIntent;

    TaskScreen() throws Exception {
        System.setProperty("api.url", server.start());
    }

    void stop() {
        server.stop();
        System.clearProperty("api.url");
    }

    /** Moves a task on the server (as an earlier visit to the task screen would have). */
    void onServer(String jobId, TaskStatus... statuses) {
        for (TaskStatus status : statuses) {
            Map<String, String> params = new HashMap<>();
            params.put("access_token", TOKEN);
            params.put("job_id", jobId);
            params.put("job_status", String.valueOf(status.value));
            assertEquals(200, server.getStore().call("changeJobStatus", params, Collections.emptyMap()).get("status").getAsInt());
        }
    }

    JsonObject task(String jobId) {
        return server.getStore().getTask(jobId);
    }

    TaskStatus status(String jobId) {
        return TaskStatus.getTaskStatusByValue(task(jobId).get("job_status").getAsInt());
    }

    /** The task's last history entry on the server. */
    JsonObject lastHistory(String jobId) {
        int size = task(jobId).getAsJsonArray("task_history").size();
        return task(jobId).getAsJsonArray("task_history").get(size - 1).getAsJsonObject();
    }

    /**
     * Whether the open task's own history has an entry with that description: the app writes it
     * when the server's answer arrives, after the server has stored it.
     */
    boolean answered(String description) {
        for (TaskHistory entry : activity.getCurrentTask().getTask_history()) {
            if (description.equals(entry.getDescription())) return true;
        }
        return false;
    }

    /** Whether the task's history on the server has an entry with that description. */
    boolean hasHistory(String jobId, String description) {
        for (JsonElement e : task(jobId).getAsJsonArray("task_history")) {
            if (e.getAsJsonObject().get("description").getAsString().equals(description)) return true;
        }
        return false;
    }

    int historyCount(String jobId, String type) {
        int count = 0;
        for (JsonElement e : task(jobId).getAsJsonArray("task_history")) {
            if (e.getAsJsonObject().get("type").getAsString().equals(type)) count++;
        }
        return count;
    }

    /** From the app's start to the task screen: launcher, Home's list, a tap on the task's card. */
    TaskActivity open(String jobId) {
        Prefs.with(RuntimeEnvironment.getApplication()).save(Keys.LOGIN_STATUS, true);
        Dependencies.saveAccessToken(RuntimeEnvironment.getApplication(), TOKEN);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final Intent[] next = new Intent[1];
        idleUntil("Home", () -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        home = Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
        View row = card(task(jobId).get("customer_username").getAsString());
        row.findViewById(R.id.rlTask).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(507, started.requestCode);
        assertEquals(jobId, ((Task) started.intent.getParcelableExtra(Task.class.getName())).getJob_id());
        taskIntent = started.intent;
        controller = Robolectric.buildActivity(TaskActivity.class, taskIntent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** The card of the customer's task in Home's list (after the list has loaded). */
    View card(String customer) {
        RecyclerView tasks = home.findViewById(R.id.rvTasks);
        View[] row = new View[1];
        idleUntil("the card of " + customer, () -> {
            layout(home.getWindow().getDecorView());
            for (int i = 0; i < tasks.getChildCount(); i++) {
                if (customer.equals(text(tasks.getChildAt(i), R.id.tvCustomerName))) row[0] = tasks.getChildAt(i);
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** The task screen's back button: the screen closes and Home gets its result. */
    void leave() {
        tap(R.id.rlBack);
        handBackToHome();
    }

    /** Hands the closed task screen's result to Home, as the system does. */
    void handBackToHome() {
        assertTrue("the task screen closed", activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(home).receiveResult(taskIntent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** A view of the fragment (fragments share ids such as rlParent and tvTaskAddress). */
    static <T extends View> T in(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    void tap(int id) {
        tap(activity.findViewById(id));
    }

    public static void tap(View view) {
        assertTrue("tapped view is shown", view.isShown());
        view.performClick();
        idle();
    }

    /** Taps a view of the latest dialog (its button ids: btnPositive, btnNegative). */
    static void tapInDialog(int id) {
        tap(ShadowDialog.getLatestDialog().findViewById(id));
    }

    /** Picks an item of the popup menu that is showing (the row menu of notes and barcodes). */
    static void pickFromMenu(String title) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView list = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The subtitle in the task screen's header. */
    String title() {
        return text(activity.getWindow().getDecorView(), R.id.tvTitle);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Drags the slider's thumb from its resting end to the other end and lets go. */
    void slide(SeekBar bar) {
        layout(activity.getWindow().getDecorView());
        boolean fromLeft = bar.getProgress() == 0;
        float left = bar.getPaddingLeft(), right = bar.getWidth() - bar.getPaddingRight(), y = bar.getHeight() / 2f;
        float from = fromLeft ? left : right, to = fromLeft ? right : left;
        long time = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {from, (from + to) / 2, to, to};
        for (int i = 0; i < actions.length; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, actions[i], xs[i], y, 0));
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles the main looper until the condition holds (the server's answers arrive on it). */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether a text view in the screen (a snackbar's too) or in the latest dialog shows the text. */
    boolean shows(String text) {
        return shows(activity.getWindow().getDecorView(), text)
                || (dialog() != null && dialog().isShowing() && shows(dialog().getWindow().getDecorView(), text));
    }

    public static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view.isShown();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }
}
