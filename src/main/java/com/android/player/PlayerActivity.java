/*
 * Plays a local AVI or MP4 file through a native decoder library and a PlayerUtil video pipeline.
 * onCreate reads the file path from the intent, opens it with decodeinit4 and sizes the seek bar
 * from the duration. Once the surface exists, openPlayerWithConfig configures and starts
 * PlayerUtil and launches a worker thread that calls stepFrame4 once per frame period. The static
 * callbacks onReceiveVideoData and onReceiveAudioData push frames into PlayerUtil's queue and
 * samples into an AudioTrack. Seek bar, screen-off and custom broadcasts reposition the native
 * decoder through seekTime4, so state is shared through many static and volatile flags.
 */
package com.android.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrodex.air55drone.R;
import com.bravador.FrameObject;
import com.bravador.PlayerUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class PlayerActivity extends Activity implements SurfaceHolder.Callback {

    private RelativeLayout mMainLayout;
    private View preview_common_title;
    private ImageView play_btn;
    private SeekBar seekBar;
    private TextView total_time, now_time;
    private RelativeLayout bot_layout;
    private ImageButton im_back;
    private int mDisplayHeight, mDisplayWidth;


    private static byte[] decodeBuf_hd = new byte[1280 * 720 * 2];
    private static byte[] decodeBuf_fhd = new byte[1920 * 1080 * 2];
    private static ImageView mImageView;
    private static SurfaceView sv;
    /**
     * Loop condition for the frame-stepping worker thread; it is cleared by closeVideoTimer and
     * onStop so the thread leaves its loop.
     */
    private static volatile boolean isRunning = false;
    private static Bitmap bmp;
    private static SurfaceHolder gl_holder;
    private static AudioTrack gl_audioTrack;
    private static PlayerUtil pUtil;
    private static Activity gl_activity;
    /**
     * Set after a seek so renewCurrentTime(int) ignores stale times until the worker reports the
     * seek target; also blocks the rewind-to-start path on the play button.
     */
    private static boolean gl_isSeek = false;
    /**
     * Set after a seek so onReceiveVideoData drops incoming frames until one whose byte 4 is 0x67
     * arrives.
     */
    private static boolean gl_isSeekbar = false;
    static Handler gl_handler = new Handler();
    static TextView tv_resolution, tv_fps;
    static boolean isFirst = true;
    static boolean isFirstAudio = true;
    static boolean bVideoQueueFirst = true;
    static boolean bAudioQueueFirst = true;
    private PowerManager.WakeLock mWakeLock;
    private boolean isplay = false;
    /**
     * Pause flag read by the worker thread; while true the loop keeps cycling without stepping
     * frames, and the play button toggles it.
     */
    private volatile boolean gl_isStop;

    /**
     * Last seek bar position in seconds, recorded on every change and applied only when the user
     * releases the thumb.
     */
    private int sbProgress = 0;
    private int gl_currTime ;
    private int gl_getFrameresult = 0;
    private int gl_videoSizeInSecond = 0;
    private int gl_videoSizeInFrame = 0;
    private String path ="";
    /**
     * Frames per second assumed when converting the duration to a frame count; the pacing itself
     * uses getFrameRate instead.
     */
    private int gl_GOP = 30;
    private int mCurrentType = 0;

    /**
     * Container codes passed as the fileType argument of decodeinit4; a name matching neither
     * leaves mCurrentType at 0.
     */
    public class FileType {
        public static final int AVI = 1;//avi就1
        public static final int MP4 = 2;
    }

    ;

    boolean gl_isFileError = false;
    boolean gl_isScreenOff = false;
    boolean gl_isTouchSeekBar = false;

    /**
     * Takes the wake lock at most once until releaseWakeLock clears it; onStart calls this and
     * onStop releases it, so the screen stays on only while the activity is visible.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager mPowerManager = (PowerManager) this.getSystemService(this.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Chosen in onCreate from the file name; it decides whether onReceiveVideoData rewrites start
     * codes in each frame.
     */
    static boolean gl_isMp4 = false;

    /**
     * Receives one video frame, rewrites its header bytes for MP4 files, stamps it and queues it
     * in PlayerUtil. The buffer is modified in place, so the caller's array changes too.
     */
    public static void onReceiveVideoData(byte[] video) {
        if (gl_isMp4) {
            // Frames whose byte 4 is 0x67 get the four bytes 00 00 00 01 written at the three
            // fixed offsets 0, 15 and 23. Every other frame gets them only at offset 0.
            if (video[4] == 0x67) {
                video[0] = 0x00;
                video[1] = 0x00;
                video[2] = 0x00;
                video[3] = 0x01;

                video[15] = 0x00;
                video[16] = 0x00;
                video[17] = 0x00;
                video[18] = 0x01;

                video[23] = 0x00;
                video[24] = 0x00;
                video[25] = 0x00;
                video[26] = 0x01;

            } else {
                video[0] = 0x00;
                video[1] = 0x00;
                video[2] = 0x00;
                video[3] = 0x01;
            }
        }


        if(pUtil != null){
            try {
                // The timestamp is the frame count times the integer frame period times 1000. At
                // 30 fps, 1000/30 gives 33, which times 1000 is 33000, so frame 10 is stamped
                // 330000.
                FrameObject newVideoframe = new FrameObject(video,(long) tmpCount*(1000 / getFrameRate()*1000));
                // The first frame after onStart or a seek sets PlayerUtil's time base; both of
                // those paths clear isSetBaseTimestamp.
                if(!isSetBaseTimestamp) {
                    pUtil.setTimeBase(newVideoframe.getTimeStamp());
                    isSetBaseTimestamp = true;
                }
                tmpCount++;
                // During a seek, frames are discarded until one with byte 4 equal to 0x67 is
                // queued; that frame ends the wait.
                if(!gl_isSeekbar)
                    pUtil.putVideoQueue(newVideoframe);
                else{
                    if(video[4]==0x67){
                        pUtil.putVideoQueue(newVideoframe);
                        gl_isSeekbar=false;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies bytes from start to the end into a new array. For example, a 10-byte input with start
     * 4 yields a 6-byte result.
     */
    private static byte[] RemoveByteBefore(byte[] text, int start) {
        byte[] remove = new byte[text.length - start];
        System.arraycopy(text, start, remove, 0, text.length - start);
        return remove;
    }

    /**
     * Writes the whole sample buffer to the shared AudioTrack; setAudioTrack in onCreate must have
     * run first.
     */
    public static void onReceiveAudioData(byte[] audio) {
        gl_audioTrack.write(audio, 0, audio.length);
    }

    private void releaseAudioTrack() {
        gl_audioTrack.stop();
        gl_audioTrack.release();
    }

    /**
     * Builds a streaming 11025 Hz, mono, 16-bit PCM track with the minimum buffer size the
     * platform reports. Playback is started through gl_handler rather than inline.
     */
    private void setAudioTrack() {
        int sampleRate = 11025;
        int buffsize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        gl_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                buffsize, AudioTrack.MODE_STREAM);
        gl_handler.post(new Runnable() {

            @Override
            public void run() {
                gl_audioTrack.play();
            }
        });
    }

    static {
        // Loads the library behind the native methods at the bottom of the class. A load failure
        // is only printed, so the class still initialises.
        try {
            System.loadLibrary("Player");
        } catch (UnsatisfiedLinkError ule) {
            System.out.println("loadLibrary(Player)," + ule.getMessage());
        }
    }

    /**
     * Resets the time base and the frame counter so timestamps for this visible session start
     * again from zero.
     */
    @Override
    protected void onStart() {
        isSetBaseTimestamp = false;
        acquireWakeLock();
        super.onStart();
        gl_isTouchSeekBar = false;
        tmpCount = 0;
    }

    /**
     * Resets the static flags left by an earlier instance, registers the broadcast receiver and
     * builds the controls. It then parses the file type and opens the file natively. The surface
     * callback is registered only when decodeinit4 succeeds, so playback never starts for a file
     * that failed to open.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        isFirst = true;
        isFirstAudio = true;
        gl_isSeek = false;
        gl_int_resolution = 0;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        gl_isScreenOff = false;
        mDisplayWidth = dm.widthPixels;
        mDisplayHeight = dm.heightPixels;
        setContentView(R.layout.activity_playback_locate_video);
        // Each action is registered with its own filter on the same receiver; onDestroy
        // unregisters it once.
        registerReceiver(receiver,
                new IntentFilter(Intent.ACTION_USER_PRESENT));
        registerReceiver(receiver,
                new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(receiver,
                new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(receiver,
                new IntentFilter(Intent.ACTION_VIEW));
        registerReceiver(receiver,
                new IntentFilter("android.intent.action.USER_FOREGROUND"));
        registerReceiver(receiver,
                new IntentFilter("BROADCAST_RENEW_SEEKBAR"));
        registerReceiver(receiver,
                new IntentFilter("BROADCAST_VIDEO_QUEUE_EMPTY"));
        gl_activity = this;
        im_back = (ImageButton) findViewById(R.id.backBtn);
        im_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // PlayerUtil and the AudioTrack are created before the file checks, which is why onDestroy
        // and onStop use them without testing gl_isFileError.
        pUtil = new PlayerUtil(this);
            setAudioTrack();
        total_time = (TextView) findViewById(R.id.pbStopTime);
        now_time = (TextView) findViewById(R.id.pbCurrentTime);
        sv = (SurfaceView) this.findViewById(R.id.surfaceViewPB);
        play_btn = (ImageView) findViewById(R.id.btnPBPlay);
        bot_layout = (RelativeLayout) findViewById(R.id.control);
        // Handles the play button: after the screen has been off it reconfigures the decoder with
        // a flush; while playing it toggles pause; otherwise it starts a new worker thread.
        play_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pUtil!=null)
                    pUtil.clearVideoQueue();
                // The screen-off broadcast set this flag after moving the native position, so the
                // decoder is rebuilt and flushed rather than resumed.
                if(gl_isScreenOff){
                    gl_isScreenOff=false;
                    openPlayerWithConfig(true);//reopen mime
                }else {
                    // isplay is true while a worker thread exists; pausing only flips gl_isStop,
                    // and the thread keeps running.
                    if (isplay) {
                        if (!gl_isStop) {
                            gl_isStop = true;
                            setPlayPic();
                        } else {
                            gl_isStop = false;
                            setStopPic();
                        }
                    } else {
                        // A finished clip, with a zero step result, current time equal to the
                        // duration and no seek pending, is rewound to 0 before the new worker
                        // starts.
                        if (gl_getFrameresult == 0 && gl_currTime == gl_videoSizeInSecond && !gl_isSeek) {
                            seekTime4(0);
                            renewCurrentTime(0);
                        }
                        getVideoTimer();
                    }
                }
            }
        });
        // The type is taken from the last path segment by substring, and "avi" is checked first.
        // "/v/clip.mp4" becomes MP4, but "avi_clip.mp4" becomes AVI. Any exception is swallowed,
        // leaving the earlier values in place.
        try {
            path = getIntent().getStringExtra("playFile");
            System.out.println("获取到的播放路径"+path);
            String[] nameSet = path.split("/");
            if (nameSet[nameSet.length-1].contains("avi")) {
                mCurrentType = FileType.AVI;
                gl_isMp4 = false;
            }else if (nameSet[nameSet.length-1].contains("mp4")) {
                mCurrentType = FileType.MP4;
                gl_isMp4 = true;
            }else {
                gl_isMp4 = false;
            }
        }catch (Exception e){

        }
        // A missing or empty file has length 0, which marks a file error and skips all native
        // setup.
        File f = new File(path);
        long filesize = f.length();
        if (filesize > 0) {
            gl_isFileError = false;
        } else {
            gl_isFileError = true;
            Toast.makeText(this, "play video fail", Toast.LENGTH_SHORT).show();
        }


        if (!gl_isFileError) {

            // Per the native declaration, -1 means the file could not be loaded.
            int result = decodeinit4(path, mCurrentType);
            if (result == -1) {
                Toast.makeText(this, "play video fail", Toast.LENGTH_SHORT).show();
                gl_isFileError = true;
            }else {
                // The surface id is set so the portrait layout rule in seekBarLayoutSetting can
                // anchor the control bar below it.
                sv.getHolder().addCallback(this);
                sv.setId(sv_id);
                gl_holder = sv.getHolder();
                seekBarLayoutSetting();
                seekBar = (SeekBar) this.findViewById(R.id.seek);
                // The duration in seconds is truncated to an int and clamped at 0. It becomes the
                // seek bar maximum, and a zero duration disables the bar.
                gl_videoSizeInSecond = (int) duration4();
                if (gl_videoSizeInSecond < 0) {
                    gl_videoSizeInSecond = 0;
                }
                total_time.setText(intToDate(gl_videoSizeInSecond));
                // For example, a 120-second clip gives 120 * 30 = 3600 frames.
                gl_videoSizeInFrame = gl_videoSizeInSecond * gl_GOP;
                seekBar.setMax(gl_videoSizeInSecond);
                if (gl_videoSizeInSecond == 0)
                    seekBar.setEnabled(false);
                // While the user drags, only sbProgress and gl_isTouchSeekBar change. On release
                // the queues are emptied, the native position moves and the decoder is flushed.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Both queues are cleared before seekTime4 so no frame from the old
                        // position is decoded after the jump.
                        video_Queue.clear();
                        pUtil.clearVideoQueue();
                        isSetBaseTimestamp=false;
                        seekTime4(sbProgress);
                        pUtil.videoDecoderFlush();
                        renewCurrentTime(sbProgress);
                        System.gc();
                        // These flags make the display wait for the worker to reach the new time
                        // and make onReceiveVideoData skip frames until a marked one arrives.
                        gl_isSeek = true;
                        gl_isSeekbar=true;
                        gl_isTouchSeekBar = false;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        gl_isTouchSeekBar = true;
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        sbProgress = progress;
                    }
                });
            }
        }
    }

    /**
     * Reads the current display size to choose how the control bar is placed.
     */
    private void seekBarLayoutSetting() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDisplayWidth = dm.widthPixels;
        mDisplayHeight = dm.heightPixels;
        if (mDisplayHeight > mDisplayWidth) {

            // In portrait, the 50 dp bar is placed below the view whose id was set to sv_id.
            RelativeLayout.LayoutParams botPara1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) getPixels(50));
            botPara1.addRule(RelativeLayout.BELOW, sv_id);
            bot_layout.setLayoutParams(botPara1);
        } else {
            RelativeLayout.LayoutParams botPara = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) getPixels(50));
            botPara.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        }
    }

    /**
     * Rounds dp times density to the nearest pixel. 50 dp at density 2.0 gives 100.5, truncated to
     * 100; at 1.5 it gives 75.5, truncated to 75.
     */
    public float getPixels(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        @SuppressWarnings("all")
        int px = (int) (dp * scale + 0.5f);
        return px;
    }

    /**
     * Handles the actions registered in onCreate. Screen-off and the home-key reason move the
     * native decoder back to the last reported second, and the two custom actions advance or
     * finalise the seek bar display.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                    seekTime4(gl_currTime);
                    renewCurrentTime(gl_currTime);
                }
            } else if (action.equals(Intent.ACTION_USER_PRESENT) ||
                    action.equals(Intent.ACTION_SCREEN_ON)) {
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // This flag makes the next play press call openPlayerWithConfig(true) instead of
                // toggling pause.
                gl_isScreenOff = true;
                seekTime4(gl_currTime);
                renewCurrentTime(gl_currTime);
            } else if (action.equals("android.intent.action.USER_FOREGROUND") ||
                    action.equals(Intent.ACTION_VIEW)
                    ) {
            } else if (action.equals("BROADCAST_RENEW_SEEKBAR")
                    ) {
                // Advances the displayed position by one second.
                renewCurrentTime();
            } else if (action.equals("BROADCAST_VIDEO_QUEUE_EMPTY")) {
                // Shows the full duration only once the worker has set gl_currTime to the end.
                if(gl_currTime == gl_videoSizeInSecond)
                    renewCurrentTime(gl_videoSizeInSecond);
            }
        }
    };
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    public void openOrClose(View v) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(gl_isFileError) {



        }
    }

    @Override
    public void onBackPressed() {
        closeVideoTimer();
        finish();
        super.onBackPressed();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
    }

    /**
     * For an opened file, the worker thread must stop before decodeClose4 so stepFrame4 is not
     * running while the decoder closes. The audio track and receiver are released in every case.
     */
    @Override
    protected void onDestroy() {
        if(!gl_isFileError) {
            WaitForThreadStop(receiveDataThread);
            decodeClose4();
        }
        releaseAudioTrack();
        unregisterReceiver(receiver);
        if(!gl_isFileError) {
            System.gc();
            bVideoQueueFirst = true;
            bAudioQueueFirst = true;
        }
        pUtil.clearVideoQueue();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {

        super.onRestart();
    }

    /**
     * Stops stepping, then stops PlayerUtil, waits for the worker and releases the video pipeline.
     * isFirst flags are reset for the next start, and the wake lock taken in onStart is released.
     */
    @Override
    protected void onStop() {
        closeVideoTimer();
        isFirst = true;
        isFirstAudio = true;
        isRunning = false;
        pUtil.videoStop();
        if(!gl_isFileError)
            WaitForThreadStop(receiveDataThread);
        pUtil.videoRelease();
        releaseWakeLock();
        super.onStop();
    }

    /**
     * Configures PlayerUtil with the file's frame rate, a codec selector and the current surface,
     * starts it and then starts the worker thread. gl_holder must be non-null, which
     * surfaceCreated ensures.
     */
    private void openPlayerWithConfig(boolean isFlush){
        if(!gl_isFileError) {
            int mimeType = 0;
            // Widths 640 and 1280 select 3 and 4. Width 1920, or any other width, leaves the
            // selector at 0.
            if (getWidth4() == 640) {
                mimeType = 3;
            } else if (getWidth4() == 1280) {
                mimeType = 4;
            } else if (getWidth4() == 1920) {
                mimeType = 0;
            }
            pUtil.videoConfiguration(getFrameRate(), mimeType, gl_holder.getSurface(), null);
            // isFlush is false on the first surface creation and true when reopening after
            // screen-off.
            pUtil.VideoStart(isFlush);
            pUtil.videoRun();
            getVideoTimer();
        }
    }

    /**
     * Polls every 50 ms and returns true once the thread is null or dead. The first check comes
     * after one sleep, so the wait is always at least 50 ms. After 201 polls it interrupts the
     * thread and returns false.
     */
    private boolean WaitForThreadStop(Thread mThread) {
        boolean WaitForEnd = true;
        int WaitCount = 0;
        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mThread == null || mThread.isAlive() == false)//线程正常退出
                break;
            //如果超时就设置强制中断
            if (WaitCount++ >= 200)//10秒超时
            {
                mThread.interrupt();
                WaitForEnd = false;
                break;
            }
        }
        return WaitForEnd;//正常返回
    }

    /**
     * Runs on the UI thread and adds one second to the bar unless the user is dragging. The label
     * shows the position either way, so 59 becomes 60 and displays as 00:01:00.
     */
    private void renewCurrentTime() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (seekBar != null) {
                    int seekPosition = seekBar.getProgress();
                    if (!gl_isTouchSeekBar) {
                        seekPosition += 1;
                        seekBar.setProgress(seekPosition);
                    }
                    if (now_time != null)
                        now_time.setText(intToDate(seekPosition));
                }
            }
        });
    }

    /**
     * Moves the bar to the given second unless the user is dragging. The label is always updated.
     */
    private void renewCurrentTime(final int currTime) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (seekBar != null && !gl_isTouchSeekBar) {
                    // After a seek, progress is ignored until the worker's reported time equals
                    // the value passed in; that match ends the seek state.
                    if (gl_isSeek) {
                        if (currTime == gl_currTime) {
                            seekBar.setProgress(currTime);
                            gl_isSeek = false;
                        }
                    } else
                        seekBar.setProgress(currTime);
                }
                if (now_time != null)
                    now_time.setText(intToDate(currTime));
            }
        });
    }

    /**
     * Formats seconds as hh:mm:ss. For 3725, the hour field is "01", the remainder 125 gives
     * minutes "02" and seconds "05", so the result is 01:02:05. Hours above 99 print with more
     * digits.
     */
    private String intToDate(int second) {
        String hour = "00";
        String min = "00";
        if (second >= 3600) {
            hour = String.format("%02d", second / 3600);
            second %= 3600;
        }
        if (second >= 60) {
            min = String.format("%02d", second / 60);
            second %= 60;
        }
        String s = String.format("%02d", second);
        return hour + ":" + min + ":" + s;
    }

    /**
     * Shows the play icon, used when playback is paused or has ended.
     */
    private void setPlayPic() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (play_btn != null)
                    play_btn.setBackgroundResource(R.mipmap.video_play);
            }
        });
    }

    /**
     * Shows the pause icon while playback is running.
     */
    private void setStopPic() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (play_btn != null)
                    play_btn.setBackgroundResource(R.mipmap.video_pause);
            }
        });
    }

    Thread receiveDataThread = null;
    Thread receiveDataThread1 = null;
    long start_t=0,stop_t=0,diff_t=0;
    long start_t1=0,stop_t1=0,diff_t1=0;
    /**
     * Clears the pause and starts a single worker thread only when none is marked as playing. The
     * worker paces stepFrame4 calls to the file's frame rate.
     */
    private void getVideoTimer() {
        gl_isStop = false;
        if (!isplay) {
            setStopPic();
            isRunning = true;
            gl_isSeek = false;
            setFps(String.valueOf(getFrameRate()));
            receiveDataThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isRunning) {
                        // While paused the loop skips stepping but keeps cycling, so isRunning is
                        // still checked on every pass.
                        if (gl_isStop) {
                            continue;
                        }
                        start_t =  System.currentTimeMillis();
                        // Each step advances the native decoder by one frame, and currentTime4
                        // then gives the playback second that other methods compare against.
                        gl_getFrameresult = stepFrame4();//current video frame
                        gl_currTime = currentTime4();

                        if (gl_getFrameresult != 0) {
                            stop_t = System.currentTimeMillis();
                            diff_t = stop_t-start_t;
                            try {
                                // Sleeps for the rest of the frame period. At 30 fps the period is
                                // 1000/30 = 33 ms, so a step taking 10 ms is followed by a 23 ms
                                // sleep, and a step taking 33 ms or more gets no sleep.
                                if(diff_t < 1000/getFrameRate()) {
                                    Thread.sleep(1000 / getFrameRate() - diff_t);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (Exception e){
                                Log.d("PlayerActivity", "Exception ="+e.toString());
                            }
                        } else {
                            // A zero step result is treated as the end of the clip: the time is
                            // pinned to the duration so the play button and queue-empty handler
                            // see it as finished.
                            gl_currTime = gl_videoSizeInSecond;
                            closeVideoTimer();
                            break;
                        }
                    }
                    setPlayPic();
                }
            });
            receiveDataThread.start();
            isplay = true;
        }
    }
    /**
     * Clearing isplay lets the next getVideoTimer call start a fresh thread; stopStepFrame4 tells
     * the native side to stop stepping.
     */
    private void closeVideoTimer(){
        isRunning = false;
        isplay = false;
        stopStepFrame4();
        setFps("");
        setPlayPic();
    }
    private static void setFps(final String fps) {
        gl_handler.post(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    private static void writeToFile(byte[] data, String id, boolean isclose) {
        try {
            FileOutputStream output = new FileOutputStream("/sdcard/storefile1/file" + id + ".bin");
            output.write(data);
            if (isclose)
                output.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

    static int gl_int_resolution = -1;

    private static void setResolution(final String resolution) {
        gl_handler.post(new Runnable() {
            @Override
            public void run() {
                tv_resolution.setText(gl_activity.getString(R.string.resolution) + " " + resolution);
            }
        });
    }

    /**
     * Bounded queues of 10000 entries each; they are emptied on seek and when the surface is
     * destroyed.
     */
    static BlockingQueue<byte[]> video_Queue = new ArrayBlockingQueue<byte[]>(10000);
    static BlockingQueue<byte[]> audio_Queue = new ArrayBlockingQueue<byte[]>(10000);

    /**
     * The surface only becomes usable here, so the decoder is configured at this point rather than
     * in onCreate.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        gl_holder = holder;
        openPlayerWithConfig(false);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Drops the holder reference and discards buffered data tied to the old surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        gl_holder = null;
        if (video_Queue != null)
            video_Queue.clear();
        if (audio_Queue != null)
            audio_Queue.clear();
    }


    /**
     * Shared between onReceiveVideoData, onStart and the seek handler to decide which frame sets
     * the PlayerUtil time base.
     */
    static boolean isSetBaseTimestamp = false;
    static int tmpCount = 0;
    static int count = 0;

    /**
     * Fixed view id given to the SurfaceView so layout rules can refer to it.
     */
    private final static int sv_id = 1111;
    private static boolean isVideoNeedSleep = false;
    private static boolean isAudioNeedSleep = false;

    static public native int getWidth4();//获取视频宽
    static public native int getHeigth4();//获取视频高
    static public native int getFrameRate();//获取当前每秒帧数
    static public native int decodeinit4(String filePath, int fileType);//数据加载，失败返回-1
    static public native double duration4();//返回视频的时长(秒)
    static public native int currentTime4();//返回当前视频播放时间(秒)

    static public native void seekTime4(int second);//跳转到指定时间(秒)
    /**
     * Called once per frame period by the worker thread; a zero result ends the playback loop.
     */
    static public native int stepFrame4();

    /**
     * Called from closeVideoTimer whenever playback is stopped.
     */
    static public native void stopStepFrame4();
    static public native void decodeClose4();//停止解码
}
