/*
 * Turns a login response into saved session state and the first screen. Both entry points take the
 * first fleet entry and require it and its access token. They then save the login status, fleet id
 * and token, and push the fleet's flags into the AppManager singleton. When a popup with content
 * is present, an update dialog is shown first. Otherwise, or after the optional dialog is
 * cancelled, control moves to the taxi screen or the home screen. Failures reach the hosting
 * activity through OnLoginFailedListener as codes 801, 802 or 803.
 */
package com.bellalia.appdata;

import android.app.Activity;
import android.os.Bundle;

import com.google.gson.Gson;
import com.bellalia.HomeActivity;
import com.bellalia.R;
import com.bellalia.activities.TaxiActivity;
import com.bellalia.dialog.AlertDialog;
import com.bellalia.dialog.OptionsDialog;
import com.bellalia.listener.OnLoginFailedListener;
import com.bellalia.model.FleetInfo;
import com.bellalia.model.LoginData;
import com.bellalia.model.Popup;
import com.bellalia.model.Task;
import com.bellalia.utility.Log;
import com.bellalia.utility.Prefs;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDataParser {
    private final String TAG = getClass().getSimpleName();
    /**
     * Used for the whole login flow: it is the context for preferences, the host of the update
     * dialogs, the source of navigation and the receiver of login errors.
     */
    private Activity activity;

    public LoginDataParser(Activity activity) {
        this.activity = activity;
    }

    public void parseLoginData(final JSONObject loginData) {
        final AppManager appManager = AppManager.getInstance();

        try {
            Gson jsonParser = new Gson();
            JSONObject data = loginData.getJSONObject("data");

            // Only the first element of fleet_info is read; an empty array throws JSONException,
            // which the catch reports as error 802.
            FleetInfo fleetInfo = jsonParser.fromJson(data.getJSONArray("fleet_info").getJSONObject(0).toString(), FleetInfo.class);
            Popup popup = jsonParser.fromJson(data.getJSONObject("popup").toString(), Popup.class);

            // Gson turns an empty popup object into a Popup instance, so the raw JSON is checked
            // as well: "{}" means no update prompt.
            if (data.getJSONObject("popup").toString().trim().equals("{}")) {
                popup = null;
            }
            if (fleetInfo == null) {
                throwLoginError(801, "FleetInfo = null.");
                return;
            }
            // Nothing is stored until both checks pass, so a missing token leaves the previously
            // saved login status, fleet id and token in place.
            if (fleetInfo.getAccess_token() == null) {
                throwLoginError(803, "Access token not found in FleetInfo");
                return;
            }

            Prefs.with(activity).save(Keys.LOGIN_STATUS, true);
            Dependencies.saveFleetId(activity, fleetInfo.getFleet_id());
            Dependencies.saveAccessToken(activity, fleetInfo.getAccess_token());
            // is_available goes through Utils.toInt before the comparison with 1.
            appManager.setFleetStatus(activity, (Utils.toInt(fleetInfo.getIs_available()) == 1));
            appManager.setLocationMode(activity, fleetInfo.getLocationModeType());
            // Each server flag is an int where only 1 means on; for example, a routing status of 1
            // turns routing on, and 0 or any other value turns it off.
            appManager.setRouting(activity, (fleetInfo.getRoutingStatus() == 1));
            appManager.setInvoicingModule(activity, (fleetInfo.getInvoicingModuleStatus() == 1));
            appManager.setCaching(activity, (fleetInfo.getApp_caching() == 1));
            appManager.setUdpMode(activity, fleetInfo.isUdpEnable());
            appManager.setFleetInfo(fleetInfo);

            final boolean isUpdateAvailable = popup != null;
            if (isUpdateAvailable) {
                analyseUpdate(popup, fleetInfo);
            } else {
                enBundleAndPassData(fleetInfo);
            }
        } catch (JSONException jEx) {
            jEx.printStackTrace();
            throwLoginError(802, "Failed to extract login data.");
        }
        Log.e(TAG, "LOGIN PHASE COMPLETED SUCCESSFULLY");
    }

    /**
     * Runs the same flow as parseLoginData on a response already parsed into LoginData. Here a
     * popup whose title is null counts as no popup, and every exception, not only JSON ones, is
     * reported as error 802.
     */
    public void parseLoginData2(LoginData loginData) {
        final AppManager appManager = AppManager.getInstance();

        try {
            // get(0) on an empty list throws, and the catch reports that as error 802.
            FleetInfo fleetInfo = loginData.getFleetInfo().get(0);
            Popup popup = loginData.getPopup();
            if (popup.getTitle() == null) {
                popup = null;
            }
            if (fleetInfo == null) {
                throwLoginError(801, "FleetInfo = null.");
                return;
            }
            if (fleetInfo.getAccess_token() == null) {
                throwLoginError(803, "Access token not found in FleetInfo");
                return;
            }

            Prefs.with(activity).save(Keys.LOGIN_STATUS, true);
            Dependencies.saveFleetId(activity, fleetInfo.getFleet_id());
            Dependencies.saveAccessToken(activity, fleetInfo.getAccess_token());
            appManager.setFleetStatus(activity, (Utils.toInt(fleetInfo.getIs_available()) == 1));
            appManager.setLocationMode(activity, fleetInfo.getLocationModeType());
            appManager.setRouting(activity, (fleetInfo.getRoutingStatus() == 1));
            appManager.setInvoicingModule(activity, (fleetInfo.getInvoicingModuleStatus() == 1));
            appManager.setCaching(activity, (fleetInfo.getApp_caching() == 1));
            appManager.setUdpMode(activity, fleetInfo.isUdpEnable());
            appManager.setFleetInfo(fleetInfo);

            final boolean isUpdateAvailable = popup != null;
            if (isUpdateAvailable) {
                analyseUpdate(popup, fleetInfo);
            } else {
                enBundleAndPassData(fleetInfo);
            }
        } catch (Exception jEx) {
            jEx.printStackTrace();
            throwLoginError(802, "Failed to extract login data.");
        }
        Log.e(TAG, "LOGIN PHASE COMPLETED SUCCESSFULLY");
    }

    /**
     * When is_force is "1", a single-button alert only opens the app URL, so login does not go on
     * from it. Any other value offers update or cancel, and cancel resumes navigation with the
     * same fleet info.
     */
    private void analyseUpdate(final Popup popup, final FleetInfo fleetInfo) {
        final String title = popup.getTitle();
        final String message = popup.getText();
        final String app_url = popup.getApp_url();

        final boolean isForceUpdate = popup.getIs_force().equals("1");

        if (isForceUpdate) {
            new AlertDialog.Builder(activity).purpose(604).title(title).message(message).button(R.string.update_text).listener(new AlertDialog.Listener() {
                @Override
                public void performPostAlertAction(int purpose, Bundle payload) {
                    Utils.redirectUserToUrl(activity, app_url);
                }
            }).build().show();
        } else {
            new OptionsDialog.Builder(activity).purpose(603).title(title).message(message).positiveButton(R.string.update_text).negativeButton(R.string.cancel_text).listener(new OptionsDialog.Listener() {
                @Override
                public void performPositiveAction(int purpose, Bundle payload) {
                    Utils.redirectUserToUrl(activity, app_url);
                }

                @Override
                public void performNegativeAction(int purpose, Bundle payload) {
                    enBundleAndPassData(fleetInfo);
                }
            }).build().show();
        }
    }

    /**
     * Errors are dropped without notice when the activity does not implement
     * OnLoginFailedListener.
     */
    private void throwLoginError(int error, String details) {
        if (activity instanceof OnLoginFailedListener) {
            ((OnLoginFailedListener) activity).onLoginFailed(error, details);
        }
    }

    /**
     * Goes to the taxi screen only when the fleet has a taxi task, that task is in progress and
     * the fleet is marked available. The task or the fleet info is passed as a parcelable keyed by
     * its class name.
     */
    private void enBundleAndPassData(FleetInfo fleetInfo) {
        if (fleetInfo.isTaxiTask() && fleetInfo.getTaxiTask().isInProgress() && AppManager.getInstance().getFleetStatus(activity)) {
            Bundle extras = new Bundle();
            extras.putParcelable(Task.class.getName(), fleetInfo.getTaxiTask());
            Transition.transit(activity, TaxiActivity.class, extras);
        } else {
            Bundle extras = new Bundle();
            extras.putParcelable(FleetInfo.class.getName(), fleetInfo);
            Transition.transit(activity, HomeActivity.class, extras);
        }
    }
}
