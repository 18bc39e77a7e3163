/*
 * A Parcelable with no fields, so it can be passed across the binder without carrying any data.
 */
package com.raltatix.services.android.lib.drone.mission;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A mission; the app builds none, so it carries nothing.
 */
public class Mission implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, so a Mission takes no bytes in the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<Mission> CREATOR = new Creator<Mission>() {
        @Override
        public Mission createFromParcel(Parcel in) {
            // Reads nothing, matching writeToParcel.
            return new Mission();
        }

        @Override
        public Mission[] newArray(int size) {
            return new Mission[size];
        }
    };
}
