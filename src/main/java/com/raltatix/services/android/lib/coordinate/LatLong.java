/*
 * An immutable degree pair that can cross a binder as a Parcelable or sit inside Gps and Home as a
 * Serializable.
 */
package com.raltatix.services.android.lib.coordinate;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A position in degrees.
 */
public class LatLong implements Parcelable, Serializable {
    private final double latitude;
    private final double longitude;

    public LatLong(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written latitude first; createFromParcel depends on this order.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Creator<LatLong> CREATOR = new Creator<LatLong>() {
        @Override
        public LatLong createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readDouble becomes the
            // latitude, matching the write order.
            return new LatLong(in.readDouble(), in.readDouble());
        }

        @Override
        public LatLong[] newArray(int size) {
            return new LatLong[size];
        }
    };
}
