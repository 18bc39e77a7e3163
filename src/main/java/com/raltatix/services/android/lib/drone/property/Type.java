package com.raltatix.services.android.lib.drone.property;

import java.io.Serializable;

/**
 * The vehicle's MAVLink type (MAV_TYPE) from its heartbeat; -1 until one is heard.
 */
public class Type implements Serializable {
    public static final int TYPE_UNKNOWN = -1;
    /** MAV_TYPE_QUADROTOR. */
    public static final int TYPE_COPTER = 2;

    private final int droneType;

    public Type(int droneType) {
        this.droneType = droneType;
    }

    public int getDroneType() {
        return droneType;
    }
}
