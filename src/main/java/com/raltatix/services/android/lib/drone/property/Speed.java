/*
 * An immutable value; Drone.getSpeed returns Speed(0) until the service supplies a value.
 */
package com.raltatix.services.android.lib.drone.property;

import java.io.Serializable;

/**
 * Ground speed in m/s.
 */
public class Speed implements Serializable {
    private final double groundSpeed;

    public Speed(double groundSpeed) {
        this.groundSpeed = groundSpeed;
    }

    public double getGroundSpeed() {
        return groundSpeed;
    }
}
