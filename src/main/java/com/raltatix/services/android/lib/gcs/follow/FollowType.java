package com.raltatix.services.android.lib.gcs.follow;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How follow-me tracks the phone; the app follows through the RC channels instead, so it carries nothing.
 */
public class FollowType implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<FollowType> CREATOR = new Creator<FollowType>() {
        @Override
        public FollowType createFromParcel(Parcel in) {
            return new FollowType();
        }

        @Override
        public FollowType[] newArray(int size) {
            return new FollowType[size];
        }
    };
}
