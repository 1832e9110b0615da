/*
 * Shows the signed-in fleet member's name with a menu of support email, settings, tutorials,
 * password change and logout, and each menu click first logs an analytics event. The FleetInfo
 * parcel is read in render from saved state or the launching intent and kept in one field. That
 * field is passed to settings, refreshed from the settings result and handed back to the caller on
 * exit. Logout is refused while caching is required, is confirmed in a dialog, and is then sent to
 * the server with the access token, after which the session is invalidated.
 */
package com.bellalia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellalia.ChangePasswordActivity;
import com.bellalia.R;
import com.bellalia.SettingsActivity;
import com.bellalia.TutorialsActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Config;
import com.bellalia.appdata.Dependencies;
import com.bellalia.database.RealmOperations;
import com.bellalia.dialog.OptionsDialog;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.FleetInfo;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.structure.BaseActivity;
import com.bellalia.utility.Font;
import com.bellalia.utility.NetworkUtils;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvUsername;
    private final int iBack = R.id.rlBack;
    private final int iLogout = R.id.rlLogout;
    private final int iSettings = R.id.llSettings;
    private final int iTutorials = R.id.llTutorials;
    private final int iSupport = R.id.llSupport;
    private final int iChangePassword = R.id.llChangePassword;
    private FleetInfo fleetInfo;

    /**
     * Whatever id arrives, the base class is given the profile layout, so every view looked up
     * below comes from it.
     */
    @Override
    protected void init(int layoutResourceId) {
        super.init(R.layout.activity_profile);

        /**
         * Text View
         */
        tvUsername = (TextView) findViewById(R.id.tvUserName);

        TextView tvLogout = (TextView) findViewById(R.id.tvLogout),
                tvSettinngs = (TextView) findViewById(R.id.tvSettinngs),
                tvChangePassword = (TextView) findViewById(R.id.tvChangePassword),
                tvTutorial = (TextView) findViewById(R.id.tvTutorial),
                tvSupport = (TextView) findViewById(R.id.tvSupport);

        Font.bind(this, 0, tvLogout, tvSettinngs, tvChangePassword, tvTutorial, tvSupport);

        Font.bind(this, 1, tvUsername);

        /**
         * Hide Tutorial When it's white label
         */
        if (Config.isWhiteLabel) {
            ((LinearLayout) findViewById(R.id.llTutorials)).setVisibility(View.GONE);
            // The divider under the tutorials row is hidden too, so no stray line is left where
            // the row was.
            findViewById(R.id.vLineBelowTutorial).setVisibility(View.GONE);
        }

        /**
         * OnClick Listener
         */
        Utils.setOnClickListener(this, findViewById(iBack), findViewById(iLogout),
                findViewById(iSettings), findViewById(iTutorials), findViewById(iSupport), findViewById(iChangePassword));
    }

    @Override
    public void onClick(View view) {
        // Case labels must be compile-time constants, and the final int fields initialized from
        // R.id values serve as those; any other id does nothing.
        switch (view.getId()) {
            case iBack:
                performBackAction();
                break;
            case iLogout:
                askUserToLogout();
                break;
            case iSettings:
                openSettingsScreen();
                break;
            case iChangePassword:
                openChangePasswordScreen();
                break;
            case iTutorials:
                openTutorialsScreen();
                break;
            case iSupport:
                sendEmail();
                break;
        }
    }

    private void sendEmail() {

        try {
            AppManager.getInstance().logFirebaseEvent("task_list_action_icon_support");

            // For fleet id 42 the subject becomes "Support Request [42]" and the body opens with
            // "Agent ID: 42".
            String emailID = getString(R.string.support_email);
            String providerID = fleetInfo.getFleet_id();

            StringBuilder subject = new StringBuilder();
            subject.append("Support Request");
            subject.append(" [");
            subject.append(providerID);
            subject.append("]");

            StringBuilder content = new StringBuilder();
            content.append("Agent ID: " + providerID + "\n");
            content.append("Android: " + Dependencies.getAppVersionName(this) + "\n");
            // The location is read straight from LocationUtils fields rather than from a fresh
            // fix, so it is whatever was last stored there.
            content.append("Current Location: " + LocationUtils.LATITUDE + ", " + LocationUtils.LONGITUDE + "\n");
            // The body ends on "ISSUE: " so the user's own text follows the dashed separator.
            content.append("-------------------------------" + "\n\nISSUE: ");

            Utils.openEmailApp(this, subject.toString(), new String[]{emailID}, content.toString());
        } catch (Exception e) {
            // Any exception in the block, not only a missing email app, ends in this same
            // snackbar.
            Utils.snackBar(this, getString(R.string.no_app_found_to_open_the_link), findViewById(R.id.rlParent), 2);
        }
    }

    private void askUserToLogout() {
        AppManager.getInstance().logFirebaseEvent("task_list_action_icon_logout");

        // When caching is required no dialog opens, and the user sees only the offline message.
        if (AppManager.getInstance().isCachingRequired(this)) {
            Utils.snackBar(this, getString(R.string.not_connected_to_internet_text), findViewById(R.id.rlParent), 0);
        } else {
            new OptionsDialog.Builder(this)
                    .listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int purpose, Bundle backpack) {
                            // With a connection and pending offline tasks, a yes answer starts a
                            // sync of those tasks tagged "logout" instead of calling the logout
                            // request here; otherwise the logout request runs at once.
                            if (NetworkUtils.isDeviceOnline(ProfileActivity.this) && RealmOperations.isPending(ProfileActivity.this)) {
                                RealmOperations.syncPendingTask(ProfileActivity.this, false, "logout");
                            } else {
                                AppManager.getInstance().logFirebaseEvent("task_list_action_icon_logout_yes");
                                performLogoutAction(ProfileActivity.this);
                            }
                        }

                        @Override
                        public void performNegativeAction(int purpose, Bundle backpack) {
                            AppManager.getInstance().logFirebaseEvent("task_list_action_icon_logout_no");
                        }
                    })
                    .build()
                    .show();
        }
    }

    private void openTutorialsScreen() {
        AppManager.getInstance().logFirebaseEvent("task_list_action_icon_tutorials");
        // Request codes are 509 here, 508 for settings and 506 for password change;
        // onActivityResult acts only on 508.
        Transition.transitForResult(this, TutorialsActivity.class, 509, null);
    }

    private void openSettingsScreen() {
        AppManager.getInstance().logFirebaseEvent("task_list_action_icon_settings");

        Bundle backpack = new Bundle();
        // Settings receives the current FleetInfo and may return an edited one under the same key.
        backpack.putParcelable(FleetInfo.class.getName(), fleetInfo);

        Transition.transitForResult(this, SettingsActivity.class, 508, backpack);
    }

    /**
     * Posts the access token to the logout endpoint; only a successful reply invalidates the
     * session, and the failure callback adds nothing here.
     */
    public void performLogoutAction(final Activity activity) {
        //**Prepare common params**//
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .build();

        RestClient.getApiInterface(activity)
                .fleetLogout(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        AppManager.getInstance().invalidateSession(activity, false);
                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
    }

    @Override
    protected void render(Bundle savedInstanceState) {
        // Saved state is preferred over the intent extras, so a recreated screen keeps the
        // FleetInfo that onSaveInstanceState wrote under the same class-name key. If the parcel is
        // absent, the name label is left as laid out.
        Bundle backpack = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        fleetInfo = backpack.getParcelable(FleetInfo.class.getName());

        if (fleetInfo != null) {
            tvUsername.setText(fleetInfo.getName());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(FleetInfo.class.getName(), fleetInfo);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onBackPressed() {
        performBackAction();
    }

    /**
     * Both the back button and system back return the current FleetInfo with RESULT_OK, so a name
     * changed in settings reaches the caller.
     */
    private void performBackAction() {
        Bundle backpack = new Bundle();
        backpack.putParcelable(FleetInfo.class.getName(), fleetInfo);

        setResult(Activity.RESULT_OK, new Intent().putExtras(backpack));
        Transition.exit(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored. For 508 the returned FleetInfo replaces the field and the
        // name label, so later settings launches and the exit result carry it.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 508: {
                    fleetInfo = data.getParcelableExtra(FleetInfo.class.getName());
                    tvUsername.setText(fleetInfo.getName());
                }
                break;
            }
        }
    }

    private void openChangePasswordScreen() {
        AppManager.getInstance().logFirebaseEvent("profile_change_password");
        Transition.transitForResult(this, ChangePasswordActivity.class, 506, null);
    }
}
