/*
 * Abstract base for receiving MAVLink messages: subclasses extend the IMavlinkObserver stub and
 * implement the receive callback.
 */
package com.raltatix.android.client;

import com.raltatix.services.android.lib.mavlink.MavlinkMessageWrapper;
import com.jaldetra.android.lib.model.IMavlinkObserver;

public abstract class MavlinkObserver extends IMavlinkObserver.Stub {

    @Override
    public abstract void onMavlinkMessageReceived(MavlinkMessageWrapper message);
}
