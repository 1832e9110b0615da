/*
 * Covers the business side of the launcher: the business buttons stay hidden on sign-in, and
 * AdminSignInActivity and AdminSignUpActivity are started directly. A successful sign-in or
 * sign-up must send the app back to LauncherActivity with manual_logout set and open the dashboard
 * in the browser with the account's access token. Sign-up checks its fields in order before
 * sending, presets the country spinner, and two Done presses in a row must yield one sign-up event
 * and one dashboard. Each test gets a fresh LauncherDriver, whose server is stopped in tearDown.
 */
package com.bellalia.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.bellalia.AdminSignUpActivity;
import com.bellalia.LauncherActivity;
import com.bellalia.R;
import com.bellalia.activities.AdminSignInActivity;
import com.bellalia.retrofit2.RestClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static com.bellalia.launcher.LauncherDriver.click;
import static com.bellalia.launcher.LauncherDriver.next;
import static com.bellalia.launcher.LauncherDriver.pass;
import static com.bellalia.launcher.LauncherDriver.startOnSignIn;
import static com.bellalia.launcher.LauncherDriver.type;
import static com.bellalia.launcher.LauncherDriver.until;
import static com.bellalia.launcher.LauncherDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Business sign-in and sign-up: hidden on the sign-in screen, working when started, handing the
 * dashboard address to the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessAccountsTest {

    private LauncherDriver driver;

    @Before
    public void setUp() throws Exception {
        // driver.server gives the tests the server's store for direct calls.
        driver = new LauncherDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void businessButtonsStayHiddenOnSignIn() {
        LauncherActivity launcher = startOnSignIn();
        assertEquals(View.GONE, view(launcher, R.id.linearBusinessButtons).getVisibility());
        assertEquals(View.GONE, view(launcher, R.id.tvBusinessUsersMessage).getVisibility());
    }

    @Test
    public void businessSignInOpensTheDashboard() {
        AdminSignInActivity admin = Robolectric.buildActivity(AdminSignInActivity.class).setup().get();
        type(admin, R.id.etEmail, "admin@bellalia.test");
        type(admin, R.id.etPassword, "admin123");
        click(admin, R.id.btnSignIn);
        until(() -> next(admin) != null);

        // The dashboard address for the seed admin must end with seed-admin-token.
        assertBackOnSignInAndDashboardOpened(admin, "seed-admin-token");
    }

    @Test
    public void businessSignUpCreatesTheAccountAndOpensTheDashboard() {
        AdminSignUpActivity signUp = fillSignUp("612345678", "secret1");
        click(signUp, R.id.btnSignUp);
        until(() -> next(signUp) != null);

        Map<String, String> login = new HashMap<>();
        login.put("email", "new@bellalia.test");
        login.put("password", "secret1");
        // Logs in with the new account's email and password to read the token the server issued,
        // which the dashboard address must end with.
        String token = driver.server.getStore().call("userLogin", login, new HashMap<>())
                .getAsJsonObject("data").get("access_token").getAsString();
        assertBackOnSignInAndDashboardOpened(signUp, token);
    }

    @Test
    public void signUpChecksItsFieldsBeforeSending() {
        AdminSignUpActivity signUp = fillSignUp("12", "secret1");
        type(signUp, R.id.etFirstName, "");
        click(signUp, R.id.btnSignUp);
        // Fields are checked one error per tap: an empty first name, then the two-digit phone,
        // then the five-letter password; after all three, next(signUp) must still be null.
        assertEquals(signUp.getString(R.string.required), error(signUp, R.id.etFirstName));

        type(signUp, R.id.etFirstName, "Nina");
        click(signUp, R.id.btnSignUp);
        assertEquals(signUp.getString(R.string.invalid_phone_number), error(signUp, R.id.etPhone));

        type(signUp, R.id.etPhone, "612345678");
        type(signUp, R.id.etPassword, "short");
        click(signUp, R.id.btnSignUp);
        assertEquals(signUp.getString(R.string.password_too_short), error(signUp, R.id.etPassword));
        pass(500);
        assertNull(next(signUp));
    }

    @Test
    public void signUpPresetsTheFirstCountryOfTheList() {
        ActivityController<AdminSignUpActivity> controller = Robolectric.buildActivity(AdminSignUpActivity.class);
        // The country ISO is set on the TelephonyManager before setup() runs onCreate; the spinner
        // is then expected at position 1, the first entry of the list.
        shadowOf((TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("ar");
        assertEquals(1, ((Spinner) view(controller.setup().get(), R.id.spnCode)).getSelectedItemPosition());
    }

    @Test
    public void doneAgainWhileSigningUpSendsNothing() {
        AdminSignUpActivity signUp = fillSignUp("612345678", "secret1");
        pressDoneTwice(signUp);
        int sent = 0;
        // Two Done presses in a row must log signup_completed under the Analytics tag just once.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.equals("signup_completed")) sent++;
        }
        assertEquals(1, sent);
    }

    @Test
    public void doneAgainWhileSigningInSendsNothing() throws Exception {
        AdminSignInActivity admin = Robolectric.buildActivity(AdminSignInActivity.class).setup().get();
        type(admin, R.id.etEmail, "admin@bellalia.test");
        type(admin, R.id.etPassword, "admin123");
        pressDoneTwice(admin);
        until(() -> next(admin) != null);
        // The server answers one request at a time, so a second sign-in sent with the first is
        // answered before a later one.
        Map<String, String> login = new HashMap<>();
        login.put("email", "admin@bellalia.test");
        login.put("password", "admin123");
        RestClient.getApiInterface(admin).userLogin(login).execute();
        pass(100);
        int dashboards = 0;
        // Drains every started intent and counts only browser views; one dashboard means the
        // second Done opened none of its own.
        for (Intent intent; (intent = shadowOf(admin).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) dashboards++;
        }
        assertEquals(1, dashboards);
    }

    /**
     * Sends Done twice from the password field without waiting in between, so the second press
     * comes while the first request is still pending.
     */
    private static void pressDoneTwice(Activity activity) {
        EditText password = view(activity, R.id.etPassword);
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private AdminSignUpActivity fillSignUp(String phone, String password) {
        AdminSignUpActivity signUp = Robolectric.buildActivity(AdminSignUpActivity.class).setup().get();
        String[] codes = signUp.getResources().getStringArray(R.array.arr_country_codes);
        ((Spinner) view(signUp, R.id.spnCode)).setSelection(Arrays.asList(codes).indexOf("31,NL") + 1);
        type(signUp, R.id.etFirstName, "Nina");
        type(signUp, R.id.etLastName, "Visser");
        type(signUp, R.id.etPhone, phone);
        type(signUp, R.id.etEmail, "new@bellalia.test");
        type(signUp, R.id.etPassword, password);
        return signUp;
    }

    private static String error(Activity activity, int id) {
        // getError() is null when a field has no error, and toString() then throws, failing the
        // test.
        return ((EditText) view(activity, id)).getError().toString();
    }

    private static void assertBackOnSignInAndDashboardOpened(Activity activity, String token) {
        Intent launcher = null, browser = null;
        // Keeps the last ACTION_VIEW intent as the browser and the last other intent as the
        // launcher; if either was never started, the null fails the test.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) browser = intent;
            else launcher = intent;
        }
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(launcher.getBooleanExtra("manual_logout", false));
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("https://")
                && browser.getDataString().endsWith("access_token=" + token));
    }
}
