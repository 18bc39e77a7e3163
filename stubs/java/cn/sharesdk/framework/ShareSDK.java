// Stand-in for ShareSDK's entry point, which is not served. Sharing goes through Android's own
// share sheet (see OnekeyShare), so starting the SDK only keeps the application context and key.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    private static Context context;
    private static String appKey;

    public static void initSDK(Context ctx, String key) {
        context = ctx.getApplicationContext();
        appKey = key;
    }
}
