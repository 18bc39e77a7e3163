/*
 * Joystick drawn on an ImageView's canvas: a cyan outline wheel with four arrow triangles and a
 * small outline circle at mCtrlPoint, and a translucent filled knob at mRockerPosition. It handles
 * no touches; callers move the knob through setRockerPosition, which also converts the position
 * into two value pairs for the RudderListener, and they can test touches with inCircle and
 * getAttachRadius. Geometry comes from RxRudder attributes in initValue; the one-argument
 * constructor skips that, so the offsets stay zero and the 185 and 128 defaults apply.
 */
package com.welrodex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fh.listener.RudderListener;
import com.fh.util.MathUtils;
import com.welrodex.air55drone.R;

/**
 * 摇杆的View
 */
public class RockerView extends ImageView {

    private static final String TAG = "RockerView";

    public static final int ACTION_RUDDER = 1;
    public static final int ACTION_ATTACK = 2;

    private boolean isStop = false;
    private Paint mPaint;
    /**
     * mRockerPosition starts as a copy of the centre so the knob and the centre can move
     * separately.
     */
    private Point mRockerPosition, mCtrlPoint = new Point(185, 185);
    private Point mWheelPoint = new Point(185, 185);
    private int mRudderRadius = 35;

    private int mWheelRadius = 128;

    /**
     * Wheel radius plus the stick's diameter, set only in initValue; with the attribute defaults,
     * 255 + 2*40 = 335.
     */
    private float attachRadius;

    private Context mContext;

    /* 够横一个队列的长度 */
    private int queueLen = 9;
    private float[] xQueue = new float[queueLen];
    private float[] yQueue = new float[queueLen];

    private RudderListener listener = null;

    public RockerView(Context context) {
        super(context);
        mContext = context;
        initQueue();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRockerPosition = new Point(mCtrlPoint);
    }

    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initQueue();
        initValue(attrs);
        setKeepScreenOn(true);
        // The gray colour and zero alpha are overwritten in onDraw, whose setColor calls also set
        // alpha, so they never show.
        mPaint = new Paint();
        mPaint.setColor(Color.GRAY);
        mPaint.setAlpha(0);
        mPaint.setAntiAlias(true);
        mRockerPosition = new Point(mCtrlPoint);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public RockerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initQueue();
        initValue(attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRockerPosition = new Point(mCtrlPoint);
    }

    private void initValue(AttributeSet attrs) {
        // 获取自定义属性
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.RxRudder);
        // Attribute indices follow RxRudder's order: 0 stick radius (default 40), 1 wheel radius
        // (255), 2 and 3 the centre (300, 300).
        int ctrlX = a.getInteger(2, 300);
        int ctrlY = a.getInteger(3, 300);
        mCtrlPoint = new Point(ctrlX, ctrlY);
        mWheelPoint = new Point(ctrlX, ctrlY);
        mRudderRadius = a.getInteger(0, 40);
        mWheelRadius = a.getInteger(1, 255);
        // Top-left corner of the wheel's square; with the defaults, 300 - 255 = 45 on both axes.
        offsetX = mCtrlPoint.x - mWheelRadius;
        offsetY = mCtrlPoint.y - mWheelRadius;
        attachRadius = mWheelRadius + mRudderRadius * 2;
        a.recycle();
    }

    public float getAttachRadius(){
        return attachRadius;
    }

    public int getWheelRadius() {
        return mWheelRadius;
    }

    public void setWheelRadius(int mWheelRadius) {
        this.mWheelRadius = mWheelRadius;
    }

    public Point getCtrlPoint() {
        return mCtrlPoint;
    }

    public Point getmWheelPoint() {
        return mWheelPoint;
    }

    public Point getmRockerPosition() {
        return mRockerPosition;
    }

    public void setCtrlPoint(Point mCtrlPoint) {
        // Replaces the centre and recentres the knob but leaves mWheelPoint, the offsets and
        // attachRadius as initValue set them, so inCircle and the values from setRockerPosition
        // keep the old geometry; the given Point is stored as is.
        this.mCtrlPoint = mCtrlPoint;
        this.mRockerPosition = new Point(mCtrlPoint);
    }

    public void setRockerPosition(Point point) {
        // Keeps the given Point itself, not a copy, and does not invalidate, so the knob moves on
        // screen at the next draw. With a listener set, x and y go on a 0..256 scale with the
        // centre at 128, averaged over the last nine calls; x2 and y2 use a 1000..2000 scale
        // centred on 1500, with y flipped so the top gives 2000.
        this.mRockerPosition = point;
        System.out.println("setRockerPosition");
        if (listener != null) {
            // With mWheelRadius 255 and the knob at the centre, 255/510*256 = 128; from an
            // all-zero history the first call returns 128/9, truncated to 14, and reaches 128 only
            // after nine calls at the centre.
            int x = (int) xAVG((mRockerPosition.x - offsetX) / (float) (mWheelRadius * 2) * 256);
            int y = (int) yAVG((mRockerPosition.y - offsetY) / (float) (mWheelRadius * 2) * 256);
            int x2 = (int) (1000.0f + (mRockerPosition.x - offsetX) * (1000 / (float) (mWheelRadius * 2)));// 中位就是1000的目标
                                                                                                                 // 只要保证在范围之内.
            int y2 = (int) (1000.0f + (float) (mWheelRadius * 2 - (mRockerPosition.y - offsetY))
                    * (1000 / (float) (mWheelRadius * 2)));
            System.out.println("真正的位置vx1" + x2 + "vy1" + y2);
            listener.onSteeringWheelChanged(ACTION_RUDDER, new Point(x, y), new Point(x2, y2));
        }
    }

    public void setRockerBack(){
        // Points the knob at the same object as mCtrlPoint and notifies nobody; the listener hears
        // nothing until the next setRockerPosition.
        this.mRockerPosition = mCtrlPoint;

    }

    private int offsetX, offsetY;

    public void setRudderListener(RudderListener rockerListener) {
        this.listener = rockerListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);

        // Style and colour are set again on each draw because the knob step at the end leaves the
        // paint filled and orange.
        mPaint.setColor(Color.CYAN);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5);
        canvas.drawCircle(mCtrlPoint.x, mCtrlPoint.y, mWheelRadius, mPaint);
        Path path1 = new Path();
        // Each arrow is a triangle whose tip is 6 px inside the rim and whose 24 px base is 18 px
        // inside, so it points outwards; the four paths do this for top, bottom, left and right.
        path1.moveTo(mCtrlPoint.x, mCtrlPoint.y - mWheelRadius + 6);
        path1.lineTo(mCtrlPoint.x + 12, mCtrlPoint.y - mWheelRadius + 18);
        path1.lineTo(mCtrlPoint.x - 12, mCtrlPoint.y - mWheelRadius + 18);
        path1.close();
        canvas.drawPath(path1, mPaint);
        Path path2 = new Path();
        path2.moveTo(mCtrlPoint.x, mCtrlPoint.y + mWheelRadius - 6);
        path2.lineTo(mCtrlPoint.x + 12, mCtrlPoint.y + mWheelRadius - 18);
        path2.lineTo(mCtrlPoint.x - 12, mCtrlPoint.y + mWheelRadius - 18);
        path2.close();
        canvas.drawPath(path2, mPaint);

        Path path3 = new Path();
        path3.moveTo(mCtrlPoint.x - mWheelRadius + 6, mCtrlPoint.y);
        path3.lineTo(mCtrlPoint.x - mWheelRadius + 18, mCtrlPoint.y + 12);
        path3.lineTo(mCtrlPoint.x - mWheelRadius + 18, mCtrlPoint.y - 12);
        path3.close();
        canvas.drawPath(path3, mPaint);

        Path path4 = new Path();
        path4.moveTo(mCtrlPoint.x + mWheelRadius - 6, mCtrlPoint.y);
        path4.lineTo(mCtrlPoint.x + mWheelRadius - 18, mCtrlPoint.y + 12);
        path4.lineTo(mCtrlPoint.x + mWheelRadius - 18, mCtrlPoint.y - 12);
        path4.close();
        canvas.drawPath(path4, mPaint);

        canvas.drawCircle(mCtrlPoint.x, mCtrlPoint.y, mRudderRadius, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        // Alpha 80 out of 255 makes the knob translucent over the outlines.
        mPaint.setColor(Color.argb(80, 191, 144, 0));
        canvas.drawCircle(mRockerPosition.x, mRockerPosition.y, mRudderRadius, mPaint);

    }

    public boolean inCircle(float x, float y) {
        // Tests against mWheelPoint, which only initValue sets, so later setCtrlPoint calls do not
        // move this test.
        return MathUtils.inCircle(x, y, mWheelPoint, mWheelRadius);
    }

    private void initQueue() {
        for (int i = 0; i < queueLen; i++) {
            xQueue[i] = 0;
        }
        for (int i = 0; i < queueLen; i++) {
            yQueue[i] = 0;
        }
    }

    /**
     * Shifts the nine-slot history left while summing, appends x and returns the mean of the last
     * nine inputs.
     */
    private float xAVG(float x) {
        float t = 0;
        for (int i = 1; i < queueLen; i++) {
            xQueue[i - 1] = xQueue[i];
            t += xQueue[i - 1];
        }
        xQueue[queueLen - 1] = x;
        t += x;
        return t / queueLen;
    }

    /**
     * Same moving average over yQueue.
     */
    private float yAVG(float x) {
        float t = 0;
        for (int i = 1; i < queueLen; i++) {
            yQueue[i - 1] = yQueue[i];
            t += yQueue[i - 1];
        }
        yQueue[queueLen - 1] = x;
        t += x;
        return t / queueLen;
    }
}
