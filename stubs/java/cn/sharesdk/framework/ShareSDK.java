// Stand-in for ShareSDK's entry point, which is not served. Sharing goes through Android's own
// share sheet (see OnekeyShare), so there is nothing to start.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static void initSDK(Context ctx, String key) {
    }
}
