package com.raltatix.services.android.lib.drone.property;

import java.io.Serializable;

/**
 * Whether the vehicle is heard on the link, and its flight mode.
 */
public class State implements Serializable {
    private final boolean connected;
    private final VehicleMode vehicleMode;

    public State(boolean connected, VehicleMode vehicleMode) {
        this.connected = connected;
        this.vehicleMode = vehicleMode;
    }

    public boolean isConnected() {
        return connected;
    }

    public VehicleMode getVehicleMode() {
        return vehicleMode;
    }
}
