/*
 * Flies ManualCtrlActivity against a test drone and checks what the drone receives and what the
 * screen shows. setUp starts the drone and the app's services and joins the Wi-Fi network; fly
 * opens the screen, gives it window focus and, when online, waits for the drone link. The screen
 * sends RC channels from a loop on the main looper every 50 ms, which tick and rcReaches drive by
 * advancing the looper's clock, while the drone logs each set of channels and keeps its armed
 * state, altitude and mode. The tests cover the loop's rate and lifecycle, binder transfer,
 * sticks, trims, arming, takeoff, landing, modes, calibration, sensor modes, telemetry, settings
 * and the offline case.
 */
package com.welrodex.air55drone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaldetra.android.lib.model.IDroneApi;
import com.raltatix.services.android.lib.drone.property.VehicleMode;
import com.welrodex.widget.RockerBgView;

import org.droidplanner.services.android.api.DroneApiService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.Predicate;

import standin.drone.StandInDrone;

/**
 * Flying (ManualCtrlActivity) against the stand-in drone on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FlyTest {
    /**
     * The first four channels of each calibration packet, as countCalibration matches them.
     */
    private static final int[] CALIBRATION = {1250, 1866, 1164, 1874};

    private StandInDrone drone;
    private ActivityController<ManualCtrlActivity> controller;
    private ManualCtrlActivity activity;
    private TestPhone.Services services;

    @Before
    public void setUp() throws Exception {
        drone = new StandInDrone().start();
        services = TestPhone.runServices();
        // The network is joined before any screen opens.
        TestPhone.joinWifi("AIR55_1234");
    }

    @After
    public void tearDown() {
        // controller stays null when a test fails before fly, so only a created screen is torn
        // down.
        if (controller != null) controller.pause().stop().destroy();
        services.close();
        drone.close();
    }

    /** Opens the fly screen the way the preview screen does, and waits for the drone's link. */
    private void fly(boolean online) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManualCtrlActivity.class)
                .putExtra("online", online);
        controller = Robolectric.buildActivity(ManualCtrlActivity.class, intent).setup();
        // Window focus is given as a real launch would, before the screen is read.
        controller.windowFocusChanged(true);
        activity = controller.get();
        if (online) {
            // Offline opens skip this wait, since no link is expected.
            assertTrue(TestPhone.await(() -> activity.getDrone().isConnected(), 5000));
        }
    }

    /** Lets the 50 ms RC loop run n times. */
    private void tick(int n) {
        // Each idleFor moves the looper's clock by 50 ms, so one pass of the RC loop comes due.
        for (int i = 0; i < n; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the 50 ms RC loop run until the last channels the drone received are as expected. */
    private boolean rcReaches(Predicate<int[]> expected) {
        return TestPhone.await(() -> {
            // One loop pass per poll; lastRc is null until the drone has received channels.
            tick(1);
            return drone.lastRc() != null && expected.test(drone.lastRc());
        }, 3000);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int imageRes(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sendsTheEightChannelsEvery50ms() {
        fly(true);
        int before = drone.rcLog().size();
        tick(10);
        assertTrue(TestPhone.await(() -> drone.rcLog().size() >= before + 10, 3000));
        // Centred sticks give 1500 on the first four channels; the other four sit at 2000.
        assertArrayEquals(new int[]{1500, 1500, 1500, 1500, 2000, 2000, 2000, 2000}, drone.lastRc());
    }

    @Test
    public void leavingStopsTheRcLoopAndComingBackRunsOneAgain() throws InterruptedException {
        fly(true);
        controller.pause().stop();
        Thread.sleep(300);
        int stopped = drone.rcLog().size();
        // With the screen stopped, ten due passes send nothing.
        tick(10);
        Thread.sleep(300);
        assertEquals(stopped, drone.rcLog().size());
        controller.restart().resume();
        tick(10);
        assertTrue(TestPhone.await(() -> drone.rcLog().size() >= stopped + 10, 3000));
        Thread.sleep(300);
        // At most two extra packets after ten ticks, so resuming started one loop and not a second
        // beside the first.
        assertTrue(drone.rcLog().size() <= stopped + 12);
    }

    @Test
    public void theChannelsCrossABinderWhole() throws RemoteException {
        fly(true);
        // onBind gives the service's stub object.
        IBinder stub = services.get(DroneApiService.class).onBind(null);
        // A binder without the local interface, as from another process: asInterface gives the proxy.
        IDroneApi proxy = IDroneApi.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwards each call into the stub, so the channels are written to and read from a
                // Parcel on the way.
                return stub.transact(code, data, reply, flags);
            }
        });
        // Eight distinct values, so a dropped, shifted or truncated channel breaks the equality.
        int[] rc = {1600, 1400, 1700, 1300, 1900, 1100, 1800, 1200};
        proxy.sendRC(rc);
        assertTrue(TestPhone.await(() -> drone.rcLog().stream().anyMatch(r -> Arrays.equals(rc, r)), 3000));
    }

    @Test
    public void sticksAndTrimsChangeTheChannels() {
        fly(true);
        RockerBgView right = activity.findViewById(R.id.rightRudder);
        RockerBgView left = activity.findViewById(R.id.leftRudder);
        // right stick full right: channel 1 to 2000; left stick full up: channel 3 to 2000
        drag(right, right.getWheelRadius(), 0);
        // Moving by the wheel radius reaches the stick's border, full deflection.
        drag(left, 0, -left.getWheelRadius());
        // Channels 2 and 4 stay centred at 1500.
        assertTrue(rcReaches(rc -> Arrays.equals(new int[]{2000, 1500, 2000, 1500}, Arrays.copyOf(rc, 4))));

        // trim_1 and trim_4 step up and trim_2 steps down; the check looks for one-step moves on
        // channels 1, 2 and 5.
        activity.findViewById(R.id.trim_1).findViewById(R.id.addBtn).performClick();
        activity.findViewById(R.id.trim_2).findViewById(R.id.subBtn).performClick();
        activity.findViewById(R.id.trim_4).findViewById(R.id.addBtn).performClick();
        assertTrue(rcReaches(rc -> rc[0] == 1501 && rc[1] == 1499 && rc[4] == 1501));
    }

    /** Presses the stick at its centre and moves it by (dx, dy), without letting go. */
    private static void drag(RockerBgView stick, int dx, int dy) {
        Point c = stick.getCtrlPoint();
        long t = SystemClock.uptimeMillis();
        stick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0));
        // Down, then a move 10 ms later and no up, so the stick stays deflected while the loop
        // runs.
        stick.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, c.x + dx, c.y + dy, 0));
    }

    @Test
    public void lockArmsAndDisarms() {
        fly(true);
        click(R.id.lockBtn);
        assertTrue(TestPhone.await(() -> drone.armed, 3000));
        // The lock button's image switches to unlock once armed, and back to lock on disarm.
        assertEquals(R.mipmap.unlock, imageRes(R.id.lockBtn));
        click(R.id.lockBtn);
        assertTrue(TestPhone.await(() -> !drone.armed, 3000));
        assertEquals(R.mipmap.lock, imageRes(R.id.lockBtn));
    }

    @Test
    public void upTakesOffTo1point2m() {
        fly(true);
        // Arms first; takeoff is only checked after the drone reports armed.
        click(R.id.lockBtn);
        assertTrue(TestPhone.await(() -> drone.armed, 3000));
        click(R.id.upBtn);
        // 1.2 m is the altitude the up button asks for, compared within 1e-6.
        assertTrue(TestPhone.await(() -> Math.abs(drone.altitude - 1.2) < 1e-6, 3000));
        // The height text follows the drone's reported altitude.
        assertTrue(TestPhone.await(() -> ((TextView) activity.findViewById(R.id.tv_height)).getText()
                .toString().equals("Height:1.2m"), 3000));
    }

    @Test
    public void downLands() {
        fly(true);
        // The down button switches the drone to land mode, with no arming first.
        click(R.id.downBtn);
        assertTrue(TestPhone.await(() -> drone.mode == StandInDrone.MODE_LAND, 3000));
    }

    @Test
    public void spinnerListsTheCopterModesAndChangesMode() {
        fly(true);
        Spinner spinner = activity.findViewById(R.id.bar_flight_mode);
        java.util.List<VehicleMode> copter = VehicleMode.getVehicleModePerDroneType(2);
        // The spinner is ready once its item count matches the copter mode list.
        assertTrue(TestPhone.await(() -> spinner.getAdapter().getCount() == copter.size(), 3000));
        assertEquals(VehicleMode.COPTER_STABILIZE, spinner.getSelectedItem());
        int loiter = copter.indexOf(VehicleMode.COPTER_LOITER);
        spinner.setSelection(loiter);
        // Choosing loiter sends that mode's number to the drone.
        assertTrue(TestPhone.await(() -> drone.mode == VehicleMode.COPTER_LOITER.getMode(), 3000));
    }

    @Test
    public void calibrationSendsItsHundredFixedPackets() {
        fly(true);
        click(R.id.lookDownBtn);
        // Exactly 100 logged packets carry the calibration values.
        assertTrue(TestPhone.await(() -> countCalibration() == 100, 3000));
        // After the fixed packets the loop returns to centred sticks.
        assertTrue(rcReaches(rc -> Arrays.equals(new int[]{1500, 1500, 1500, 1500}, Arrays.copyOf(rc, 4))));
    }

    private int countCalibration() {
        int n = 0;
        for (int[] rc : drone.rcLog()) {
            if (Arrays.equals(CALIBRATION, Arrays.copyOf(rc, 4))) n++;
        }
        return n;
    }

    @Test
    public void gravityModeDrivesTheChannelsFromTheTilt() {
        // Sensors are registered before the screen opens, so it finds them at start.
        SensorManager sensors = sensors();
        fly(true);
        click(R.id.manualBtn);
        Sensor accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // phone tilted to the right (y axis): channel 1 goes up
        for (int i = 0; i < 16; i++) {
            // The reading (0, 4, 8.9) has magnitude about 9.76, close to gravity, with the y
            // component giving the tilt to the right; the same reading is sent 16 times.
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accel, new float[]{0f, 4f, 8.9f}).build());
        }
        // A right tilt moves channel 1 well above the 1500 centre.
        assertTrue(rcReaches(rc -> rc[0] > 1700));
    }

    @Test
    public void followSendsABurstOnEachStep() {
        SensorManager sensors = sensors();
        fly(true);
        click(R.id.follow);
        Sensor accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The log size before the step, so only the burst is counted.
        int before = drone.rcLog().size();
        // a step: the acceleration peaks, falls and rises again
        for (float g : new float[]{12f, 10.5f, 12f}) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accel, new float[]{0f, 0f, g}).build());
        }
        // One step brings at least 140 more packets.
        assertTrue(TestPhone.await(() -> drone.rcLog().size() >= before + 140, 3000));
        // Channel 1 is back at the 1500 centre in the last packet received.
        assertEquals(1500, drone.lastRc()[0]);
    }

    private static SensorManager sensors() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer and a magnetic sensor on the shadow sensor manager.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        return sensors;
    }

    @Test
    public void telemetryShowsWhatTheDroneReports() {
        // Set before fly so the first reports carry these values.
        drone.groundSpeed = 3.5;
        drone.altitude = 2.0;
        drone.pitch = 12;
        drone.batteryVolts = 11.7;
        drone.satellites = 11;
        // 0.001 degrees of latitude north of home, with longitude unchanged.
        drone.latitude = drone.homeLatitude + 0.001;
        drone.longitude = drone.homeLongitude;
        fly(true);
        assertTrue(TestPhone.await(() -> text(R.id.tv_distance).startsWith("Distance "), 3000));
        assertEquals("Speed:3.5m/s", text(R.id.tv_speed));
        assertEquals("Height:2.0m", text(R.id.tv_height));
        // A leading space, the pitch and a degree sign.
        assertEquals(" 12\u00b0", text(R.id.tv_angle));
        assertEquals("v:11.7V", text(R.id.tv_voltage));
        assertEquals("11", text(R.id.start_num));
        // 0.001 degrees of latitude is about 111.3 m, shown to one decimal.
        assertEquals("Distance 111.3m", text(R.id.tv_distance));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsPanelStickToggleAndBack() {
        fly(true);
        View settings = activity.findViewById(R.id.miniSetting);
        // The starting visibility is read so the check holds whichever state the panel opens in.
        int shown = settings.getVisibility();
        click(R.id.btn_setting);
        assertEquals(shown == View.GONE ? View.VISIBLE : View.GONE, settings.getVisibility());
        click(R.id.rocker_select);
        // The stick-mode toggle hides manualView and switches its own icon.
        assertEquals(View.GONE, activity.findViewById(R.id.manualView).getVisibility());
        assertEquals(R.drawable.rocker_two_normal, imageRes(R.id.rocker_select));
        click(R.id.btn_back);
        // Back finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheLinkTheButtonsOnlyToast() throws InterruptedException {
        fly(false);
        // Opening offline already toasts that no device is connected.
        assertEquals(activity.getString(R.string.no_connect_device), ShadowToast.getTextOfLatestToast());
        click(R.id.lockBtn);
        // Lock and up give a fixed English toast and send nothing.
        assertEquals("Not connect to device", ShadowToast.getTextOfLatestToast());
        click(R.id.upBtn);
        assertEquals("Not connect to device", ShadowToast.getTextOfLatestToast());
        tick(5);
        // Real time for any background send to arrive before counting.
        Thread.sleep(300);
        assertEquals(0, drone.rcLog().size());
        // Nothing reached the drone: no RC packets, not armed, altitude still 0.
        assertTrue(!drone.armed && drone.altitude == 0);
    }
}
