/*
 * Checks sign-in on LoginFragment and LoginDataParser through Robolectric, against the ApiServer
 * that LauncherDriver starts for each test. Most tests start on the sign-in screen, type the
 * store's seeded credentials and wait with signIn until the launcher starts an activity or shows a
 * dialog. They then read the result from several places: the intent started next, its extras, the
 * saved Prefs, the token in the store, and the state of the dialog and buttons. Other tests change
 * the store's data before signing in, such as the popup or a job's status, to steer which screen
 * the login answer opens.
 */
package com.bellalia.launcher;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bellalia.HomeActivity;
import com.bellalia.LauncherActivity;
import com.bellalia.R;
import com.bellalia.activities.TaxiActivity;
import com.bellalia.appdata.Dependencies;
import com.bellalia.appdata.LoginDataParser;
import com.bellalia.model.FleetInfo;
import com.bellalia.model.LoginData;
import com.bellalia.model.Task;
import com.bellalia.utility.Font;
import com.bellalia.utility.Prefs;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static com.bellalia.launcher.LauncherDriver.click;
import static com.bellalia.launcher.LauncherDriver.dialog;
import static com.bellalia.launcher.LauncherDriver.dialogText;
import static com.bellalia.launcher.LauncherDriver.next;
import static com.bellalia.launcher.LauncherDriver.pass;
import static com.bellalia.launcher.LauncherDriver.signIn;
import static com.bellalia.launcher.LauncherDriver.startOnSignIn;
import static com.bellalia.launcher.LauncherDriver.started;
import static com.bellalia.launcher.LauncherDriver.type;
import static com.bellalia.launcher.LauncherDriver.until;
import static com.bellalia.launcher.LauncherDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign in with email and password (LoginFragment, LauncherActivity, LoginDataParser) against the
 * API stand-in, and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Fresh driver per test, so changes to the store's popup or jobs do not leak into other tests.
     */
    private LauncherDriver driver;
    private String email, password;

    @Before
    public void setUp() throws Exception {
        driver = new LauncherDriver();
        // Credentials come from the store's account, so the server accepts them.
        JsonObject account = driver.server.getStore().getAccount();
        email = account.get("email").getAsString();
        password = account.get("password").getAsString();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void signInSavesTheSessionAndOpensHome() {
        LauncherActivity launcher = startOnSignIn();
        // signIn returns once an activity is started or a dialog shows, so the checks below read a
        // finished answer.
        signIn(launcher, email, password);

        // Peeks at Home's intent; its FleetInfo extra carries the signed-in email.
        Intent home = next(launcher);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(email, home.<FleetInfo>getParcelableExtra(FleetInfo.class.getName()).getEmail());
        // The saved access token must be one the store issued, and login_status must be saved as
        // true.
        assertTrue(driver.server.getStore().isValidToken(Dependencies.getAccessToken(launcher)));
        assertTrue(Prefs.with(launcher).getBoolean("login_status", false));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void doneOnThePasswordWhileSigningInSignsInOnce() {
        LauncherActivity launcher = startOnSignIn();
        type(launcher, R.id.etEmail, email);
        type(launcher, R.id.etPassword, password);
        click(launcher, R.id.btnSignIn);
        ((EditText) view(launcher, R.id.etPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        // started waits for and consumes the first start; 500 ms later nothing else may be queued.
        assertEquals(HomeActivity.class.getName(), started(launcher).getComponent().getClassName());
        pass(500);
        assertNull(next(launcher));
    }

    @Test
    public void theServerLabelTakesTheLightFont() {
        LauncherActivity launcher = startOnSignIn();
        // Typeface is compared by equality with the light font from Font.
        assertEquals(Font.getLight(launcher), ((TextView) view(launcher, R.id.tvServerName)).getTypeface());
    }

    @Test
    public void emptyFieldsShowTheirErrorsAndSendNothing() {
        LauncherActivity launcher = startOnSignIn();
        // With the email empty the username error shows first; once the email is set, the
        // still-empty password gets its own error.
        type(launcher, R.id.etEmail, "");
        click(launcher, R.id.btnSignIn);
        assertEquals(launcher.getString(R.string.please_enter_username_text),
                ((EditText) view(launcher, R.id.etEmail)).getError().toString());

        type(launcher, R.id.etEmail, email);
        click(launcher, R.id.btnSignIn);
        assertEquals(launcher.getString(R.string.please_enter_password_text),
                ((EditText) view(launcher, R.id.etPassword)).getError().toString());
        // The button keeps its sign-in text and no activity starts, showing that no request went
        // out.
        assertEquals(launcher.getString(R.string.sign_in), ((Button) view(launcher, R.id.btnSignIn)).getText().toString());
        assertNull(next(launcher));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageUnlocksAndRetriesWithTheFields() {
        LauncherActivity launcher = startOnSignIn();
        // A wrong password leaves the user on sign-in and shows the server's own message text in
        // the dialog.
        signIn(launcher, email, "not-the-password");

        assertNull(next(launcher));
        assertEquals("The password is incorrect", dialogText(R.id.tvMessage));
        Button btnSignIn = view(launcher, R.id.btnSignIn);
        // After the failure the button is clickable again with its text restored, and forgot
        // password is visible.
        assertTrue(btnSignIn.isClickable());
        assertEquals(launcher.getString(R.string.sign_in), btnSignIn.getText().toString());
        assertEquals(View.VISIBLE, view(launcher, R.id.btnForgotPassword).getVisibility());

        // Retry (purpose 605) signs in again with what the fields hold now.
        type(launcher, R.id.etPassword, password);
        // The retry uses the corrected password typed while the dialog was open, and Home follows.
        dialog().findViewById(R.id.btnPositive).performClick();
        until(() -> next(launcher) != null);
        assertEquals(HomeActivity.class.getName(), next(launcher).getComponent().getClassName());
    }

    @Test
    public void aLoginAnswerWithoutAFleetOrATokenLeavesTheUserSignedOut() throws Exception {
        LauncherActivity launcher = startOnSignIn();
        // fleet_info is an empty array here, and the second parser call gets one fleet with no
        // fields; login_status stays false after both.
        new LoginDataParser(launcher).parseLoginData(new JSONObject("{\"data\": {\"fleet_info\": [], \"popup\": {}}}"));
        assertFalse(Prefs.with(launcher).getBoolean("login_status", false));
        new LoginDataParser(launcher).parseLoginData2(new Gson().fromJson("{\"fleet_info\": [{}], \"popup\": {}}", LoginData.class));
        assertFalse(Prefs.with(launcher).getBoolean("login_status", false));
        // Neither parser call may start an activity.
        assertNull(next(launcher));
    }

    @Test
    public void forcedUpdatePopupBlocksTheWayToHome() {
        // The store's popup is set before sign-in, so the login answer carries it; is_force is the
        // value under test.
        driver.server.getStore().setPopup(new JsonParser().parse("{\"title\": \"Update\", \"text\": \"A new version is out\","
                + " \"app_url\": \"https://example.com/app\", \"is_force\": \"1\"}").getAsJsonObject());
        LauncherActivity launcher = startOnSignIn();
        signIn(launcher, email, password);

        // Instead of Home, the popup's text shows in the dialog.
        assertEquals("A new version is out", dialogText(R.id.tvMessage));
        dialog().findViewById(R.id.btnPositive).performClick();
        // getNextStartedActivity consumes the browser intent, so the check after it proves no Home
        // was queued behind it.
        Intent browser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/app", browser.getDataString());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // The launcher stays open, so a forced popup blocks the way on.
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void rideInProgressOpensTheTaxiScreen() {
        Map<String, String> start = new HashMap<>();
        start.put("access_token", "seed-agent-token");
        start.put("job_id", "105");
        start.put("job_status", "1");
        // Changes job 105's status in the store with the seed agent's token before sign-in; the
        // empty map is passed as the call's second argument.
        driver.server.getStore().call("changeJobStatus", start, new HashMap<>());
        LauncherActivity launcher = startOnSignIn();
        signIn(launcher, email, password);

        Intent taxi = next(launcher);
        assertEquals(TaxiActivity.class.getName(), taxi.getComponent().getClassName());
        // The login answer opens TaxiActivity with job 105 as its Task extra.
        assertEquals("105", taxi.<Task>getParcelableExtra(Task.class.getName()).getJob_id());
    }
}
