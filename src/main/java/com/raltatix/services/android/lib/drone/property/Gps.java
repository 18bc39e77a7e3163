package com.raltatix.services.android.lib.drone.property;

import com.raltatix.services.android.lib.coordinate.LatLong;

import java.io.Serializable;

/**
 * GPS fix type (GPS_FIX_TYPE), satellites in view and position.
 */
public class Gps implements Serializable {
    private static final int FIX_2D = 2;

    private final int fixType;
    private final int satellitesCount;
    private final LatLong position;

    public Gps(int fixType, int satellitesCount, LatLong position) {
        this.fixType = fixType;
        this.satellitesCount = satellitesCount;
        this.position = position;
    }

    /**
     * True with at least a 2D fix and a position.
     */
    public boolean isValid() {
        return fixType >= FIX_2D && position != null;
    }

    public int getFixType() {
        return fixType;
    }

    public int getSatellitesCount() {
        return satellitesCount;
    }

    public LatLong getPosition() {
        return position;
    }
}
