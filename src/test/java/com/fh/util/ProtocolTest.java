/*
 * Checks the 24-byte control frame Protocol builds (head, payload, checksum, tail), its flag bits
 * and bit-string helpers, the MAVLink packets its calls return, and how ProtocolCallback reads a
 * reply frame. The MAVLink checks decode each returned byte array with a MavlinkConnection and
 * compare the payload's fields with what the call asked for. checksum mirrors the frame's rule, so
 * frame[22] can be verified after any change to the frame.
 */
package com.fh.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.droidplanner.core.helpers.units.Altitude;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import io.dronefleet.mavlink.MavlinkConnection;
import io.dronefleet.mavlink.MavlinkMessage;
import io.dronefleet.mavlink.common.CommandLong;
import io.dronefleet.mavlink.common.ParamRequestList;
import io.dronefleet.mavlink.common.RcChannelsOverride;
import io.dronefleet.mavlink.common.SetMode;
import io.dronefleet.mavlink.minimal.Heartbeat;

/**
 * The frames and MAVLink packets Protocol builds, and the reply frames ProtocolCallback reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * The checksum is the low eight bits of the sum of bytes 1 through 21, everything between the
     * 0xAA head and the checksum byte itself.
     */
    private static int checksum(byte[] frame) {
        int sum = 0;
        for (int i = 1; i <= 21; i++) sum += frame[i] & 0xFF;
        return sum & 0xFF;
    }

    @Test
    public void frameHasHeadTailAndChecksumEvenAfterAHeartbeat() {
        Protocol p = new Protocol();
        p.sendHeartbeat();
        byte[] frame = p.packaging();
        assertEquals(24, frame.length);
        assertEquals((byte) 0xAA, frame[0]);
        assertEquals((byte) 0xBB, frame[23]);
        // Seven 0x80 bytes sum to 0x380, whose low byte is 0x80.
        assertEquals((byte) 0x80, frame[22]); // seven bytes of 0x80
        // Changing two channels gives a different sum, so the checksum must be recomputed on each
        // packaging call.
        p.setChannel1((byte) 0xFF);
        p.setChannel4trim((byte) 0x10);
        frame = p.packaging();
        assertEquals(checksum(frame), frame[22] & 0xFF);

        // The two longs and the short fill bytes 3-10, 11-18 and 19-20, each little-endian as
        // MathUtils.getBytes lays them out.
        frame = p.packaging(0x0102030405060708L, -2L, (short) 300);
        assertArrayEquals(MathUtils.getBytes(0x0102030405060708L), Arrays.copyOfRange(frame, 3, 11));
        assertArrayEquals(MathUtils.getBytes(-2L), Arrays.copyOfRange(frame, 11, 19));
        assertArrayEquals(MathUtils.getBytes((short) 300), Arrays.copyOfRange(frame, 19, 21));
        assertEquals(checksum(frame), frame[22] & 0xFF);
    }

    @Test
    public void bitSettersSetTheirBitsOnly() {
        Protocol p = new Protocol();
        p.setLock(false);
        p.stop(true);
        p.setRequestCoord(true);
        assertEquals("11110001", Protocol.byteToBit(p.packaging()[2]));
        p.setLock(true);
        // Only the first three bits changed, so setLock leaves the remaining flag bits as they
        // were.
        assertEquals("00010001", Protocol.byteToBit(p.packaging()[2]));

        p.setFunction1((byte) 0x0F); // low nibble, erased by the flag setters below
        p.setOneKeyFly(true);
        p.setNoHead(true);
        // Both flags land in the high nibble, and the earlier low nibble is gone.
        assertEquals("10010000", Protocol.byteToBit(p.packaging()[16]));
        p.setOilAutoMiddle(true);
        assertEquals("10000000", Protocol.byteToBit(p.packaging()[17]));

        assertEquals((byte) -1, Protocol.bitsToByte("11111111"));
        assertEquals((byte) 5, Protocol.bitsToByte("0101"));
        assertEquals((byte) 0, Protocol.bitsToByte("101"));
        // 0xA0 is 10100000; the array lists the bits from the most significant down.
        assertArrayEquals(new byte[]{1, 0, 1, 0, 0, 0, 0, 0}, Protocol.getBooleanArray((byte) 0xA0));
        // Each byte becomes two upper-case hex digits, with a leading zero kept.
        assertEquals("0AF0", Protocol.toHex(new byte[]{0x0A, (byte) 0xF0}));
    }

    private static Object parse(byte[] packet) throws IOException {
        // Decodes the first MAVLink message in the bytes; only the input side of the connection is
        // used here.
        MavlinkMessage<?> m = MavlinkConnection.create(new ByteArrayInputStream(packet), null).next();
        return m.getPayload();
    }

    @Test
    public void mavlinkPacketsCarryWhatTheCallsAsk() throws IOException {
        Protocol p = new Protocol();
        CommandLong arm = (CommandLong) parse(p.setArm(true));
        // 400 is the MAVLink component arm/disarm command; param1 is 1 to arm and 0 to disarm.
        assertEquals(400, arm.command().value());
        assertEquals(1f, arm.param1(), 0);
        assertEquals(1, arm.targetSystem());
        assertEquals(0f, ((CommandLong) parse(p.setArm(false))).param1(), 0);

        CommandLong takeoff = (CommandLong) parse(p.setTakeoff(new Altitude(1.2)));
        // 22 is the MAVLink takeoff command, which carries the altitude in param7.
        assertEquals(22, takeoff.command().value());
        assertEquals(1.2f, takeoff.param7(), 0);

        SetMode mode = (SetMode) parse(p.setMode(9));
        assertEquals(9, mode.customMode());
        // Base mode 1 is MAVLink's custom-mode-enabled flag.
        assertEquals(1, mode.baseMode().value());

        RcChannelsOverride rc = (RcChannelsOverride) parse(
                p.setRC(new Short[]{1000, 1100, 1200, 1300, 1400, 1500, 1600, 2000}));
        assertEquals(1000, rc.chan1Raw());
        assertEquals(1300, rc.chan4Raw());
        assertEquals(2000, rc.chan8Raw());

        // Heartbeat type 6 marks a ground control station.
        assertEquals(6, ((Heartbeat) parse(p.sendHeartbeat())).type().value());
        assertEquals(1, ((ParamRequestList) parse(p.requestParms())).targetComponent());
    }

    @Test
    public void replyFrameGivesAckTelemetryAndPosition() {
        // Reply layout: byte 1 ack, byte 2 voltage, bytes 3-4 height, 5-6 speed, 7-14 longitude
        // and 15-22 latitude, multi-byte fields little-endian.
        byte[] reply = new byte[26];
        reply[1] = 0x05;
        reply[2] = 0x7B;
        System.arraycopy(MathUtils.getBytes((short) -300), 0, reply, 3, 2);
        System.arraycopy(MathUtils.getBytes((short) 777), 0, reply, 5, 2);
        System.arraycopy(MathUtils.getBytes(1140579000L), 0, reply, 7, 8);
        System.arraycopy(MathUtils.getBytes(225431000L), 0, reply, 15, 8);
        ProtocolCallback cb = new ProtocolCallback();
        cb.unPackag(reply);
        assertEquals(5, cb.getAck());
        assertEquals(0x7B, cb.getVoltage());
        // The height is read as signed, so -300 survives the two-byte field.
        assertEquals(-300, cb.getHeight());
        assertEquals(777, cb.getSpeed());
        assertEquals(1140579000L, cb.getLng());
        assertEquals(225431000L, cb.getLat());
        // a short frame leaves the values as they were
        cb.unPackag(new byte[25]);
        assertEquals(1140579000L, cb.getLng());
    }
}
