/*
 * Builds DroneApiService under Robolectric, binds a Drone client to the binder from onBind, and
 * feeds MAVLink messages straight into onMessage rather than over the opened connection. The
 * Drone's attributes are checked after each group of messages, while a local-broadcast receiver
 * appends each filtered action to events. Registering the receiver first and idling the main
 * looper before the final check keeps every broadcast counted and in order.
 */
package org.droidplanner.services.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.jaldetra.android.lib.model.IDroneApi;
import com.raltatix.android.client.Drone;
import com.raltatix.services.android.lib.attribute.AttributeEvent;
import com.raltatix.services.android.lib.drone.connection.ConnectionParameter;
import com.raltatix.services.android.lib.drone.property.Gps;
import com.raltatix.services.android.lib.drone.property.VehicleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import io.dronefleet.mavlink.common.Attitude;
import io.dronefleet.mavlink.common.GlobalPositionInt;
import io.dronefleet.mavlink.common.GpsRawInt;
import io.dronefleet.mavlink.common.HomePosition;
import io.dronefleet.mavlink.common.SysStatus;
import io.dronefleet.mavlink.common.VfrHud;
import io.dronefleet.mavlink.minimal.Heartbeat;
import io.dronefleet.mavlink.util.EnumValue;

/**
 * The vehicle's telemetry turned into the Drone's attributes and the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class DroneApiServiceTest {
    /**
     * Broadcast actions in the order received; JUnit makes a new instance per test, so the list
     * starts empty.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * The type goes in as a raw enum value and the mode as the custom mode; for example, 9 reads
     * back as COPTER_LAND below.
     */
    private static Heartbeat heartbeat(int type, int mode) {
        return Heartbeat.builder().type(EnumValue.create(type)).customMode(mode).build();
    }

    @Test
    public void telemetryBecomesAttributesAndEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
            }
        }, filter());
        // create() runs onCreate only; the binder is taken by calling onBind directly, with no
        // Intent.
        ServiceController<DroneApiService> controller = Robolectric.buildService(DroneApiService.class).create();
        DroneApiService service = controller.get();
        Drone drone = new Drone(app);
        drone.start(IDroneApi.Stub.asInterface(service.onBind(null)));
        drone.connect(new ConnectionParameter("127.0.0.1", 14551));
        // Opening the connection alone does not make the Drone connected: that needs a heartbeat,
        // and the type stays -1 until one arrives.
        assertFalse(drone.isConnected());
        assertEquals(-1, drone.getType().getDroneType());

        // Two identical heartbeats: the expected events show STATE_CONNECTED and TYPE_UPDATED
        // once, but STATE_VEHICLE_MODE for each heartbeat, the unchanged mode included.
        service.onMessage(heartbeat(2, 9));
        service.onMessage(heartbeat(2, 9));
        assertTrue(drone.isConnected());
        assertEquals(VehicleMode.COPTER_LAND, drone.getState().getVehicleMode());
        service.onMessage(heartbeat(2, 1)); // a mode the app does not list
        // An unlisted custom mode reads back as null but still broadcasts STATE_VEHICLE_MODE, the
        // third one in the expected list.
        assertNull(drone.getState().getVehicleMode());

        // Pitch goes in as radians (-30 degrees is about -0.5236) and reads back in degrees; the
        // 1e-4 tolerance absorbs float rounding.
        service.onMessage(Attitude.builder().pitch((float) Math.toRadians(-30)).build());
        // No altitude action is in filter(), so this message shows in events only as
        // SPEED_UPDATED.
        service.onMessage(VfrHud.builder().groundspeed(4.5f).alt(7.5f).build());
        // Voltage is in millivolts: 11630 reads back as 11.63 volts.
        service.onMessage(SysStatus.builder().voltageBattery(11630).build());
        assertEquals(-30, drone.getAttitude().getPitch(), 1e-4);
        assertEquals(4.5, drone.getSpeed().getGroundSpeed(), 1e-6);
        assertEquals(7.5, drone.getAltitude().getAltitude(), 1e-6);
        assertEquals(11.63, drone.getBattery().getBatteryVoltage(), 1e-9);

        // no fix yet: the position alone does not make the GPS valid
        service.onMessage(GlobalPositionInt.builder().lat(225431000).lon(1140579000).build());
        assertFalse(drone.getGps().isValid());
        // This one GpsRawInt yields both GPS_FIX and GPS_COUNT, in that order.
        service.onMessage(GpsRawInt.builder().fixType(EnumValue.create(3)).satellitesVisible(8).build());
        Gps gps = drone.getGps();
        assertTrue(gps.isValid());
        assertEquals(8, gps.getSatellitesCount());
        // The longitude comes from the earlier GlobalPositionInt: 1140579000 / 1e7 = 114.0579;
        // this GpsRawInt sets no position.
        assertEquals(114.0579, gps.getPosition().getLongitude(), 1e-9);
        assertFalse(drone.getHome().isValid());
        service.onMessage(HomePosition.builder().latitude(225430000).longitude(1140578000).build());
        // 225430000 / 1e7 = 22.543; the home is kept apart from the GPS position, which stays at
        // 22.5431.
        assertEquals(22.543, drone.getHome().getCoordinate().getLatitude(), 1e-9);

        drone.disconnect();
        // Disconnecting takes effect at once, and its STATE_DISCONNECTED closes the expected list.
        assertFalse(drone.isConnected());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(AttributeEvent.STATE_CONNECTED, AttributeEvent.TYPE_UPDATED,
                AttributeEvent.STATE_VEHICLE_MODE, AttributeEvent.STATE_VEHICLE_MODE, AttributeEvent.STATE_VEHICLE_MODE,
                AttributeEvent.ATTITUDE_UPDATED, AttributeEvent.SPEED_UPDATED, AttributeEvent.BATTERY_UPDATED,
                AttributeEvent.GPS_POSITION, AttributeEvent.GPS_FIX, AttributeEvent.GPS_COUNT,
                AttributeEvent.HOME_UPDATED, AttributeEvent.STATE_DISCONNECTED), events);
        controller.destroy();
    }

    private static IntentFilter filter() {
        IntentFilter filter = new IntentFilter();
        // Only these actions reach events; a broadcast under any other action leaves the expected
        // list unchanged.
        for (String e : new String[]{AttributeEvent.STATE_CONNECTED, AttributeEvent.STATE_DISCONNECTED,
                AttributeEvent.STATE_VEHICLE_MODE, AttributeEvent.TYPE_UPDATED, AttributeEvent.SPEED_UPDATED,
                AttributeEvent.ATTITUDE_UPDATED, AttributeEvent.BATTERY_UPDATED, AttributeEvent.GPS_POSITION,
                AttributeEvent.GPS_COUNT, AttributeEvent.GPS_FIX, AttributeEvent.HOME_UPDATED}) {
            filter.addAction(e);
        }
        return filter;
    }
}
