// Stands in for the MAVLink Java library's MAVLinkPacket (com.MAVLink): a packed message whose
// encodePacket() gives the MAVLink 1 bytes. The encoding is handed on to io.dronefleet.mavlink.
package com.MAVLink;

import io.dronefleet.mavlink.MavlinkConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MAVLinkPacket {
    /** A ground station's ids, as a GCS sends them. */
    public int sysid = 255;
    public int compid = 190;
    private final Object payload;

    public MAVLinkPacket(Object payload) {
        this.payload = payload;
    }

    public byte[] encodePacket() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            MavlinkConnection.create(null, out).send1(sysid, compid, payload);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
