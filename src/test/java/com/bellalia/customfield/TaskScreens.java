/*
 * Drives the task screen end to end for the custom field tests. start points the app's API address
 * (the "api.url" system property) at a local ApiServer and reads the agent's access token from its
 * store, and the other calls reuse that token. openTask saves the login, runs the launcher,
 * follows its Intent into Home and taps each card until the started TaskActivity carries the
 * wanted job id. setStatus and storeValue change a task through the app's REST client or the store
 * directly, while the remaining helpers read back what the screen and the server hold. start must
 * run before any other call, and stop after.
 */
package com.bellalia.customfield;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellalia.HomeActivity;
import com.bellalia.LauncherActivity;
import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.appdata.Keys;
import com.bellalia.model.CustomField;
import com.bellalia.model.Task;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.server.ApiServer;
import com.bellalia.utility.Prefs;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

import static com.bellalia.task.TaskScreen.idleUntil;
import static com.bellalia.task.TaskScreen.layout;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper of the custom field tests: the API stand-in, the agent signed in (token saved as
 * LoginDataParser saves it, so the launcher signs in again and opens Home), a seed task put into
 * a status through the API, and the task opened from Home's list.
 */
class TaskScreens {

    /**
     * Tests read this server's store directly to check values; it runs only between start and
     * stop.
     */
    final ApiServer server = new ApiServer();
    /**
     * Access token of the agent account, read in start; it is null until then, so setStatus,
     * openTask and storeValue depend on start having run first.
     */
    private String token;

    void start() throws Exception {
        // The address that server.start() returns is published in api.url for the code under test,
        // so the app's requests reach this server.
        System.setProperty("api.url", server.start());
        // The token comes from the account's fleet_info object, and openTask saves the same value
        // for the app, so test calls and app calls act as one agent.
        token = server.getStore().getAccount().getAsJsonObject("fleet_info").get("access_token").getAsString();
    }

    void stop() {
        server.stop();
        // Cleared after the server stops, so a later test does not pick up the address of a server
        // that is gone.
        System.clearProperty("api.url");
    }

    /**
     * Changes the task's status on the server (as the task screen's changeJobStatus does).
     */
    void setStatus(String jobId, Constants.TaskStatus status) throws Exception {
        // The call goes through the app's own RestClient with a synchronous execute(), so the
        // status is set on the server before this method returns. The assertion reads the status
        // field of the response body, not the HTTP code.
        Response<CommonResponse> answer = RestClient.getApiInterface(RuntimeEnvironment.getApplication())
                .changeJobStatus(new CommonParams.Builder().add("access_token", token).add("job_id", jobId)
                        .add("job_status", status.value).build().getMap()).execute();
        assertEquals(200, answer.body().getStatus());
    }

    /**
     * From the app's start to the task screen: launcher, Home's list, a tap on the task's card.
     */
    TaskActivity openTask(String jobId) {
        // Saved before the launcher is built, so the launcher finds the agent signed in when it
        // starts.
        Prefs.with(RuntimeEnvironment.getApplication()).save(Keys.LOGIN_STATUS, true);
        Dependencies.saveAccessToken(RuntimeEnvironment.getApplication(), token);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Advances the main looper clock by two seconds before polling, so timed work the launcher
        // posts can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final Intent[] next = new Intent[1];
        // The one-element array carries the Intent out of the lambda, because a lambda may only
        // capture effectively final locals.
        idleUntil("Home", () -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        // Home is built from the launcher's own Intent, so it receives whatever extras the
        // launcher put in.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
        RecyclerView tasks = home.findViewById(R.id.rvTasks);
        // The list is filled after setup, so without this wait the loop below could see a missing
        // adapter or zero items.
        idleUntil("the day's tasks", () -> tasks.getAdapter() != null && tasks.getAdapter().getItemCount() > 0);
        for (int i = 0; i < tasks.getAdapter().getItemCount(); i++) {
            // Scrolling and then laying out binds a holder at position i.
            // findViewHolderForAdapterPosition returns null for a position that has no bound
            // holder.
            tasks.scrollToPosition(i);
            layout(tasks);
            tasks.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.rlTask).performClick();
            // getNextStartedActivity takes the Intent off the queue, so each pass reads the
            // activity that this card's tap started.
            Intent intent = shadowOf(home).getNextStartedActivity();
            Task task = intent.getParcelableExtra(Task.class.getName());
            // Cards for other jobs are skipped, and so is an Intent with no Task. For example,
            // with cards 101 and 102, opening 102 taps 101 first, drops that Intent, and builds
            // TaskActivity from the second Intent.
            if (task != null && jobId.equals(task.getJob_id())) {
                TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
                // Runs the work posted while the task screen was set up, so its custom field rows
                // exist when the activity is returned.
                shadowOf(Looper.getMainLooper()).idle();
                return activity;
            }
        }
        // Reached when every card has been tapped and none carried the job id.
        throw new AssertionError("No card for task " + jobId);
    }

    /**
     * The custom field row that the task's details show under the field's display name.
     */
    static View row(TaskActivity activity, String label) {
        // The label is first resolved to the field's display name in the task model. A row then
        // matches when its title starts with that name, so a title with extra text after the name
        // still counts. If two names share a prefix, the first such row wins.
        ViewGroup fields = activity.findViewById(R.id.llCustomFields);
        // Fails at once if the container is not shown, before any row is searched.
        assertEquals(View.VISIBLE, fields.getVisibility());
        String name = field(activity, label).getDisplayName();
        for (int i = 0; i < fields.getChildCount(); i++) {
            TextView title = fields.getChildAt(i).findViewById(R.id.tvCustomFieldLabel);
            if (title.getText().toString().startsWith(name)) {
                return fields.getChildAt(i);
            }
        }
        throw new AssertionError("No row for custom field " + label);
    }

    /**
     * Searches the activity's current Task, so after a save it shows what the screen holds in
     * memory, not the server. The first field whose label matches exactly is returned.
     */
    static CustomField field(TaskActivity activity, String label) {
        for (CustomField field : activity.getCurrentTask().getFields().getCustom_field()) {
            if (field.getLabel().equals(label)) {
                return field;
            }
        }
        throw new AssertionError("No custom field " + label);
    }

    /**
     * The field's fleet_data on the server.
     */
    String serverValue(String jobId, String label) {
        // Reads the stored task JSON straight from the server's store rather than through the API,
        // so it shows the value the server holds at this moment.
        for (JsonElement e : server.getStore().getTask(jobId).getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            JsonObject field = e.getAsJsonObject();
            if (field.get("label").getAsString().equals(label)) {
                // The tests compare this string with "" for a field that was never saved.
                return field.get("fleet_data").getAsString();
            }
        }
        throw new AssertionError("No custom field " + label + " on the server");
    }

    /**
     * Stores the field's value on the server (as updateCustomFields does for the app).
     */
    void storeValue(String jobId, String label, String value) {
        // Calls the store's updateCustomFields handler directly with the app's parameter names,
        // skipping HTTP and the app. No files are sent, hence the empty map.
        Map<String, String> params = new HashMap<>();
        params.put("access_token", token);
        params.put("job_id", jobId);
        params.put("custom_field_label", label);
        params.put("data", value);
        // The handler's JSON reply must carry status 200, or the test fails here.
        assertEquals(200, server.getStore().call("updateCustomFields", params, Collections.emptyMap()).get("status").getAsInt());
    }

    /**
     * Whether a text view in the window (a snackbar's too) shows the text.
     */
    static boolean shows(Activity activity, String text) {
        // Idles the main looper first, so pending UI posts such as showing a snackbar have
        // happened before the search.
        shadowOf(Looper.getMainLooper()).idle();
        // Starting from the decor view also covers views outside the content layout.
        return shows(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search that stops at the first TextView whose whole text equals the given one;
     * an EditText counts too, being a subclass. Partial matches do not count, and visibility is
     * not checked.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
