/*
 * Runs the reset-password screen: one email field and a submit button. The launcher activity gets
 * it through getInstance with an "email" argument, and onStart copies that value into the field
 * only when Utils.isEmailValid accepts it. Tapping submit, or pressing Done on the keyboard,
 * validates the field and then posts it to the fleetForgotPassword endpoint. While that call is
 * pending, the button shows a wait text and cannot be clicked. On success an alert shows the
 * server's message and returns to sign-in when dismissed; on failure the button is unlocked again.
 */
package com.bellalia.fragment.launcher;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bellalia.LauncherActivity;
import com.bellalia.R;
import com.bellalia.appdata.AppManager;
import com.bellalia.dialog.AlertDialog;
import com.bellalia.dialog.OptionsDialog;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.structure.BaseFragmentX;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;
import com.bellalia.utility.Utils;

import retrofit2.Call;

public class ForgotPasswordFragment extends BaseFragmentX
        implements View.OnClickListener ,
        OptionsDialog.Listener,
        TextView.OnEditorActionListener
{
    private static final String TAG="ForgotPasswordFragment";
    /**
     * onClick uses this as a switch case label, so it has to stay a final field with a constant
     * initializer.
     */
    private final int iSubmit=R.id.btnSubmit;

    private EditText etEmail;
    private Button btnSubmit;
    /**
     * Set by getInstance or setInstance, and cleared in onDestroy only when it still points at the
     * instance being destroyed.
     */
    private static ForgotPasswordFragment forgotPasswordFragment;

    /**
     * Cast from getActivity in init; later used for fonts, strings, the REST client and navigating
     * back to sign-in.
     */
    private LauncherActivity activity;

    /**
     * Returns one shared instance, made anew once the last one is destroyed. Non-null args replace
     * its arguments; null keeps whatever was set before.
     */
    public static ForgotPasswordFragment getInstance(Bundle args)
    {
        if(forgotPasswordFragment==null)
        {
            forgotPasswordFragment=new ForgotPasswordFragment();
        }

        if(args!=null)
        {
            forgotPasswordFragment.setArguments(args);
        }

        return forgotPasswordFragment;
    }

    /**
     * Replaces the shared instance. Passing null clears it, and a fragment of another class fails
     * the cast with ClassCastException.
     */
    public static void setInstance(Fragment fragment)
    {
        forgotPasswordFragment=(ForgotPasswordFragment)fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_forgot_password,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        // Runs once the layout is inflated, so the findViewById calls in init find this screen's
        // widgets.
        init(view);
    }

    private void init(View view)
    {
        Log.e(TAG, "init");
        activity=(LauncherActivity) getActivity();

        TextView tvInformationText=view.findViewById(R.id.tvInformationText);
        TextView tvForgotPasswordText=view.findViewById(R.id.tvForgotPasswordText);
        Font.bind(activity,3,tvForgotPasswordText,tvInformationText);

        // wire up widgets
        etEmail=view.findViewById(R.id.etEmail);
        etEmail.setTypeface(Font.getLight(activity));
        // Sends keyboard actions from the email field to onEditorAction.
        etEmail.setOnEditorActionListener(this);

        btnSubmit=view.findViewById(R.id.btnSubmit);
        btnSubmit.setTypeface(Font.getRegular(activity));
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The "email" key falls back to an empty string when absent.
        Bundle arguments=getArguments();
        String email=arguments.getString("email","");

        etEmail.setText(Utils.assign(Utils.isEmailValid(email)?email:""));
        Utils.adjustCursor(etEmail);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The shared instance is let go with its screen, so it keeps no dead activity or views.
        if(forgotPasswordFragment==this)
        {
            forgotPasswordFragment=null;
        }
    }

    @Override
    public void onClick(View view)
    {
        // Submit is the only click this listener handles; any other id is ignored.
        switch (view.getId())
        {
            case iSubmit:
                // The event is logged before validation, so taps with an invalid email are counted
                // too.
                AppManager.getInstance().logFirebaseEvent("sign_in_forgot_password_submit");
                sendRequestToResetPassword();
                break;
            default:
                break;
        }
    }


    // reset password section

    private void sendRequestToResetPassword()
    {
        // Reads whatever is typed at the moment of the tap, not the value set in onStart.
        String email=Utils.get(etEmail);

        if(Utils.isEmailValid(email))
        {
             performResetPasswordAction();
        }
        else
        {
            // For an invalid email, the error goes on the field, no request is sent and the button
            // stays as it was.
            Utils.setErrorOn(etEmail,activity.getString(R.string.please_enter_valid_email_text));
        }
    }

    private void performResetPasswordAction()
    {
        // Locks the button before the call is queued, so a second tap cannot start a duplicate
        // request.
        lockVisibilityAccess(true);

        // Its success or failure method runs when the queued call completes.
        ResponseResolver<CommonResponse> responseResolver=new ResponseResolver<CommonResponse>(activity,false,true)
        {

            @Override
            public void success(CommonResponse commonResponse)
            {
                // Navigation back to sign-in only happens from this alert's listener, not straight
                // after the response.
                new AlertDialog.Builder(activity)
                        .message(commonResponse.getMessage())
                        .listener(new AlertDialog.Listener()
                        {

                            @Override
                            public void performPostAlertAction(int purpose,Bundle backpack)
                            {
                                performBackAction();
                            }
                        }).build().show();

                // The button stays unclickable and now reads done, so neither a tap nor Done on
                // the keyboard can send the request again.
                btnSubmit.setText(R.string.done_capital_text);
            }

            @Override
            public void failure(APIError error)
            {
                // Restores the submit text and clickability so the user can retry.
                lockVisibilityAccess(false);
            }
        };

        // The request carries a single "email" parameter, taken from the field's current text.
        CommonParams commonParams=new CommonParams.Builder()
                .add("email",Utils.get(etEmail))
                .build();
        Call<CommonResponse> call=RestClient.getApiInterface(activity).fleetForgotPassword(commonParams.getMap());
        // The call runs asynchronously; this method returns right away while the button stays
        // locked.
        call.enqueue(responseResolver);
    }

    /**
     * A single flag sets both the label and clickability, keeping the two in step.
     */
    private void lockVisibilityAccess(boolean isOnProgress)
    {
        btnSubmit.setText((isOnProgress)?R.string.please_wait_text:R.string.submit);
        btnSubmit.setClickable(!isOnProgress);
    }

    private void performBackAction()
    {
        // Hands this fragment to the activity so it can switch back to the sign-in screen.
        activity.showSignInScreen(this,false);
    }

    /**
     * Purpose 606 reruns the reset request directly, skipping the email check in
     * sendRequestToResetPassword; other purposes do nothing.
     */
    @Override
    public void performPositiveAction(int purpose,Bundle backpack)
    {
        switch (purpose)
        {
            case 606:
                performResetPasswordAction();
                break;

            default:
                break;
        }
    }

    /**
     * A negative choice from an options dialog takes no action here.
     */
    @Override
    public void performNegativeAction(int purpose,Bundle backpack)
    {

    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
    {
        // Done on the keyboard goes through the submit button's click path, unless the button is
        // locked. Returning false lets the default editor handling continue.
        if(actionId== EditorInfo.IME_ACTION_DONE && btnSubmit.isClickable())
        {
            btnSubmit.performClick();
        }
        return false;
    }
}
