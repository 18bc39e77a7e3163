/*
 * Checks the numeric rules of the control widgets by driving them directly and recording what
 * their listeners report. RockerView and RockerBgView map stick offsets within the wheel onto
 * channels 1000 to 2000 around 1500. MicroTrimView steps by one within 1000 to 2000 once it has
 * focus. RxSeekBar and RxNumber keep button steps between 1 and max − 1, while setters clamp to
 * 0..max. Each widget is built on a bare Activity; views that need a window or focus get them by
 * hand.
 */
package com.welrodex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.welrodex.air55drone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The control widgets' rules, as their code describes them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** RockerView in MotionView's layout: centre (120,120), wheel radius 100, stick radius 24. */
    @Test
    public void rockerMapsTheWheelOnto1000To2000AndTiltOutsideStopsOnTheEdge() {
        Activity host = host();
        MotionView motion = new MotionView(host);
        RockerView rocker = (RockerView) motion.findViewById(R.id.rockerView);
        final List<Point> channels = new ArrayList<Point>();
        rocker.setRudderListener((action, position, channel) -> channels.add(channel));
        // With radius 100 and centre 120, each pixel of offset is 5 channel units: 100 px right
        // gives 1500 + 500 = 2000. Moving up 100 px raises the second channel to 2000.
        rocker.setRockerPosition(new Point(120, 120));
        rocker.setRockerPosition(new Point(220, 120));
        rocker.setRockerPosition(new Point(120, 20));
        assertEquals(new Point(1500, 1500), channels.get(0));
        assertEquals(new Point(2000, 1500), channels.get(1));
        assertEquals(new Point(1500, 2000), channels.get(2));
        // The wheel edge is inclusive: 100 px out is inside, 101 px is not.
        assertTrue(rocker.inCircle(220, 120));
        assertFalse(rocker.inCircle(221, 120));
        // Matches the wheel radius plus twice the stick radius, 100 + 2 × 24.
        assertEquals(148f, rocker.getAttachRadius(), 0f);

        // Gravity mode: a steady tilt of 3.75 puts the target 120 px right of the centre,
        // outside the wheel but inside the attach radius, so the stick stops on the wheel's edge.
        final List<Bundle> sent = new ArrayList<Bundle>();
        MotionView gravity = new MotionView(host);
        // Records the data Bundle of each message the view sends.
        gravity.setMsgCallback(msg -> sent.add(msg.getData()));
        SensorManager sm = (SensorManager) host.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSm = shadowOf(sm);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before startSensor so the events sent below reach the view's
        // listener.
        shadowSm.addSensor(accelerometer);
        gravity.startSensor();
        RockerView tilt = (RockerView) gravity.findViewById(R.id.rockerView);
        // The same reading is sent 16 times to give the steady tilt described above.
        for (int i = 0; i < 16; i++) {
            shadowSm.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {0f, 3.75f, 9.0f}).build());
        }
        // The target is 120 px right, but the stick stops on the edge at 100 px, which gives a
        // first channel of 2000.
        assertEquals(new Point(220, 120), tilt.getmRockerPosition());
        assertEquals(2000, sent.get(sent.size() - 1).getInt("mChannel1"));
        gravity.finishSensor();
    }

    /** RockerView built in code, with a context alone or with the three-argument constructor, draws. */
    @Test
    public void rockerBuiltByEveryConstructorDraws() {
        Activity host = host();
        Canvas canvas = new Canvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888));
        new RockerView(host).draw(canvas);
        // The test passes if neither draw throws.
        new RockerView(host, Robolectric.buildAttributeSet().build(), 0).draw(canvas);
    }

    /** RockerBgView laid out with focus: full right reads 2000; a drag begun outside the wheel moves nothing. */
    @Test
    public void stickEdgeReads2000AndAPressOutsideTheWheelIsIgnored() {
        Activity host = host();
        RockerBgView stick = new RockerBgView(host, Robolectric.buildAttributeSet().build());
        host.setContentView(stick);
        // Idling the looper runs the layout, and focus is given by hand, before the control point
        // and radius are read.
        shadowOf(Looper.getMainLooper()).idle();
        stick.onWindowFocusChanged(true);
        final List<Point> told = new ArrayList<Point>();
        stick.setRudderListener((action, position, channel) -> told.add(position));
        stick.getmWheelRadius();
        Point c = stick.getCtrlPoint();
        int r = stick.getWheelRadius();
        // The press starts 2r to the right, outside the wheel. The move back to the edge is
        // ignored, and only the release's centred 1500/1500 is reported, with the stick inactive
        // afterwards.
        touch(stick, MotionEvent.ACTION_DOWN, c.x + 2 * r, c.y);
        touch(stick, MotionEvent.ACTION_MOVE, c.x + r, c.y);
        touch(stick, MotionEvent.ACTION_UP, c.x + r, c.y);
        assertEquals(Arrays.asList(new Point(1500, 1500)), told);
        assertFalse(stick.getState());
        // A press at the centre followed by a drag to 2r is clamped to the edge, so the first
        // channel reads 2000.
        touch(stick, MotionEvent.ACTION_DOWN, c.x, c.y);
        touch(stick, MotionEvent.ACTION_MOVE, c.x + 2 * r, c.y);
        assertEquals(new Point(2000, 1500), told.get(told.size() - 1));
    }

    private static void touch(RockerBgView stick, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state.
        stick.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void trimStepsByOneWithin1000To2000FromTheCentreItTakesOnFocus() {
        MicroTrimView trim = new MicroTrimView(host(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.trimHorizontal, "true").build());
        final List<Integer> told = new ArrayList<Integer>();
        trim.onClickEvent(told::add);
        trim.findViewById(R.id.subBtn).performClick();
        // Before focus the trim has no centre yet, so minus reports nothing.
        assertTrue("no focus yet: minus does nothing", told.isEmpty());
        trim.onWindowFocusChanged(true);
        assertEquals(1500, trim.getPosition());
        trim.findViewById(R.id.addBtn).performClick();
        assertEquals(Integer.valueOf(1501), told.get(0));
        assertEquals("1501", ((TextView) trim.findViewById(R.id.ctr_weitiao)).getText().toString());
        // Starting from 1501, 600 more steps would reach 2101; the value stops at 2000.
        for (int i = 0; i < 600; i++) {
            trim.findViewById(R.id.addBtn).performClick();
        }
        assertEquals(2000, trim.getPosition());
        // 1200 steps down from 2000 would reach 800; the value stops at 1000, and that is the last
        // value reported.
        for (int i = 0; i < 1200; i++) {
            trim.findViewById(R.id.subBtn).performClick();
        }
        assertEquals(1000, trim.getPosition());
        assertEquals(Integer.valueOf(1000), told.get(told.size() - 1));
    }

    @Test
    public void seekBarButtonsKeepOneToMaxLessOneAndSetPositionClamps() {
        RxSeekBar bar = new RxSeekBar(host(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.seekTitle, "Throttle").addAttribute(R.attr.seekValue, "2")
                .addAttribute(R.attr.seekValueMax, "4").build());
        assertEquals(2, bar.getPosition());
        assertEquals("Throttle(2)", ((TextView) bar.findViewById(R.id.title)).getText().toString());
        final List<Integer> told = new ArrayList<Integer>();
        bar.onClickEvent(told::add);
        // From 2, the first minus gives 1; the next two are held at the floor of 1 and report
        // nothing.
        for (int i = 0; i < 3; i++) {
            bar.findViewById(R.id.sub_btn).performClick();
        }
        assertEquals(1, bar.getPosition());
        assertEquals("one click, one report", Arrays.asList(1), told);
        assertEquals("Throttle(1)", ((TextView) bar.findViewById(R.id.title)).getText().toString());
        // From 1, plus reaches 3 (max 4 − 1) and stays there.
        for (int i = 0; i < 5; i++) {
            bar.findViewById(R.id.add_btn).performClick();
        }
        assertEquals(3, bar.getPosition());
        // setPosition goes past the button range but clamps to 0..max, and it reports the new
        // value.
        bar.setPosition(300);
        assertEquals(4, bar.getPosition());
        assertEquals(Integer.valueOf(4), told.get(told.size() - 1));
        bar.setPosition(-5);
        assertEquals(0, bar.getPosition());
    }

    @Test
    public void numberButtonsKeepOneToMaxLessOneTypedTextIsTakenAndBadTextToasts() {
        RxNumber number = new RxNumber(host(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.numberValue, "2").addAttribute(R.attr.numberTitle, "Gain")
                .addAttribute(R.attr.numberMax, "4").build());
        final List<Integer> told = new ArrayList<Integer>();
        number.onClickEvent(told::add);
        EditText field = (EditText) number.findViewById(R.id.numberET);
        TextView title = (TextView) number.findViewById(R.id.title);
        assertEquals("2", field.getText().toString());
        assertEquals("Gain(2)", title.getText().toString());
        // Same button rules as RxSeekBar; the field and the title both follow the value.
        for (int i = 0; i < 3; i++) {
            number.findViewById(R.id.subBtn).performClick();
        }
        assertEquals(1, number.getCurrValue());
        assertEquals("1", field.getText().toString());
        assertEquals("Gain(1)", title.getText().toString());
        assertEquals("one click, one report", Arrays.asList(1), told);
        for (int i = 0; i < 5; i++) {
            number.findViewById(R.id.addBtn).performClick();
        }
        assertEquals(3, number.getCurrValue());
        assertEquals("Gain(3)", title.getText().toString());
        // Text that is not a number leaves the value at 3 and raises a toast naming the title.
        field.setText("x");
        assertEquals(3, number.getCurrValue());
        assertEquals("Gain的值格式不正确！", ShadowToast.getTextOfLatestToast());
        // Typed text is taken as is, even above max: 9 with max 4.
        field.setText("9");
        assertEquals(9, number.getCurrValue());
        // setCurrValue clamps to 0..max and reports, so the last report is 0.
        number.setCurrValue(300);
        assertEquals(4, number.getCurrValue());
        number.setCurrValue(-5);
        assertEquals(0, number.getCurrValue());
        assertEquals(Integer.valueOf(0), told.get(told.size() - 1));
    }
}
