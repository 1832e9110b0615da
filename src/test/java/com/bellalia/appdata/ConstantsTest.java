/*
 * Checks each enum lookup in Codes and Constants in both directions. Every constant is found again
 * from its own number, and numbers that no constant owns fall back to a fixed constant instead of
 * null or an exception. A shared set of unknown numbers is run through the lookups in Constants.
 * The language lookup is also tried with an unknown string and with null.
 */
package com.bellalia.appdata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Every lookup by number answers every number (callers switch on the answer): a known number gives
 * its constant, an unknown one the fallback.
 */
@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

    /**
     * A negative number, a large one and the smallest int value, none of which any constant is
     * expected to own.
     */
    private static final int[] UNKNOWN = {-99, 999, Integer.MIN_VALUE};

    @Test
    public void statusCodes() {
        assertEquals(200, Codes.StatusCode.SUCCESS.getStatusCode());
        // The round trip also proves that no two status codes share a number: get would return one
        // of them, and assertSame would fail for the other.
        for (Codes.StatusCode code : Codes.StatusCode.values())
            assertSame(code, Codes.StatusCode.get(code.getStatusCode()));
        // 101 and 0 are pinned by number as well, so renumbering INVALID_ACCESS_TOKEN or
        // NETWORK_ERROR fails here even though the round trip above would still pass.
        assertSame(Codes.StatusCode.INVALID_ACCESS_TOKEN, Codes.StatusCode.get(101));
        assertSame(Codes.StatusCode.NETWORK_ERROR, Codes.StatusCode.get(0));
        // Anything unknown, including negatives and 500, maps to SHOW_ERROR_MESSAGE and not to
        // NETWORK_ERROR.
        for (int code : new int[]{-1, 500, 999})
            assertSame(Codes.StatusCode.SHOW_ERROR_MESSAGE, Codes.StatusCode.get(code));
    }

    @Test
    public void taskStatusAndType() {
        for (Constants.TaskStatus status : Constants.TaskStatus.values())
            assertSame(status, Constants.TaskStatus.getTaskStatusByValue(status.value));
        for (Constants.TaskType type : Constants.TaskType.values())
            assertSame(type, Constants.TaskType.getTaskByValue(type.value));
        // Unknown numbers give NONE for both the status lookup and the type lookup.
        for (int value : UNKNOWN) {
            assertSame(Constants.TaskStatus.NONE, Constants.TaskStatus.getTaskStatusByValue(value));
            assertSame(Constants.TaskType.NONE, Constants.TaskType.getTaskByValue(value));
        }
        assertSame(Constants.TaskStatus.NONE, Constants.TaskStatus.getTaskStatusByValue(5));
    }

    @Test
    public void otherLookups() {
        // The same round trip for the other lookups; each one reads the constant's own public code
        // field, so these also fail if two constants share a code.
        for (Constants.AvailableStatus status : Constants.AvailableStatus.values())
            assertSame(status, Constants.AvailableStatus.getStatusByCode(status.status));
        for (Constants.TaskSortingFilter filter : Constants.TaskSortingFilter.values())
            assertSame(filter, Constants.TaskSortingFilter.getTaskFilterByCode(filter.code));
        for (Constants.LocationMode mode : Constants.LocationMode.values())
            assertSame(mode, Constants.LocationMode.getLocationMode(mode.code));
        for (Constants.NavigationApps app : Constants.NavigationApps.values())
            assertSame(app, Constants.NavigationApps.getNavigationApp(app.code));
        for (Constants.TransportType type : Constants.TransportType.values())
            assertSame(type, Constants.TransportType.getTransportTypeByCode(type.code));
        for (Constants.AppLanguage language : Constants.AppLanguage.values())
            assertSame(language, Constants.AppLanguage.getLanguageByCode(language.code));

        // The fallbacks differ per enum, so each numeric lookup gets its own line; AppLanguage is
        // left out here because it takes a string.
        for (int code : UNKNOWN) {
            assertSame(Constants.AvailableStatus.BUSY, Constants.AvailableStatus.getStatusByCode(code));
            assertSame(Constants.TaskSortingFilter.DEFAULT, Constants.TaskSortingFilter.getTaskFilterByCode(code));
            assertSame(Constants.LocationMode.BACKGROUND_MODE, Constants.LocationMode.getLocationMode(code));
            assertSame(Constants.NavigationApps.GOOGLE_MAPS, Constants.NavigationApps.getNavigationApp(code));
            assertSame(Constants.TransportType.SELECT, Constants.TransportType.getTransportTypeByCode(code));
        }
        assertSame(Constants.AppLanguage.ENGLISH, Constants.AppLanguage.getLanguageByCode("xx"));
        // A null language code must give ENGLISH too, so the lookup cannot call a method on its
        // argument before comparing.
        assertSame(Constants.AppLanguage.ENGLISH, Constants.AppLanguage.getLanguageByCode(null));
    }
}
