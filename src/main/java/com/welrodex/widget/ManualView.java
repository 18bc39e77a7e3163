/*
 * Relays the two on-screen sticks to a single message callback as four stick values. Each stick's
 * listener copies its position into two of the four channel fields and then calls sendValue.
 * sendValue packs all four current values into one Message, so every message carries the full set
 * even when only one stick moved. Nothing is sent until setMsgCallback has supplied a receiver.
 */
package com.welrodex.widget;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.fh.listener.RudderListener;
import com.fh.util.MsgCallback;
import com.valtetor.ViewUtils;
import com.valtetor.view.annotation.ViewInject;
import com.welrodex.air55drone.R;

public class ManualView extends RelativeLayout {
    @ViewInject(R.id.leftRudder)
    private RockerBgView leftRudder;
    @ViewInject(R.id.rightRudder)
    private RockerBgView rightRudder;
    private Context mContext;
    private int bgRadius;
    private int cbRadius;
    private int wheelRadius;

    private MsgCallback msgCallback;

    /**
     * All four channels start at 1500 and keep their last reported value between stick moves.
     */
    private int channel1 = 1500;
    private int channel2 = 1500;
    private int channel3 = 1500;
    private int channel4 = 1500;

    public ManualView(Context context) {
        super(context);
        mContext = context;
        initView(mContext);
    }

    public ManualView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView(mContext);
    }

    public ManualView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView(mContext);
    }

    /**
     * Inflation must come before injection, and injection before the listener setup, because the
     * setRudderListener calls dereference the injected stick fields.
     */
    private void initView(Context context){
        View.inflate(context,R.layout.view_rx_manual, this);
        ViewUtils.inject(this);
        leftRudder.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int action, Point rockerPosition, Point chal) {
                // Left stick: vertical position feeds channel 3 and horizontal channel 4. The
                // right stick below maps x to channel 1 and y to channel 2.
                channel3 = rockerPosition.y;
                channel4 = rockerPosition.x;
                sendValue();
            }
        });
        rightRudder.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int action, Point rockerPosition, Point chal) {
                channel1 = rockerPosition.x;
                channel2 = rockerPosition.y;
                sendValue();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    public void setMsgCallback(MsgCallback msgCallback) {
        this.msgCallback = msgCallback;
    }

    /**
     * Does nothing while no callback is set. The stick moves still update the fields, so the first
     * message after setMsgCallback reflects the latest positions.
     */
    private void sendValue() {
        if (msgCallback != null) {
            final Message message = new Message();
            final Bundle bundle = new Bundle();
            bundle.putInt("Channel1", channel1);
            bundle.putInt("Channel2", channel2);
            bundle.putInt("Channel3", channel3);
            bundle.putInt("Channel4", channel4);
            // Tags the message so the receiver can tell it apart by its what field. The four
            // values travel in the Bundle under the keys Channel1 to Channel4.
            message.what = 131078;
            message.setData(bundle);
            msgCallback.onCallback(message);
        }
    }

    /**
     * Passes the point straight to the right stick, letting callers position it from outside this
     * view.
     */
    public void setRightRudderPoint(Point point) {
        rightRudder.setCtrlPoint(point);
    }

    /**
     * Reports the right stick's own state flag unchanged.
     */
    public boolean getRightState() {
        return rightRudder.getState();
    }
}
