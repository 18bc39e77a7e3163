// Stands in for the MAVLink Java library's PARAM_REQUEST_LIST message (com.MAVLink.common).
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;

import io.dronefleet.mavlink.common.ParamRequestList;

public class msg_param_request_list {
    public byte target_system;
    public byte target_component;

    public MAVLinkPacket pack() {
        return new MAVLinkPacket(ParamRequestList.builder()
                .targetSystem(target_system & 0xFF).targetComponent(target_component & 0xFF).build());
    }
}
