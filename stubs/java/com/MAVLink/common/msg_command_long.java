// Stands in for the MAVLink Java library's COMMAND_LONG message (com.MAVLink.common).
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;

import io.dronefleet.mavlink.common.CommandLong;
import io.dronefleet.mavlink.util.EnumValue;

public class msg_command_long {
    /**
     * A signed byte here, unlike the library's short; pack() masks it with 0xFF to send 0 to 255.
     */
    public byte target_system;
    public byte target_component;
    public int command;
    public byte confirmation;
    public float param1, param2, param3, param4, param5, param6, param7;

    public MAVLinkPacket pack() {
        return new MAVLinkPacket(CommandLong.builder()
                .targetSystem(target_system & 0xFF).targetComponent(target_component & 0xFF)
                .command(EnumValue.create(command)).confirmation(confirmation & 0xFF)
                .param1(param1).param2(param2).param3(param3).param4(param4)
                .param5(param5).param6(param6).param7(param7).build());
    }
}
