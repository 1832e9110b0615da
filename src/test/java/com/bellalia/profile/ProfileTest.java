/*
 * Drives the profile screens of a signed-in Home through Robolectric against a local ApiServer.
 * The server's URL is put in the "api.url" system property before each test and cleared after it.
 * Robolectric only records the activities a screen starts, so each helper builds the next screen
 * (profile, settings, password, vehicle) from the intent the previous one started. Assertions read
 * both the views and the server store's account JSON, so a saved change is checked at the server
 * as well as on screen. Answers the app handles on the main looper are drained with idle() or
 * AppStart.waitFor.
 */
package com.bellalia.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bellalia.ChangePasswordActivity;
import com.bellalia.HomeActivity;
import com.bellalia.R;
import com.bellalia.SettingsActivity;
import com.bellalia.TutorialsActivity;
import com.bellalia.activities.ProfileActivity;
import com.bellalia.activities.VehicleInfoActivity;
import com.bellalia.addtask.AppStart;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.appdata.Keys;
import com.bellalia.model.FleetInfo;
import com.bellalia.server.ApiServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.bellalia.addtask.AppStart.answerDialog;
import static com.bellalia.addtask.AppStart.deliver;
import static com.bellalia.addtask.AppStart.dialogMessage;
import static com.bellalia.addtask.AppStart.resultOf;
import static com.bellalia.addtask.AppStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The agent's profile from Home's menu: support mail, password change, settings, vehicle and
 * tutorials.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * A new server per test, so each test starts from the store's seed account.
     */
    private ApiServer server;
    /**
     * Set by openProfile; the settings and password helpers go through it, so these fields hold
     * the screens of the current test only.
     */
    private HomeActivity home;
    private ProfileActivity profile;

    /**
     * The property is set before any activity is built, so the screens built afterwards run while
     * it names this test's server.
     */
    @Before
    public void setUp() throws Exception {
        server = new ApiServer();
        System.setProperty("api.url", server.start());
    }

    /**
     * Stopping the server and clearing the property keeps one test's server from serving the next.
     */
    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("api.url");
    }

    @Test
    public void showsTheAgentAndMailsSupport() {
        // The seed agent's id is 12, and it appears both in the mail subject and on the body's
        // first line.
        openProfile();
        assertEquals("Alex Rider", text(profile, R.id.tvUserName));
        profile.findViewById(R.id.llSupport).performClick();
        // The mail intent is only recorded by the shadow, never resolved, so no mail app is
        // needed.
        Intent mail = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{profile.getString(R.string.support_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Support Request [12]", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Agent ID: 12\n"));
    }

    @Test
    public void changesThePassword() {
        // A successful change also replaces the token kept on the device with the one now held in
        // the store's fleet_info. This differs from the seed AppStart.TOKEN, and signing in checks
        // that only the new password is accepted.
        ChangePasswordActivity screen = openChangePassword();
        typeAndSave(screen, "agent123", "secret99", "secret99");
        assertEquals("Your password has been changed", waitFor(AppStart::dialogMessage));
        String token = Dependencies.getAccessToken(screen);
        assertEquals(server.getStore().getAccount().getAsJsonObject("fleet_info").get("access_token").getAsString(), token);
        assertNotEquals(AppStart.TOKEN, token);
        answerDialog(true);
        assertTrue(screen.isFinishing());
        assertNotEquals(200, signIn("agent123").get("status").getAsInt());
        assertEquals(200, signIn("secret99").get("status").getAsInt());
    }

    @Test
    public void passwordChecks() {
        // Each typeAndSave retypes all three fields. The order covers: empty, same as current,
        // shorter than allowed, and confirmation mismatch. The final store read proves that none
        // of these reached the server.
        ChangePasswordActivity screen = openChangePassword();
        typeAndSave(screen, "agent123", "", "");
        assertEquals(screen.getString(R.string.required), error(screen, R.id.etNewPassword));
        typeAndSave(screen, "agent123", "agent123", "agent123");
        assertEquals(screen.getString(R.string.use_another_password), error(screen, R.id.etNewPassword));
        typeAndSave(screen, "agent123", "abc", "abc");
        assertEquals(screen.getString(R.string.password_too_short), error(screen, R.id.etNewPassword));
        typeAndSave(screen, "agent123", "secret99", "secret98");
        assertEquals(screen.getString(R.string.password_not_match), error(screen, R.id.etConfirmPassword));
        assertEquals("agent123", server.getStore().getAccount().get("password").getAsString());
    }

    @Test
    public void editsNameAndPhone() {
        SettingsActivity settings = openSettings();
        // The screen shows the phone grouped with spaces, while the store keeps "+31612345678"
        // (see nameAndPhoneChecks).
        assertEquals("+31 6 12345678", text(settings, R.id.etContact));
        // The first click on the row's button opens the field for editing and the second click
        // saves it. The same holds for the contact row below.
        settings.findViewById(R.id.rlEditSaveUsername).performClick();
        ((EditText) settings.findViewById(R.id.etUsername)).setText("Alex Turner");
        settings.findViewById(R.id.rlEditSaveUsername).performClick();
        settings.findViewById(R.id.rlEditSaveContact).performClick();
        ((EditText) settings.findViewById(R.id.etContact)).setText("+1 (201) 555-0123");
        settings.findViewById(R.id.rlEditSaveContact).performClick();
        // Both saves run at once, so the test waits until both progress views are gone before
        // reading the store.
        waitFor(() -> settings.findViewById(R.id.vProgressUsername).getVisibility() == View.GONE
                && settings.findViewById(R.id.vProgressContact).getVisibility() == View.GONE);
        // The store keeps only the digits of "+1 (201) 555-0123", and it keeps "Turner" as
        // last_name beside the full name.
        assertEquals("12015550123", fleet().get("phone").getAsString());
        assertEquals("Alex Turner", fleet().get("name").getAsString());
        assertEquals("Turner", fleet().get("last_name").getAsString());

        settings.onBackPressed();
        // The intent is still queued because openSettings only peeks at it. deliver feeds
        // settings' result back into profile for that request, and profile then shows the new
        // name.
        deliver(profile, shadowOf(profile).getNextStartedActivityForResult().intent, settings);
        assertEquals("Alex Turner", text(profile, R.id.tvUserName));
    }

    @Test
    public void nameAndPhoneChecks() {
        // A blank name of one space counts as required, and "12345" as an invalid number. After
        // idle() the store still holds the seed name and phone, so neither save was sent.
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.rlEditSaveUsername).performClick();
        ((EditText) settings.findViewById(R.id.etUsername)).setText(" ");
        settings.findViewById(R.id.rlEditSaveUsername).performClick();
        assertEquals(settings.getString(R.string.required), error(settings, R.id.etUsername));
        settings.findViewById(R.id.rlEditSaveContact).performClick();
        ((EditText) settings.findViewById(R.id.etContact)).setText("12345");
        settings.findViewById(R.id.rlEditSaveContact).performClick();
        assertEquals(settings.getString(R.string.invalid_phone_number), error(settings, R.id.etContact));
        idle();
        assertEquals("Alex Rider", fleet().get("name").getAsString());
        assertEquals("+31612345678", fleet().get("phone").getAsString());
    }

    @Test
    public void aNameShownReCapitalizedSavesAsUnchanged() {
        // The name is set to upper case at the server before settings loads it. Edit then save
        // without typing must start no save: no progress shows and the field is locked again.
        Map<String, String> params = new HashMap<>();
        params.put("access_token", AppStart.TOKEN);
        params.put("username", "ALEX RIDER");
        server.getStore().call("editProfile", params, new HashMap<>());
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.rlEditSaveUsername).performClick();
        settings.findViewById(R.id.rlEditSaveUsername).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.vProgressUsername).getVisibility());
        assertFalse(settings.findViewById(R.id.etUsername).isEnabled());
    }

    @Test
    public void backWaitsForTheNumberSavedWhileTheNameSaves() throws Exception {
        SettingsActivity settings = openSettings();
        // The name's save is sent first. The loop below polls the store up to 500 times at 20 ms
        // (about 10 s) until it holds the new name.
        settings.findViewById(R.id.rlEditSaveUsername).performClick();
        ((EditText) settings.findViewById(R.id.etUsername)).setText("Alex Turner");
        settings.findViewById(R.id.rlEditSaveUsername).performClick();
        // The server has saved the name; its answer waits on the main looper, not yet handled.
        for (int i = 0; i < 500 && !"Alex Turner".equals(fleet().get("name").getAsString()); i++) Thread.sleep(20);
        // While this lock is held, the name's answer is handled and its progress hides. Back must
        // still not finish the screen, because the number's save is pending.
        synchronized (server.getStore()) { // the number's save waits at the server
            settings.findViewById(R.id.rlEditSaveContact).performClick();
            ((EditText) settings.findViewById(R.id.etContact)).setText("+1 (201) 555-0123");
            settings.findViewById(R.id.rlEditSaveContact).performClick();
            waitFor(() -> settings.findViewById(R.id.vProgressUsername).getVisibility() == View.GONE);
            settings.onBackPressed();
            assertFalse(settings.isFinishing());
        }
        // Once the lock is released the number's save completes. Back then returns a FleetInfo
        // carrying the new phone, so the result was not built before that save ended.
        waitFor(() -> settings.findViewById(R.id.vProgressContact).getVisibility() == View.GONE);
        settings.onBackPressed();
        assertEquals("12015550123", resultOf(settings).<FleetInfo>getParcelableExtra(FleetInfo.class.getName()).getPhone());
    }

    @Test
    public void changesThePicture() throws Exception {
        // The permission is granted up front so the picker path is not stopped by a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.profileRl).performClick();
        // idle() lets the tap's dialog show before item 1 of its list is clicked, which must start
        // request 302.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(302, request.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/9");
        // The content resolver shadow serves the PNG bytes for the picked URI, so the app can read
        // the image it is handed.
        shadowOf(settings.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png()));
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // waitFor returns the supplier's first non-null value, here the non-empty fleet_image URL
        // that the server stored after the upload.
        String url = waitFor(() -> fleet().has("fleet_image") && !fleet().get("fleet_image").getAsString().isEmpty()
                ? fleet().get("fleet_image").getAsString() : null);
        // Back is pressed only after the spinner hides, so the returned FleetInfo must carry the
        // uploaded image URL.
        waitFor(() -> settings.findViewById(R.id.loading_spinner).getVisibility() == View.GONE);
        settings.onBackPressed();
        FleetInfo returned = resultOf(settings).getParcelableExtra(FleetInfo.class.getName());
        assertEquals(url, returned.getFleet_image());
    }

    @Test
    public void keepsLocalSettings() {
        SettingsActivity settings = openSettings();
        AppManager manager = AppManager.getInstance();
        // The starting values are read first, so each toggle is checked as an inversion whatever
        // the defaults are.
        boolean traffic = manager.getSetting(settings, Keys.Setting.TRAFFIC_ON_MAP);
        boolean saving = manager.getSetting(settings, Keys.Setting.POWER_SAVING);
        boolean repeat = manager.getSetting(settings, Keys.Setting.REPEAT_NOTIFICATIONS);
        settings.findViewById(R.id.rlToggleMapTraffic).performClick();
        settings.findViewById(R.id.rlTogglePowerSaver).performClick();
        settings.findViewById(R.id.rlRepeatNotifications).performClick();
        // choose uses the enum ordinal as the list position, which assumes each dialog lists the
        // values in enum order.
        choose(settings, R.id.rlToggleNotificationVibrations, Constants.VibrationLevel.LONG_BUZZ.ordinal());
        choose(settings, R.id.llChangeLanguage, Constants.AppLanguage.FRENCH.ordinal());
        choose(settings, R.id.llSelectApp, Constants.NavigationApps.WAZE.ordinal());
        settings.findViewById(R.id.rlToggleNotificationSound).performClick();
        ShadowActivity.IntentForResult tone = shadowOf(settings).getNextStartedActivityForResult();
        // Request 510 is the tone picker. The shadow media player needs media info (800 ms here)
        // for the picked URI, or it fails on that source.
        assertEquals(510, tone.requestCode);
        Uri chime = Uri.parse("content://media/internal/audio/media/12");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(settings, chime), new ShadowMediaPlayer.MediaInfo(800, 0));
        shadowOf(settings).receiveResult(tone.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));

        assertEquals(!traffic, manager.getSetting(settings, Keys.Setting.TRAFFIC_ON_MAP));
        assertEquals(!saving, manager.getSetting(settings, Keys.Setting.POWER_SAVING));
        assertEquals(!repeat, manager.getSetting(settings, Keys.Setting.REPEAT_NOTIFICATIONS));
        assertEquals(Constants.VibrationLevel.LONG_BUZZ.ordinal(), manager.getNotificationVibration(settings));
        assertEquals("fr", manager.getLanguage(settings));
        assertEquals(Constants.NavigationApps.WAZE.code, manager.getNavigationApp(settings));
        assertEquals(chime.toString(), manager.getNotificationTone(settings));

        // A fresh settings screen built from the same intent must show the stored values, so they
        // are read back from storage, not kept in views.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, settings.getIntent()).setup().get();
        assertEquals(!traffic, ((SwitchCompat) again.findViewById(R.id.chkToggleMapTraffic)).isChecked());
        assertEquals(manager.getSetting(settings, Keys.Setting.POWER_SAVING), ((SwitchCompat) again.findViewById(R.id.chkTogglePowerSaver)).isChecked());
        assertEquals(manager.getSetting(settings, Keys.Setting.REPEAT_NOTIFICATIONS), ((SwitchCompat) again.findViewById(R.id.chkRepeatNotifications)).isChecked());
        assertEquals(Constants.AppLanguage.FRENCH.name, text(again, R.id.tvChangeLanguage));
        assertEquals("Waze", text(again, R.id.tvNavigationApp));
        assertEquals(again.getString(R.string.vibration_long_buzz_text), text(again, R.id.tvNotificationVibrations));
    }

    @Test
    public void logsThePickedVibrationLevel() {
        SettingsActivity settings = openSettings();
        choose(settings, R.id.rlToggleNotificationVibrations, Constants.VibrationLevel.LONG_BUZZ.ordinal());
        String logged = null;
        // The loop keeps the last "Analytics" log message, which is the one written by the pick.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) logged = item.msg;
        assertTrue(logged, logged.startsWith("notification_vibration_selected ")
                && logged.contains(settings.getString(R.string.vibration_long_buzz_text)));
    }

    @Test
    public void savesTheVehicle() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.rlEditVehicle).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        // Request 526 opens the vehicle screen. The seed vehicle is a car with model "Van", and
        // choosing bicycle hides the license field.
        assertEquals(526, request.requestCode);
        VehicleInfoActivity vehicle = Robolectric.buildActivity(VehicleInfoActivity.class, request.intent).setup().get();
        Spinner types = vehicle.findViewById(R.id.spTransportType);
        assertEquals(Constants.TransportType.CAR.ordinal(), types.getSelectedItemPosition());
        assertEquals("Van", text(vehicle, R.id.etModel));
        types.setSelection(Constants.TransportType.BICYCLE.ordinal());
        idle();
        assertEquals(View.GONE, vehicle.findViewById(R.id.etLicense).getVisibility());
        ((EditText) vehicle.findViewById(R.id.etColor)).setText("Red");
        vehicle.findViewById(R.id.rlSave).performClick();
        // The vehicle screen's result is fed back to settings. The store then holds the bicycle's
        // type, the colour and an empty license, and settings hides the licence row.
        deliver(settings, request.intent, vehicle);

        assertEquals("3", fleet().get("transport_type").getAsString());
        assertEquals("Red", fleet().get("color").getAsString());
        assertEquals("", fleet().get("license").getAsString());
        assertEquals("Red", text(settings, R.id.tvVehicleName));
        assertEquals(View.GONE, settings.findViewById(R.id.tvLicenceNumber).getVisibility());
    }

    @Test
    public void tutorialsPageThroughAndEnd() {
        openProfile();
        // The profile hides its tutorials row, so the tutorials screen is built directly.
        assertEquals(View.GONE, profile.findViewById(R.id.llTutorials).getVisibility());

        TutorialsActivity tutorials = Robolectric.buildActivity(TutorialsActivity.class).setup().get();
        ViewPager pager = tutorials.findViewById(R.id.vpTutorials);
        // There is one page per OnBoarding value. The action reads back until the last page, where
        // it reads done and finishes the screen.
        assertEquals(Constants.OnBoarding.values().length, pager.getAdapter().getCount());
        assertEquals(tutorials.getString(R.string.back_text), text(tutorials, R.id.tvAction));
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        idle();
        assertEquals(tutorials.getString(R.string.done_text), text(tutorials, R.id.tvAction));
        tutorials.findViewById(R.id.tvAction).performClick();
        assertTrue(tutorials.isFinishing());
    }

    /*
     * Helpers
     */

    private void openProfile() {
        // Request code 530 is the menu's request for the profile screen.
        home = AppStart.signedInHome();
        home.findViewById(R.id.rlMenu).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(530, request.requestCode);
        profile = Robolectric.buildActivity(ProfileActivity.class, request.intent).setup().get();
    }

    /**
     * The settings intent is peeked, not taken, so it stays queued. editsNameAndPhone later takes
     * it to deliver the settings result to profile.
     */
    private SettingsActivity openSettings() {
        openProfile();
        profile.findViewById(R.id.llSettings).performClick();
        Intent intent = shadowOf(profile).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private ChangePasswordActivity openChangePassword() {
        openProfile();
        profile.findViewById(R.id.llChangePassword).performClick();
        // The password screen is started without a result request, so it is taken from the plain
        // started-activity queue.
        Intent intent = shadowOf(profile).getNextStartedActivity();
        return Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
    }

    /**
     * Fills the current, new and confirmation fields, saves, and drains the main looper so that
     * errors or posted work are visible to the caller.
     */
    private static void typeAndSave(Activity screen, String current, String fresh, String confirm) {
        ((EditText) screen.findViewById(R.id.etCurrentPassword)).setText(current);
        ((EditText) screen.findViewById(R.id.etNewPassword)).setText(fresh);
        ((EditText) screen.findViewById(R.id.etConfirmPassword)).setText(confirm);
        screen.findViewById(R.id.rlSave).performClick();
        idle();
    }

    /**
     * Opens a settings row's list and picks an entry.
     */
    private static void choose(Activity settings, int row, int position) {
        // The idle() after the click lets the dialog show. The position is passed as both the item
        // position and its id, and the last idle() runs the work the pick posts.
        settings.findViewById(row).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        idle();
    }

    /**
     * Reads the live store on every call, so polls in waitFor see updates as the server applies
     * them.
     */
    private JsonObject fleet() {
        return server.getStore().getAccount().getAsJsonObject("fleet_info");
    }

    /**
     * Calls the store's fleetLogin directly, bypassing the app. The returned JSON's status is 200
     * only for the accepted password.
     */
    private JsonObject signIn(String password) {
        Map<String, String> params = new HashMap<>();
        params.put("email", "agent@bellalia.test");
        params.put("password", password);
        return server.getStore().call("fleetLogin", params, new HashMap<>());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the field shows no error.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Encodes a blank 40 by 30 RGB image as PNG in memory, giving the picker a real decodable
     * image.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock forward. Timed work
     * needs idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
