/*
 * Bridges the IDroneApi binder to a vehicle over an AndroidMavLinkConnection: calls the app uses
 * become Protocol packets written through send, and each received datagram is parsed into MAVLink
 * messages, forwarded raw to the mavlink observers and turned by onMessage into Serializable
 * attributes keyed by AttributeType. Attribute observers get only an event name and read the value
 * back through getAttribute. Without an open link, send drops packets and onMessage ignores
 * telemetry. The link and heartbeat are changed only under the service's lock, while the attribute
 * map and observer lists are concurrent collections read from binder calls.
 */
package org.droidplanner.services.android.api;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.fh.util.Protocol;
import com.jaldetra.android.lib.model.IDroneApi;
import com.jaldetra.android.lib.model.IMavlinkObserver;
import com.jaldetra.android.lib.model.IObserver;
import com.raltatix.services.android.lib.attribute.AttributeEvent;
import com.raltatix.services.android.lib.attribute.AttributeType;
import com.raltatix.services.android.lib.coordinate.LatLong;
import com.raltatix.services.android.lib.drone.connection.ConnectionParameter;
import com.raltatix.services.android.lib.drone.mission.Mission;
import com.raltatix.services.android.lib.drone.property.Altitude;
import com.raltatix.services.android.lib.drone.property.Attitude;
import com.raltatix.services.android.lib.drone.property.Battery;
import com.raltatix.services.android.lib.drone.property.Gps;
import com.raltatix.services.android.lib.drone.property.Home;
import com.raltatix.services.android.lib.drone.property.Parameters;
import com.raltatix.services.android.lib.drone.property.Speed;
import com.raltatix.services.android.lib.drone.property.State;
import com.raltatix.services.android.lib.drone.property.Type;
import com.raltatix.services.android.lib.drone.property.VehicleMode;
import com.raltatix.services.android.lib.gcs.follow.FollowType;
import com.raltatix.services.android.lib.mavlink.MavlinkMessageWrapper;

import org.droidplanner.services.android.communication.connection.AndroidMavLinkConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import io.dronefleet.mavlink.MavlinkConnection;
import io.dronefleet.mavlink.MavlinkMessage;
import io.dronefleet.mavlink.common.GlobalPositionInt;
import io.dronefleet.mavlink.common.GpsRawInt;
import io.dronefleet.mavlink.common.HomePosition;
import io.dronefleet.mavlink.common.SysStatus;
import io.dronefleet.mavlink.common.VfrHud;
import io.dronefleet.mavlink.minimal.Heartbeat;

/**
 * The app's own drone service, bound in the app's process. Its binder implements IDroneApi: the
 * calls go to the vehicle as MAVLink packets built by Protocol, and the vehicle's telemetry becomes
 * the attributes getAttribute hands out, each change announced to the attribute observers.
 */
public class DroneApiService extends Service {
    private static final String TAG = "DroneApiService";
    /**
     * Period of the keep-alive heartbeats that follow the one sent when the link opens.
     */
    private static final long HEARTBEAT_PERIOD_MS = 1000;

    /**
     * One Protocol builds every outgoing packet, called from binder calls and from the heartbeat
     * thread.
     */
    private final Protocol protocol = new Protocol();
    /**
     * Latest value of each attribute, keyed by its AttributeType string; concurrent because
     * getAttribute reads it while received telemetry writes it. A disconnect empties it.
     */
    private final Map<String, Serializable> attributes = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lists let notifyObservers and receive iterate while clients add or remove
     * observers, with no lock.
     */
    private final List<IObserver> observers = new CopyOnWriteArrayList<>();
    private final List<IMavlinkObserver> mavlinkObservers = new CopyOnWriteArrayList<>();
    /**
     * Non-null only between a connectTo that opened its link and the next disconnectLink; send and
     * onMessage use this as the test for a live link.
     */
    private AndroidMavLinkConnection connection;
    /**
     * Made per connection in connectTo and shut down in disconnectLink, so it exists whenever
     * connection is non-null.
     */
    private ScheduledExecutorService heartbeat;

    /**
     * Every IDroneApi call lands here; those the app uses map onto send, connectTo or
     * disconnectLink.
     */
    private final IDroneApi.Stub binder = new IDroneApi.Stub() {
        @Override
        public Bundle getAttribute(String attributeType) {
            // Empty when the attribute was never received or was cleared by a disconnect;
            // otherwise the value sits under the same key as its type.
            Bundle bundle = new Bundle();
            Serializable value = attributes.get(attributeType);
            if (value != null) {
                bundle.putSerializable(attributeType, value);
            }
            return bundle;
        }

        @Override
        public void addAttributesObserver(IObserver observer) {
            // The list allows duplicates, so an observer added twice is notified twice, and one
            // remove drops one occurrence.
            observers.add(observer);
        }

        @Override
        public void removeAttributesObserver(IObserver observer) {
            observers.remove(observer);
        }

        @Override
        public void addMavlinkObserver(IMavlinkObserver observer) {
            mavlinkObservers.add(observer);
        }

        @Override
        public void removeMavlinkObserver(IMavlinkObserver observer) {
            mavlinkObservers.remove(observer);
        }

        @Override
        public void changeVehicleMode(VehicleMode vehicleMode) {
            // getMode gives the vehicle's custom_mode number, so COPTER_LOITER hands 5 to setMode.
            send(protocol.setMode(vehicleMode.getMode()));
        }

        @Override
        public void connect(ConnectionParameter connParams) {
            // Replaces any link already open.
            connectTo(connParams);
        }

        @Override
        public void disconnect() {
            disconnectLink();
        }

        @Override
        public void refreshParameters() {
            // connectTo also sends this request once when the link opens.
            send(protocol.requestParms());
        }

        @Override
        public void arm(boolean arm) {
            send(protocol.setArm(arm));
        }

        @Override
        public void doGuidedTakeoff(double heightInM) {
            // Fully qualified because the telemetry Altitude of the same simple name is imported;
            // setTakeoff takes this metres type.
            send(protocol.setTakeoff(new org.droidplanner.core.helpers.units.Altitude(heightInM)));
        }

        @Override
        public void sendMavlinkMessage(MavlinkMessageWrapper messageWrapper) {
            // The packet's bytes go out as they are, with nothing checked or rebuilt.
            send(messageWrapper.getPacket());
        }

        /**
         * The eight channel values go out as one RC_CHANNELS_OVERRIDE.
         */
        @Override
        public void sendRC(int[] rc) {
            // setRC takes boxed shorts; the cast keeps the low 16 bits, so a value above 32767
            // wraps negative, and the array goes out at whatever length the caller gave.
            Short[] outputs = new Short[rc.length];
            for (int i = 0; i < rc.length; i++) {
                outputs[i] = (short) rc[i];
            }
            send(protocol.setRC(outputs));
        }

        // Missions, follow-me, guided moves, calibrations and the camera are not used by the app.
        @Override
        public void buildComplexMissionItem(Bundle bundle) {
        }

        @Override
        public void writeParameters(Parameters parameters) {
        }

        @Override
        public void setMission(Mission mission, boolean pushToDrone) {
        }

        @Override
        public void generateDronie() {
        }

        @Override
        public void startMagnetometerCalibration(double[] rotation, double[] ffx, double[] ffy) {
        }

        @Override
        public void stopMagnetometerCalibration() {
        }

        @Override
        public void startIMUCalibration() {
        }

        @Override
        public void sendIMUCalibrationAck(int ack) {
        }

        @Override
        public void sendGuidedPoint(LatLong point, boolean force) {
        }

        @Override
        public void setGuidedAltitude(double altitude) {
        }

        @Override
        public void setGuidedVelocity(double vX, double vY, double vZ) {
        }

        @Override
        public void enableFollowMe(FollowType type) {
        }

        @Override
        public void setFollowMeRadius(double radius) {
        }

        @Override
        public void disableFollowMe() {
        }

        @Override
        public void triggerCamera() {
        }

        @Override
        public void epmCommand(boolean release) {
        }

        @Override
        public void loadWaypoints() {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // One binder for every client, so the observer lists are shared by all of them.
        return binder;
    }

    @Override
    public void onDestroy() {
        // Closing the link also shuts down the heartbeat executor, whose thread would otherwise
        // keep sending.
        disconnectLink();
        super.onDestroy();
    }

    /**
     * Synchronized so packets from binder calls and the heartbeat thread go out one at a time and
     * see a settled connection; with no link the packet is silently dropped.
     */
    private synchronized void send(byte[] packet) {
        if (connection != null) {
            connection.sendBuffer(packet);
        }
    }

    /**
     * Opens the UDP link, greets the vehicle with a heartbeat and a parameter request, and keeps
     * sending a heartbeat every second. The vehicle counts as connected once its heartbeat comes.
     */
    private synchronized void connectTo(ConnectionParameter params) {
        // Closing first means a second connect never leaves an old link or heartbeat running;
        // observers get STATE_DISCONNECTED for the old one.
        disconnectLink();
        // The listener hands each datagram to receive, which is not synchronized; only onMessage
        // takes the lock.
        AndroidMavLinkConnection link = new AndroidMavLinkConnection(params.getHost(), params.getPort(),
                new AndroidMavLinkConnection.MavLinkConnectionListener() {
                    @Override
                    public void onReceivePacket(byte[] packet) {
                        receive(packet);
                    }
                });
        // On failure connection stays null after the disconnect above, so later sends are dropped
        // and no heartbeat starts; the error is only logged, with no event.
        try {
            link.openConnection();
        } catch (IOException e) {
            Log.e(TAG, "cannot open the link to " + params.getHost(), e);
            return;
        }
        // Set before the greeting, since send drops every packet while connection is null.
        connection = link;
        send(protocol.sendHeartbeat());
        send(protocol.requestParms());
        // The periodic heartbeats fire one period after the greeting, at 1 s, 2 s, 3 s and so on.
        heartbeat = Executors.newSingleThreadScheduledExecutor();
        heartbeat.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // send takes the service lock, so this waits while connectTo or disconnectLink
                // runs.
                send(protocol.sendHeartbeat());
            }
        }, HEARTBEAT_PERIOD_MS, HEARTBEAT_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized void disconnectLink() {
        if (connection == null) {
            return;
        }
        // shutdownNow stops further runs; a run already waiting on the lock gets in afterwards,
        // finds connection null and sends nothing.
        heartbeat.shutdownNow();
        connection.closeConnection();
        connection = null;
        // With attributes cleared, the next heartbeat looks like a first one, so a reconnect
        // announces STATE_CONNECTED and TYPE_UPDATED again.
        attributes.clear();
        notifyObservers(AttributeEvent.STATE_DISCONNECTED);
    }

    /**
     * One datagram may carry several MAVLink messages.
     */
    private void receive(byte[] packet) {
        // A new parser per datagram, reading only that datagram's bytes; it is given no output
        // because it only parses.
        MavlinkConnection parser = MavlinkConnection.create(new ByteArrayInputStream(packet), null);
        try {
            MavlinkMessage<?> message;
            // Each message goes to every mavlink observer first and then to onMessage; a failing
            // observer is logged and stops neither the others nor the attribute update.
            while ((message = parser.next()) != null) {
                for (IMavlinkObserver observer : mavlinkObservers) {
                    try {
                        // Each observer gets its own wrapper around the message's raw bytes.
                        observer.onMavlinkMessageReceived(new MavlinkMessageWrapper(message.getRawBytes()));
                    } catch (RemoteException e) {
                        Log.e(TAG, "mavlink observer failed", e);
                    }
                }
                onMessage(message.getPayload());
            }
        } catch (IOException e) {
            // the end of the datagram
        }
    }

    /**
     * Turns one telemetry message into attributes and their events; after a disconnect, a message
     * still on its way changes nothing.
     */
    synchronized void onMessage(Object payload) {
        if (connection == null) {
            return;
        }
        if (payload instanceof Heartbeat) {
            Heartbeat hb = (Heartbeat) payload;
            // The heartbeat's MAV_TYPE number; a quadrotor reports 2, which equals
            // Type.TYPE_COPTER and so selects the copter modes.
            int droneType = hb.type().value();
            // Read before the puts below, so the checks compare against the previous heartbeat.
            State oldState = (State) attributes.get(AttributeType.STATE);
            Type oldType = (Type) attributes.get(AttributeType.TYPE);
            // Null when the type has no mode of that number, such as custom_mode 1 on a copter or
            // any mode of a type VehicleMode lacks; the State is still stored with the null mode.
            VehicleMode mode = VehicleMode.fromCustomMode((int) hb.customMode(), droneType);
            attributes.put(AttributeType.TYPE, new Type(droneType));
            attributes.put(AttributeType.STATE, new State(true, mode));
            // Only on the first heartbeat after a connect, since attributes start empty.
            if (oldState == null) {
                notifyObservers(AttributeEvent.STATE_CONNECTED);
            }
            // On the first heartbeat and whenever the vehicle reports a different type.
            if (oldType == null || oldType.getDroneType() != droneType) {
                notifyObservers(AttributeEvent.TYPE_UPDATED);
            }
            // With every heartbeat, not only on a change, so that a screen that starts listening
            // after the link came up still learns the vehicle's type and mode.
            notifyObservers(AttributeEvent.STATE_VEHICLE_MODE);
        } else if (payload instanceof io.dronefleet.mavlink.common.Attitude) {
            float pitch = ((io.dronefleet.mavlink.common.Attitude) payload).pitch();
            // Pitch arrives in radians and is stored in degrees, so 0.1 rad becomes about 5.73;
            // roll and yaw are not kept.
            attributes.put(AttributeType.ATTITUDE, new Attitude(Math.toDegrees(pitch)));
            notifyObservers(AttributeEvent.ATTITUDE_UPDATED);
        } else if (payload instanceof VfrHud) {
            VfrHud hud = (VfrHud) payload;
            // Both speed and altitude are stored, but only SPEED_UPDATED is announced, so a
            // listener reads altitude on that event.
            attributes.put(AttributeType.SPEED, new Speed(hud.groundspeed()));
            attributes.put(AttributeType.ALTITUDE, new Altitude(hud.alt()));
            notifyObservers(AttributeEvent.SPEED_UPDATED);
        } else if (payload instanceof SysStatus) {
            // millivolts
            attributes.put(AttributeType.BATTERY, new Battery(((SysStatus) payload).voltageBattery() / 1000.0));
            // The stored value is in volts, so 12600 mV becomes 12.6.
            notifyObservers(AttributeEvent.BATTERY_UPDATED);
        } else if (payload instanceof GpsRawInt) {
            GpsRawInt raw = (GpsRawInt) payload;
            Gps old = (Gps) attributes.get(AttributeType.GPS);
            // Fix type and satellite count come from GPS_RAW_INT while the position is carried
            // over from the last GLOBAL_POSITION_INT, null before one arrives; both GPS events go
            // out each time.
            attributes.put(AttributeType.GPS, new Gps(raw.fixType().value(), raw.satellitesVisible(),
                    old == null ? null : old.getPosition()));
            notifyObservers(AttributeEvent.GPS_FIX);
            notifyObservers(AttributeEvent.GPS_COUNT);
        } else if (payload instanceof GlobalPositionInt) {
            GlobalPositionInt pos = (GlobalPositionInt) payload;
            Gps old = (Gps) attributes.get(AttributeType.GPS);
            // Fix and count are carried over from the last GPS_RAW_INT, 0 before one; lat and lon
            // arrive in degrees times 1e7, so 473977418 becomes 47.3977418.
            attributes.put(AttributeType.GPS, new Gps(old == null ? 0 : old.getFixType(),
                    old == null ? 0 : old.getSatellitesCount(), new LatLong(pos.lat() / 1e7, pos.lon() / 1e7)));
            notifyObservers(AttributeEvent.GPS_POSITION);
        } else if (payload instanceof HomePosition) {
            HomePosition home = (HomePosition) payload;
            // The same 1e7 scaling gives the home position in degrees.
            attributes.put(AttributeType.HOME, new Home(new LatLong(home.latitude() / 1e7, home.longitude() / 1e7)));
            notifyObservers(AttributeEvent.HOME_UPDATED);
        }
    }

    private void notifyObservers(String event) {
        // Each observer gets only the event name with a null Bundle and must call getAttribute for
        // the value; a RemoteException from one is logged and the rest are still notified.
        for (IObserver observer : observers) {
            try {
                observer.onAttributeUpdated(event, null);
            } catch (RemoteException e) {
                Log.e(TAG, "attribute observer failed", e);
            }
        }
    }
}
