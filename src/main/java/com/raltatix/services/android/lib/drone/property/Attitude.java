/*
 * An immutable value; Drone.getAttitude returns Attitude(0) while the service is unbound or has no
 * value.
 */
package com.raltatix.services.android.lib.drone.property;

import java.io.Serializable;

/**
 * Pitch in degrees.
 */
public class Attitude implements Serializable {
    private final double pitch;

    public Attitude(double pitch) {
        this.pitch = pitch;
    }

    public double getPitch() {
        return pitch;
    }
}
