// Stand-in for the FH camera SDK's SDLActivity (com.fh.lib.SDLActivity, an SDL player screen),
// which cannot be had: an Activity whose content is mLayout, where the SDK's video would be drawn
// and the app lays its controls over it. Drawing the video is not rebuilt.
package com.fh.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    protected static SDLActivity mSingleton;
    protected static ViewGroup mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }

    public static Context getContext() {
        return mSingleton;
    }
}
