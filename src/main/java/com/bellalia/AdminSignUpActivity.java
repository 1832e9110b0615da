/*
 * Runs the admin sign-up screen: it collects name, phone, email and password, offers a country
 * spinner whose first entry is a placeholder, and submits the form to the server. Each entry of
 * the country array is split on a comma into a dial code (index 0) and a region code (index 1),
 * and spinner position p maps to array entry p - 1. The chosen region drives the phone formatter,
 * and validate must pass before any request is sent. On success the launcher is opened and then
 * the dashboard URL; on failure the button is re-enabled.
 */
package com.bellalia;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Config;
import com.bellalia.appdata.Dependencies;
import com.bellalia.model.UniversalPojo;
import com.bellalia.plugin.PhoneNumberFormatter;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.structure.BaseActivity;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;

import java.util.Locale;

/**
 * @description This activity is used to let the user sign up as admin.
 */

public class AdminSignUpActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    private EditText etFirstName, etLastName, etPhone, etEmail, etPassword;
    private Spinner spnCode;
    /**
     * Starts without a region and is replaced by a region-specific formatter each time a real
     * country is picked in the spinner.
     */
    private PhoneNumberFormatter phoneNumberFormatter;
    private Button btnSignUp;

    @Override
    protected void init(int layoutResourceId) {
        // The argument is not used; the admin sign-up layout is passed up instead, and it must be
        // set before the findViewById calls below.
        super.init(R.layout.activity_admin_sign_up);
        // For initializing EditTexts.
        etFirstName = (EditText) findViewById(R.id.etFirstName);
        etLastName = (EditText) findViewById(R.id.etLastName);
        etPhone = (EditText) findViewById(R.id.etPhone);
        spnCode = (Spinner) findViewById(R.id.spnCode);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        // Lets the keyboard's Done action on the last field submit the form through
        // onEditorAction.
        etPassword.setOnEditorActionListener(this);
        Font.bind(this, 0, etFirstName, etLastName, etPhone, etEmail, etPassword);
        phoneNumberFormatter = new PhoneNumberFormatter(etPhone);
        // For country codes.
        String[] countryCodeLocale = getResources().getStringArray(R.array.arr_country_codes);
        // One slot longer than the resource array: index 0 holds the placeholder and country names
        // fill 1..n, so spinner position p matches resource entry p - 1.
        String[] arrCountryCodes = new String[countryCodeLocale.length + 1];
        arrCountryCodes[0] = getString(R.string.select_code);
        // Stays 0 when the network country is empty or not in the list, which makes the selection
        // further down fall back to its fixed position.
        int actualCountryLocalePosition = 0;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String actualCountryLocale = tm.getNetworkCountryIso();// Gives small letter code. Ex- "in".
        Log.e(TAG, "actualCountryLocale: " + actualCountryLocale);
        String code;
        for (int i = 0; i < countryCodeLocale.length; i++) {
            // Index 1 of an entry is the region code; index 0, the dial code, is used later for
            // the spinner's closed label and for the phone prefix.
            code = countryCodeLocale[i].split(",")[1];
            // A Locale with an empty language and this region gives the country's name in the
            // device's language.
            arrCountryCodes[i + 1] = new Locale("", code).getDisplayCountry();// One additional field for 'Code'.
            // equalsIgnoreCase matches the lower-case network code whatever case the list uses; if
            // several entries match, the last one wins.
            if (code.equalsIgnoreCase(actualCountryLocale)) {
                actualCountryLocalePosition = i + 1;
            }
            Log.e(TAG, "code: " + code + ", name: " + arrCountryCodes[i]);
        }
        // The listener is set before the adapter and the initial selection, so the preselected
        // country also gets its formatter when the spinner reports it.
        spnCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the placeholder keeps the current formatter. For a real country the old
                // watcher is detached first, so it stops reacting once the new formatter for that
                // region is built.
                if (position != 0) {// 0 is the default one.
                    etPhone.removeTextChangedListener(phoneNumberFormatter);
                    String countryISOCode = getResources().getStringArray(R.array.arr_country_codes)[position - 1].split(",")[1];
                    phoneNumberFormatter = new PhoneNumberFormatter(etPhone, countryISOCode);
                    // Re-setting the same text makes the field's watchers see the whole number
                    // again, so digits typed before the country changed are reformatted.
                    etPhone.setText(etPhone.getText());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spnCode.setAdapter(new ArrayAdapter<String>(this, R.layout.layout_country_code_drop_down_item, arrCountryCodes) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The closed spinner reuses the drop-down row but replaces the country name: it
                // shows '+' and the dial code, or the faded 'code' hint for the placeholder.
                View v = getDropDownView(position, convertView, parent);
                TextView tvCountryName = (TextView) v;
                tvCountryName.setTextColor(getResources().getColor(position == 0 ? R.color.white_30 : R.color.white));
                tvCountryName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_medium));
                tvCountryName.setText(position == 0 ? getString(R.string.code) : ("+" + countryCodeLocale[position - 1].split(",")[0]));
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call; convertView is not reused.
                View v = ((LayoutInflater) getSystemService((Context.LAYOUT_INFLATER_SERVICE))).inflate(R.layout.layout_country_code_drop_down_item, parent, false);
                TextView tvCountryName = (TextView) v;
                tvCountryName.setText(arrCountryCodes[position]);
                return v;
            }
        });
        // When actualCountryLocalePosition is still 0, fixed position 30 is selected. Otherwise it
        // is the country's position, past the placeholder.
        spnCode.setSelection(actualCountryLocalePosition == 0 ? 30 : actualCountryLocalePosition);
        btnSignUp = (Button) findViewById(R.id.btnSignUp);
        btnSignUp.setTypeface(Font.getRegular(this));
        // For TextViews.
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setTypeface(Font.getRegular(this));
        // To bind click listeners.
        RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rlBack);
        Utils.setOnClickListener(this, rlBack, btnSignUp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlBack:
                performBackAction();
                break;
            case R.id.btnSignUp:
                registerUserOnServer();
                break;
        }
    }

    /**
     * For uploading user data to server.
     */
    private void registerUserOnServer() {
        if (validate()) {
            Utils.hideSoftKeyboard(this);
            String firstName = Utils.get(etFirstName);
            String lastName = Utils.get(etLastName);
            String name = firstName + " " + lastName;
            String phone = Utils.get(etPhone);
            int codePosition = spnCode.getSelectedItemPosition();
            // validate has already rejected position 0, so codePosition - 1 is a valid index into
            // the resource array here.
            String codeLocale = getResources().getStringArray(R.array.arr_country_codes)[codePosition - 1];
            String countryCode = codeLocale.split(",")[0];
            String countryISOCode = codeLocale.split(",")[1];
            // Everything but digits and dots is stripped before the dial code is prefixed. For
            // example, dial code 1 and the entry '(555) 010-2000' give '+15550102000', the same
            // string validate checked.
            phone = "+" + countryCode + phone.replaceAll("[^\\d.]", "");
            Log.e(TAG, "Phone Number: " + phone);
            // Builds that are not release builds mark the account as internal.
            String internalUser = Config.isRelease() ? "0" : "1";
            // The button stays relabelled and unclickable until the request ends, which also stops
            // the keyboard's Done action from sending it again. Failure restores it, and success
            // leaves the screen.
            btnSignUp.setText(R.string.signing_up);
            btnSignUp.setClickable(false);
            AppManager.getInstance().logFirebaseEvent("signup_completed");
            // The region code is sent as country_phone_code, while the dial code goes only into
            // phone.
            CommonParams params = new CommonParams.Builder()
                    .add("email", Utils.get(etEmail))
                    .add("password", Utils.get(etPassword))
                    .add("name", name)
                    .add("first_name", firstName)
                    .add("last_name", lastName)
                    .add("timezone", Dependencies.getTimeZoneInMinutes())
                    .add("phone", phone)
                    .add("step", 1)
                    .add("country_phone_code", countryISOCode)
                    .add("source", "android")
                    .add("medium", Dependencies.getAppVersionCode(this))
                    .add("internal_user", internalUser)
                    .build();
            RestClient.getApiInterface(this).registerAdmin(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    UniversalPojo pojo = commonResponse.toResponseModel(UniversalPojo.class);
                    // The access token from the response goes into the dashboard URL's query, and
                    // Config picks the host part for this context.
                    String url = "https://" + Config.getDashboardServer(AdminSignUpActivity.this)
                            + ".dashboard.example/#/page/admin?access_token=" + pojo.getAccessToken();
                    // The launcher is opened first and the dashboard URL afterwards.
                    goToLauncherScreen();
                    Utils.redirectUserToUrl(AdminSignUpActivity.this, url);
                }

                @Override
                public void failure(APIError error) {
                    btnSignUp.setText(R.string.sign_up);
                    btnSignUp.setClickable(true);
                }
            });
        }
    }

    /**
     * For validating inputs given by user before registration.
     *
     * @return true: if validated OR false: if there is problem in validation
     */
    private boolean validate() {
        // Checks run in order and stop at the first failure: empty fields, the placeholder
        // country, phone, email, then password length.
        if (Utils.areEmpty(etFirstName, etLastName, etPhone, etEmail, etPassword))
            return false;
        int codePosition = spnCode.getSelectedItemPosition();
        if (codePosition == 0) {
            Utils.snackBar(this, getString(R.string.please_select_country), findViewById(R.id.rlParent), 0);
            return false;
        }
        // The number is rebuilt the same way registerUserOnServer sends it, so the string that
        // passes here is the one that is sent.
        String contact = Utils.get(etPhone).replaceAll("[^\\d.]", "");
        String countryCode = getResources().getStringArray(R.array.arr_country_codes)[codePosition - 1].split(",")[0];
        contact = "+" + countryCode + contact;
        boolean isPhoneNumberValid;
        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            // Because the string starts with '+', libphonenumber takes the region from the dial
            // code, and the device's default country is only a fallback. Text it cannot parse
            // counts as an invalid number.
            Phonenumber.PhoneNumber phone = phoneNumberUtil.parse(contact, Locale.getDefault().getCountry());
            isPhoneNumberValid = phoneNumberUtil.isValidNumber(phone);
        } catch (NumberParseException e) {
            Log.e(TAG, "Validating Phone Number: " + e);
            isPhoneNumberValid = false;
        }
        if (!isPhoneNumberValid) {
            Utils.setErrorOn(etPhone, getString(R.string.invalid_phone_number));
            return false;
        } else if (!Utils.isEmailValid(Utils.get(etEmail))) {
            Utils.setErrorOn(etEmail, getString(R.string.please_enter_valid_email_text));
            return false;
        } else if (Utils.get(etPassword).length() < 6) {
            Utils.setErrorOn(etPassword, getString(R.string.password_too_short));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    /**
     * Logs the back event, then opens the launcher with manual_logout set. goToLauncherScreen does
     * the same without logging the event.
     */
    private void performBackAction() {
        AppManager.getInstance().logFirebaseEvent("signup_back");
        Bundle backpack = new Bundle();
        backpack.putBoolean("manual_logout", true);
        Transition.transit(this, LauncherActivity.class, true, backpack);
    }

    private void goToLauncherScreen() {
        Bundle backpack = new Bundle();
        backpack.putBoolean("manual_logout", true);
        Transition.transit(this, LauncherActivity.class, true, backpack);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the keyboard's own handling of the action in place.
        // Like a tap, Done does nothing while the button is unclickable (a sign-up is running).
        if (actionId == EditorInfo.IME_ACTION_DONE && btnSignUp.isClickable())
            btnSignUp.performClick();
        return false;
    }
}
