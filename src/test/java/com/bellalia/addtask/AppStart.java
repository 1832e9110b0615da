package com.bellalia.addtask;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bellalia.HomeActivity;
import com.bellalia.LauncherActivity;
import com.bellalia.R;
import com.bellalia.appdata.Dependencies;
import com.bellalia.appdata.Keys;
import com.bellalia.utility.Prefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the app signed in as the seed agent (its session saved the way
 * LoginDataParser saves it), lets the launcher refresh the session, and builds the Home screen
 * that the launcher opens. Also waits for the server's answers and reads the app's dialogs.
 */
public final class AppStart {

    public static final String TOKEN = "seed-agent-token";

    private AppStart() {
    }

    public static HomeActivity signedInHome() {
        Context app = RuntimeEnvironment.getApplication();
        Prefs.with(app).save(Keys.LOGIN_STATUS, true);
        Dependencies.saveAccessToken(app, TOKEN);
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent home = waitFor(() -> shadowOf(launcher).getNextStartedActivity());
        return waitFor(() -> Robolectric.buildActivity(HomeActivity.class, home).setup().get());
    }

    /**
     * Runs the main looper (and its clock) until check gives a value that is not null or false;
     * fails after 10 s.
     */
    public static <T> T waitFor(Callable<T> check) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                T value = check.call();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("Timed out waiting");
        return null;
    }

    /**
     * The result an activity set when it finished.
     */
    public static Intent resultOf(Activity activity) {
        return waitFor(() -> activity.isFinishing() ? shadowOf(activity).getResultIntent() : null);
    }

    /**
     * Hands what `from` returned to the activity that started it.
     */
    public static void deliver(Activity to, Intent started, Activity from) {
        Intent data = resultOf(from);
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The message of the app's dialog (dialog.AlertDialog / OptionsDialog) now on screen; null
     * while none shows, or while the one on screen has no message (the loading dialog).
     */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.tvMessage) : null;
        return message == null ? null : message.getText().toString();
    }

    /**
     * Clicks the positive or negative button of the app's dialog now on screen.
     */
    public static void answerDialog(boolean positive) {
        View button = ShadowDialog.getLatestDialog().findViewById(positive ? R.id.btnPositive : R.id.btnNegative);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The text of the snackbar now shown in the activity.
     */
    public static String snackbarText(Activity activity) {
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }
}
