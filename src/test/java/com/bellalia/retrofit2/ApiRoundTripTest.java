package com.bellalia.retrofit2;

import android.app.Activity;
import android.os.Looper;

import com.bellalia.appdata.Codes;
import com.bellalia.appdata.Constants;
import com.bellalia.model.FleetInfo;
import com.bellalia.model.LoginData;
import com.bellalia.model.Task;
import com.bellalia.server.ApiServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's RestClient against the API stand-in: sign in, today's tasks, a status change, and the
 * server's error statuses reaching ResponseResolver.failure.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRoundTripTest {

    private ApiServer server;
    private Activity activity;
    private String email, password;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer();
        System.setProperty("api.url", server.start());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JsonObject account = server.getStore().getAccount();
        email = account.get("email").getAsString();
        password = account.get("password").getAsString();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("api.url");
    }

    @Test
    public void signInThenTodaysTasksThenStatusChange() throws Exception {
        Object login = send(RestClient.getApiInterface(activity).fleetLogin(new CommonParams.Builder()
                .add("email", email).add("password", password).add("device_token", "token")
                .add("device_type", 134).add("timezone", 330).build().getMap()));
        FleetInfo fleetInfo = ((CommonResponse) login).toResponseModel(LoginData.class).getFleetInfo().get(0);
        String token = fleetInfo.getAccess_token();
        assertTrue(server.getStore().isValidToken(token));

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        CommonResponse list = (CommonResponse) send(RestClient.getApiInterface(activity).viewTaskForDate(
                new CommonParams.Builder().add("access_token", token).add("date", today).build().getMap()));
        Task[] tasks = list.toResponseModel(Task[].class);
        assertTrue(tasks.length > 1);
        assertEquals(tasks.length - 1, list.toResponsePolyline(String[].class).length);
        Task assigned = null;
        for (Task task : tasks) {
            if (task.getTaskStatus() == Constants.TaskStatus.ASSIGNED && !task.hasPickup()) assigned = task;
        }
        assertNotNull(assigned);

        int accepted = Constants.TaskStatus.ACCEPTED.value;
        Object change = send(RestClient.getApiInterface(activity).changeJobStatus(new CommonParams.Builder()
                .add("access_token", token).add("job_status", accepted).add("job_id", assigned.getJob_id())
                .add("reason", null).add("lat", 30.7).add("lng", 76.8).build().getMap()));
        assertTrue(change instanceof CommonResponse);

        JsonObject stored = server.getStore().getTask(assigned.getJob_id());
        assertEquals(String.valueOf(accepted), stored.get("job_status").getAsString());
        JsonArray history = stored.getAsJsonArray("task_history");
        assertEquals("state_changed", history.get(history.size() - 1).getAsJsonObject().get("type").getAsString());
    }

    @Test
    public void wrongPasswordGetsTheServersMessage() throws Exception {
        Object answer = send(RestClient.getApiInterface(activity).fleetLogin(new CommonParams.Builder()
                .add("email", email).add("password", password + "x").build().getMap()));
        APIError error = (APIError) answer;
        assertEquals(Codes.StatusCode.SHOW_ERROR_MESSAGE.getStatusCode(), error.getStatusCode());
        assertFalse(error.getMessage().isEmpty());
    }

    @Test
    public void unknownTokenIsAnInvalidAccessToken() throws Exception {
        Object answer = send(RestClient.getApiInterface(activity).viewTaskForDate(new CommonParams.Builder()
                .add("access_token", "not-a-token").add("date", "2020-01-01").build().getMap()));
        assertEquals(Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode(), ((APIError) answer).getStatusCode());
    }

    /**
     * Enqueues the call and idles the main looper until the resolver has answered (on the main
     * thread): the CommonResponse of success, or the APIError of failure.
     */
    private Object send(Call<CommonResponse> call) throws InterruptedException {
        final Object[] answer = new Object[1];
        final Thread[] thread = new Thread[1];
        call.enqueue(new ResponseResolver<CommonResponse>(activity, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                thread[0] = Thread.currentThread();
                answer[0] = commonResponse;
            }

            @Override
            public void failure(APIError error) {
                thread[0] = Thread.currentThread();
                answer[0] = error;
            }
        });
        long deadline = System.currentTimeMillis() + 10000;
        while (answer[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no answer from the server", answer[0]);
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
        return answer[0];
    }
}
