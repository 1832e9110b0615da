/*
 * Unit checks of Utils' string helpers under Robolectric: assign with one, two or three arguments,
 * phone number checks that depend on the default locale, and email checks. The default locale is
 * captured when the test instance is made and restored after each test, because the phone test
 * changes it.
 */
package com.bellalia.utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The text rules that screens and models rest on: assign's fallbacks, phone and email checks.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Captured per test instance, before any test body runs.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void assignGivesTheValueOrItsFallbackNeverNull() {
        // The one-argument form turns null into the empty string and returns any other value
        // unchanged.
        assertEquals("", Utils.assign(null));
        assertEquals("x", Utils.assign("x"));

        // With two arguments, the fallback replaces null or "" but not a blank " "; a null
        // fallback still yields "".
        assertEquals("fallback", Utils.assign(null, "fallback"));
        assertEquals("fallback", Utils.assign("", "fallback"));
        assertEquals(" ", Utils.assign(" ", "fallback"));
        assertEquals("value", Utils.assign("value", "fallback"));
        assertEquals("", Utils.assign(null, null));

        // With three arguments, as the cases show: when the first equals the second, the third is
        // returned, and a null first counts as matching "". ("", "bad", "text") gives "" because
        // "" differs from "bad", and a null third yields "".
        assertEquals("-", Utils.assign(null, "", "-"));
        assertEquals("-", Utils.assign("", "", "-"));
        assertEquals("text", Utils.assign("bad", "bad", "text"));
        assertEquals("", Utils.assign("", "bad", "text"));
        assertEquals("value", Utils.assign("value", "", "-"));
        assertEquals("", Utils.assign(null, "", null));
    }

    @Test
    public void phoneNumbersAreCheckedWithOrWithoutCountryCode() {
        // Under the US default, numbers without "+" still pass when they begin with a country
        // code, as with 31... and 1..., and a ten-digit US number passes without one.
        Locale.setDefault(Locale.US);
        assertTrue(Utils.isValidPhoneNumber("+31612345678"));
        assertTrue(Utils.isValidPhoneNumber("31612345678"));
        assertTrue(Utils.isValidPhoneNumber("16502530000"));
        assertTrue(Utils.isValidPhoneNumber("+1 650-253-0000"));
        assertTrue(Utils.isValidPhoneNumber("6502530000"));

        // A national number with a leading 0 fails under US but passes once the default is the
        // Netherlands; "15550100199" fails despite its country code, and "" and null are rejected
        // rather than throwing.
        assertFalse(Utils.isValidPhoneNumber("0612345678"));
        assertFalse(Utils.isValidPhoneNumber("12345"));
        assertFalse(Utils.isValidPhoneNumber("15550100199"));
        assertFalse(Utils.isValidPhoneNumber(""));
        assertFalse(Utils.isValidPhoneNumber(null));

        Locale.setDefault(new Locale("nl", "NL"));
        assertTrue(Utils.isValidPhoneNumber("0612345678"));
    }

    @Test
    public void emailsAreChecked() {
        // Plus tags and subdomains are accepted; a missing domain, a missing "@", an inner space,
        // "" and null are all rejected.
        assertTrue(Utils.isEmailValid("agent@bellalia.test"));
        assertTrue(Utils.isEmailValid("first.last+tag@mail.example.com"));

        assertFalse(Utils.isEmailValid("agent@"));
        assertFalse(Utils.isEmailValid("agent.bellalia.test"));
        assertFalse(Utils.isEmailValid("agent @bellalia.test"));
        assertFalse(Utils.isEmailValid(""));
        assertFalse(Utils.isEmailValid(null));
    }
}
