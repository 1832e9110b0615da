/*
 * Shows the fleet member's profile and the app's preferences, and lets both be edited. render
 * takes a FleetInfo from saved state or intent extras and fills the profile rows. Name, phone and
 * picture edits are sent to the server through RestClient, while toggles and choices are written
 * through AppManager right away. profileUpdates counts the server requests still in flight, and
 * back is refused while it is above zero. Otherwise the current FleetInfo is handed back as the
 * result. The ringtone picker, the vehicle screen and the overlay settings screen report back
 * through onActivityResult.
 */
package com.bellalia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.bellalia.activities.VehicleInfoActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.appdata.Keys;
import com.bellalia.dialog.OptionsDialog;
import com.bellalia.model.FleetInfo;
import com.bellalia.model.UniversalPojo;
import com.bellalia.plugin.CircleTransform;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.MultipartParams;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.structure.BaseActivity;
import com.bellalia.utility.Font;
import com.bellalia.utility.ImageUtils;
import com.bellalia.utility.Log;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These nine id fields serve as case labels in onClick, which Java allows only because each is
     * a final field set from a constant expression.
     */
    private final int iBack = R.id.rlBack;
    private final int iToggleMapTraffic = R.id.rlToggleMapTraffic;
    private final int iChangeNavigationApp = R.id.llSelectApp;
    private final int iToggleNotificationSound = R.id.rlToggleNotificationSound;
    private final int iToggleNotificationVibrations = R.id.rlToggleNotificationVibrations;
    private final int iChangeLanguage = R.id.llChangeLanguage;
    private final int iTogglePowerSaver = R.id.rlTogglePowerSaver;
    private final int iRepeatNotifications = R.id.rlRepeatNotifications;
    private final int iNavHelper = R.id.rlNavHelper;
    /**
     * Holds one display text per Constants.VibrationLevel value, in declaration order. An index
     * into it is therefore the same number AppManager stores as the vibration level: a stored 0
     * shows vibrationLevels[0].
     */
    private String[] vibrationLevels;
    private View vVehicleIcon;

    private FleetInfo fleetInfo;
    private EditText etUsername, etContact;
    private TextView tvEmail, tvNotificationsTone, tvNotificationVibrations;
    private TextView tvChangeLanguage, tvVehicleModelColor, tvNavigationApp, tvLicenceNumber;
    private ProgressBar vProgressContact, vProgressUsername;
    private View vEditContact, vEditUsername;
    private ImageUtils imageUtils;
    private ProgressBar loadingSpinner;
    private ImageView imgUserImage;
    private RelativeLayout rlCamera;
    private View vSaveContact, vSaveUsername;
    /**
     * These are working copies of stored settings, loaded in initData. A row click flips a copy,
     * then changeSetting saves it and moves the matching switch, so copy, storage and switch stay
     * equal.
     */
    private boolean mapTraffic, powerSaving, repeatNotifications;
    // The picture upload and the name and number saves in flight; each one ends on its own.
    private int profileUpdates;
    /**
     * Indexes vibrationLevels for the label, and is also the checked row of the level dialog, so
     * the stored level must lie in 0..length-1.
     */
    private int vibrationLevel;
    private long lastBackPressed;
    private SwitchCompat chkToggleMapTraffic, chkTogglePowerSaver, chkRepeatNotifications, chkNavHelper;
    private Constants.AppLanguage language;
    private Constants.NavigationApps navigationApp;
    private AppManager appManager;
    /**
     * Set by both openLanguageSelector and openNavigationAppSelector before they build their
     * dialog, so it holds the checked row of whichever list was opened last.
     */
    private int languagePosition;
    /**
     * Kept as fields so each dialog's item listener can dismiss it. Each field is assigned right
     * after create and before show, so it is set by the time a row is tapped.
     */
    private AlertDialog languagesDialog, navigationAppDialog, levelDialog;
    /**
     * Title of the stored notification tone. It stays null when no tone is stored or when the
     * title lookup in initData throws.
     */
    private String notificationTone;

    @Override
    protected void init(int layoutId) {
        // The layout is always activity_settings. initData must run before the view lookups below,
        // because they read navigationApp, notificationTone, vibrationLevel and language, and
        // navigationApp.name would fail while that field is still null.
        super.init(R.layout.activity_settings);
        initData();
        imageUtils = new ImageUtils(this);
        imgUserImage = (ImageView) findViewById(R.id.profileImg);
        rlCamera = (RelativeLayout) findViewById(R.id.rlCameraIcon);
        loadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);
        RelativeLayout profileRl = (RelativeLayout) findViewById(R.id.profileRl);
        // Moves the profile block to the top of its parent's drawing order, above any sibling that
        // overlaps it.
        profileRl.bringToFront();

        etUsername = (EditText) findViewById(R.id.etUsername);
        // The hint joins the first and last name strings with a space, the same separator
        // saveUsername uses to split the typed name.
        etUsername.setHint(getString(R.string.first_name) + " " + getString(R.string.last_name));
        RelativeLayout rlEditSaveUsername = (RelativeLayout) findViewById(R.id.rlEditSaveUsername);
        vProgressUsername = (ProgressBar) findViewById(R.id.vProgressUsername);
        vEditUsername = findViewById(R.id.vEditUsername);
        vSaveUsername = findViewById(R.id.vSaveUsername);
        TextView tvPersonalText = (TextView) findViewById(R.id.tvPersonalText);

        etContact = (EditText) findViewById(R.id.etContact);
        RelativeLayout rlEditSaveContact = (RelativeLayout) findViewById(R.id.rlEditSaveContact);
        vProgressContact = (ProgressBar) findViewById(R.id.vProgressContact);
        vEditContact = findViewById(R.id.vEditContact);
        vSaveContact = findViewById(R.id.vSaveContact);

        tvEmail = (TextView) findViewById(R.id.tvEmail);

        TextView tvVehicleText = (TextView) findViewById(R.id.tvVehicleText);
        RelativeLayout rlEditVehicle = (RelativeLayout) findViewById(R.id.rlEditVehicle);
        vVehicleIcon = findViewById(R.id.vVehicleIcon);
        tvVehicleModelColor = (TextView) findViewById(R.id.tvVehicleName);
        tvLicenceNumber = (TextView) findViewById(R.id.tvLicenceNumber);

        RelativeLayout rlToggleMapTraffic = (RelativeLayout) findViewById(R.id.rlToggleMapTraffic);
        chkToggleMapTraffic = (SwitchCompat) findViewById(R.id.chkToggleMapTraffic);
        TextView tvToggleMapTrafficText = (TextView) findViewById(R.id.tvToggleMapTrafficText);

        RelativeLayout llChangeNavigationApp = (RelativeLayout) findViewById(R.id.llSelectApp);
        TextView tvSelectNavigationAppText = (TextView) findViewById(R.id.tvSelectNavigationApp);
        tvNavigationApp = (TextView) findViewById(R.id.tvNavigationApp);
        tvNavigationApp.setText(navigationApp.name);

        TextView tvNotificationText = (TextView) findViewById(R.id.tvNotificationText);
        RelativeLayout rlToggleNotificationSound = (RelativeLayout) findViewById(R.id.rlToggleNotificationSound);
        TextView tvNotificationsToneText = (TextView) findViewById(R.id.tvNotificationsToneText);
        tvNotificationsTone = (TextView) findViewById(R.id.tvNotificationsTone);
        tvNotificationsTone.setText(Utils.assign(notificationTone, getString(R.string.default_text)));

        RelativeLayout rlToggleNotificationVibrations = (RelativeLayout) findViewById(R.id.rlToggleNotificationVibrations);
        TextView tvNotificationVibrationsText = (TextView) findViewById(R.id.tvNotificationVibrationsText);
        tvNotificationVibrations = (TextView) findViewById(R.id.tvNotificationVibrations);
        // Throws if the stored level lies outside the vibrationLevels array, since it is used
        // directly as the index.
        tvNotificationVibrations.setText(vibrationLevels[vibrationLevel]);

        RelativeLayout llChangeLanguage = (RelativeLayout) findViewById(R.id.llChangeLanguage);
        TextView tvChangeLanguageText = (TextView) findViewById(R.id.tvChangeLanguageText);
        tvChangeLanguage = (TextView) findViewById(R.id.tvChangeLanguage);
        tvChangeLanguage.setText(language.name);

        RelativeLayout rlTogglePowerSaver = (RelativeLayout) findViewById(R.id.rlTogglePowerSaver);
        chkTogglePowerSaver = (SwitchCompat) findViewById(R.id.chkTogglePowerSaver);
        TextView tvTogglePowerSaverText = (TextView) findViewById(R.id.tvTogglePowerSaverText);

        RelativeLayout rlNavHelper = (RelativeLayout) findViewById(R.id.rlNavHelper);
        chkNavHelper = (SwitchCompat) findViewById(R.id.chkNavHelper);
        TextView tvNavHelperText = (TextView) findViewById(R.id.tvNavHelperText);
        View vNavHelperSeperator = findViewById(R.id.vNavHelperSeperator);

        chkRepeatNotifications = (SwitchCompat) findViewById(R.id.chkRepeatNotifications);
        TextView tvRepeatNotificationsText = (TextView) findViewById(R.id.tvRepeatNotificationsText);
        RelativeLayout rlRepeatNotifications = (RelativeLayout) findViewById(R.id.rlRepeatNotifications);

        TextView tvAdvancedText = (TextView) findViewById(R.id.tvAdvancedText);

        TextView tvAppVersion = (TextView) findViewById(R.id.tvAppVersion);
        String appVersion = getString(R.string.version_text) + " " + Dependencies.getAppVersionName(this);
        tvAppVersion.setText(appVersion);

        RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rlBack);

        Font.bind(this, 2, etUsername, tvNotificationsTone,
                tvNotificationVibrations, tvNavigationApp, tvChangeLanguage);

        Font.bind(this, 0, tvPersonalText, etContact, tvEmail, tvVehicleText, tvVehicleModelColor, tvLicenceNumber,
                tvNotificationText, tvSelectNavigationAppText, tvChangeLanguageText, tvToggleMapTrafficText, tvNotificationsToneText,
                tvRepeatNotificationsText, tvNotificationVibrationsText, tvTogglePowerSaverText, tvAdvancedText, tvAppVersion, tvNavHelperText);

        // One listener, this activity, serves every tappable row; onClick tells the rows apart by
        // view id.
        Utils.setOnClickListener(this, profileRl, rlEditSaveUsername, rlEditSaveContact, rlEditVehicle,
                rlToggleMapTraffic, llChangeNavigationApp, rlToggleNotificationSound, rlToggleNotificationVibrations,
                llChangeLanguage, rlTogglePowerSaver, rlRepeatNotifications, rlBack, rlNavHelper);

        // The switches only show state. The row clicks change it, through changeSetting.
        chkToggleMapTraffic.setChecked(mapTraffic);
        chkTogglePowerSaver.setChecked(powerSaving);
        chkRepeatNotifications.setChecked(repeatNotifications);

        // Settings.canDrawOverlays exists only from API 23. Below that, the overlay row and its
        // separator keep their layout visibility and the switch is never touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rlNavHelper.setVisibility(View.VISIBLE);
            vNavHelperSeperator.setVisibility(View.VISIBLE);
            chkNavHelper.setChecked(Settings.canDrawOverlays(this));
        }
    }


    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void render(Bundle savedInstanceState) {
        // On recreation the saved bundle wins over the launch extras, so a name or phone already
        // saved during this visit is not lost. Both bundles use the FleetInfo class name as the
        // key.
        Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        fleetInfo = bundle.getParcelable(FleetInfo.class.getName());
        // Without a FleetInfo every profile row keeps its layout defaults, and no vehicle summary
        // or picture is loaded.
        if (fleetInfo != null) {
            String value = Utils.assign(fleetInfo.getName());
            // Shown through getCapitalizeString, so a stored "jOHN DOE" appears as "John doe".
            // performSaveUsernameAction accepts that form as unchanged.
            etUsername.setText(getCapitalizeString(value));

            value = Utils.assign(fleetInfo.getPhone());
            setContact(value);

            value = Utils.assign(fleetInfo.getEmail());
            // An empty address shows the email label in its place.
            tvEmail.setText(value.isEmpty() ? getString(R.string.email) : value);

            onVehicleInfoChange();

            value = Utils.assign(fleetInfo.getFleet_image());
            // Picasso refuses an empty path; null shows the placeholder.
            Picasso.with(this).load(value.isEmpty() ? null : value).transform(new CircleTransform()).
                    placeholder(R.mipmap.profile_placeholder).into(imgUserImage, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                }
            });
        }
    }

    /**
     * Lowercases the whole string and then uppercases only its first character. "ANNA MARIA"
     * becomes "Anna maria", not "Anna Maria". Null or empty input returns "".
     */
    private String getCapitalizeString(String str) {
        String value = "";
        if (str != null && str.length() > 0) {
            StringBuilder sb = new StringBuilder(str.toLowerCase());
            sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
            value = sb.toString();
        }
        return value;
    }

    /**
     * Strips spaces and feeds the number to AsYouTypeFormatter one character at a time. Each
     * inputDigit call returns the whole number formatted so far, so only the result for the last
     * character is kept. An empty contact leaves the field empty.
     */
    private void setContact(String contact) {
        contact = contact.replaceAll(" ", "");
        String formattedNumber = "";
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // The device locale's country code is the region the formatter uses for numbers typed
        // without a leading plus sign.
        AsYouTypeFormatter formatter = phoneUtil.getAsYouTypeFormatter(Locale.getDefault().getCountry());
        for (int i = 0; i < contact.length(); i++) {
            formattedNumber = formatter.inputDigit(contact.charAt(i));
        }
        etContact.setText(formattedNumber);
    }

    /**
     * Loads every stored preference into fields before any view is filled. It has no view access,
     * which is why init calls it first.
     */
    private void initData() {
        appManager = getAppManager();

        Constants.VibrationLevel[] vibrationLevelsEnum = Constants.VibrationLevel.values();
        int length = vibrationLevelsEnum.length;
        vibrationLevels = new String[length];
        for (int i = 0; i < length; i++) {
            vibrationLevels[i] = vibrationLevelsEnum[i].getMessage(this);
        }

        mapTraffic = appManager.getSetting(this, Keys.Setting.TRAFFIC_ON_MAP);
        powerSaving = appManager.getSetting(this, Keys.Setting.POWER_SAVING);
        repeatNotifications = appManager.getSetting(this, Keys.Setting.REPEAT_NOTIFICATIONS);

        // A null Uri string means no tone was chosen. Any exception while parsing it or reading
        // its title is printed and leaves notificationTone null, so init falls back to the default
        // text.
        String uri = appManager.getNotificationTone(this);
        if (uri != null) {
            try {
                Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(uri));
                notificationTone = ringtone.getTitle(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        vibrationLevel = appManager.getNotificationVibration(this);

        // Turns the stored language code into its enum value; the same is done for the navigation
        // app below.
        language = Constants.AppLanguage.getLanguageByCode(appManager.getLanguage(this));

        navigationApp = Constants.NavigationApps.getNavigationApp(appManager.getNavigationApp(this));
    }

    @Override
    public void onBackPressed() {
        // Logs its own event, then takes the same path as the on-screen back row.
        AppManager.getInstance().logFirebaseEvent("action_settings_android_back");
        performBackAction();
    }

    /**
     * While profileUpdates is above zero, for example with one name save pending, a snackbar asks
     * the user to wait and the screen stays open. Otherwise fleetInfo goes back as RESULT_OK, so
     * the caller sees every server-confirmed change and any vehicle update.
     */
    private void performBackAction() {
        if (profileUpdates > 0) {
            Utils.snackBar(this, getString(R.string.please_wait_while_updating_data_text), findViewById(R.id.rlParent), 2);
        } else {
            Bundle bundle = new Bundle();
            bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
            setResult(RESULT_OK, new Intent().putExtras(bundle));
            Transition.exit(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case iBack:
                AppManager.getInstance().logFirebaseEvent("action_settings_back");
                performBackAction();
                break;

            case R.id.rlEditSaveUsername:
                resolveUsernameEditSaveAction();
                break;

            case R.id.profileRl:
                AppManager.getInstance().logFirebaseEvent("open_profile_image_choser_dialog");
                // Closes the name keyboard before the picture chooser appears.
                Utils.hideSoftKeyboard(this, etUsername);
                imageUtils.showImageChooser();
                break;

            case R.id.rlEditSaveContact:
                resolveContactEditSaveAction();
                break;

            case R.id.rlEditVehicle:
                openVehicleInfoActivity();
                break;

            case iToggleNotificationSound:
                AppManager.getInstance().logFirebaseEvent("setting_notifications_tone");
                openNotificationSoundChooser();
                break;

            case iToggleNotificationVibrations:
                openVibrationLevelSelector();
                break;

            case iRepeatNotifications:
                // Flips the working copy first, so both the logged value and the saved value are
                // the new state.
                repeatNotifications = !repeatNotifications;
                logEvent("setting_notifications_repeat", repeatNotifications);
                changeSetting(Keys.Setting.REPEAT_NOTIFICATIONS, chkRepeatNotifications, repeatNotifications);
                break;

            case iChangeLanguage:
                openLanguageSelector();
                break;

            case iChangeNavigationApp:
                openNavigationAppSelector();
                break;

            case iToggleMapTraffic:
                mapTraffic = !mapTraffic;
                changeSetting(Keys.Setting.TRAFFIC_ON_MAP, chkToggleMapTraffic, mapTraffic);
                logEvent("setting_map_show_traffic", mapTraffic);
                break;

            case iTogglePowerSaver:
                powerSaving = !powerSaving;
                changeSetting(Keys.Setting.POWER_SAVING, chkTogglePowerSaver, powerSaving);
                logEvent("setting_battery_power_saving", powerSaving);
                break;

            case iNavHelper:
                // The lint check is suppressed because ACTION_MANAGE_OVERLAY_PERMISSION needs API
                // 23, and this row is visible only there. The package Uri opens this app's own
                // entry, and 527 is the code that onActivityResult checks to refresh the switch.
                @SuppressLint("InlinedApi")
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 527);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
        }
    }

    /**
     * Sends the toggle's new state to analytics under the key "selected".
     */
    private void logEvent(String event, boolean selected) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("selected", selected);
        AppManager.getInstance().logFirebaseEvent(event, bundle);
    }

    /**
     * Builds a new single-choice dialog on each open, with the current level checked. A tap
     * updates the field, the label and storage in that order, logs the chosen text, and closes the
     * dialog.
     */
    private void openVibrationLevelSelector() {
        AppManager.getInstance().logFirebaseEvent("setting_notification_vibrations");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(vibrationLevels, vibrationLevel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                vibrationLevel = position;
                tvNotificationVibrations.setText(vibrationLevels[position]);
                appManager.setNotificationVibration(SettingsActivity.this, position);
                Bundle bundle = new Bundle();
                bundle.putString("Selected Vibration level", vibrationLevels[position]);
                AppManager.getInstance().logFirebaseEvent("notification_vibration_selected", bundle);
                levelDialog.dismiss();
            }
        });
        levelDialog = builder.create();
        levelDialog.show();
    }

    /**
     * Lists languages in enum order and checks the one now in use. If the current language matches
     * no entry, languagePosition keeps whatever value it last had.
     */
    private void openLanguageSelector() {
        AppManager.getInstance().logFirebaseEvent("setting_select_language");
        final Constants.AppLanguage[] appLanguages = Constants.AppLanguage.values();
        int length = appLanguages.length;
        String[] displayLanguages = new String[length];
        for (int i = 0; i < length; i++) {
            Constants.AppLanguage appLanguage = appLanguages[i];
            displayLanguages[i] = appLanguage.name;
            if (language == appLanguage) {
                languagePosition = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(displayLanguages, languagePosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                languagePosition = position;
                language = appLanguages[position];
                tvChangeLanguage.setText(language.name);
                // Only the stored code and this row's label change now; the snackbar tells the
                // user that the rest of the app follows after a restart.
                appManager.setLanguage(SettingsActivity.this, language.code);
                Log.e(TAG, "Language Selected: " + language);
                Bundle bundle = new Bundle();
                bundle.putString("language_selected", "" + language);
                AppManager.getInstance().logFirebaseEvent("setting_select_language_selected", bundle);

                Utils.snackBar(SettingsActivity.this, getString(R.string.language_affects_after_restart_text),
                        findViewById(R.id.rlParent), 2);
                languagesDialog.dismiss();
            }
        });
        languagesDialog = builder.create();
        languagesDialog.show();
    }

    /**
     * Same pattern as the language list, but over navigation apps. It reuses languagePosition for
     * the checked row and stores the chosen app's code.
     */
    private void openNavigationAppSelector() {
        AppManager.getInstance().logFirebaseEvent("setting_select_navigation");
        final Constants.NavigationApps[] navigationApps = Constants.NavigationApps.values();
        int length = navigationApps.length;
        String[] appsName = new String[length];
        for (int i = 0; i < length; i++) {
            Constants.NavigationApps navigationApp = navigationApps[i];
            appsName[i] = navigationApp.name;
            if (SettingsActivity.this.navigationApp == navigationApp) {
                languagePosition = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(appsName, languagePosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                languagePosition = position;
                navigationApp = navigationApps[position];
                tvNavigationApp.setText(navigationApp.name);
                appManager.setNavigationApp(SettingsActivity.this, navigationApp.code);
                Log.e(TAG, "App Selected: " + navigationApp);
                Bundle bundle = new Bundle();
                bundle.putString("selected_app:", "" + navigationApp);
                AppManager.getInstance().logFirebaseEvent("setting_navigation_selected", bundle);
                navigationAppDialog.dismiss();
            }
        });
        navigationAppDialog = builder.create();
        navigationAppDialog.show();
    }

    /**
     * Opens the system ringtone picker for notification sounds, without a silent entry. The stored
     * tone, if any, is preselected, and a null existing Uri means nothing is preselected. The
     * answer arrives in onActivityResult under 510.
     */
    private void openNotificationSoundChooser() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_tone_text));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);

        String notificationTone = appManager.getNotificationTone(this);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                notificationTone == null ? null : Uri.parse(notificationTone));
        startActivityForResult(intent, 510);
    }

    /**
     * Persists first, then sets the switch, so the switch always shows what was just saved.
     */
    private void changeSetting(Keys.Setting type, SwitchCompat chkIndicator, boolean isEnabled) {
        appManager.saveSetting(this, type, isEnabled);
        chkIndicator.setChecked(isEnabled);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("requestCode", "==" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("resultCode", "==" + resultCode);
        // Only RESULT_OK carries data to act on. Of all other results, only 527 is handled,
        // because leaving the overlay settings screen is enough reason to recheck the permission.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 301 and 302 both end in compressAndSaveImageBitmap. 302 first copies the
                // returned content Uri through imageUtils, and an IOException there skips both the
                // compress step and the log.
                case 301:
                    compressAndSaveImageBitmap();
                    AppManager.getInstance().logFirebaseEvent("profile_image_camera");
                    break;

                case 302:
                    try {
                        imageUtils.copyFileFromUri(data.getData());
                        compressAndSaveImageBitmap();
                        AppManager.getInstance().logFirebaseEvent("profile_image_gallery");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;

                case 526:
                    // Replaces fleetInfo with the object returned by the vehicle screen, then
                    // redraws the vehicle summary from it.
                    fleetInfo = data.getParcelableExtra(FleetInfo.class.getName());
                    onVehicleInfoChange();
                    break;

                case 510:
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // A null picked Uri clears the stored tone and shows the default text.
                    // Otherwise the Uri string is stored and its title is shown, with the default
                    // text used if the title comes back empty.
                    if (uri == null) {
                        appManager.setNotificationTone(this, null);
                        tvNotificationsTone.setText(R.string.default_text);
                    } else {
                        String ringtonePath = uri.toString();
                        appManager.setNotificationTone(this, ringtonePath);
                        Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                        String toneTitle = ringtone.getTitle(this);
                        Log.e(TAG, "Ringtone Title: " + toneTitle);
                        tvNotificationsTone.setText(Utils.assign(toneTitle, getString(R.string.default_text)));
                    }
                    break;

            }
        } else {
            switch (requestCode) {
                case 527:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Reads the permission state again rather than trusting the switch, since
                        // the user may have changed it on the settings screen.
                        chkNavHelper.setChecked(Settings.canDrawOverlays(this));
                    }
                    break;
            }
        }
    }

    /**
     * Parses transport_type with 0 as the fallback, maps it to a TransportType, sets its icon and
     * picks the summary text. SELECT and FOOT show only the type name. BICYCLE shows the colour,
     * or the type name if no colour is set. Every other type shows "model, colour" plus the
     * licence; with an empty description and colour "Red", that is model_text + ", Red".
     */
    private void onVehicleInfoChange() {
        int transport_type = Utils.toInt(fleetInfo.getTransport_type(), 0);
        Constants.TransportType transportType = Constants.TransportType.getTransportTypeByCode(transport_type);
        vVehicleIcon.setBackgroundResource(transportType.smallIconResourceId);
        String value = Utils.assign(fleetInfo.getTransport_desc());
        String model = value.isEmpty() ? getString(R.string.model_text) : value;
        String color = Utils.assign(fleetInfo.getColor());
        String licenceNumber = Utils.assign(fleetInfo.getLicense());

        // Both rows are made visible first, so a change from foot to car brings back the licence
        // row that an earlier call hid.
        tvLicenceNumber.setVisibility(View.VISIBLE);
        tvVehicleModelColor.setVisibility(View.VISIBLE);

        switch (transportType) {
            case SELECT:
            case FOOT:
                tvLicenceNumber.setVisibility(View.GONE);
                tvVehicleModelColor.setText(getString(transportType.textResourceId));
                break;

            case BICYCLE:
                color = color.isEmpty() ? getString(transportType.textResourceId) : color;
                tvLicenceNumber.setVisibility(View.GONE);
                tvVehicleModelColor.setText(color);
                break;

            default:
                color = color.isEmpty() ? getString(R.string.color_text) : color;
                tvVehicleModelColor.setText(model + ", " + color);
                tvLicenceNumber.setText(licenceNumber.isEmpty() ? getString(R.string.license_plate_text) : licenceNumber);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same key render reads, so a recreated screen keeps the latest FleetInfo.
        outState.putParcelable(FleetInfo.class.getName(), fleetInfo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult");
        // An interrupted permission request delivers empty results
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Each of the four request codes either continues the picture flow through imageUtils
            // or goes straight to compression. Only the first grant result is checked.
            switch (requestCode) {
                case 2:
                    imageUtils.startCamera();
                    break;

                case 3:
                    compressAndSaveImageBitmap();
                    break;

                case 4:
                    imageUtils.openGallery();
                    break;

                case 5:
                    compressAndSaveImageBitmap();
                    break;
            }
        }
    }

    /**
     * compressImage gives the path of the compressed file, or null when the source could not be
     * read, which shows a snackbar and sends nothing. On success the local file is previewed as a
     * circle at once and then uploaded.
     */
    private void compressAndSaveImageBitmap() {
        String userImage = imageUtils.compressImage();
        if (userImage == null) {
            Utils.snackBar(SettingsActivity.this, getString(R.string.could_not_read_from_source_text),
                    findViewById(R.id.rlParent), 0);
        } else {
            Picasso.with(this).load(new File(userImage)).transform(new CircleTransform()).
                    placeholder(R.mipmap.profile_placeholder).into(imgUserImage, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                }
            });
            // The preview is already showing when the upload starts. fleetInfo keeps the old image
            // path until the server confirms the new one.
            uploadProfilePic(userImage);
        }
    }

    /**
     * Sends the access token, timezone, device fields and the image file as one multipart request
     * under "fleet_image". Both outcomes decrement the counter and hide the spinner.
     */
    private void uploadProfilePic(final String userImage) {
        // Counted before the request so back is blocked until success or failure ends it.
        profileUpdates++;
        loadingSpinner.setVisibility(View.VISIBLE);

        MultipartParams params = new MultipartParams.Builder().
                add("access_token", Dependencies.getAccessToken(this)).
                add("timezone", Dependencies.getTimeZoneInMinutes()).
                add("device_type", 134).
                add("device_token", Dependencies.getDeviceToken(this)).
                addFile("fleet_image", new File(userImage)).build();

        RestClient.getApiInterface(this).uploadProfilePic(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse response) {
                profileUpdates--;
                loadingSpinner.setVisibility(View.GONE);
                UniversalPojo pojo = response.toResponseModel(UniversalPojo.class);
                // The server's image path, not the local file path, is what performBackAction
                // hands back.
                fleetInfo.setFleet_image(pojo.getFleetImage());
            }

            @Override
            public void failure(APIError error) {
                profileUpdates--;
                loadingSpinner.setVisibility(View.GONE);

                new OptionsDialog.Builder(SettingsActivity.this).message(getString(R.string.failed_to_save_profile_text) +
                        error.getMessage()).positiveButton(R.string.retry_text).negativeButton(R.string.cancel_text).
                        listener(new OptionsDialog.Listener() {
                            @Override
                            public void performPositiveAction(int purpose, Bundle backpack) {
                                // A retry re-enters with the same compressed file. The counter was
                                // already decremented, so the new increment keeps it balanced.
                                uploadProfilePic(userImage);
                            }

                            @Override
                            public void performNegativeAction(int purpose, Bundle backpack) {
                            }
                        }).build().show();
            }
        });
    }

    /**
     * A visible spinner means a save is in flight, so taps are ignored. A visible save icon means
     * the field is in edit mode, so the tap saves; otherwise the tap enters edit mode.
     */
    private void resolveUsernameEditSaveAction() {
        if (vProgressUsername.getVisibility() == View.VISIBLE) {
            return;
        }

        boolean isSaveActon = vSaveUsername.getVisibility() == View.VISIBLE;
        if (isSaveActon) {
            performSaveUsernameAction();
        } else {
            toggleUsernameUI(true);
        }
    }

    public void performSaveUsernameAction() {
        // Sends nothing when the text equals the stored name or its capitalized form, and simply
        // leaves edit mode. A changed name is sent only when Utils.isEmpty returns false.
        final String username = Utils.get(etUsername);
        // The field shows the stored name re-capitalized, so that form counts as unchanged too.
        boolean isUsernameChanged = !username.equals(Utils.assign(fleetInfo.getName()))
                && !username.equals(getCapitalizeString(fleetInfo.getName()));
        if (!isUsernameChanged) {
            toggleUsernameUI(false);
        } else if (!Utils.isEmpty(etUsername, getString(R.string.required))) {
            saveUsername(username);
        }
    }

    /**
     * Counts the request, swaps the save icon for the spinner and leaves edit mode before sending.
     * The typed name is split once on a space. When the split yields one part, last_name is sent
     * as an empty string.
     */
    private void saveUsername(final String username) {
        profileUpdates++;
        vProgressUsername.setVisibility(View.VISIBLE);
        vSaveUsername.setVisibility(View.GONE);
        toggleUsernameUI(false);

        String[] name = Utils.splitViaFirstCharacter(username, ' ');
        String firstName = name[0];
        String lastName = name.length > 1 ? name[1] : "";
        ResponseResolver<CommonResponse> resolver = new ResponseResolver<CommonResponse>(this) {
            @Override
            public void success(CommonResponse response) {
                profileUpdates--;
                // fleetInfo takes the name exactly as typed, and only after the server accepts it.
                fleetInfo.setName(username);
                vProgressUsername.setVisibility(View.GONE);
            }

            @Override
            public void failure(APIError error) {
                profileUpdates--;
                vProgressUsername.setVisibility(View.GONE);
                // On failure the save icon comes back. Retry resends the same name, and cancel
                // reopens edit mode so the text can be corrected.
                vSaveUsername.setVisibility(View.VISIBLE);

                new OptionsDialog.Builder(SettingsActivity.this).message(getString(R.string.failed_to_save_profile_text) +
                        error.getMessage()).positiveButton(R.string.retry_text).negativeButton(R.string.cancel_text).
                        listener(new OptionsDialog.Listener() {
                            @Override
                            public void performPositiveAction(int purpose, Bundle backpack) {
                                saveUsername(username);
                            }

                            @Override
                            public void performNegativeAction(int purpose, Bundle backpack) {
                                toggleUsernameUI(true);
                            }
                        }).build().show();
            }
        };

        CommonParams params = new CommonParams.Builder().
                add("access_token", Dependencies.getAccessToken(this)).
                add("timezone", Dependencies.getTimeZoneInMinutes()).
                add("device_type", 134).
                add("device_token", Dependencies.getDeviceToken(this)).
                add("username", username).
                add("first_name", firstName).
                add("last_name", lastName).build();

        RestClient.getApiInterface(this).editProfile(params.getMap()).enqueue(resolver);
    }

    /**
     * Edit mode enables the field, opens the keyboard, puts the caret at the end and shows the
     * save icon. Leaving it moves the caret to the start and brings back the edit icon.
     */
    private void toggleUsernameUI(boolean isEdit) {
        etUsername.setEnabled(isEdit);
        if (isEdit) {
            Utils.showSoftKeyboard(this);
        }
        etUsername.setSelection(isEdit ? etUsername.getText().length() : 0);
        vEditUsername.setVisibility(isEdit ? View.GONE : View.VISIBLE);
        vSaveUsername.setVisibility(isEdit ? View.VISIBLE : View.GONE);
    }

    /**
     * Unlike the name field, focus and caret are set only when entering edit mode.
     */
    private void toggleContactUI(boolean isEdit) {
        etContact.setEnabled(isEdit);
        if (isEdit) {
            etContact.requestFocus();
            Utils.showSoftKeyboard(this);
            etContact.setSelection(etContact.getText().length());
        }
        vEditContact.setVisibility(isEdit ? View.GONE : View.VISIBLE);
        vSaveContact.setVisibility(isEdit ? View.VISIBLE : View.GONE);
    }

    private void resolveContactEditSaveAction() {
        // Taps are ignored while a phone save is in flight; otherwise the tap saves or enters edit
        // mode, the same as for the name.
        if (vProgressContact.getVisibility() == View.VISIBLE) {
            return;
        }

        boolean isSaveAction = vSaveContact.getVisibility() == View.VISIBLE;
        if (isSaveAction) {
            performSaveContactAction();
        } else {
            toggleContactUI(true);
        }
    }

    public void performSaveContactAction() {
        String contact = Utils.get(etContact);
        // Keeps only digits and dots, so "+44 20 7946 0000" becomes "442079460000" and the plus
        // sign is dropped. An invalid result marks the field with an error and stays in edit mode.
        // A result equal to the stored phone just leaves edit mode.
        contact = contact.replaceAll("[^\\d.]", "");

        if (!Utils.isValidPhoneNumber(contact)) {
            Utils.setErrorOn(etContact, getString(R.string.invalid_phone_number));
        } else {
            boolean isContactChange = !contact.equals(Utils.assign(fleetInfo.getPhone()));
            if (!isContactChange) {
                toggleContactUI(false);
            } else {
                saveContact(contact);
            }
        }
    }

    /**
     * Same flow as saveUsername, but sends only "phone". On success fleetInfo stores the stripped
     * digits, not the formatted text.
     */
    private void saveContact(final String contact) {
        profileUpdates++;
        vProgressContact.setVisibility(View.VISIBLE);
        vSaveContact.setVisibility(View.GONE);
        toggleContactUI(false);

        CommonParams params = new CommonParams.Builder().
                add("access_token", Dependencies.getAccessToken(this)).
                add("timezone", Dependencies.getTimeZoneInMinutes()).
                add("device_type", 134).
                add("device_token", Dependencies.getDeviceToken(this)).
                add("phone", contact).
                build();

        RestClient.getApiInterface(this).editProfile(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this) {
            @Override
            public void success(CommonResponse response) {
                profileUpdates--;
                fleetInfo.setPhone(contact);
                vProgressContact.setVisibility(View.GONE);
            }

            @Override
            public void failure(APIError error) {
                profileUpdates--;
                vProgressContact.setVisibility(View.GONE);
                vSaveContact.setVisibility(View.VISIBLE);

                new OptionsDialog.Builder(SettingsActivity.this).message(getString(R.string.failed_to_save_profile_text) +
                        error.getMessage()).positiveButton(R.string.retry_text).negativeButton(R.string.cancel_text).
                        listener(new OptionsDialog.Listener() {
                            @Override
                            public void performPositiveAction(int purpose, Bundle backpack) {
                                saveContact(contact);
                            }

                            @Override
                            public void performNegativeAction(int purpose, Bundle backpack) {
                                // Cancel reopens edit mode so the number can be changed. Retry
                                // resends the same digits.
                                toggleContactUI(true);
                            }
                        }).build().show();
            }
        });
    }

    /**
     * Passes the current fleetInfo under the shared key. Request code 526 brings the edited object
     * back into onActivityResult.
     */
    private void openVehicleInfoActivity() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
        Transition.transitForResult(this, VehicleInfoActivity.class, 526, bundle);
    }

}
