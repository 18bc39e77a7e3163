/*
 * An immutable value that Drone reads from the service; when none is known, getAltitude returns
 * Altitude(0).
 */
package com.raltatix.services.android.lib.drone.property;

import java.io.Serializable;

/**
 * Height above home in metres.
 */
public class Altitude implements Serializable {
    private final double altitude;

    public Altitude(double altitude) {
        this.altitude = altitude;
    }

    public double getAltitude() {
        return altitude;
    }
}
