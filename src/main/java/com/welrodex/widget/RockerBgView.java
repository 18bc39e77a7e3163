/*
 * Joystick widget built on a RelativeLayout: it inflates a wheel image and a stick image, moves
 * the stick under a single finger while keeping it within mWheelRadius of mCtrlPoint, and sends a
 * pair of values centred on 1500 to a RudderListener. onWindowFocusChanged has to run after layout
 * before touches mean anything, since it takes the centre from the stick image's laid-out
 * position, shrinks the wheel radius and derives offsetX and offsetY; before that the field
 * defaults apply. onTouchEvent and setCtrlPoint both rewrite the shared mRockerPosition and place
 * the stick through setRockerPosition.
 */
package com.welrodex.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fh.listener.RudderListener;
import com.fh.util.MathUtils;
import com.welrodex.air55drone.R;

public class RockerBgView extends RelativeLayout {
    private static final String TAG = "RockerBgView";
    public static final int ACTION_RUDDER = 1;
    public static final int ACTION_ATTACK = 2;
    private boolean isStop=false;
    private ImageView rudderBtn,rudderBtnWheel;
    /**
     * Defaults until onWindowFocusChanged replaces them; mRockerPosition and mCtrlPoint are kept
     * as separate Point objects because onTouchEvent moves mRockerPosition in place with set.
     */
    private Point mRockerPosition = new Point(185,185);
    private Point mCtrlPoint=new Point(185,185);
    /**
     * Default radii; onWindowFocusChanged sets mRudderRadius to half the stick width and
     * mWheelRadius to a reduced travel radius.
     */
    private int mRudderRadius=69,mWheelRadius=240;
    private Context mContext;
    private RudderListener listener=null;
    /*够横一个队列的长度*/
    private int queueLen=9;
    /**
     * Nine-slot histories with the newest value in the last slot; xAVG and yAVG average them,
     * while xAVGf and yAVGf only shift and store.
     */
    private float[] xQueue=new float[queueLen];
    private float[] yQueue=new float[queueLen];
    /**
     * True from a press accepted inside the wheel until release; it gates ACTION_MOVE handling and
     * is what getState returns.
     */
    private boolean down=false;

    public RockerBgView(Context context) {
        super(context);
        mContext=context;
        initQueue();
        initView();
    }

    public RockerBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
        initQueue();
        initValue(attrs);
        setKeepScreenOn(true);
        initView();
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public RockerBgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext=context;
        initQueue();
        initValue(attrs);
        initView();
    }

    private void initValue(AttributeSet attrs){
    }

    /**
     * Refreshes mRudderRadius from the stick image's current width as a side effect, so the stored
     * radius changes whenever this is called after layout.
     */
    public int getmRudderRadius(){
        if(rudderBtn!=null)
            mRudderRadius=rudderBtn.getWidth()/2;
        return mRudderRadius;
    }

    /**
     * Half the width of the wheel image; the reduced radius set in onWindowFocusChanged, which
     * the stick travel and the offsets use, stays as it is.
     */
    public int getmWheelRadius(){
        if(rudderBtnWheel!=null)
            return rudderBtnWheel.getWidth()/2;
        return mWheelRadius;
    }

    public int getWheelRadius() {
        return mWheelRadius;
    }

    public void setWheelRadius(int mWheelRadius) {
        this.mWheelRadius = mWheelRadius;
    }

    public Point getCtrlPoint(){
        return mCtrlPoint;
    }

    /**
     * Takes a point whose coordinates 0, 128 and 256 map to the wheel's near edge, centre and far
     * edge: x = mWheelRadius*value/128 + offsetX. With mWheelRadius 120 and offsetX 80, value 128
     * gives 200 (the centre) and 0 gives 80. The result replaces mCtrlPoint itself, so later
     * touches measure their distance and return point from this new centre.
     */
    public void setCtrlPoint(Point mCtrlPoint){
        // xAVGf and yAVGf return their argument unchanged, so the point is used without smoothing.
        float xAVG=xAVGf(mCtrlPoint.x);
        float yAVG=yAVGf(mCtrlPoint.y);
        int x= (int) (mWheelRadius*xAVG/128.0f)+offsetX;
        int y= (int) (mWheelRadius*yAVG/128.0f)+offsetY;
        this.mCtrlPoint = new Point(x,y);
        // A copy rather than an alias, so moving the stick later leaves the centre untouched.
        this.mRockerPosition=new Point(this.mCtrlPoint);
        //重绘摇杆位置的视图
        if (null != this.mRockerPosition) {
            setRockerPosition(this.mRockerPosition);
        }
        postInvalidate();
    }

    private void initView() {
        /*重新设置了两个按钮*/
        inflate(mContext, R.layout.widget_rx_rudder,this);
        rudderBtnWheel=(ImageView)findViewById(R.id.rudderBtnWheel);
        rudderBtn=(ImageView)findViewById(R.id.rudderBtn);
    }

    public void setRudderListener(RudderListener rockerListener){
        this.listener=rockerListener;
    }

    /**
     * 设置摇杆位置
     * @param point 位置
     */
    private void setRockerPosition(Point point){
        // Lays the stick image out as a square of side 2*mRudderRadius centred on point, in this
        // layout's coordinates.
        if(null != point){
            //内部摇杆的runstop点是relativelayout的中心点+(point.x-mRudderRadius,point.y-mRudderRadius)
            int leftR = point.x-mRudderRadius;
            int topR = point.y-mRudderRadius;
            int rightR= point.x+mRudderRadius;
            int bottomR = point.y+mRudderRadius;
            rudderBtn.layout(leftR, topR, rightR, bottomR);
            rudderBtn.postInvalidate();
            this.postInvalidate();
        }
    }
    public void setWheelPosition(Point point){
        // Same centring for the wheel image using its current width, so before the wheel is
        // measured it collapses to a zero-size box at point.
        int offset=rudderBtnWheel.getWidth()/2;
        int leftR = point.x-offset;
        int topR = point.y-offset;
        int rightR= point.x+offset;
        int bottomR = point.y+offset;
        rudderBtnWheel.layout(leftR, topR, rightR, bottomR);
        rudderBtnWheel.postInvalidate();
        this.postInvalidate();
    }

    /**
     * Always returns true so the view keeps receiving the rest of the gesture, even for presses it
     * rejects. A press farther than mWheelRadius from mCtrlPoint is ignored, a press inside sets
     * down, moves follow the finger, and release puts the stick back on the centre; every event
     * not rejected ends with the stick relaid out and the listener given (x2, y2).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //获取用户的单点触控事件
        float x=event.getX();
        float y=event.getY();
        //小杆的定位用  移动的时候是ImageView 移动的相对位置
        System.out.println("中心点的位置x"+mCtrlPoint.x+"  y"+mCtrlPoint.y);
        System.out.println("当前触摸的位置x"+x+"  y"+y);
        // 1500 is what the formulas below give at the centre, so a press, a release or any other
        // action without a move reports the neutral value.
        int x2=1500;
        int y2=1500;
        // Distance from the current centre to the touch, compared with mWheelRadius both to accept
        // a press and to decide whether a move must be pulled back to the rim.
        int touchlen=MathUtils.getLength(this.mCtrlPoint.x,this.mCtrlPoint.y,x,y);
        if(event.getAction()==MotionEvent.ACTION_DOWN){
            if(touchlen>mWheelRadius) return true;
            else down=true;
        }
        // Moves after such a press are ignored too.
        if(event.getAction()==MotionEvent.ACTION_MOVE&&!down) return true;
        /*移动主要是这两个控制小圆的位置,以及和大圆的触发问题*/
        if(event.getAction()==MotionEvent.ACTION_MOVE){
            //手指滑动的小圆的逻辑
            if(touchlen<=mWheelRadius){
                // Inside the circle the stick centre goes straight to the finger; set mutates the
                // existing Point, which is why it must never be the same object as mCtrlPoint.
                this.mRockerPosition.set((int)(x), (int)(y));
                System.out.println("小于半径");
            }else{
                //获取交点
                this.mRockerPosition = MathUtils.getBorderPoint(this.mCtrlPoint, new Point((int)x,(int)y),mWheelRadius);
                if(!MathUtils.inCircle(this.mRockerPosition.x, this.mRockerPosition.y, this.mCtrlPoint, mWheelRadius)){
                    //重新计算按在了四个角上的情况
                    this.mRockerPosition = MathUtils.getBorderPoint(this.mCtrlPoint, new Point((int)x,(int)y),mWheelRadius);
                }
            }
            System.out.println("rockerpositio的位置"+this.mRockerPosition.x+"  y"+this.mRockerPosition.y);
            System.out.println("空间的宽"+this.rudderBtnWheel.getWidth()+"控件的高"+this.rudderBtnWheel.getHeight()+"直径"+(float)(mWheelRadius*2));
            System.out.println("中位的值是1000"+(1000/(float)(mWheelRadius*2))*mWheelRadius);
            // Maps x across the wheel's diameter onto 1000..2000: with mWheelRadius 120 and
            // offsetX 80, a stick at x 200 (the centre) gives 1000 + 120*(1000/240) = 1500 and x
            // 320 gives 2000.
            x2 = (int) (1000.0f + (mRockerPosition.x-offsetX)*(1000/(float)(mWheelRadius*2)));//中位就是1000的目标 只要保证在范围之内.
            // Same scale for y but flipped, since screen y grows downwards: the top of the wheel
            // (y = offsetY) gives 2000 and the bottom gives 1000.
            y2 = (int) (1000.0f + (float)(mWheelRadius*2-(mRockerPosition.y-offsetY))*(1000/(float)(mWheelRadius*2)));
            System.out.println("滑动遥感改变后的数据x"+x2+"y"+y2);
        }
        /*这儿是初始化摇杆位置的代码*/
        if(event.getAction()==MotionEvent.ACTION_UP){
            // Release recentres the stick even when the press was rejected, and clearing down
            // makes further moves ignored until the next accepted press.
            this.mRockerPosition = new Point(this.mCtrlPoint);
            down=false;
        }
        if(null != this.mRockerPosition){
            //重绘摇杆位置的视图
            setRockerPosition(mRockerPosition);
            if(listener!=null){
                listener.onSteeringWheelChanged(ACTION_RUDDER, new Point(x2,y2),null);
            }
        }
        postInvalidate();
        return true;

    }

    /**
     * Top-left corner of the wheel's square in view coordinates, mCtrlPoint minus mWheelRadius;
     * zero until onWindowFocusChanged sets them, and both the touch mapping and setCtrlPoint
     * depend on them.
     */
    private int offsetX,offsetY;

    /*窗口焦点发生变化的时候，设置一下大小圆的初始位置*/
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Runs each time focus is gained, once the images have been laid out; it reads the stick
        // image's current left and top, so the centre is taken from wherever the stick sits at
        // that moment.
        if (hasWindowFocus){
            /*重新设置了中心定位*/
            mRudderRadius = rudderBtn.getWidth()/2;
            mCtrlPoint = new Point(rudderBtn.getLeft()+mRudderRadius,rudderBtn.getTop()+mRudderRadius);
            // The travel radius leaves room for the stick: a 400 px wide wheel and a 100 px stick
            // give 200 - 80 = 120.
            mWheelRadius = (int) (rudderBtnWheel.getWidth()/2-rudderBtn.getWidth()*0.8);
            offsetX=mCtrlPoint.x-mWheelRadius;
            offsetY=mCtrlPoint.y-mWheelRadius;
            System.out.println("获取到xy的偏移量"+offsetX+"y"+offsetY);
            postInvalidate();
        }
    }

    /*队列逻辑*/
    private void initQueue(){
        // Starts both histories at zero, so averages are pulled towards zero until nine values
        // have arrived.
        for(int i=0;i<queueLen;i++){
            xQueue[i]=0;
        }
        for(int i=0;i<queueLen;i++){
            yQueue[i]=0;
        }
    }
    /**
     * Moving average of the last nine x values: it shifts each slot one place left while summing,
     * stores x in the last slot and divides by nine; from an all-zero history, 90 gives 10.
     */
    private float xAVG(float x){
        System.out.println("改变前的x"+x);
        float t=0;
        for (int i=1;i<queueLen;i++){
            xQueue[i-1]=xQueue[i];
            t+=xQueue[i-1];
            System.out.println("输出t的值"+t);
        }
        xQueue[queueLen-1]=x;
        t+=x;
        return t/queueLen;
    }
    /**
     * Same moving average over yQueue.
     */
    private float yAVG(float x){
        float t=0;
        for (int i=1;i<queueLen;i++){
            yQueue[i-1]=yQueue[i];
            t+=yQueue[i-1];
        }
        yQueue[queueLen-1]=x;
        t+=x;
        return t/queueLen;
    }
    /**
     * Shifts the history and stores the new value, but returns the argument as it came.
     */
    private float xAVGf(float xt){
        float x=xt;
        for (int i=1;i<queueLen;i++){
            xQueue[i-1]=xQueue[i];
        }
        xQueue[queueLen-1]=x;
        return x;
    }
    private float yAVGf(float xt){
        float x=xt;
        for (int i=1;i<queueLen;i++){
            xQueue[i-1]=xQueue[i];
        }
        yQueue[queueLen-1]=x;
        return x;
    }

    /**
     * True while an accepted press is held.
     */
    public boolean getState(){
        return down;
    }
}
