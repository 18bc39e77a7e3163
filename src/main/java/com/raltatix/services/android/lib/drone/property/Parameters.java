/*
 * A Parcelable with no fields, so it can cross the binder while carrying no data. writeToParcel
 * writes no bytes and createFromParcel reads none, so the two sides stay in step.
 */
package com.raltatix.services.android.lib.drone.property;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The vehicle's parameters; the app writes none, so it carries nothing.
 */
public class Parameters implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<Parameters> CREATOR = new Creator<Parameters>() {
        @Override
        public Parameters createFromParcel(Parcel in) {
            // Consumes nothing from the parcel, to match the empty write.
            return new Parameters();
        }

        @Override
        public Parameters[] newArray(int size) {
            return new Parameters[size];
        }
    };
}
