package com.raltatix.services.android.lib.attribute;

/**
 * Names of the vehicle attributes IDroneApi.getAttribute hands out; each bundle holds the value
 * under its own name.
 */
public class AttributeType {
    private static final String PACKAGE = "com.raltatix.services.android.lib.attribute.";
    public static final String STATE = PACKAGE + "STATE";
    public static final String TYPE = PACKAGE + "TYPE";
    public static final String SPEED = PACKAGE + "SPEED";
    public static final String ALTITUDE = PACKAGE + "ALTITUDE";
    public static final String ATTITUDE = PACKAGE + "ATTITUDE";
    public static final String BATTERY = PACKAGE + "BATTERY";
    public static final String GPS = PACKAGE + "GPS";
    public static final String HOME = PACKAGE + "HOME";
}
