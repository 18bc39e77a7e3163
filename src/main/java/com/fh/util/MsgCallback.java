package com.fh.util;

import android.os.Message;

/**
 * Receives the messages the control widgets and the album dialog hand to their owner.
 */
public interface MsgCallback {
	void onCallback(Message msg);
}
