package com.bellalia.metering.utils;

/**
 * Number helpers for the meter.
 */
public class Utils {

    private static final double EPSILON = 1e-7;

    /**
     * 0 when a and b differ by less than 1e-7 (about a centimetre in degrees), else -1 or 1 as a is
     * smaller or larger than b.
     */
    public static int compareDouble(double a, double b) {
        if (Math.abs(a - b) < EPSILON) {
            return 0;
        }
        return a < b ? -1 : 1;
    }
}
