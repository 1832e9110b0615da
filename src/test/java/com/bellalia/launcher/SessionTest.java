/*
 * Checks that the session survives restarts and ends at log out or when the server rejects its
 * token, using LauncherDriver's launches, clock and waits against its ApiServer. A restart is a
 * fresh LauncherActivity built from the manifest's launch intent, which shares the app's Prefs
 * with earlier launches. started consumes each Home or launcher intent as it is checked, because
 * the started list is shared across the app and a peek would return an earlier step's intent.
 * Validity of the token is read from the server's store, so the tests can show that log out ends
 * the session on the server as well.
 */
package com.bellalia.launcher;

import android.content.Intent;

import com.bellalia.HomeActivity;
import com.bellalia.LauncherActivity;
import com.bellalia.R;
import com.bellalia.activities.ProfileActivity;
import com.bellalia.appdata.Dependencies;
import com.bellalia.fragment.launcher.LoginFragment;
import com.bellalia.model.FleetInfo;
import com.bellalia.utility.Prefs;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.bellalia.launcher.LauncherDriver.click;
import static com.bellalia.launcher.LauncherDriver.dialog;
import static com.bellalia.launcher.LauncherDriver.launchIntent;
import static com.bellalia.launcher.LauncherDriver.pass;
import static com.bellalia.launcher.LauncherDriver.screen;
import static com.bellalia.launcher.LauncherDriver.signIn;
import static com.bellalia.launcher.LauncherDriver.start;
import static com.bellalia.launcher.LauncherDriver.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The session across starts: a signed-in user comes back to Home without typing, log out leads
 * back to sign-in, and a session the server no longer knows ends at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Built and stopped around each test, so every test starts with the store's seeded account and
     * no issued tokens.
     */
    private LauncherDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new LauncherDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void restartReachesHomeAndLogOutReturnsToSignIn() {
        JsonObject account = driver.server.getStore().getAccount();
        // A plain launch shows a splash first; 2000 ms runs past it, tvAction opens sign-in, and
        // 1000 ms lets that screen settle.
        LauncherActivity first = start(launchIntent());
        pass(2000);
        click(first, R.id.tvAction);
        pass(1000);
        signIn(first, account.get("email").getAsString(), account.get("password").getAsString());
        // The token is read before the Home intent is consumed, so it can be checked on the server
        // after the restart and after log out.
        String token = Dependencies.getAccessToken(first);
        // Consumes the first Home intent so that the wait after the restart can be met only by the
        // new launcher's start.
        started(first);

        LauncherActivity again = start(launchIntent());
        pass(2000);
        // The second launch reaches Home with nothing typed, and the store still accepts the first
        // token.
        Intent home = started(again);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(driver.server.getStore().isValidToken(token));

        // Profile is built with the FleetInfo that the launcher passed to Home, the same extra
        // Home receives.
        FleetInfo fleetInfo = home.getParcelableExtra(FleetInfo.class.getName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra(FleetInfo.class.getName(), fleetInfo)).setup().get();
        click(profile, R.id.rlLogout);
        // Confirming the log out dialog starts the launcher and invalidates the token on the
        // server.
        dialog().findViewById(R.id.btnPositive).performClick();
        Intent loggedOut = started(profile);
        assertEquals(LauncherActivity.class.getName(), loggedOut.getComponent().getClassName());
        assertFalse(driver.server.getStore().isValidToken(token));

        // The log out intent shows LoginFragment at once, and a later plain launch still stays on
        // sign-in after 2000 ms, so the signed-out state is kept.
        LauncherActivity signInScreen = start(loggedOut);
        assertTrue(screen(signInScreen) instanceof LoginFragment);
        LauncherActivity nextStart = start(launchIntent());
        pass(2000);
        assertTrue(screen(nextStart) instanceof LoginFragment);
    }

    @Test
    public void sessionUnknownToTheServerEndsAtTheStart() {
        Prefs prefs = Prefs.with(RuntimeEnvironment.getApplication());
        // Prefs are seeded as signed in with a token the store never issued.
        prefs.save("login_status", true);
        prefs.save("access_token", "stale-token");
        LauncherActivity launcher = start(launchIntent());
        pass(2000);
        Intent intent = started(launcher);
        // The launcher restarts itself with manual_logout set and clears the stored token to an
        // empty string.
        assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("manual_logout", false));
        assertEquals("", Dependencies.getAccessToken(launcher));
    }
}
