/*
 * A composite widget that pairs a SeekBar with minus and plus buttons and a label showing the
 * title and the current value, such as "R(127)". Constructors that receive XML attributes read the
 * max, starting value and title first, then inflate and wire the views. The SeekBar's progress
 * listener keeps pos in sync and passes each new value to the registered ICallBack, whether the
 * change came from dragging, a button or setPosition.
 */
package com.welrodex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrodex.air55drone.R;

public class RxSeekBar extends RelativeLayout {
    private Context mContext;

    private SeekBar seekBar;
    private Button subBtn;
    private Button addBtn;
    private ICallBack iCallBack = null;
    private TextView titleTx;
    /**
     * pos mirrors the SeekBar progress and is updated by the progress listener.
     */
    private int pos = 127;
    private int maxPos = 255;
    private String title = "";

    /**
     * Without attributes, the defaults stay: pos 127, max 255 and an empty title.
     */
    public RxSeekBar(Context context) {
        super(context);
        this.mContext = context;
        initView(mContext);
    }

    public RxSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        // initValue must run before initView, because initView applies maxPos, pos and title to
        // the views.
        initValue(attrs);
        initView(context);
    }

    public RxSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        initValue(attrs);
        initView(mContext);
    }

    private void initValue(AttributeSet attrs) {
        // Indexes 0, 1 and 2 select styleable entries by position, and the fallback values match
        // the field defaults.
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.RxCustomBar);
        maxPos = typedArray.getInteger(2, 255);
        pos = typedArray.getInteger(1, 127);
        title = typedArray.getString(0);
        typedArray.recycle();
    }

    private void initView(Context context) {
        // inflate attaches the layout as children of this view, so the findViewById calls below
        // resolve.
        inflate(context, R.layout.widget_rx_seekbar, this);
        titleTx = (TextView) findViewById(R.id.title);
        subBtn = (Button) findViewById(R.id.sub_btn);
        addBtn = (Button) findViewById(R.id.add_btn);
        seekBar = (SeekBar) findViewById(R.id.seekBar);

        // The max is set before the progress because ProgressBar clamps progress to max; with the
        // default max of 100, a pos of 127 would become 100.
        seekBar.setMax(maxPos);
        seekBar.setProgress(pos);
        titleTx.setText(title + "(" + pos + ")");
        subBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons keep pos within 1..maxPos-1, while dragging can reach 0..maxPos.
                // setProgress reports the new pos through the progress listener.
                if (pos > 1) {
                    pos--;
                    seekBar.setProgress(pos);
                    titleTx.setText(title + "(" + pos + ")");
                }
            }
        });
        addBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With maxPos 255, the plus button stops at 254.
                if (pos < maxPos - 1) {
                    pos++;
                    seekBar.setProgress(pos);
                    titleTx.setText(title + "(" + pos + ")");
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This is the only place the callback fires, so dragging, button presses and
                // setPosition all notify it.
                pos=progress;
                titleTx.setText(title + "(" + pos + ")");
                if (iCallBack != null) {
                    iCallBack.onClickButton(pos);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Reads the live SeekBar progress rather than the cached pos.
     */
    public int getPosition() {
        return seekBar.getProgress();
    }

    public void setPosition(int pos) {
        // Out-of-range input is clamped: with maxPos 255, an input of 300 becomes 255 and an input
        // of -5 becomes 0.
        if (pos < 0)
            pos = 0;
        if (pos > maxPos)
            pos = maxPos;
        seekBar.setProgress(pos);
        titleTx.setText(title + "(" + pos + ")");
    }


    /**
     * Holds a single callback: a new call replaces the previous one, and null stops notifications.
     */
    public void onClickEvent(ICallBack iCallBack) {
        this.iCallBack = iCallBack;
    }

    /**
     * Receives every progress value, not only values set by button clicks.
     */
    public interface ICallBack {
        public void onClickButton(int pos);
    }
}
