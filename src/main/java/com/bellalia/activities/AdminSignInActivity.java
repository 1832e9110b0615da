/*
 * Signs an admin in from an email and password form and, on success, sends the user to a web
 * dashboard URL carrying the returned access token. init binds the views and listeners, and
 * onClick or the keyboard's Done action leads to signInOnServer. signInOnServer validates the
 * input, locks the sign-in button, and posts the login request. The response callback either
 * restores the button or leaves for LauncherActivity and opens the URL. Back navigation always
 * goes through performBackAction, which hands LauncherActivity a manual_logout flag.
 */
package com.bellalia.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalia.LauncherActivity;
import com.bellalia.R;
import com.bellalia.appdata.Config;
import com.bellalia.appdata.Dependencies;
import com.bellalia.model.UniversalPojo;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.structure.BaseActivity;
import com.bellalia.utility.Font;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;

/**
 * Admin Sign In
 * Class to log in the Admin from Android.
 */
public class AdminSignInActivity extends BaseActivity implements View.OnClickListener,TextView.OnEditorActionListener {

    /**
     * These view fields are set in init and stay null until it runs, so every handler below
     * depends on init having been called first.
     */
    private EditText etEmail, etPassword;
    private Button btnSignIn, btnForgotPassword;
    private final int iForgotPassword = R.id.btnForgotPassword;

    @Override
    protected void init(int layoutResourceId) {
        // The layout passed up is always activity_admin_sign_in, whatever value is given as
        // layoutResourceId.
        super.init(R.layout.activity_admin_sign_in);

        etEmail = (EditText)findViewById(R.id.etEmail);
        etPassword = (EditText)findViewById(R.id.etPassword);
        etPassword.setOnEditorActionListener(this);
        btnSignIn = (Button)findViewById(R.id.btnSignIn);
        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        btnForgotPassword = (Button)findViewById(R.id.btnForgotPassword);

        Font.bind(this, 0, etEmail,
                etPassword,
                btnForgotPassword,
                tvTitle, btnSignIn);
        // tvTitle is included in both bind calls, and this call, with 3, runs last.
        Font.bind(this, 3, tvTitle);

        RelativeLayout rlBack = (RelativeLayout)findViewById(R.id.rlBack);

        // rlBack, btnForgotPassword and btnSignIn all share this activity's onClick, which tells
        // them apart by view id.
        Utils.setOnClickListener(this, rlBack, btnForgotPassword,btnSignIn);
    }


    @Override
    public void onClick(View v) {
        // Any other view id falls through to the empty default and does nothing.
        switch (v.getId()) {
            case R.id.rlBack:performBackAction();
                break;
            case R.id.btnSignIn:
                signInOnServer();
                break;
            case R.id.btnForgotPassword:
                Transition.startActivity(this,ForgotPasswordActivity.class);
                break;
            default:
        }
    }


    /**
     * Sign in the admin on the server.
     */
    private void signInOnServer() {

        // The password is only checked once the email passes, so a tap with a bad email never
        // reaches the password check or the request.
        if (!Utils.isEmailValid(Utils.get(etEmail)))
            Utils.setErrorOn(etEmail, getString(R.string.please_enter_valid_email_text));
        else if (!Utils.isEmpty(etPassword, getString(R.string.please_enter_password_text))) {

            Utils.hideSoftKeyboard(this);

            // The button stays unclickable while the request is in flight, which blocks repeat
            // taps and, through onEditorAction's isClickable check, repeat Done actions.
            btnSignIn.setText(R.string.signing_in_text);
            btnSignIn.setClickable(false);

            //Create an object, in which all parameters are stored
            CommonParams commonParams = new CommonParams.Builder()
                    .add("email", etEmail.getText().toString())
                    .add("password", etPassword.getText().toString())
                    .add("timezone",Dependencies.getTimeZoneInMinutes())
                    .build();


            // The form values travel as a flat map built from CommonParams, with the timezone
            // value taken from Dependencies.
            RestClient.getApiInterface(this).userLogin(commonParams.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                        // The URL is built from the configured dashboard server and the token
                        // parsed into UniversalPojo. performBackAction runs before the redirect,
                        // so the app heads back to LauncherActivity while the dashboard opens.
                        @Override
                        public void success(CommonResponse commonResponse) {
                            //Parse the need params
                            final UniversalPojo pojo = commonResponse.toResponseModel(UniversalPojo.class);
                            //Generate a url
                            final String url = "https://" + Config.getDashboardServer(AdminSignInActivity.this) + ".dashboard.example/#/page/admin?access_token=" + pojo.getAccessToken();

                            //Redirect user to that url
                            performBackAction();
                            Utils.redirectUserToUrl(AdminSignInActivity.this, url);
                        }

                        // On failure the button text and clickability are restored, so the user
                        // can try again.
                        @Override
                        public void failure(APIError error) {
                            btnSignIn.setText(R.string.sign_in);
                            btnSignIn.setClickable(true);
                        }
                    });
        }
    }

    /**
     * Method of finishing an Activity. and Move back
     */
    private void performBackAction() {
        //Move back
        Bundle bundle = new Bundle();
        // LauncherActivity receives this flag in its bundle on every exit from this screen,
        // whether by back press, the back layout, or a successful sign-in.
        bundle.putBoolean("manual_logout", true);
        Transition.transit(this, LauncherActivity.class,true,bundle);
    }

    @Override
    public void onBackPressed() {
        // The system back action is replaced so it takes the same route to LauncherActivity as the
        // on-screen back control.
        performBackAction();
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent event) {

        // The keyboard's Done action on the password field submits the form through the same path
        // as tapping the sign-in button, and like a tap it does nothing while the button is
        // unclickable.
        if (id == EditorInfo.IME_ACTION_DONE && btnSignIn.isClickable())
            btnSignIn.performClick();

        // Returning false leaves the editor action unconsumed, so the default Done handling still
        // runs.
        return false;
    }
}
