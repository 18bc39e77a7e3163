// Stands in for the MAVLink Java library's SET_MODE message (com.MAVLink.common).
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;

import io.dronefleet.mavlink.common.SetMode;
import io.dronefleet.mavlink.util.EnumValue;

public class msg_set_mode {
    /**
     * A byte here, a short in the library; pack() masks it with 0xFF.
     */
    public byte target_system;
    public byte base_mode;
    public long custom_mode;

    public MAVLinkPacket pack() {
        return new MAVLinkPacket(SetMode.builder()
                .targetSystem(target_system & 0xFF).baseMode(EnumValue.create(base_mode & 0xFF))
                .customMode(custom_mode).build());
    }
}
