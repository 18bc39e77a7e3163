// Stands in for the MAVLink Java library's HEARTBEAT message (com.MAVLink.common).
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;

import io.dronefleet.mavlink.minimal.Heartbeat;
import io.dronefleet.mavlink.util.EnumValue;

public class msg_heartbeat {
    public byte type;
    public byte autopilot;

    /**
     * The library's heartbeat also packs base_mode, custom_mode and system_status; this sets only
     * type and autopilot.
     */
    public MAVLinkPacket pack() {
        return new MAVLinkPacket(Heartbeat.builder()
                .type(EnumValue.create(type & 0xFF)).autopilot(EnumValue.create(autopilot & 0xFF))
                .mavlinkVersion(3).build());
    }
}
