/*
 * Lets a signed-in user change their password: three masked fields are checked locally, then the
 * old and new password go to the server together with the stored access token. On success the
 * token returned by the server replaces the stored one and the server's message is shown in a
 * dialog. The dialog's action leaves the screen. Back and the back arrow both simply exit.
 */
package com.bellalia;

import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Dependencies;
import com.bellalia.dialog.AlertDialog;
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

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText etCurrentPassword, etNewPassword, etConfirmPassword;
    /**
     * A final field set from a constant resource id, so onClick can use it as a switch case label.
     */
    private final int iBack = R.id.rlBack;

    @Override
    protected void init(int layoutResourceId) {
        super.init(R.layout.activity_change_password);
        etCurrentPassword = (EditText) findViewById(R.id.etCurrentPassword);
        etNewPassword = (EditText) findViewById(R.id.etNewPassword);
        etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
        Font.bind(this, 0, etCurrentPassword, etNewPassword, etConfirmPassword);
        // Masks all three fields whatever input type the layout gives them.
        etCurrentPassword.setTransformationMethod(new PasswordTransformationMethod());
        etNewPassword.setTransformationMethod(new PasswordTransformationMethod());
        etConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());
        RelativeLayout rlSave = (RelativeLayout) findViewById(R.id.rlSave);
        rlSave.setOnClickListener(this);
        // For binding fonts.
        Font.bind(this, 0, (TextView) findViewById(R.id.tvTitle));
        // For setting click listener.
        findViewById(iBack).setOnClickListener(this);
        Utils.bindFocusChangeListener(etCurrentPassword, etNewPassword, etConfirmPassword);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case iBack:
                performBackAction();
                break;
            case R.id.rlSave:
                // The event is logged before validation, so it is recorded even when the input is
                // then rejected.
                AppManager.getInstance().logFirebaseEvent("change_password_submit");
                validateAndChange();
                break;
        }
    }

    /**
     * For validating inputs given by user.
     */
    private void validateAndChange() {
        // Returns without a request if any field is empty.
        if (Utils.areEmpty(etCurrentPassword, etNewPassword, etConfirmPassword))
            return;
        String currentPassword = Utils.get(etCurrentPassword);
        String newPassword = Utils.get(etNewPassword);
        String confirmNewPassword = Utils.get(etConfirmPassword);
        // Only the first failed check shows an error. The new password is trimmed but the current
        // one is not, so a current password of 'abc123' and a new one of 'abc123 ' count as the
        // same.
        if (newPassword.trim().equals(currentPassword)) {
            Utils.setErrorOn(etNewPassword, getString(R.string.use_another_password));
        } else if (newPassword.length() < 6) {
            Utils.setErrorOn(etNewPassword, getString(R.string.password_too_short));
        } else if (!confirmNewPassword.trim().equals(newPassword.trim())) {
            Utils.setErrorOn(etConfirmPassword, getString(R.string.password_not_match));
        } else {
            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("old_password", currentPassword)
                    .add("new_password", newPassword)
                    .build();
            RestClient.getApiInterface(this).changePassword(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    UniversalPojo pojo = commonResponse.toResponseModel(UniversalPojo.class);
                    // The server returns a new access token, which is stored so that later calls
                    // use it.
                    Dependencies.saveAccessToken(ChangePasswordActivity.this, pojo.getAccessToken());
                    AlertDialog alertDialog = new AlertDialog.Builder(ChangePasswordActivity.this)
                            .message(commonResponse.getMessage())
                            .listener(new AlertDialog.Listener() {
                                @Override
                                public void performPostAlertAction(int purpose, Bundle backpack) {
                                    performBackAction();
                                }
                            })
                            .build();
                    alertDialog.show();
                }

                @Override
                public void failure(APIError error) {
                }
            });
        }
    }

    private void performBackAction() {
        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }
}
