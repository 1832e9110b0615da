/*
 * Checks the typed email first, then locks the submit button and posts the address to
 * fleetForgotPassword. On success a dialog carries the server's message and its action closes the
 * screen; on failure the button is unlocked so the request can be sent again.
 */
package com.bellalia.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bellalia.R;
import com.bellalia.dialog.AlertDialog;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.structure.BaseActivity;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;

/**
 * Forgot password, opened from the business sign-in: asks the server to send the reset
 * instructions to the email, shows its answer and closes when that is dismissed.
 */
public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText etEmail;
    private Button btnSubmit;

    @Override
    protected void init(int layoutResourceId) {
        super.init(R.layout.fragment_forgot_password);
        etEmail = (EditText) findViewById(R.id.etEmail);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // An invalid address puts the error on the field and returns before anything is locked or
        // sent, so the user can correct it and tap again.
        if (!Utils.isEmailValid(Utils.get(etEmail))) {
            Utils.setErrorOn(etEmail, getString(R.string.please_enter_valid_email_text));
            return;
        }
        // Locking before the request keeps a second tap from sending a second request while the
        // first is still pending.
        lock(true);
        CommonParams commonParams = new CommonParams.Builder()
                .add("email", Utils.get(etEmail))
                .build();
        RestClient.getApiInterface(this).fleetForgotPassword(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        new AlertDialog.Builder(ForgotPasswordActivity.this)
                                .message(commonResponse.getMessage())
                                .listener(new AlertDialog.Listener() {
                                    @Override
                                    public void performPostAlertAction(int purpose, Bundle backpack) {
                                        Transition.exit(ForgotPasswordActivity.this);
                                    }
                                }).build().show();
                        // After a success the button stays unclickable and only its label changes,
                        // so the same address cannot be submitted twice.
                        btnSubmit.setText(R.string.done_capital_text);
                    }

                    @Override
                    public void failure(APIError error) {
                        lock(false);
                    }
                });
    }

    /**
     * True shows the wait label and disables the button while a request is on its way; false
     * restores the submit label and makes it clickable again.
     */
    private void lock(boolean isOnProgress) {
        btnSubmit.setText(isOnProgress ? R.string.please_wait_text : R.string.submit);
        btnSubmit.setClickable(!isOnProgress);
    }
}
