/*
 * A UDP host and port, packed into a Parcel so the service can be told where to connect.
 * DroidPlannerApp builds one from Const.DEVICE_ADDRESS and DRONE_MAVLINK_PORT, 14550.
 */
package com.raltatix.services.android.lib.drone.connection;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where the service reaches the vehicle: a UDP host and port.
 */
public class ConnectionParameter implements Parcelable {
    private final String host;
    private final int port;

    public ConnectionParameter(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Host first, then port; the reader relies on this order.
        dest.writeString(host);
        dest.writeInt(port);
    }

    public static final Creator<ConnectionParameter> CREATOR = new Creator<ConnectionParameter>() {
        @Override
        public ConnectionParameter createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the string is read before the int, just as
            // they were written.
            return new ConnectionParameter(in.readString(), in.readInt());
        }

        @Override
        public ConnectionParameter[] newArray(int size) {
            return new ConnectionParameter[size];
        }
    };
}
