/*
 * A playback screen built on SDLActivity: on each resume it goes fullscreen, hands FHSDK a fresh
 * PlayInfo and the display rectangle, and lays a control overlay over mLayout. A runnable re-posts
 * itself every 100 ms and, while FHSDK reports a non-zero timestamp, sends UPDATE_PROGRESS to a
 * handler. The handler reads the recording's start and stop times once and refreshes the elapsed
 * and total time labels. The play button toggles pause and continue, and Back must be pressed
 * twice within 2 s. onStop restores PlayInfo settings from the "transInfo" preferences, and
 * onDestroy stops polling and quits playback.
 */
package com.welrodex.air55drone;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fh.lib.Define;
import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.fh.lib.SDLActivity;
import com.fh.util.ActivtyUtil;
import com.fh.util.Common;
import com.fh.util.MsgCallback;
import com.jaldetra.android.DroidPlannerApp;

public class VideoPlayActivity extends SDLActivity {

    private static final  String TAG = "VideoPlayActivity";
    private static final int UPDATE_PROGRESS = 1;
    private static final int NOTIFY_QUIT = 0;
    private static final int MENU_GONE = 2;
    private static final int SEEKBAR_MAX_NUM = 10000;
    private TextView mPBCurrentTime;
    private TextView mPBStopTime;
    private RelativeLayout controlLayout;
    private ImageButton backBtn;
    private ImageView btnPBPlay;
    private View view;

    /**
     * Static, so these values persist across instances; the handler overwrites them from
     * FHSDK.getRecTimeInfo.
     */
    public static long PBStartTime = 0 ;
    public static long PBStopTime  = 0 ;
    private boolean isPBPause = false;
    private boolean isStopSendMsg = false;
    private long PBVideoLen = 0;
    private long PBVideoCurLen = 0;
    private long CurrentTime = PBStartTime;

    private  String  recFileName = null;
    private LayoutInflater inflater = null;
    private DisplayMetrics dm;
    private boolean isFill = false;
    private long mExitTime;
    private Handler handler;
    private Handler hPBUpdate;
    private MsgCallback mMsgCallback;
    private int mTransMode;

    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Log.i(TAG, "VideoPlayActivity onCreate");
        DroidPlannerApp.getInstance().addActivity(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playInit();
        viewInit();
        createHandler();
    }

    public void createHandler()
    {
        //start progress bar updating, stopping the updates an earlier resume started
        if (hPBUpdate != null)
            hPBUpdate.removeCallbacks(updateProgressThread);
        // The runnable first runs later on the main looper, after the handler below has been
        // assigned, so handler is never null inside it.
        hPBUpdate = new Handler();
        hPBUpdate.post(updateProgressThread);
        handler  = new Handler() {
            // One flag per handler instance; each resume creates a new handler, so record times
            // are fetched again.
            boolean GetRecInfo = true;
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UPDATE_PROGRESS: {
                        CurrentTime = FHSDK.getCurrentPts();
                        if (0 != CurrentTime) {
                            if (GetRecInfo) {
                                // Define.PBRecTime is an inner class, so an enclosing Define
                                // instance is needed to create it.
                                Define.PBRecTime recTime = (new Define()).new PBRecTime();
                                FHSDK.getRecTimeInfo(recTime);
                                PBStopTime = recTime.pbStopTime;
                                PBStartTime = recTime.pbStartTime ;
                                // Start and stop are 1000x finer than getCurrentPts. Trace: start
                                // 5,000,000 and stop 65,000,000 give PBVideoLen 60,000, and the
                                // label shows intToTime(60).
                                PBVideoLen = (PBStopTime - PBStartTime)/1000;
                                mPBStopTime.setText(Common.intToTime(PBVideoLen / 1000));
                                GetRecInfo = false;
                            }
                            // Continuing the trace: CurrentTime 35,000 minus 5,000 gives 30,000,
                            // which is shown as intToTime(30).
                            PBVideoCurLen = CurrentTime - (PBStartTime/1000) ;
                            if (PBVideoLen > 0) {
                                mPBCurrentTime.setText(Common.intToTime(PBVideoCurLen / 1000));
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    public void playInit()
    {
        Log.i(TAG, "playInit():PlayInfo.pbRecFilePath="+PlayInfo.pbRecFilePath);
        setVideoShowRect(isFill);
        // Each resume gives the SDK a fresh PlayInfo.
        FHSDK.setPlayInfo(new PlayInfo());
    }

    public void viewInit()
    {
        //add control button, in place of the one an earlier resume added
        if (view != null)
            mLayout.removeView(view);
        // The layout is inflated without a parent, then attached to mLayout so it sits over the
        // video surface.
        view = inflater.inflate(R.layout.activity_playback_locate_video,null);
        mLayout.addView(view);
        mPBCurrentTime = (TextView)view.findViewById(R.id.pbCurrentTime);
        mPBStopTime = (TextView)view.findViewById(R.id.pbStopTime);
        btnPBPlay = (ImageView)view.findViewById(R.id.btnPBPlay);
        backBtn = (ImageButton) view.findViewById(R.id.backBtn);
        btnPBPlay.setOnClickListener(locatePBPlayListener);
         // Looked up on the whole activity rather than on the inflated overlay.
         controlLayout  =  (RelativeLayout)findViewById(R.id.control);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VideoPlayActivity.this.finish();
            }
        });
        Log.i(TAG, "manualViewInit():Complete!");
    }

    public void setVideoShowRect(boolean isFill)
    {
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Rect rect = new Rect();
        rect.left = 0;
        rect.right = dm.widthPixels;
        rect.top = 0;
        rect.bottom = dm.heightPixels;
        Log.i(TAG,String.format("setVideoShowRect:left=%d,top=%d,right=%d,bottom=%d",
                rect.left,rect.top,rect.right,rect.bottom));
        // Covers the full screen; isFill is handed to the SDK along with the rectangle.
        FHSDK.setShowRect(rect, isFill);
    }


    private View.OnClickListener locatePBPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //toggle playback between pause and continue
            if (isPBPause && FHSDK.locateContinuePBPlay()) {
                isPBPause = !isPBPause;
                btnPBPlay.setBackgroundResource(R.mipmap.video_pause);
            } else if (!isPBPause && FHSDK.locatePausePBPlay()) {
                isPBPause = !isPBPause;
                btnPBPlay.setBackgroundResource(R.mipmap.video_play);
            }
        }
    };

    Runnable updateProgressThread  = new Runnable()
    {
        public void run()
        {
            if(0 != FHSDK.getCurrentPts() && !isStopSendMsg) {
                Message msg = handler.obtainMessage();
                msg.what = UPDATE_PROGRESS;
                handler.sendMessage(msg);
            }
            // It re-posts itself whether or not a message was sent, and stops only when
            // removeCallbacks is called in createHandler or onDestroy.
            hPBUpdate.postDelayed(updateProgressThread, 100);
        }
    };

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the rectangle from the new display metrics, for example after rotation.
        setVideoShowRect(isFill);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // mExitTime starts at 0, so the first Back press only shows a toast and records the time.
        // A second press within 2000 ms goes to super, as do all other keys.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (System.currentTimeMillis() - mExitTime) > 2000) {
            ActivtyUtil.openToast(this, (String) getText(R.string.id_doubleClickToExit));
            mExitTime = System.currentTimeMillis();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    private static final int[] audioType= {0,1};

    /**
     * The value is stored as a string; a missing or empty entry yields 0.
     */
    public int getFrameCacheNum() {
        SharedPreferences sp = getSharedPreferences("transInfo", Context.MODE_PRIVATE);
        int mFrameCacheNum = 0;
        if (null != sp) {
            if (!"".equals(sp.getString("mFrameCacheNum",""))) {
                mFrameCacheNum = Integer.parseInt(sp.getString("mFrameCacheNum","0"));
            }
        }
        return mFrameCacheNum;
    }

    /**
     * Stored as an int with a default of 0; if no preferences object is returned, the last cached
     * mTransMode is returned.
     */
    public int getTransMode() {
        SharedPreferences sp2 = getSharedPreferences("transInfo", Context.MODE_PRIVATE);
        if (null != sp2) {
            mTransMode = sp2.getInt("transMode", 0);
        }
        return mTransMode;
    }

    @Override
    protected void onStop() {
        super.onStop();

        PlayInfo.playType = 0;
        // Put back into the static PlayInfo from preferences when the screen stops.
        PlayInfo.transMode = getTransMode();
        PlayInfo.frameCacheNum = getFrameCacheNum();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG,"onDestroy()");
        // Polling is stopped before the SDK quits playback, so the runnable no longer queries
        // FHSDK afterwards.
        if (hPBUpdate != null) {
            hPBUpdate.removeCallbacks(updateProgressThread);
        }
        FHSDK.quitVideoPlay();
        Log.i(TAG, "quitVideoPlay()");
        super.onDestroy();
    }
}
