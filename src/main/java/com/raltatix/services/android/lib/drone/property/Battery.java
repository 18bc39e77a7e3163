/*
 * An immutable value; when the service gives none, Drone.getBattery returns Battery(0), which
 * reads as 0 volts.
 */
package com.raltatix.services.android.lib.drone.property;

import java.io.Serializable;

/**
 * Battery voltage in volts.
 */
public class Battery implements Serializable {
    private final double batteryVoltage;

    public Battery(double batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public double getBatteryVoltage() {
        return batteryVoltage;
    }
}
