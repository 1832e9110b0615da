/*
 * Builds the sign-in screen: email and password fields, sign-in and forgot-password buttons, a
 * version label shown only in release builds and a server picker shown only in other builds. A
 * sign-in tap, or Done on the password field, checks that neither field is empty. It then locks
 * the buttons through manageVisibilityAccess(true) and passes both values to
 * LauncherActivity.loginViaEmailPassword. This fragment never unlocks itself; unlocking is left to
 * callers of the public manageVisibilityAccess. Forgot-password sends the typed email to
 * ForgotPasswordFragment. The server picker stores the chosen Config.AppMode name. A static field
 * holds the shared instance, cleared in onDestroy.
 */
package com.bellalia.fragment.launcher;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bellalia.AdminSignUpActivity;
import com.bellalia.LauncherActivity;
import com.bellalia.R;
import com.bellalia.activities.AdminSignInActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Config;
import com.bellalia.appdata.Dependencies;
import com.bellalia.dialog.OptionsDialog;
import com.bellalia.structure.BaseFragmentX;
import com.bellalia.utility.Font;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;

public class LoginFragment extends BaseFragmentX
        implements View.OnClickListener,
        OptionsDialog.Listener ,
        TextView.OnEditorActionListener
{
    private final String TAG=LoginFragment.class.getSimpleName();

    /**
     * These ids serve as case labels in onClick, so each must stay a final field with a constant
     * initializer.
     */
    private final int iSignIn=R.id.btnSignIn;
    private final int iServer=R.id.tvServerName;
    private final int iForgotPassword=R.id.btnForgotPassword;
    private final int iOwnerSignIn=R.id.btnBusinessSignIn;
    private final int iOwnerSignUp=R.id.btnBusinessSignUp;

    private TextView tvSignInText,tvServer;
    private EditText etEmail,etPassword;
    private Button btnSignIn,btnForgotPassword;
    private Button btnBusinessSignIn, btnBusinessSignUp;
    /**
     * Kept in a field so the item listener created in openChangeServerDialog can dismiss the
     * dialog that contains it.
     */
    private AlertDialog changeServerDialog;

    private LauncherActivity activity;

    /**
     * Created by getInstance, replaceable through setInstance, and cleared in onDestroy only while
     * it is still this instance.
     */
    private static LoginFragment loginFragment;

    /**
     * Lazily creates one shared instance that is reused on later calls, until it is destroyed.
     */
    public static LoginFragment getInstance()
    {
        if(loginFragment==null)
        {
            loginFragment=new LoginFragment();
        }

        return loginFragment;
    }

    /**
     * Replaces the shared instance. Null clears it, and a fragment of another class fails the cast
     * with ClassCastException.
     */
    public static void setInstance(Fragment fragment)
    {
        loginFragment=(LoginFragment)fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view=inflater.inflate(R.layout.fragment_login,container,false);

        // Widgets are looked up on the freshly inflated view before it is returned, so every field
        // is set before any click can arrive.
        init(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The shared instance is let go with its screen, so it keeps no dead activity or views.
        if(loginFragment==this)
        {
            loginFragment=null;
        }
    }

    private void init(View view)
    {
        activity=(LauncherActivity) getActivity();

        // wire up UI components
        tvSignInText=view.findViewById(R.id.tvSignInText);
        tvSignInText.setTypeface(Font.getLight(activity));

        etEmail=view.findViewById(R.id.etEmail);
        etPassword=view.findViewById(R.id.etPassword);
        etPassword.setOnEditorActionListener(this);
        // Fonts are applied before the saved email is loaded into the field.
        Font.bind(activity,3,etEmail,etPassword);
        Utils.bindFocusChangeListener(etEmail,etPassword);

        // fill the email field from the saved credentials
        AppManager.getInstance().loadCredentials(activity,etEmail);

        btnSignIn=view.findViewById(R.id.btnSignIn);
        btnSignIn.setTypeface(Font.getRegular(activity));

        btnForgotPassword=view.findViewById(R.id.btnForgotPassword);
        btnForgotPassword.setTypeface(Font.getLight(activity));

        // set app version name
        TextView tvAppVersionName=view.findViewById(R.id.tvAppVersionName);
        String appVersionText=activity.getString(R.string.version_text)
                +" "
                +Dependencies.getAppVersionName(activity);
        tvAppVersionName.setText(appVersionText);
        tvAppVersionName.setTypeface(Font.getLight(activity));

        // Exactly one of the version label and the server label is visible: release builds show
        // the version, other builds show the server picker.
        tvAppVersionName.setVisibility((Config.isRelease())?View.VISIBLE:View.GONE);

        tvServer=view.findViewById(R.id.tvServerName);
        tvServer.setTypeface(Font.getLight(activity));
        tvServer.setText(Config.getCurrentAppModeName(activity));
        // The server label gets its listener here, separately from the buttons wired at the end of
        // init.
        tvServer.setOnClickListener(this);
        tvServer.setVisibility(!Config.isRelease()?View.VISIBLE:View.GONE);

        //bus sign in / sign up
        TextView tvBusinessUsersMessage=view.findViewById(R.id.tvBusinessUsersMessage);
        btnBusinessSignIn=view.findViewById(R.id.btnBusinessSignIn);
        btnBusinessSignUp=view.findViewById(R.id.btnBusinessSignUp);
        Font.bind(activity,0,tvBusinessUsersMessage,btnBusinessSignUp,btnBusinessSignIn);
        tvBusinessUsersMessage.setVisibility(View.GONE);
        // The business message and buttons start hidden, so their click cases only run if
        // something shows them again. manageVisibilityAccess still toggles their clickability.
        view.findViewById(R.id.linearBusinessButtons).setVisibility(View.GONE);

        // wire up UI components EVENT LISTENER
        Utils.setOnClickListener(this,btnSignIn,btnForgotPassword,
                btnBusinessSignIn,btnBusinessSignUp);
    }

    @Override
    public void onClick(View view)
    {
        // Each handled tap logs its analytics event first; the server label is the only case that
        // logs nothing.
        switch (view.getId())
        {
            case iSignIn:
                AppManager.getInstance().logFirebaseEvent("sign_in_view_sign_in");
                attemptLogin();
                break;

            case iOwnerSignIn:
                AppManager.getInstance().logFirebaseEvent("sign_in_view_login");
                Transition.transit(activity, AdminSignInActivity.class);
                break;
        // new business screen
            case iOwnerSignUp:
                AppManager.getInstance().logFirebaseEvent("sign_in_view_register");
                Transition.transit(activity, AdminSignUpActivity.class);
                break;
            case iForgotPassword:
                AppManager.getInstance().logFirebaseEvent("sign_in_view_forgot_password");
                gotoForgotPasswordScreen();
                break;

            case iServer:
                openChangeServerDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Lists every AppMode name and preselects the one matching the current mode. If the current
     * name is the third mode's name, position becomes 2. If no name matches, position stays 0 and
     * the first mode is preselected.
     */
    private void openChangeServerDialog()
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        Config.AppMode[] appModes=Config.AppMode.values();
        String[] modeNames=new String[appModes.length];
        int position=0;

        String currentModeName=Config.getCurrentAppModeName(activity);

        for(int i=0;i<modeNames.length;i++)
        {
            String currentModeNameUnderIteration=appModes[i].name();
            modeNames[i]=currentModeNameUnderIteration;

            if(currentModeName.equals(currentModeNameUnderIteration))
            {
                position=i;
            }
        }

        builder.setSingleChoiceItems(modeNames, position, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface,int which)
            {
                // which is the tapped row, and it indexes the same array built above.
                String modeName=modeNames[which];
                // The label is updated first and then the choice is stored through
                // Config.setAppMode.
                tvServer.setText(modeName);
                Config.setAppMode(activity, modeName);
                // changeServerDialog is already assigned before show, so it refers to this dialog
                // by the time a row can be tapped.
                changeServerDialog.dismiss();
            }
        });
        changeServerDialog=builder.create();
        changeServerDialog.show();
    }

    private void gotoForgotPasswordScreen()
    {
        // Taps are ignored while the activity's forgotPasswordClickable flag is false;
        // delayClickable is called before the screen is shown.
        if(activity.forgotPasswordClickable)
        {
            activity.delayClickable();

            Bundle arguments=new Bundle();
            // The raw text is passed on unchanged; ForgotPasswordFragment only displays it if it
            // is a valid email.
            arguments.putString("email",Utils.get(etEmail));

            // getInstance with non-null arguments replaces the arguments of any existing shared
            // instance, so that screen always receives the latest email.
            activity.showForgotPasswordScreen(ForgotPasswordFragment.getInstance(arguments));
        }
    }

    // login section

    private void attemptLogin()
    {
        // Checks run in order: the password is checked only when the email is non-empty, and login
        // starts only when both are non-empty. Each check is given the message for its own field.
        if(!Utils.isEmpty(etEmail, activity.getString(R.string.please_enter_username_text)))
        {
            if(!Utils.isEmpty(etPassword, activity.getString(R.string.please_enter_password_text)))
            {
                // start logging in via email and password
                loginViaEmail();
            }
        }
    }

    /**
     * Public and also reached from performPositiveAction, a path that skips the empty-field
     * checks.
     */
    public void loginViaEmail()
    {
        Utils.hideSoftKeyboard(activity);
        manageVisibilityAccess(true);
        // The keyboard is hidden and the buttons are locked before the activity starts the
        // attempt.
        activity.loginViaEmailPassword(Utils.get(etEmail),Utils.get(etPassword));
    }

    /**
     * true hides forgot-password, disables sign-in and both business buttons and shows the
     * signing-in text; false reverses each of these. The server label is never locked.
     */
    public void manageVisibilityAccess(boolean isAuthenticationOnProgress)
    {
        Utils.setVisibility((isAuthenticationOnProgress)?View.GONE:View.VISIBLE,btnForgotPassword);
        btnSignIn.setClickable(!isAuthenticationOnProgress);

        btnBusinessSignIn.setClickable(!isAuthenticationOnProgress);
        btnBusinessSignUp.setClickable(!isAuthenticationOnProgress);

        btnSignIn.setText((isAuthenticationOnProgress)?R.string.signing_in_text:R.string.sign_in);
    }

    @Override
    public void performPositiveAction(int purpose,Bundle backpack)
    {
        switch (purpose)
        {
            // Purpose 605 retries the login with the fields' current values, bypassing
            // attemptLogin's checks; other purposes do nothing.
            case 605:
                loginViaEmail();
                break;
            default:
                break;
        }
    }

    /**
     * A negative choice from an options dialog takes no action.
     */
    @Override
    public void performNegativeAction(int purpose,Bundle backpack)
    {
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
    {
        // Done on the password field acts like tapping sign-in, so the empty-field checks still
        // run; not while sign-in is locked for an attempt.
        if(actionId== EditorInfo.IME_ACTION_DONE && btnSignIn.isClickable())
        {
            btnSignIn.performClick();
        }
        return false;
    }
}
