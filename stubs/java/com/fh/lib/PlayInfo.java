// Stand-in for the FH camera SDK's PlayInfo (com.fh.lib.PlayInfo), which cannot be had: the play
// settings the app hands to FHSDK.
package com.fh.lib;

public class PlayInfo {
    /** Session from FHSDK.login; 0 when not logged in. */
    public static int userID = 0;
    public static int playType = 0;
    public static int transMode = 0;
    public static int frameCacheNum = 0;
    /** The recording FHSDK.setPlayInfo plays. */
    public static String pbRecFilePath = null;
}
