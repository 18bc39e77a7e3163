/*
 * Turns either a touch on one rocker or device tilt into stick values, and sends them through a
 * MsgCallback. The rocker's listener stores both the rocker position (as bytes) and its channel
 * point (as ints), then calls sendValue. After startSensor registers the sensors, accelerometer
 * readings are smoothed over 16 samples and move the rocker around its centre. In follow mode, the
 * same readings also feed a step detector, and magnetic readings compute an azimuth. Sensor events
 * are ignored while Common.isManualmode() is true. finishSensor needs startSensor to have run
 * first, since only initSensor assigns sensorMgr.
 */
package com.welrodex.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.fh.listener.RudderListener;
import com.fh.util.Common;
import com.fh.util.MathUtils;
import com.fh.util.MsgCallback;
import com.valtetor.ViewUtils;
import com.valtetor.view.annotation.ViewInject;
import com.welrodex.air55drone.R;

public class MotionView extends RelativeLayout {
    private GestureDetector mGesture = null;
    /**
     * Pixels of rocker offset per unit of smoothed tilt. It is replaced by the saved "sensitivity"
     * preference in initSensor.
     */
    private int sensitivity_value = 32;
    @ViewInject(R.id.rockerView)
    private RockerView rockerView;

    /**
     * Window size for the two moving averages. Each new tilt sample counts for 1/16 of the result.
     */
    private int queueLen = 16;
    private float[] xQueue = new float[queueLen];
    private float[] yQueue = new float[queueLen];

    /**
     * Last rocker position reported by the rocker listener. The sensor path resends these values
     * rather than computing new ones.
     */
    private int rockerX = 128;
    private int rockerY = 128;

    private int height = 128;
    private int power = 128;
    private MsgCallback msgCallback;
    /**
     * 0x80 is the byte form of the 128 centre. A rocker coordinate of 128 cast to byte gives the
     * same bit pattern, -128.
     */
    private byte channel1 = (byte) 0x80;
    private byte channel2 = (byte) 0x80;

    private int mChannel1 = 1500;
    private int mChannel2 = 1500;
    private byte channel3 = (byte) 0x80;
    private byte channel4 = (byte) 0x80;

    /**
     * x and y hold the smoothed tilt used by drawBySensor.
     */
    private float x, y, z;
    private float x_max, y_max;
    private float x_min, y_min;

    private Context mContext;
    private SharedPreferences sp;

    private float[] gravity;
    private float[] geomagnetic;

    /**
     * Azimuth from calculateOrientation: keep6 holds the magnitude in whole degrees and keep7
     * holds 1 for a negative angle.
     */
    private byte keep6 = 0;
    private byte keep7 = 0;

    /**
     * Set by count3 when a step is detected, and cleared after the next delivered message.
     */
    private boolean step;
    private boolean followFlag = false;
    /**
     * 建立感应管理器
     */
    private SensorManager sensorMgr;
    /**
     * 定义相感应器 加速
     */
    private Sensor aSensor;
    /**
     * 定义 磁场感应器
     */
    private Sensor mSensor;
    /**
     * Latest raw readings kept for calculateOrientation. The accelerometer copy is only updated in
     * follow mode.
     */
    float[] accelerometerValues = new float[3];
    float[] magneticFieldValues = new float[3];
    private int accelMagnitude;
    private int time = 0;
    private Thread thread = null;

    public MotionView(Context context) {
        super(context);
        mContext = context;
        initView(mContext);
    }

    public MotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView(mContext);
    }

    public MotionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView(mContext);
    }

    private void initView(Context context) {
        initQueue();
        View.inflate(context, R.layout.view_rx_motion, this);
        ViewUtils.inject(this);
        rockerView.setRudderListener(listener);
        if (thread == null) {
        }
    }

    /**
     * Reads sensitivity from the "ctrlSetting" preferences, defaulting to 32. It then registers
     * one listener for both sensors: the accelerometer at game rate and the magnetometer at normal
     * rate. Calling it twice registers again and replaces sensorMgr.
     */
    private void initSensor() {
        sp = mContext.getSharedPreferences("ctrlSetting", Context.MODE_PRIVATE);
        sensitivity_value = sp.getInt("sensitivity", 32);

        sensorMgr = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        aSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorMgr.registerListener(lsn, aSensor, SensorManager.SENSOR_DELAY_GAME);
        sensorMgr.registerListener(lsn, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void setFollowFlag(boolean on) {
        this.followFlag = on;
    }

    SensorEventListener lsn = new SensorEventListener() {
        public void onSensorChanged(SensorEvent e) {
            if (!Common.isManualmode()) {
                if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                    // The accelerometer's axes are swapped: values[1] drives horizontal movement
                    // and values[0] vertical.
                    if (!followFlag) {

                        x = xAVG(e.values[1]);
                        y = yAVG(e.values[0]);
                        System.out.println("M画重力加速度" + e.values[0] + " x" + e.values[1]);
                        drawBySensor();
                    } else {
                        System.out.println("计算count3");
                        // In follow mode, step detection runs before the rocker update. The raw
                        // values are stored afterwards, so the next magnetic event pairs them with
                        // its own reading.
                        count3(e.values);
                        x = xAVG(e.values[1]);
                        y = yAVG(e.values[0]);
                        drawBySensor();
                        accelerometerValues = e.values;
                    }
                }
                if (e.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    // Magnetic readings are kept and used only in follow mode.
                    if (followFlag) {
                        System.out.println("执行磁场");
                        magneticFieldValues = e.values;
                        calculateOrientation();
                    }
                }
            }
        }

        public void onAccuracyChanged(Sensor s, int accuracy) {
        }

    };

    private int last_a = 0;
    private boolean _motiveState = true;
    private double _lstValue;
    private double _oriValue;
    private double _curValue;

    /**
     * Detects one step as a peak followed by a trough, each beyond a 1.0 hysteresis in
     * acceleration magnitude. Example: magnitudes 9.8 and 11.0 raise the peak to 11.0. A reading
     * of 9.9 falls 1.1 below it, so the state flips to falling. Because the second block then runs
     * on the same reading, the trough becomes 9.9 at once. A later 11.2 rises 1.3 above it, which
     * sets step and flips back to rising.
     */
    private void count3(float[] motion) {
        _curValue = magnitude(motion[0], motion[1], motion[2]);
        System.out.println("当前的值"+_curValue);
        if (_motiveState == true) {
            if (_curValue >= _lstValue)
                _lstValue = _curValue;
            else if (Math.abs(_curValue - _lstValue) > 1.0) {
                _motiveState = false;
                _oriValue = _curValue;
            }
        }
        if (_motiveState == false) {
            if (_curValue <= _lstValue)
                _lstValue = _curValue;
            else if (Math.abs(_curValue - _lstValue) > 1.0) {
                _oriValue = _curValue;
                System.out.println("跟随的值===================true");
                _motiveState = true;
                step = true;
            }
        }
    }

    public double magnitude(float x, float y, float z) {
        double magnitude = 0;
        magnitude = Math.sqrt(x * x + y * y + z * z);
        return magnitude;
    }

    /**
     * Maps the acceleration magnitude (times 10) to channel2, with a dead band of 95 to 105 around
     * rest. Readings below 95 are mirrored around 100 first, so 80 is treated like 120. Example: k
     * = 120 gives (200 - 120) * 90 / 95 = 75. If motion[0] exceeds 1, the result becomes 255 - 75
     * = 180, which is stored as byte -76. A k above 200 gives 0.
     */
    private void count(float[] motion) {
        int k = (int) (Math.sqrt(motion[0] * motion[0] + motion[1] * motion[1] + motion[2] * motion[2]) * 10);
        channel1 = (byte) 0x80;
        channel2 = (byte) 0x80;

        if (k > 105 || k < 95) {
            if (k < 95) {
                k = 200 - k;
            }
            channel2 = (byte) ((200 - (k)) * 90 / 95);
            if (k > 200) {
                channel2 = 0;
            }

            if (motion[0] > 1) {
                channel2 = (byte) (255 - channel2);
            }
        }
        sendValue();
    }

    /**
     * Reacts only while the magnitude is rising past last_a and above 105. The new magnitude is
     * then stored, so a reading must exceed the previous peak to produce output again. With last_a
     * still 0, a quiet reading recentres both channels to 0x80.
     */
    private void count1(float[] motion) {
        accelMagnitude = (int) (Math.sqrt(motion[0] * motion[0] + motion[1] * motion[1] + motion[2] * motion[2]) * 10);
        if ((last_a < accelMagnitude && accelMagnitude > 105)) {
            // Forward/back needs motion[0] below -3 or above 5, and sideways needs motion[1]
            // beyond ±5. The positive side of each axis is mirrored with 255 minus the value.
            if (motion[0] < -3 || motion[0] > 5) {
                channel2 = (byte) ((200 - (accelMagnitude)) * 90 / 95);
                if (accelMagnitude > 200) {
                    channel2 = 0;
                }

                if (motion[0] > 5) {
                    channel2 = (byte) (255 - channel2);
                }
            }

            if (motion[1] < -5) {
                channel1 = (byte) ((200 - (accelMagnitude)) * 90 / 95);
                if (accelMagnitude > 200) {
                    channel1 = 0;
                }
            } else if (motion[1] > 5) {
                channel1 = (byte) ((200 - (accelMagnitude)) * 90 / 95);
                if (accelMagnitude > 200) {
                    channel1 = 0;
                }

                channel1 = (byte) (255 - channel1);
            }
            sendValue();
            last_a = accelMagnitude;
        } else if (last_a == 0) {
            channel2 = (byte) 0x80;
            channel1 = (byte) 0x80;
            sendValue();
        }
    }

    /**
     * Picks a gain of 128, 136 above 110, or 152 above 150. For motion[0] of at least 1, it scales
     * the magnitude by the gain and caps the result at 255. Example: 120 * 136 / 100 = 163.
     */
    private void count2(float[] motion) {
        accelMagnitude = (int) (Math.sqrt(motion[0] * motion[0] + motion[1] * motion[1] + motion[2] * motion[2]) * 10);
        int _temp = 128;
        if ((last_a < accelMagnitude && accelMagnitude > 105)) {

            if (accelMagnitude > 150) {
                _temp = 152;
            } else if (accelMagnitude > 110) {
                _temp = 136;
            }
            if (motion[0] < 1) {
                int k2 = _temp / accelMagnitude * 100;
                if (k2 < 0) {
                    k2 = 0;
                }
                channel2 = (byte) (k2);
            } else {
                int k2 = (accelMagnitude) * _temp / 100;
                if (k2 > 255) {
                    k2 = 255;
                }
                channel2 = (byte) (k2);
            }
            sendValue();
            last_a = accelMagnitude;

        } else if (last_a == 0) {
            channel2 = (byte) 0x80;
            sendValue();
        }
    }

    /**
     * Builds a rotation matrix from the stored accelerometer and magnetic readings and takes the
     * azimuth in degrees, truncated. Example: -90.7 becomes -90, giving keep7 = 1 and keep6 = 90.
     * Angles above 127 wrap when cast to byte, so 180 is stored as -76.
     */
    private void calculateOrientation() {
        float[] values = new float[3];
        float[] R = new float[9];
        SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues);
        SensorManager.getOrientation(R, values);
        values[0] = (int) Math.toDegrees(values[0]);
        if (values[0] < 0) {
            keep7 = 1;
            values[0] *= -1;
        } else {
            keep7 = 0;
        }
        keep6 = (byte) values[0];
        sendValue();
    }

    private void drawBySensor() {
        // Dead zone: when both smoothed axes are under 0.2, the rocker snaps back to centre and
        // the last listener position is sent.
        if (Math.abs(x) < 0.2 && Math.abs(y) < 0.2) {
            channel1 = (byte) rockerX;
            channel2 = (byte) rockerY;
            sendValue();
            rockerView.setRockerBack();
            rockerView.postInvalidate();
        } else {
            // The target is the wheel centre plus tilt times sensitivity. Example: x = 1.5 with
            // sensitivity 32 moves it 48 pixels right.
            float tx = x * sensitivity_value + rockerView.getmWheelPoint().x;
            float ty = y * sensitivity_value + rockerView.getmWheelPoint().y;
            System.out.println("M圆点的位置tx"+tx+" ty"+rockerView.getmWheelPoint().y+" x的值"+x
            +" 获取轮子的半径"+rockerView.getWheelRadius());
            int len = MathUtils.getLength(rockerView.getmWheelPoint(), new Point((int) tx, (int) ty));
            // A target farther than the attach radius leaves the rocker where it is and sends
            // nothing.
            if (len <= rockerView.getAttachRadius()) {
                if (rockerView.inCircle(tx, ty)) {
                    channel1 = (byte) rockerX;
                    channel2 = (byte) rockerY;
                    System.out.println("M再圆内");
                    sendValue();
                    rockerView.setRockerPosition(new Point((int) tx, (int) ty));
                    rockerView.postInvalidate();
                } else {
                    // A target between the circle and the attach radius is pulled onto the
                    // wheel-radius border along the line from the centre.
                    Point temp = MathUtils.getBorderPoint(rockerView.getmWheelPoint(), new Point((int) tx, (int) ty), rockerView.getWheelRadius());
                    System.out.println("M再圆外");
                    channel1 = (byte) rockerX;
                    channel2 = (byte) rockerY;
                    sendValue();
                    rockerView.setRockerPosition(temp);
                    rockerView.postInvalidate();
                }
            }
        }
    }

    public void startSensor() {
        initSensor();
    }

    /**
     * sensorMgr is set only in initSensor, so this must follow startSensor.
     */
    public void finishSensor() {
        sensorMgr.unregisterListener(lsn);
    }

    private RudderListener listener = new RudderListener() {
        @Override
        public void onSteeringWheelChanged(int action, Point rockerPosition, Point channel) {
            // Both forms are kept: the rocker coordinates as byte channels, and the channel point
            // as the int channels mChannel1 and mChannel2.
            rockerX = rockerPosition.x;
            rockerY = rockerPosition.y;
            channel1 = (byte) rockerX;
            channel2 = (byte) rockerY;
            mChannel1 = channel.x;
            mChannel2 = channel.y;
            System.out.println("位置改变X的值" + rockerX + "  y" + rockerY);
            sendValue();
        }
    };
Runnable Refresh=new Runnable() {
    @Override
    public void run() {
        while(true) {
            // While follow mode is on, clears last_a every 300 ms, so count1 and count2 accept a
            // fresh rising magnitude.
            if (followFlag) {
                last_a = 0;

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
};


    public void setMsgCallback(MsgCallback msgCallback) {
        this.msgCallback = msgCallback;
    }

    /**
     * Sends the byte channels, the int channels and the step flag in one Bundle. Clearing step
     * only after delivery means a detected step is reported in exactly one message. With no
     * callback set, step stays true until one is.
     */
    private void sendValue() {
        if (msgCallback != null) {
            final Message message = new Message();
            final Bundle bundle = new Bundle();
            bundle.putByte("Channel1", channel1);
            bundle.putByte("Channel2", channel2);
            bundle.putInt("mChannel1", mChannel1);
            bundle.putInt("mChannel2", mChannel2);
            bundle.putBoolean("step", step);
            message.what = 131077;
            message.setData(bundle);
            System.out.println("mchannel1的位置" + mChannel1 + "mchannel2" + mChannel2);
            msgCallback.onCallback(message);
            step = false;
        }

    }


    /**
     * Starts both average windows at zero, so the earliest averages are pulled toward zero until
     * 16 real samples have arrived.
     */
    private void initQueue() {
        for (int i = 0; i < queueLen; i++) {
            xQueue[i] = 0;
        }
        for (int i = 0; i < queueLen; i++) {
            yQueue[i] = 0;
        }
    }


    /**
     * Shifts the window left by one, appends the new sample and returns the mean of all 16.
     * Example: the first sample of 3.2 after the reset averages to 3.2 / 16 = 0.2.
     */
    private float xAVG(float x) {
        float t = 0;
        for (int i = 1; i < queueLen; i++) {
            xQueue[i - 1] = xQueue[i];
            t += xQueue[i - 1];
        }

        xQueue[queueLen - 1] = x;
        t += x;
        t /= queueLen;

        return t;
    }

    /**
     * Same sliding mean as xAVG, but kept in a separate window for the vertical axis.
     */
    private float yAVG(float x) {
        float t = 0;
        for (int i = 1; i < queueLen; i++) {
            yQueue[i - 1] = yQueue[i];
            t += yQueue[i - 1];
        }

        yQueue[queueLen - 1] = x;
        t += x;
        t /= queueLen;
        return t;
    }
}
