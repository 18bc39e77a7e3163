package com.raltatix.services.android.lib.drone.property;

import com.raltatix.services.android.lib.coordinate.LatLong;

import java.io.Serializable;

/**
 * Where the vehicle took off from; null until the vehicle reports it.
 */
public class Home implements Serializable {
    private final LatLong coordinate;

    public Home(LatLong coordinate) {
        this.coordinate = coordinate;
    }

    public boolean isValid() {
        return coordinate != null;
    }

    public LatLong getCoordinate() {
        return coordinate;
    }
}
