/*
 * Computes the great-circle distance between two LatLong points with the haversine formula, on a
 * sphere of the radius below in metres.
 */
package com.raltatix.services.android.lib.util;

import com.raltatix.services.android.lib.coordinate.LatLong;

/**
 * Geometry on the earth's surface.
 */
public class MathUtils {
    private static final double EARTH_RADIUS_M = 6378137.0;

    /**
     * Great-circle (haversine) distance in metres.
     */
    public static double getDistance(LatLong from, LatLong to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The clamp keeps asin's argument at most 1 when rounding lifts sqrt(a) above it; for a =
        // 0.25 the result is 2·R·asin(0.5) = R·π/3, about 6679 km.
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
