/*
 * Provides a pair of minus/plus buttons that step a trim value, pos, by one within 1000 to 2000.
 * Each step notifies the registered ICallBack and, in the horizontal layout, shows the new number.
 * XML attributes are read before the layout is inflated, because the orientation flag chooses
 * which layout is used. pos is 0 until the window first gains focus, which sets it to 1500. Every
 * later focus gain resets it to 1500 again.
 */
package com.welrodex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrodex.air55drone.R;

public class MicroTrimView extends LinearLayout {
    private ImageButton subBtn,addBtn;
    private ICallBack iCallBack = null;//定义事件接口
    private ImageView bg; //背景
    private Context mContext;
    /**
     * position and maxRange are filled from XML attributes in initValue. The button handlers step
     * pos instead of these fields.
     */
    private int position=127;
    private boolean isHorizontal;
    private int ctrlY = 127;
    private int minRange =0;
    private int maxRange=255;
    private String title ="";
    private TextView tv_weitiao;
    /**
     * The trim value the buttons change. For example, after focus sets it to 1500, one plus click
     * makes it 1501.
     */
    private int pos;
    private static final String TAG = "MicroTrimView_TAG";
    public MicroTrimView(Context context) {
        super(context);
        mContext = context;
        initView(mContext);
    }

    public MicroTrimView(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
        initValue(attrs);
        initView(context);
    }

    public MicroTrimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initValue(attrs);
        initView(mContext);
    }

    /**
     * Reads styleable indexes 0, 1 and 2 as max range, position and orientation. The
     * single-argument constructor skips this step, so isHorizontal stays false and that instance
     * inflates the vertical layout.
     */
    private void initValue(AttributeSet attrs){
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs,R.styleable.RxMicroTrim);
        maxRange = typedArray.getInteger(0,255);
        position = typedArray.getInteger(1,128);
        isHorizontal = typedArray.getBoolean(2,true);
        typedArray.recycle();

    }

    /**
     * Only the horizontal layout looks up the text view. In the vertical one tv_weitiao stays
     * null, and the handlers skip the label update.
     */
    private void initView(Context context) {
        if (isHorizontal) {
            View.inflate(context, R.layout.widget_rx_microtrim_h, this);
            tv_weitiao = (TextView) findViewById(R.id.ctr_weitiao);
        }
        else {
            View.inflate(context, R.layout.widget_rx_microtrim, this);
        }
        subBtn = (ImageButton) findViewById(R.id.subBtn);
        addBtn = (ImageButton) findViewById(R.id.addBtn);
        subBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Lower bound: a press at 1001 goes to 1000, and a press at 1000 does nothing,
                    // so pos never drops below 1000. While pos is still 0 before the first focus,
                    // minus clicks are ignored.
                    if(pos>1000){
                      pos -=1;
                        System.out.println("----");
                        if (iCallBack != null) {
                            System.out.println("减得会掉值"+pos);
                            iCallBack.onClickButton(pos);
                        }
                        if (tv_weitiao != null) {
                            tv_weitiao.setText(""+pos);
                        }
                    }


            }
        });
    addBtn.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Upper bound: 1999 goes to 2000, and at 2000 the click is ignored. Before the first
            // focus, pos is 0, so a plus click moves it to 1.
            if(pos<2000){
                 pos +=1;
                System.out.println("+++");
                if (iCallBack != null) {
                    System.out.println("增得会掉值"+pos);
                    iCallBack.onClickButton(pos);
                }
                if (tv_weitiao != null) {
                    tv_weitiao.setText(""+pos);
                }
            }

        }
    });
    }

    /**
     * Returns the button-stepped pos, not the attribute-read position field.
     */
    public int getPosition() {
        return pos;
    }

    public void setPosition(int position) {

    }

    /**
     * Receives the new trim value after each accepted click. It is not called when a bound blocks
     * the step.
     */
    public interface ICallBack {
       public void onClickButton(int position);
    }
    /**
     * Keeps only one listener: a second call replaces the first, and passing null stops
     * notifications.
     */
    public void onClickEvent(ICallBack iCallBack) {
        this.iCallBack = iCallBack;
    }
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Sets pos to the 1500 centre whenever the window regains focus, discarding earlier trim
        // steps.
        if (hasWindowFocus){
           pos=1500;
        }

    }


}
