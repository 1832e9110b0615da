/*
 * Checks AppManager's caching decision and its sign-out under Robolectric, using the application
 * context for caching and a set-up activity for the sign-out. Connectivity is faked by replacing
 * the ConnectivityManager's active network. Each caching test sets the caching flag itself before
 * asserting, so the results do not depend on the order the tests run in. The sign-out test seeds
 * the saved token, fleet id, login flag and fleet status. It then checks that each of these is
 * cleared and that the activity finishes and opens the launcher.
 */
package com.bellalia.appdata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bellalia.utility.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Caching (the cache is used only when caching is on and the network is missing) and the end of a
 * session.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    private final AppManager appManager = AppManager.getInstance();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Offline is modeled as no active network at all (null), and online as a connected Wi-Fi
     * NetworkInfo, which the shadow then reports to any code that asks the ConnectivityManager.
     */
    private void setOnline(boolean online) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    @Test
    public void cachingIsRequiredOnlyWhenEnabledAndOffline() {
        appManager.setCaching(context, true);
        setOnline(true);
        // With caching on, being online means the cache is not required; going offline flips the
        // answer to true.
        assertFalse(appManager.isCachingRequired(context));
        setOnline(false);
        assertTrue(appManager.isCachingRequired(context));

        // Turning caching off gives false even though the network is still the offline one set
        // just above.
        appManager.setCaching(context, false);
        assertFalse(appManager.isCachingRequired(context));
    }

    @Test
    public void cachingIsRequiredOnlyForNetworkErrors() {
        // This overload decides from a status code instead of the network state: only the
        // network-error code asks for the cache.
        int networkError = Codes.StatusCode.NETWORK_ERROR.getStatusCode();
        appManager.setCaching(context, true);
        assertTrue(appManager.isCachingRequired(context, networkError));
        assertFalse(appManager.isCachingRequired(context, Codes.StatusCode.SHOW_ERROR_MESSAGE.getStatusCode()));
        // 500, a server error, is not the network-error code, so it gets no cache.
        assertFalse(appManager.isCachingRequired(context, 500));

        appManager.setCaching(context, false);
        assertFalse(appManager.isCachingRequired(context, networkError));
    }

    @Test
    public void invalidateSessionForgetsTheSessionAndOpensSignIn() {
        // A real, set-up activity is needed so that its finishing and the next started activity
        // can be read from its shadow.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Seeds each piece of session state that the assertions below expect to be wiped.
        Dependencies.saveAccessToken(activity, "token");
        Dependencies.saveFleetId(activity, "12");
        Prefs.with(activity).save("login_status", true);
        appManager.setFleetStatus(activity, true);

        appManager.invalidateSession(activity, false);

        // Cleared values read back as empty strings, not null.
        assertEquals("", Dependencies.getAccessToken(activity));
        assertEquals("", Dependencies.getFleetId(activity));
        // The default here is true, so this passes only if login_status is stored as false; a
        // removed key would return the default and fail.
        assertFalse(Prefs.with(activity).getBoolean("login_status", true));
        assertFalse(appManager.getFleetStatus(activity));
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.bellalia.LauncherActivity", next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("manual_logout", false));
        // FLAG_ACTIVITY_CLEAR_TASK makes the launcher start in a fresh task, dropping the screens
        // of the ended session.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
