/*
 * Carries one raw MAVLink packet across a Parcel: writeToParcel writes only the byte array, and
 * CREATOR builds a new wrapper around the array read back.
 */
package com.raltatix.services.android.lib.mavlink;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One MAVLink packet as it travels on the link.
 */
public class MavlinkMessageWrapper implements Parcelable {
    private final byte[] packet;

    public MavlinkMessageWrapper(byte[] packet) {
        this.packet = packet;
    }

    public byte[] getPacket() {
        return packet;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(packet);
    }

    public static final Creator<MavlinkMessageWrapper> CREATOR = new Creator<MavlinkMessageWrapper>() {
        @Override
        public MavlinkMessageWrapper createFromParcel(Parcel in) {
            // createByteArray reads the length-prefixed array that writeByteArray stored, so the
            // packet keeps its bytes and length.
            return new MavlinkMessageWrapper(in.createByteArray());
        }

        @Override
        public MavlinkMessageWrapper[] newArray(int size) {
            return new MavlinkMessageWrapper[size];
        }
    };
}
