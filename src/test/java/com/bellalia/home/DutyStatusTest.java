/*
 * Checks the duty switch on Home against two places: the server's fleet_info.is_available and the
 * status AppManager keeps locally. Each click disables the switch until the changeFleetStatus call
 * ends, so the test waits for it to be enabled before reading any state. Two clicks take the agent
 * off duty and then back on.
 */
package com.bellalia.home;

import android.support.v7.widget.SwitchCompat;

import com.bellalia.R;
import com.bellalia.appdata.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Going off and on duty with the switch (changeFleetStatus).
 */
@RunWith(RobolectricTestRunner.class)
public class DutyStatusTest {

    private final HomeScreen home = new HomeScreen();

    @Before
    public void setUp() throws Exception {
        home.start();
    }

    @After
    public void tearDown() {
        home.stop();
    }

    /**
     * is_available is read as a string, "1" on duty and "0" off, as the assertions below expect.
     */
    private String serverStatus() {
        return home.server.getStore().getAccount().getAsJsonObject("fleet_info").get("is_available").getAsString();
    }

    @Test
    public void theSwitchTakesTheFleetOffAndOnDuty() throws Exception {
        final SwitchCompat duty = home.inTasks(R.id.vFleetStatus);
        assertTrue(duty.isChecked());

        duty.performClick();
        // Disabled right after the click, while the call is in progress.
        assertFalse(duty.isEnabled());
        HomeScreen.waitUntil(duty::isEnabled);
        assertEquals("0", serverStatus());
        assertFalse(AppManager.getInstance().getFleetStatus(home.activity));
        assertEquals(home.activity.getString(R.string.off_duty_text), duty.getText().toString());

        duty.performClick();
        HomeScreen.waitUntil(duty::isEnabled);
        assertEquals("1", serverStatus());
        assertTrue(AppManager.getInstance().getFleetStatus(home.activity));
        assertEquals(home.activity.getString(R.string.on_duty_text), duty.getText().toString());
    }
}
