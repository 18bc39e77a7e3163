package com.jaldetra.android.widgets.spinners;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that reports every pick, including a pick of the item already shown, and that can be
 * set by code without reporting.
 */
public class SpinnerSelfSelect extends Spinner {

    public interface OnSpinnerItemSelectedListener {
        void onSpinnerItemSelected(Spinner parent, int position);
    }

    private OnSpinnerItemSelectedListener listener;

    public SpinnerSelfSelect(Context context) {
        super(context);
    }

    public SpinnerSelfSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Called by the drop-down when the user picks an item.
     */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (listener != null) {
            listener.onSpinnerItemSelected(this, position);
        }
    }

    /**
     * Shows the item without telling the listener; a negative position (not in the list) is
     * ignored.
     */
    public void forcedSetSelection(int position) {
        if (position >= 0) {
            super.setSelection(position);
        }
    }
}
