/*
 * Number picker made of a title, minus and plus buttons and an EditText, all working on currValue.
 * Buttons and setCurrValue only write the number into the EditText; its TextWatcher parses the
 * text back into currValue and reports it through ICallBack, so every change, typed or not,
 * reaches the callback from afterTextChanged.
 */
package com.welrodex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrodex.air55drone.R;

public class RxNumber extends LinearLayout {

    private EditText numberET;
    private Button subBtn, addBtn;
    private TextView titleTx;
    private int currValue = 12;// 默认值
    private int maxValue = 255;// 最大值
    private ICallBack iCallBack = null;
    private Context mContext;
    private String title = "";

    public RxNumber(Context context) {
        super(context);
        mContext = context;
        initView(mContext);
    }

    public RxNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initValue(attrs);
        initView(context);
    }

    public RxNumber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initValue(attrs);
        initView(mContext);
    }

    private void initValue(AttributeSet attrs) {
        // 获取自定义属性
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.RxNumber);
        // Attribute indices in RxNumber: 0 start value (12), 1 title, 2 maximum (255); getString
        // gives null for a missing title, which then shows as "null" in the title text.
        maxValue = a.getInteger(2, 255);
        currValue = a.getInteger(0, 12);
        title = a.getString(1);
        a.recycle();
    }

    private void initView(Context context) {
        inflate(context, R.layout.widget_rx_number, this);
        titleTx = (TextView) findViewById(R.id.title);

        subBtn = (Button) findViewById(R.id.subBtn);
        addBtn = (Button) findViewById(R.id.addBtn);
        numberET = (EditText) findViewById(R.id.numberET);
        // Runs before the TextWatcher is attached below, so the start value reaches no callback.
        numberET.setText(String.valueOf(currValue));
        titleTx.setText(title + "(" + currValue + ")");

        subBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops at 1, so minus never takes the value below 1.
                if (currValue > 1) {
                    --currValue;
                    // setText fires afterTextChanged, which reports the new value.
                    numberET.setText(String.valueOf(currValue));
                    titleTx.setText(title + "(" + currValue + ")");
                }
            }
        });

        addBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops at maxValue - 1, for example 254 with the default 255.
                if (currValue < maxValue - 1) {
                    ++currValue;
                    numberET.setText(String.valueOf(currValue));
                    titleTx.setText(title + "(" + currValue + ")");
                }
            }
        });

        numberET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typed text is not range-checked: any integer, including negatives or values
                // above maxValue, becomes currValue; empty or non-numeric text shows a toast and
                // keeps the previous value. Only the buttons refresh the title.
                String strNumber = s.toString();
                try {
                    currValue = Integer.parseInt(strNumber);
                    if (iCallBack != null) {
                        iCallBack.onClickButton(currValue);
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(mContext, title + "的值格式不正确！", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    public int getCurrValue() {
        return currValue;
    }

    /**
     * Clamps to 0..maxValue before writing: -3 gives 0, 300 gives 255 with the default maximum,
     * 100 stays 100; the title is not updated.
     */
    public void setCurrValue(int currValue) {
        // 初始参数最大值与最小值
        int curr_currValue = 0;
        if (currValue > 0)
            curr_currValue = currValue;
        if (currValue > maxValue)
            curr_currValue = maxValue;
        this.currValue = curr_currValue;
        numberET.setText(String.valueOf(this.currValue));
    }

    public void onClickEvent(ICallBack iCallBack) {
        // Holds a single callback; a later call replaces it.
        this.iCallBack = iCallBack;
    }

    public interface ICallBack {
        void onClickButton(int number);
    }

}
