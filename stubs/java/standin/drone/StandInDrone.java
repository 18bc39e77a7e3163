// Stands in for the Air55 drone's flight controller: a small MAVLink vehicle (a quadcopter,
// system 1) on UDP 127.0.0.1:14550. It keeps its own state, applies arm/disarm, mode changes,
// take-off and RC overrides to it, prints each message it receives, and answers every heartbeat
// and command with its heartbeat and telemetry built from that state.
package standin.drone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import io.dronefleet.mavlink.MavlinkConnection;
import io.dronefleet.mavlink.MavlinkMessage;
import io.dronefleet.mavlink.common.Attitude;
import io.dronefleet.mavlink.common.CommandLong;
import io.dronefleet.mavlink.common.GlobalPositionInt;
import io.dronefleet.mavlink.common.GpsRawInt;
import io.dronefleet.mavlink.common.HomePosition;
import io.dronefleet.mavlink.common.RcChannelsOverride;
import io.dronefleet.mavlink.common.SetMode;
import io.dronefleet.mavlink.common.SysStatus;
import io.dronefleet.mavlink.common.VfrHud;
import io.dronefleet.mavlink.minimal.Heartbeat;
import io.dronefleet.mavlink.util.EnumValue;

public class StandInDrone implements Closeable {
    public static final int PORT = 14550;
    public static final int MODE_STABILIZE = 0, MODE_LAND = 9;
    private static final int CMD_TAKEOFF = 22, CMD_ARM_DISARM = 400;
    private static final int MAV_TYPE_QUADROTOR = 2, MAV_AUTOPILOT_ARDUPILOTMEGA = 3;
    private static final int MODE_FLAG_ARMED = 128, MODE_FLAG_CUSTOM = 1;
    private static final int MAX_RC_LOG = 1000;

    // The vehicle's state: tests and the console may read and set it.
    public volatile boolean armed;
    public volatile int mode = MODE_STABILIZE;
    /** Metres above home. */
    public volatile double altitude;
    public volatile double groundSpeed;
    /** Degrees, nose up positive. */
    public volatile double pitch;
    public volatile double batteryVolts = 11.1;
    public volatile int satellites = 9;
    /** GPS_FIX_TYPE: 3 is a 3D fix. */
    public volatile int fixType = 3;
    public volatile double latitude = 22.5431, longitude = 114.0579;
    public volatile double homeLatitude = 22.5430, homeLongitude = 114.0578;
    private final int[] rc = new int[8];
    private final List<int[]> rcLog = new ArrayList<>();

    private DatagramSocket socket;
    private Thread thread;
    private volatile SocketAddress groundStation;

    public static void main(String[] args) throws IOException {
        new StandInDrone().start();
        System.out.println("stand-in drone on udp 127.0.0.1:" + PORT);
    }

    public StandInDrone start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        thread = new Thread("stand-in drone") {
            @Override
            public void run() {
                byte[] buffer = new byte[2048];
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                        receive(packet);
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        };
        thread.start();
        return this;
    }

    @Override
    public void close() {
        socket.close();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The last RC override, channels 1..8. */
    public synchronized int[] lastRc() {
        return rc.clone();
    }

    /** The RC overrides received (the last 1000), oldest first. */
    public synchronized List<int[]> rcLog() {
        return new ArrayList<>(rcLog);
    }

    private void receive(DatagramPacket packet) throws IOException {
        MavlinkConnection parser = MavlinkConnection.create(
                new ByteArrayInputStream(packet.getData(), 0, packet.getLength()), null);
        MavlinkMessage<?> message;
        try {
            while ((message = parser.next()) != null) {
                groundStation = packet.getSocketAddress();
                System.out.println("[drone] " + message.getPayload());
                if (apply(message.getPayload())) {
                    sendState();
                }
            }
        } catch (java.io.EOFException e) {
            // end of the datagram
        }
    }

    /**
     * Applies one message to the state; true when it is answered with the state.
     */
    private boolean apply(Object payload) {
        if (payload instanceof Heartbeat) {
            return true;
        } else if (payload instanceof CommandLong) {
            CommandLong cmd = (CommandLong) payload;
            if (cmd.command().value() == CMD_ARM_DISARM) {
                // Any param1 other than 1 disarms, and arming always succeeds, whereas a real
                // ArduPilot runs pre-arm checks and can refuse.
                armed = cmd.param1() == 1;
            } else if (cmd.command().value() == CMD_TAKEOFF && armed) {
                // Altitude jumps straight to the requested height, whereas a real vehicle climbs
                // over time.
                altitude = cmd.param7();
            }
            return true;
        } else if (payload instanceof SetMode) {
            mode = (int) ((SetMode) payload).customMode();
            if (mode == MODE_LAND) {
                // Altitude drops to 0 at once, whereas a real vehicle descends over time.
                altitude = 0;
            }
            return true;
        } else if (payload instanceof RcChannelsOverride) {
            RcChannelsOverride o = (RcChannelsOverride) payload;
            int[] channels = {o.chan1Raw(), o.chan2Raw(), o.chan3Raw(), o.chan4Raw(),
                    o.chan5Raw(), o.chan6Raw(), o.chan7Raw(), o.chan8Raw()};
            synchronized (this) {
                System.arraycopy(channels, 0, rc, 0, 8);
                rcLog.add(channels);
                if (rcLog.size() > MAX_RC_LOG) rcLog.remove(0);
            }
        }
        return false;
    }

    private void sendState() throws IOException {
        int lat = (int) Math.round(latitude * 1e7), lon = (int) Math.round(longitude * 1e7);
        send(Heartbeat.builder().type(EnumValue.create(MAV_TYPE_QUADROTOR))
                .autopilot(EnumValue.create(MAV_AUTOPILOT_ARDUPILOTMEGA))
                .baseMode(EnumValue.create(MODE_FLAG_CUSTOM | (armed ? MODE_FLAG_ARMED : 0)))
                .customMode(mode).mavlinkVersion(3).build());
        send(Attitude.builder().pitch((float) Math.toRadians(pitch)).build());
        send(VfrHud.builder().groundspeed((float) groundSpeed).alt((float) altitude).build());
        send(SysStatus.builder().voltageBattery((int) Math.round(batteryVolts * 1000)).build());
        send(GpsRawInt.builder().fixType(EnumValue.create(fixType)).satellitesVisible(satellites)
                .lat(lat).lon(lon).build());
        send(GlobalPositionInt.builder().lat(lat).lon(lon)
                .relativeAlt((int) Math.round(altitude * 1000)).build());
        send(HomePosition.builder().latitude((int) Math.round(homeLatitude * 1e7))
                .longitude((int) Math.round(homeLongitude * 1e7)).build());
    }

    private void send(Object payload) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MavlinkConnection.create(null, out).send1(1, 1, payload);
        byte[] bytes = out.toByteArray();
        socket.send(new DatagramPacket(bytes, bytes.length, groundStation));
    }
}
