/*
 * Checks the forgot-password flow through Robolectric against the ApiServer that LauncherDriver
 * starts and points the app at through the api.url property. Each test builds a fresh driver in
 * setUp and stops it in tearDown, so the store it reads starts anew for every test and its
 * password resets can be compared as an exact list. The tests move the main looper's clock with
 * pass after screen changes, and idle it with until while a server answer is on its way. They then
 * count the resets the store received, which shows whether a screen sent none, one or a second
 * request.
 */
package com.bellalia.launcher;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bellalia.LauncherActivity;
import com.bellalia.R;
import com.bellalia.activities.AdminSignInActivity;
import com.bellalia.activities.ForgotPasswordActivity;
import com.bellalia.fragment.launcher.ForgotPasswordFragment;
import com.bellalia.fragment.launcher.LoginFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static com.bellalia.launcher.LauncherDriver.click;
import static com.bellalia.launcher.LauncherDriver.dialog;
import static com.bellalia.launcher.LauncherDriver.dialogText;
import static com.bellalia.launcher.LauncherDriver.next;
import static com.bellalia.launcher.LauncherDriver.pass;
import static com.bellalia.launcher.LauncherDriver.screen;
import static com.bellalia.launcher.LauncherDriver.startOnSignIn;
import static com.bellalia.launcher.LauncherDriver.type;
import static com.bellalia.launcher.LauncherDriver.until;
import static com.bellalia.launcher.LauncherDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Forgot password: from the sign-in screen (ForgotPasswordFragment) and from the business sign-in
 * (ForgotPasswordActivity), against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    /**
     * One driver per test; its server's store is both the source of the account and the record of
     * what the app sent.
     */
    private LauncherDriver driver;
    private String email;

    @Before
    public void setUp() throws Exception {
        driver = new LauncherDriver();
        // The email comes from the store's own account, so the server knows it and accepts the
        // reset.
        email = driver.server.getStore().getAccount().get("email").getAsString();
    }

    @After
    public void tearDown() {
        // Stopping also clears api.url, so the next test's driver sets its own server's address.
        driver.stop();
    }

    @Test
    public void resetIsSentAndDismissingTheAnswerReturnsToSignIn() {
        // Starts with the manual_logout extra and runs 500 ms, so the sign-in fragment is the one
        // showing.
        LauncherActivity launcher = startOnSignIn();
        // The email typed on sign-in is carried into the forgot-password screen, which the check
        // below on its etEmail confirms.
        type(launcher, R.id.etEmail, email);
        click(launcher, R.id.btnForgotPassword);
        // The fragment change settles only after the looper runs, so screen() would still see the
        // old fragment without this.
        pass(1000);
        assertTrue(screen(launcher) instanceof ForgotPasswordFragment);
        assertEquals(email, ((EditText) view(launcher, R.id.etEmail)).getText().toString());

        // The answer arrives on the main looper, so until idles it until the confirmation dialog
        // shows.
        click(launcher, R.id.btnSubmit);
        until(() -> dialog() != null);
        // A list of exactly one entry proves the tap sent one reset, for this email.
        assertEquals(Collections.singletonList(email), driver.server.getStore().getPasswordResets());
        assertTrue(dialogText(R.id.tvMessage).contains(email));

        // Dismissing the answer returns to LoginFragment once the transition has run for 1000 ms.
        dialog().findViewById(R.id.btnPositive).performClick();
        pass(1000);
        assertTrue(screen(launcher) instanceof LoginFragment);
    }

    @Test
    public void doneOnTheKeyboardSendsNoSecondReset() {
        LauncherActivity launcher = startOnSignIn();
        type(launcher, R.id.etEmail, email);
        click(launcher, R.id.btnForgotPassword);
        pass(1000);
        EditText etEmail = view(launcher, R.id.etEmail);

        click(launcher, R.id.btnSubmit);
        // Done is pressed both while the request is out and after the dialog appears; one stored
        // reset means neither press submitted again.
        etEmail.onEditorAction(EditorInfo.IME_ACTION_DONE);     // while the reset is on its way
        until(() -> dialog() != null);
        etEmail.onEditorAction(EditorInfo.IME_ACTION_DONE);     // and after its answer
        // Gives a second request, if one were sent, time to reach the store before it is counted.
        pass(500);
        assertEquals(Collections.singletonList(email), driver.server.getStore().getPasswordResets());
    }

    @Test
    public void invalidEmailShowsTheFieldErrorAndSendsNothing() {
        LauncherActivity launcher = startOnSignIn();
        // An invalid address is not carried over: the forgot-password field starts empty.
        type(launcher, R.id.etEmail, "not an email");
        click(launcher, R.id.btnForgotPassword);
        pass(1000);
        EditText etEmail = view(launcher, R.id.etEmail);
        assertEquals("", etEmail.getText().toString());

        click(launcher, R.id.btnSubmit);
        // Submitting the empty field sets the error on the field itself, and after 500 ms the
        // store still holds no reset.
        assertEquals(launcher.getString(R.string.please_enter_valid_email_text), etEmail.getError().toString());
        pass(500);
        assertTrue(driver.server.getStore().getPasswordResets().isEmpty());
    }

    @Test
    public void businessSignInOpensTheForgotPasswordScreen() {
        // The business sign-in is built on its own, outside the launcher, and opens a separate
        // activity rather than a fragment.
        AdminSignInActivity admin = Robolectric.buildActivity(AdminSignInActivity.class).setup().get();
        click(admin, R.id.btnForgotPassword);
        // next only peeks, so the intent stays in the started list and is reused to build the
        // screen.
        Intent intent = next(admin);
        assertEquals(ForgotPasswordActivity.class.getName(), intent.getComponent().getClassName());

        ForgotPasswordActivity screen = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
        type(screen, R.id.etEmail, email);
        click(screen, R.id.btnSubmit);
        until(() -> dialog() != null);
        assertEquals(Collections.singletonList(email), driver.server.getStore().getPasswordResets());
        dialog().findViewById(R.id.btnPositive).performClick();
        // On this path the confirmation finishes the activity, which returns the user to the
        // business sign-in.
        assertTrue(screen.isFinishing());
    }
}
