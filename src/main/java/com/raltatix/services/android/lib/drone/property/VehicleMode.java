package com.raltatix.services.android.lib.drone.property;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Flight modes: the number the vehicle uses as custom_mode, the vehicle type it belongs to and
 * the label the spinner shows.
 */
public enum VehicleMode implements Parcelable {
    COPTER_STABILIZE(0, Type.TYPE_COPTER, "Stabilize"),
    COPTER_ALT_HOLD(2, Type.TYPE_COPTER, "Alt Hold"),
    COPTER_AUTO(3, Type.TYPE_COPTER, "Auto"),
    COPTER_GUIDED(4, Type.TYPE_COPTER, "Guided"),
    COPTER_LOITER(5, Type.TYPE_COPTER, "Loiter"),
    COPTER_RTL(6, Type.TYPE_COPTER, "RTL"),
    COPTER_LAND(9, Type.TYPE_COPTER, "Land"),
    COPTER_POSHOLD(16, Type.TYPE_COPTER, "PosHold");

    private final int mode;
    private final int droneType;
    private final String label;

    VehicleMode(int mode, int droneType, String label) {
        this.mode = mode;
        this.droneType = droneType;
        this.label = label;
    }

    public int getMode() {
        return mode;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The modes of a vehicle type; empty for a type with none (such as -1, no vehicle).
     */
    public static List<VehicleMode> getVehicleModePerDroneType(int droneType) {
        List<VehicleMode> modes = new ArrayList<>();
        for (VehicleMode mode : values()) {
            if (mode.droneType == droneType) {
                modes.add(mode);
            }
        }
        return modes;
    }

    /**
     * The mode a heartbeat reports, or null when the type has no mode of that number.
     */
    public static VehicleMode fromCustomMode(int mode, int droneType) {
        for (VehicleMode vehicleMode : getVehicleModePerDroneType(droneType)) {
            if (vehicleMode.mode == mode) {
                return vehicleMode;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Creator<VehicleMode> CREATOR = new Creator<VehicleMode>() {
        @Override
        public VehicleMode createFromParcel(Parcel in) {
            return VehicleMode.valueOf(in.readString());
        }

        @Override
        public VehicleMode[] newArray(int size) {
            return new VehicleMode[size];
        }
    };
}
