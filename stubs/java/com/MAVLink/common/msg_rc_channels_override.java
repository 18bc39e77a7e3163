// Stands in for the MAVLink Java library's RC_CHANNELS_OVERRIDE message (com.MAVLink.common).
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;

import io.dronefleet.mavlink.common.RcChannelsOverride;

public class msg_rc_channels_override {
    public int chan1_raw, chan2_raw, chan3_raw, chan4_raw, chan5_raw, chan6_raw, chan7_raw, chan8_raw;
    /**
     * Signed bytes here, shorts in the library; pack() masks them with 0xFF.
     */
    public byte target_system;
    public byte target_component;

    public MAVLinkPacket pack() {
        return new MAVLinkPacket(RcChannelsOverride.builder()
                .targetSystem(target_system & 0xFF).targetComponent(target_component & 0xFF)
                .chan1Raw(chan1_raw).chan2Raw(chan2_raw).chan3Raw(chan3_raw).chan4Raw(chan4_raw)
                .chan5Raw(chan5_raw).chan6Raw(chan6_raw).chan7Raw(chan7_raw).chan8Raw(chan8_raw)
                .build());
    }
}
