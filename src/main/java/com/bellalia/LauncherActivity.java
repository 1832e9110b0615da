package com.bellalia;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.bellalia.appdata.Dependencies;
import com.bellalia.appdata.Keys;
import com.bellalia.appdata.LoginDataParser;
import com.bellalia.dialog.OptionsDialog;
import com.bellalia.fragment.launcher.ForgotPasswordFragment;
import com.bellalia.fragment.launcher.LoginFragment;
import com.bellalia.fragment.launcher.OnBoardingFragment;
import com.bellalia.fragment.launcher.SplashFragment;
import com.bellalia.listener.OnLoginFailedListener;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.structure.BaseActivity;
import com.bellalia.utility.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start (MAIN/LAUNCHER). It shows the splash, then: a signed-in user is signed in again
 * with the saved access token and taken on by LoginDataParser (Home, or Taxi for a ride in
 * progress); otherwise the onboarding pages on the first run, then the sign-in screen. The
 * "manual_logout" extra (log out, business screens) opens the sign-in screen at once. Hosts the
 * sign-in and forgot-password screens, signs in with email and password, and hears the sign-in
 * failures.
 */
public class LauncherActivity extends BaseActivity implements OnLoginFailedListener {

    private static final long SPLASH_DURATION = 1500;
    private static final long CLICK_DELAY = 1000;
    private static final int DEVICE_TYPE = 134;
    private static final String ON_BOARDING_SHOWN = "on_boarding_shown";

    /**
     * False for a moment after the forgot-password button is tapped, so a double tap opens it once.
     */
    public boolean forgotPasswordClickable = true;

    private final Handler handler = new Handler();

    @Override
    protected void init(int layoutResourceId) {
        super.init(R.layout.activity_launcher);
    }

    @Override
    protected void render(Bundle savedInstanceState) {
        // The fragments are shared instances: bind them to this activity's (restored or new) ones.
        FragmentManager fragmentManager = getSupportFragmentManager();
        SplashFragment.setInstance(find(fragmentManager, new SplashFragment()));
        OnBoardingFragment.setInstance(find(fragmentManager, new OnBoardingFragment()));
        LoginFragment.setInstance(find(fragmentManager, new LoginFragment()));
        ForgotPasswordFragment.setInstance(find(fragmentManager, new ForgotPasswordFragment()));
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.getBoolean("manual_logout", false)) {
                show(LoginFragment.getInstance(), false, false);
                return;
            }
            show(SplashFragment.getInstance(), false, false);
        } else if (!(fragmentManager.findFragmentById(R.id.flLauncherContainer) instanceof SplashFragment)) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    leaveSplash();
                }
            }
        }, SPLASH_DURATION);
    }

    private static Fragment find(FragmentManager fragmentManager, Fragment fresh) {
        Fragment restored = fragmentManager.findFragmentByTag(fresh.getClass().getSimpleName());
        return restored != null ? restored : fresh;
    }

    private void leaveSplash() {
        Prefs prefs = Prefs.with(this);
        if (prefs.getBoolean(Keys.LOGIN_STATUS, false) && !Dependencies.getAccessToken(this).isEmpty()) {
            signInAgain();
        } else if (!prefs.getBoolean(ON_BOARDING_SHOWN, false)) {
            show(OnBoardingFragment.getInstance(), true, false);
        } else {
            show(LoginFragment.getInstance(), true, false);
        }
    }

    /**
     * Refreshes the saved session: the server takes the access token alone and answers as to a
     * sign-in. An unknown token ends the session (ResponseResolver); any other failure leads to
     * the sign-in screen.
     */
    private void signInAgain() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("device_type", DEVICE_TYPE)
                .add("timezone", Dependencies.getTimeZoneInMinutes())
                .build();
        RestClient.getApiInterface(this).fleetLogin(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        parseLoginData(commonResponse);
                    }

                    @Override
                    public void failure(APIError error) {
                        if (!isFinishing()) {
                            show(LoginFragment.getInstance(), true, false);
                        }
                    }
                });
    }

    /**
     * Opens the sign-in screen; forward slides it in from the right (from onboarding), otherwise
     * it comes back from the left (from forgot password).
     */
    public void showSignInScreen(Fragment from, boolean forward) {
        if (from instanceof OnBoardingFragment) {
            Prefs.with(this).save(ON_BOARDING_SHOWN, true);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            show(LoginFragment.getInstance(), forward, false);
        }
    }

    /**
     * Opens the forgot-password screen over the sign-in screen; back returns to sign-in.
     */
    public void showForgotPasswordScreen(Fragment fragment) {
        show(fragment, true, true);
    }

    private void show(Fragment fragment, boolean forward, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The first screen just appears; the next ones slide.
        if (fragmentManager.findFragmentById(R.id.flLauncherContainer) != null) {
            if (forward) {
                transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);
            } else {
                transaction.setCustomAnimations(R.anim.left_in, R.anim.right_out);
            }
        }
        transaction.replace(R.id.flLauncherContainer, fragment, fragment.getClass().getSimpleName());
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    public void delayClickable() {
        forgotPasswordClickable = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                forgotPasswordClickable = true;
            }
        }, CLICK_DELAY);
    }

    /**
     * Signs in with email and password; LoginDataParser takes the answer on, a failure unlocks
     * the sign-in screen and offers to retry.
     */
    public void loginViaEmailPassword(String email, String password) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("email", email)
                .add("password", password)
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("device_type", DEVICE_TYPE)
                .add("timezone", Dependencies.getTimeZoneInMinutes())
                .build();
        RestClient.getApiInterface(this).fleetLogin(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        parseLoginData(commonResponse);
                    }

                    @Override
                    public void failure(APIError error) {
                        onLoginFailed(error.getStatusCode(), error.getMessage());
                    }
                });
    }

    /**
     * LoginDataParser reads the whole envelope: {"data": {...}}.
     */
    private void parseLoginData(CommonResponse commonResponse) {
        try {
            JSONObject loginData = new JSONObject();
            loginData.put("data", new JSONObject(commonResponse.getData()));
            new LoginDataParser(this).parseLoginData(loginData);
        } catch (JSONException | NullPointerException e) {
            onLoginFailed(802, "Failed to extract login data.");
        }
    }

    /**
     * On the sign-in screen: unlocks it and offers to try again (purpose 605, handled by
     * LoginFragment). Elsewhere (a refreshed session that failed): opens the sign-in screen.
     */
    @Override
    public void onLoginFailed(int errorCode, String details) {
        if (isFinishing()) {
            return;
        }
        LoginFragment loginFragment = LoginFragment.getInstance();
        if (!loginFragment.isAdded()) {
            show(loginFragment, true, false);
            return;
        }
        loginFragment.manageVisibilityAccess(false);
        new OptionsDialog.Builder(loginFragment)
                .purpose(605)
                .message(details)
                .positiveButton(R.string.retry_text)
                .negativeButton(R.string.cancel_text)
                .build().show();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
