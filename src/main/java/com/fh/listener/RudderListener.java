package com.fh.listener;

import android.graphics.Point;

/**
 * Told of each stick move: action (RockerView.ACTION_RUDDER), the stick's scaled position and,
 * where the view computes them, the channel values (1000..2000), else null.
 */
public interface RudderListener {
	void onSteeringWheelChanged(int action, Point rockerPosition, Point channel);
}
