package com.jaldetra.android.utils.unit;

import java.util.Locale;

/**
 * Formats values for display; the app shows metric units.
 */
public class UnitManager {
    private static final UnitProvider UNIT_PROVIDER = new UnitProvider();

    public static UnitProvider getUnitProvider() {
        return UNIT_PROVIDER;
    }

    public static class UnitProvider {
        /**
         * Metres to one decimal, without the unit (callers append it).
         */
        public String distanceToString(double meters) {
            return String.format(Locale.ENGLISH, "%.1f", meters);
        }
    }
}
