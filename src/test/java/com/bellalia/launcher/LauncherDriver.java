package com.bellalia.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.bellalia.LauncherActivity;
import com.bellalia.R;
import com.bellalia.server.ApiServer;
import com.bellalia.task.TaskScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the start and sign-in screens: the API stand-in, the launcher started from the
 * manifest's launcher intent, the main looper, fields, buttons and dialogs.
 */
public class LauncherDriver {

    public final ApiServer server = new ApiServer();

    public LauncherDriver() throws IOException {
        System.setProperty("api.url", server.start());
    }

    public void stop() {
        server.stop();
        System.clearProperty("api.url");
    }

    /** The intent the host uses: the package's MAIN/LAUNCHER activity from the manifest. */
    public static Intent launchIntent() {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
    }

    public static LauncherActivity start(Intent intent) {
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    /** A launcher on the sign-in screen, as after a log out. */
    public static LauncherActivity startOnSignIn() {
        Bundle extras = new Bundle();
        extras.putBoolean("manual_logout", true);
        LauncherActivity launcher = start(launchIntent().putExtras(extras));
        pass(500);
        return launcher;
    }

    /** Runs the main looper's clock forward (splash, animations). */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds (server answers arrive on it). */
    public static void until(BooleanSupplier condition) {
        TaskScreen.idleUntil("the condition", condition);
    }

    /** The next activity the screen started (not consumed), or null. */
    public static Intent next(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }

    /**
     * Waits for the next activity the app starts, and takes it. The host keeps one list of started
     * activities for the whole app, so a wait that only peeks is met by those of earlier steps.
     */
    public static Intent started(Activity activity) {
        final Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    public static Fragment screen(LauncherActivity launcher) {
        return launcher.getSupportFragmentManager().findFragmentById(R.id.flLauncherContainer);
    }

    /** A view of the screen: on the launcher, of the fragment it shows. */
    public static <T extends View> T view(Activity activity, int id) {
        View root = activity instanceof LauncherActivity
                ? screen((LauncherActivity) activity).getView() : activity.getWindow().getDecorView();
        return root.findViewById(id);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        view(activity, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on top, null when none shows. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /** Types the credentials on the sign-in screen, taps Sign in and waits for the answer. */
    public static void signIn(final LauncherActivity launcher, String email, String password) {
        type(launcher, R.id.etEmail, email);
        type(launcher, R.id.etPassword, password);
        click(launcher, R.id.btnSignIn);
        until(() -> next(launcher) != null || dialog() != null);
    }
}
