/*
 * Intent actions that Drone's local broadcasts carry. Drone uses the service's event string as the
 * action without changing it, so a receiver filtering on one of these constants fires only when
 * the service sends exactly that string.
 */
package com.raltatix.services.android.lib.attribute;

/**
 * Actions of the local broadcasts sent when an attribute changes.
 */
public class AttributeEvent {
    /**
     * Every action gets this prefix; for example, STATE_CONNECTED becomes the prefix followed by
     * "STATE_CONNECTED".
     */
    private static final String PACKAGE = "com.raltatix.services.android.lib.attribute.event.";
    public static final String STATE_CONNECTED = PACKAGE + "STATE_CONNECTED";
    public static final String STATE_DISCONNECTED = PACKAGE + "STATE_DISCONNECTED";
    public static final String STATE_VEHICLE_MODE = PACKAGE + "STATE_VEHICLE_MODE";
    public static final String TYPE_UPDATED = PACKAGE + "TYPE_UPDATED";
    public static final String SPEED_UPDATED = PACKAGE + "SPEED_UPDATED";
    public static final String ATTITUDE_UPDATED = PACKAGE + "ATTITUDE_UPDATED";
    public static final String BATTERY_UPDATED = PACKAGE + "BATTERY_UPDATED";
    public static final String GPS_POSITION = PACKAGE + "GPS_POSITION";
    public static final String GPS_COUNT = PACKAGE + "GPS_COUNT";
    public static final String GPS_FIX = PACKAGE + "GPS_FIX";
    public static final String HOME_UPDATED = PACKAGE + "HOME_UPDATED";
}
