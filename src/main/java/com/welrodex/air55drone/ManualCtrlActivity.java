/*
 * Drives a drone's flight screen. It plays the camera's RTSP stream into the two textures of a
 * DualTextureView, turns on-screen sticks, phone tilt, trims and buttons into eight RC channel
 * values, and shows telemetry from local drone broadcasts. The shared rc array is the hub: stick,
 * tilt, trim and calibration code write into it, and rcRunnable resends the whole array from
 * onStart to onStop. onCreate registers the stream receiver, binds MessageService, whose
 * connection starts a heartbeat thread, and opens the stream when the phone is on an AIR55_ Wi-Fi
 * network; it then injects the views and fills the flight-mode spinner. onStop stops recording and
 * releases stream, codec, draw targets and socket, onRestart reopens them, and onDestroy unbinds
 * and clears the static references.
 */
package com.welrodex.air55drone;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dash.Const;
import com.android.VideoCodec.AacDecode;
import com.android.VideoCodec.RecordUtil;
import com.fh.lib.Define;
import com.fh.util.ActivtyUtil;
import com.fh.util.Common;
import com.fh.util.MsgCallback;
import com.fh.util.ShootSoundTask;
import com.valtetor.ViewUtils;
import com.valtetor.view.annotation.ViewInject;
import com.valtetor.view.annotation.event.OnClick;
import com.welrodex.service.DeviceCommand;
import com.welrodex.service.MessageService;
import com.welrodex.widget.DualTextureView;
import com.welrodex.widget.ManualView;
import com.welrodex.widget.MicroTrimView;
import com.welrodex.widget.MotionView;
import com.raltatix.android.client.Drone;
import com.raltatix.services.android.lib.drone.property.Gps;
import com.raltatix.services.android.lib.drone.property.Home;
import com.raltatix.services.android.lib.drone.property.VehicleMode;
import com.raltatix.services.android.lib.util.MathUtils;
import com.jaldetra.android.DroidPlannerApp;
import com.jaldetra.android.utils.unit.UnitManager;
import com.jaldetra.android.widgets.spinners.SpinnerSelfSelect;
import com.bravador.Decoder;
import com.bravador.RTSPClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own MsgCallback and as a DroidPlannerApp API listener; all of those callbacks are
 * empty. The listener is added in onStart and removed in onStop.
 */
public class ManualCtrlActivity extends AppCompatActivity  implements MsgCallback, DroidPlannerApp.ApiListener {
    /**
     * Static, so they outlive any one activity instance; onStop stops each decoder that is
     * non-null and then sets the field to null.
     */
    private static Decoder vgaDecoder_l = null, vgaDecoder_r = null;
    /**
     * Wrap the left and right SurfaceTextures once they are available, in viewInit's listeners or
     * in onRestart; onStop sets both to null after destroying the draw targets.
     */
    private static Surface mSurface_l, mSurface_r;
    /**
     * Static so the static isCmdSocketConnect can read it; set in onServiceConnected and set back
     * to null in onDestroy.
     */
    private static Service service;
    /**
     * Supplies the heartbeat payload that the connection thread sends over the command socket.
     */
    private static DeviceCommand cmd = new DeviceCommand();
    public Define.VideoEncode encodeVideo;
    public Define myDefine;
    @ViewInject(R.id.btn_ctrl_record)
    private ImageView btnLocateRec;
    @ViewInject(R.id.start_num)
    private TextView start_num;
    @ViewInject(R.id.tvBitRate)
    private TextView tvBitRate;
    @ViewInject(R.id.btn_ctrl_LocateShot)
    private ImageView btnLocateShot;
    @ViewInject(R.id.tv_angle)
    private TextView tv_angle;
    @ViewInject(R.id.tv_speed)
    private TextView tv_speed;
    @ViewInject(R.id.tv_voltage)
    private TextView tv_voltage;
    @ViewInject(R.id.tv_height)
    private TextView tv_height;
    @ViewInject(R.id.tv_distance)
    private TextView tv_distance;
    @ViewInject(R.id.rocker_select)
    private ImageButton im_roker;
    private DualTextureView dual;
    /**
     * Seconds shown by the recording timer; recTimeThread increments it once per tick, and the
     * record button's stop branch resets it to 0.
     */
    private int secondCount = 0;
    private boolean isNotHead=false;
    /**
     * When set, the tilt callback overrides channels 1 and 2 with follow values instead of
     * mirroring the tilt onto the stick view.
     */
    private boolean followFlag = false;
    private boolean isFill = true;
    private DisplayMetrics dm;
    /**
     * Written on the main thread by bind and unbind, and read in the heartbeat thread's loop
     * condition; volatile makes the thread see the change to false, which ends the loop.
     */
    private volatile boolean isBinded = false;
    /**
     * Guard that keeps openRTSP from running its open and setup sequence while an earlier call to
     * it is still inside that sequence.
     */
    private boolean mIsDoRtspFlow = false;
    private String strVideoPath = "rtsp://" + Const.DEVICE_ADDRESS + "/media/stream2";
    private FragmentManager fragmentManager;
    private TextureView mTexture_l, mTexture_r;
    @ViewInject(R.id.downBtn)
    private ImageButton downBtn;

    @ViewInject(R.id.bar_flight_mode)
    private SpinnerSelfSelect spinner;
    private CtrSpinnerAdapter   adapter;

    /**
     * Starts at -2, which differs from the -1 that updateItem uses while no drone is connected, so
     * the first updateItem call with no drone still builds the mode list.
     */
    private int         mLastDroneType      = -2;

    /**
     * Read by CtrSpinnerAdapter.getCount, so it must always describe the same modes that were
     * added to the adapter.
     */
    private List<VehicleMode> flightModes;
    @ViewInject(R.id.btn_back)
    private ImageView btnBack;
    @ViewInject(R.id.btn_setting)
    private ImageView btnSetting;
    @ViewInject(R.id.upBtn)
    private ImageButton upBtn;
    @ViewInject(R.id.manualBtn)
    private ImageButton manualBtn;
    @ViewInject(R.id.lockBtn)
    private  ImageView lockBtn;
    @ViewInject(R.id.follow)
    private ImageButton fol;
    @ViewInject(R.id.manualView)
    private ManualView manualView;
    @ViewInject(R.id.motionView)
    private MotionView motionView;
    private boolean isFlagShow;
    @ViewInject(R.id.tvRecTime)
    private TextView tvRecTime;
    @ViewInject(R.id.rl_rec_time)
    private RelativeLayout rl_rec_time;
    private Handler hRecTime;
    private Handler hRecFlag;
    @ViewInject(R.id.record_flag)
    private ImageView record_flag;
    private boolean lock = false;
    /**
     * Set to true only after RTSP setup succeeds, and back to false in playInit1 and onStop; the
     * record and snapshot buttons show a toast and do nothing while it is false.
     */
    private static boolean gl_isStartRtsp = false;
    private static int gl_resolution = 1;
    /**
     * Passed to DualTextureView.setDualView in viewInit; no code shown here changes it.
     */
    private static boolean dualState = false;
    static int gl_isStartRecordState = 0;
    static RecordUtil recordUtil;
    private static int gl_FFmpeg = 1;
    /**
     * Both action names are registered on receiver in playInit1.
     */
    static final String BROADCAST_STOP_RECEIVE = "BROADCAST_STOP_RECEIVE";
    static final String BROADCAST_RETRY = "BROADCAST_RETRY";
    static final int JNI_INIT_RETURN_EXTRA_COUNT = 0;
    /**
     * Fixed id given to the dual texture view in viewInit.
     */
    static final int DUAL_VIEW_ID = 1235;
    /**
     * Static and filled once by the static initializer below; onStart registers superReceiver with
     * it through the LocalBroadcastManager.
     */
    private final static IntentFilter superIntentFilter = new IntentFilter();
    protected DroidPlannerApp dpApp;
    /**
     * Folder appended to the external storage root for both video recordings and snapshots.
     */
    private static final String REC_PATH = "/Air55/";
    private PackageManager manager;
    private PackageInfo info;

    private static final String TAG = "PreviewActivityTAG";
    private WifiManager wifiManager;
    private String gL_wifiManager_ssid = "";
    private LocalBroadcastManager lbm;
    @ViewInject(R.id.miniSetting)
    private LinearLayout settingLayout;
    private boolean homeFlag = false, flyFlag = false, downFlag = false;
    @ViewInject(R.id.trim_1)
    private MicroTrimView trim1;
    /**
     * Height handed to doGuidedTakeoff by the up button.
     */
    private static final double altitude = 1.2;
    @ViewInject(R.id.trim_2)
    private MicroTrimView trim2;
    @ViewInject(R.id.trim_4)
    private MicroTrimView trim4;
    private boolean isManual = true;
    /**
     * Eight RC channel values, sent as a whole by sendRC. Indexes 0 to 3 are the stick channels
     * and start centred at 1500; indexes 4 to 7 are held at 2000 by the stick callback, although
     * trim4 can write index 4.
     */
    private int[] rc = {1500, 1500, 1500, 1500, 2000, 2000, 2000, 2000};
    /**
     * True while a recording runs; onStop checks it and, when it is set, stops the recording
     * through the record button's own listener.
     */
    private boolean isRecod;
    /**
     * Taken from the launching intent's "online" extra, default false; when false,
     * toggleDroneConnection shows a toast instead of connecting.
     */
    private boolean online;

    static {
        superIntentFilter.addAction("com.raltatix.services.android.lib.attribute.event.HOME_UPDATED");
        superIntentFilter.addAction("com.raltatix.services.android.lib.attribute.event.GPS_POSITION");
        superIntentFilter.addAction("com.raltatix.services.android.lib.attribute.event.SPEED_UPDATED");
        superIntentFilter.addAction("com.raltatix.services.android.lib.attribute.event.BATTERY_UPDATED");
        superIntentFilter.addAction("com.raltatix.services.android.lib.attribute.event.ATTITUDE_UPDATED");
        superIntentFilter.addAction("com.raltatix.services.android.lib.attribute.event.STATE_CONNECTED");
        superIntentFilter.addAction("com.raltatix.services.android.lib.attribute.event.STATE_DISCONNECTED");
        superIntentFilter.addAction("com.raltatix.services.android.lib.attribute.event.STATE_VEHICLE_MODE");
        superIntentFilter.addAction("com.raltatix.services.android.lib.attribute.event.TYPE_UPDATED");
        superIntentFilter.addAction("com.raltatix.services.android.lib.attribute.event.GPS_COUNT");
        superIntentFilter.addAction("com.raltatix.services.android.lib.attribute.event.GPS_FIX");

        superIntentFilter.addAction("com.raltatix.services.android.lib.attribute.event.FOLLOW_START");
        superIntentFilter.addAction("com.raltatix.services.android.lib.attribute.event.FOLLOW_STOP");
        superIntentFilter.addAction("com.raltatix.services.android.lib.attribute.event.FOLLOW_UPDATE");

    }


    /**
     * Only clears followFlag; the follow button image and motionView's follow flag are left as
     * they are.
     */
    private void updateFollowButton() {
        followFlag = false;
    }

    /**
     * Returns the application-wide Drone, the same object as dpApp.getDrone().
     */
    public Drone getDrone() {
        return ((DroidPlannerApp) getApplication()).getDrone();
    }
    @Override
    protected void onStart() {
        super.onStart();
        dpApp.addApiListener(this);
        System.out.println("ctr onstrart");
        toggleDroneConnection();
        rcHandler = new Handler();
        lbm.registerReceiver(superReceiver, superIntentFilter);
        rcHandler.post(rcRunnable);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so these window calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();


        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_ctrl);
        DroidPlannerApp.getInstance().addActivity(this);

        fragmentManager = getSupportFragmentManager();
        // Cached here because onStart, toggleDroneConnection and onStop all use dpApp.
        dpApp = (DroidPlannerApp) getApplication();
        lbm = LocalBroadcastManager.getInstance(this);

        manager = this.getPackageManager();
        try {
            // info feeds the version label in viewInit; if the lookup throws, info stays null.
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        online = getIntent().getBooleanExtra("online",false);
        // The order below matters. playInit1 binds the service and may open the stream, playInit
        // creates the timer handlers, viewInit injects the views and sets up the textures, and
        // intitMode relies on the injected spinner.
        playInit1();
        playInit();
        viewInit();
        intitMode();
    }

    /**
     * Selections are ignored while no drone is connected, so filling the list with updateItem does
     * not send any mode change.
     */
    private void intitMode() {
        adapter = new CtrSpinnerAdapter(this, R.layout.spinner_drop_down);
        spinner.setAdapter(adapter);
        spinner.setOnSpinnerItemSelectedListener(new SpinnerSelfSelect.OnSpinnerItemSelectedListener() {
            @Override
            public void onSpinnerItemSelected(Spinner parent, int position) {
                if(getDrone() == null || !getDrone().isConnected()){
                    return;
                }

                VehicleMode newMode = (VehicleMode) parent.getItemAtPosition(position);
                System.out.println("\u70b9\u51fb\u4e86\u6539\u53d8\u6a21\u5f0f" + newMode.getLabel());
                getDrone().changeVehicleMode(newMode);
            }
        });

        System.out.println("\u66f4\u65b0\u6a21\u5f0f");
        updateItem();
    }

    /**
     * Derives the drone type, -1 when none is connected, and rebuilds the list only when it
     * differs from mLastDroneType. For example, a first call while disconnected builds the list
     * for -1; a later call after connecting builds it for that drone's type. Then, when a drone is
     * connected, the spinner is forced onto its current mode.
     */
    private void updateItem() {
        int         droneType           = -1;
        if(getDrone() != null && getDrone().isConnected()){
            droneType = getDrone().getType().getDroneType();
        }

        System.out.println("\u51c6\u5907\u66f4\u65b0\u6a21\u5f0f"+droneType+" last"+mLastDroneType);
        // Only rebuild the mode list when the drone type has changed.
        if (droneType != mLastDroneType) {
            System.out.println("\u66f4\u65b0\u6a21\u5f0f"+droneType);
            // Assigned before notifyDataSetChanged, because the adapter's count comes from this
            // field.
            flightModes = VehicleMode.getVehicleModePerDroneType(droneType);
            System.out.println("\u98de\u884c\u6a21\u5f0f\u4e3a\u7a7a"+flightModes.size());

            adapter.clear();
            adapter.addAll(flightModes);
            System.out.println("adapter notify");
            adapter.notifyDataSetChanged();
            System.out.println("after notify");

            mLastDroneType = droneType;
        }

        if(getDrone() != null && getDrone().isConnected()){
            // ArrayAdapter.getPosition returns -1 when the current mode is not in the list.
            spinner.forcedSetSelection(adapter.getPosition(getDrone().getState().getVehicleMode()));
        }

    }

    /**
     * Only ever connects: a drone that is already connected is left alone, and nothing is
     * attempted when the activity was opened offline.
     */
    public void toggleDroneConnection(){
        Drone drone = dpApp.getDrone();
        if(!online){
            Toast.makeText(this,R.string.no_connect_device,Toast.LENGTH_SHORT).show();
        }else {
            if (!drone.isConnected()) {
                dpApp.connectToDrone();
            }
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        System.out.println("onwindowfoucechang");
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("ctr onresume");
        // New handlers are created on every resume; the record timer runnables post to whichever
        // handlers are current.
        hRecTime = new Handler();
        hRecFlag = new Handler();
    }

    /**
     * Runs onResume during onCreate so hRecTime and hRecFlag exist before any record click.
     */
    public void playInit() {
        onResume();
    }

    public void viewInit() {
        System.out.println("view \u521d\u59cb\u5316");
        // Fills every @ViewInject field and wires the @OnClick methods; all uses of those fields
        // below depend on it having run.
        ViewUtils.inject(this);
        myDefine = new Define();
        encodeVideo = myDefine.new VideoEncode();
        recordUtil = new RecordUtil(ManualCtrlActivity.this);
        // The same 50 threshold that the record button checks with getSDCardFreeSize.
        recordUtil.setRemainingSpace(50);

        // Trim callbacks write straight into rc; the next rcRunnable tick sends the value.
        trim1.onClickEvent(trim1CB);
        trim2.onClickEvent(trim2CB);
        trim4.onClickEvent(trim4CB);


        dual = (DualTextureView) findViewById(R.id.surfaceView1);
        // Relies on info from onCreate's package lookup.
        tvBitRate.setText("version "+info.versionName);

        rl_rec_time.setVisibility(View.INVISIBLE);
        btnBack.setOnClickListener(btnBackListener);
        btnLocateRec.setOnClickListener(btnLocateRecSetListener);
        btnLocateShot.setOnClickListener(btnLocateShotSetListener);
        dual.setDualView(dualState);

        dual.setId(DUAL_VIEW_ID);

        // Both branches pass the full display width and height.
        if(dualState)
            dual.setImageSize(getWindowManager().getDefaultDisplay().getWidth(),getWindowManager().getDefaultDisplay().getHeight());
        else
            dual.setImageSize(getWindowManager().getDefaultDisplay().getWidth(),getWindowManager().getDefaultDisplay().getHeight());

        // Hand each texture's surface to the native renderer once it becomes available.
        mTexture_l = dual.getViewLeft();
        mTexture_l.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                    int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface,
                    int width, int height) {
                // Kept in the static field so onStop can clear it after DrawDestroy.
                mSurface_l = new Surface(surface);
                System.out.println("drawinit 1 +++++");
                RTSPClient.DrawInit(mSurface_l);
            }
        });
        mTexture_r = dual.getViewRight();
        mTexture_r.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                    int height) {
            }

            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return true;
            }
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                mSurface_r = new Surface(surface);
                System.out.println("draw init 2++++++");
                RTSPClient.Draw2Init(mSurface_r);
            }
        });
        // Built with whatever the static surface fields hold at this point; the texture listeners
        // pass the real surfaces to the draw calls later. The instance is not stored.
        new RTSPClient(this,mSurface_r,mSurface_l,recordUtil);
        manualViewInit();
    }

    /**
     * Registers receiver once per action, each with its own filter; only
     * BROADCAST_GET_VIDEO_STATUS is acted on. A single unregisterReceiver in onDestroy drops all
     * of these registrations.
     */
    public void playInit1() {

        registerReceiver(receiver,new IntentFilter("BROADCAST_STREAM_VIDEO"));
        registerReceiver(receiver,new IntentFilter("BROADCAST_SET_RECORD_STATUS"));
        registerReceiver(receiver,new IntentFilter("android.net.wifi.SCAN_RESULTS"));
        registerReceiver(receiver,new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerReceiver(receiver,new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        registerReceiver(receiver,new IntentFilter("BROADCAST_GET_RECORD_STATUS"));
        registerReceiver(receiver,new IntentFilter("BROADCAST_TAKE_PICTURE"));
        registerReceiver(receiver,new IntentFilter("broadcast_socket_connect"));
        registerReceiver(receiver,new IntentFilter("BROADCAST_GET_VIDEO_STATUS"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_FORMATE_SD_CARD"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_SET_SD_FORMAT"));
        registerReceiver(receiver, new IntentFilter(BROADCAST_RETRY));
        registerReceiver(receiver, new IntentFilter(BROADCAST_STOP_RECEIVE));
        registerReceiver(receiver, new IntentFilter("BROADCAST_GET_IQ_VERSION"));

        System.out.println("playint1");
        gl_isStartRtsp = false;
        // Binding is asynchronous, so service may still be null when initVideo runs just below;
        // getIQVersion then skips the reconnect.
        doBind();

        RTSPClient.setForceITag(1);
        RTSPClient.setDropFrame(1);

        initVideo();


    }

    private void doBind() {
        Intent intent = new Intent();
        intent.setClass(this, MessageService.class);
        // isBinded holds bindService's result, so it can be true before onServiceConnected runs.
        isBinded = bindService(intent, conn, BIND_AUTO_CREATE);
    }

    /**
     * Starts at most one heartbeat thread per activity instance, because t_connect is non-null
     * after the first call.
     */
    private void getConnectStatus() {
        if (t_connect == null) {
            // The thread keeps the service it started with; onDestroy clears the static field.
            final MessageService s = (MessageService) service;
            t_connect = new Thread() {

                public void run() {

                    // Sends a heartbeat every 40 rounds while the command socket is alive.
                    while (isBinded) {

                        boolean ret = s.isSocketAlive();

                        if (ret) {

                            // While the socket is alive each round sleeps 500 ms, so 40 rounds
                            // give about one heartbeat every 20 s; while it is down the loop polls
                            // every 50 ms and the counter holds.
                            if (count_test == 40) {
                                s.send(cmd.getHeartBeatByte()
                                        .toString());
                                count_test = 0;
                            }
                            try {
                                sleep(500);
                            } catch (InterruptedException e) {

                                e.printStackTrace();
                            }
                            count_test++;

                        } else {
                            try {
                                sleep(50);
                            } catch (InterruptedException e) {

                                e.printStackTrace();
                            }
                        }

                    }
                };
            };
            t_connect.start();
        }
    }

    /**
     * Touched only by the heartbeat thread.
     */
    int count_test = 0;
    /**
     * Prepares the decoder, then opens the stream only when Wi-Fi is connected and the SSID
     * contains AIR55_. Android reports the SSID wrapped in double quotes, which are stripped
     * first, so "\"AIR55_1\"" becomes AIR55_1.
     */
    private void initVideo() {
        RTSPClient.initialDecode(false, 2, 0);
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        gL_wifiManager_ssid = wifiManager.getConnectionInfo().getSSID().toString().replace("\"", "");
        ConnectivityManager mCm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = mCm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(mWifi.isConnected()&&gL_wifiManager_ssid.contains("AIR55_"))
        {
            System.out.println("ssid"+gL_wifiManager_ssid);
            getIQVersion(0);
        }

    }

    private void getIQVersion(int i) {
        // Asks a bound but disconnected command socket to reconnect before the stream is opened.
        if (isCmdSocketConnect() == false && service != null) {
            ((MessageService) service).reconnect(7);
        }
        openRTSP(4);
    }

    /**
     * Runs open, setup, network option, draw mode and startReceive in order. If open fails,
     * nothing else happens; if setup fails, the session is torn down and gl_isStartRtsp stays
     * false. The guard flag is cleared again at the end.
     */
    private void openRTSP(int i) {
        System.out.println("openrtsp");
        if (!mIsDoRtspFlow) {
            mIsDoRtspFlow = true;
            System.out.println("\u662f\u5426startrtsp"+gl_isStartRtsp);
            if(!gl_isStartRtsp){
                System.out.println("\u8fdb\u5165");
            }
            if (RTSPClient.openWithPath(strVideoPath) == 0) {
                System.out.println("\u8fdb\u51650");
                if (RTSPClient.setup() == 0) {
                    gl_isStartRtsp = true;
                    System.out.println("chaoshi");
                    RTSPClient.setNetworkOption(3, 1);
                    System.out.println("openRTsp");
                    RTSPClient.setFFmpegDraw(1);
                    // RTSPClient.gl_resolution comes from the BROADCAST_GET_VIDEO_STATUS extra,
                    // default 0, so a camera that never reports one is received at width 640.
                    if (RTSPClient.gl_resolution == 0) {
                        System.out.println("\u5f00\u59cb\u63a5\u53d7640");
                        RTSPClient.startReceive(640, 0);
                    } else {
                        System.out.println("\u5f00\u59cb\u63a5\u53d71280");
                        RTSPClient.startReceive(1280, 0);
                    }

                } else {
                    System.out.println("teardown");
                    RTSPClient.tearDown();
                }
            }
            mIsDoRtspFlow = false;
        }
    }

    /**
     * False while unbound as well as while the socket is down.
     */
    private static boolean isCmdSocketConnect() {
        return service != null && ((MessageService) service).isSocketAlive();
    }

    /**
     * Switches the stick view on and the tilt view off, and routes stick messages into rc.
     */
    public void manualViewInit() {
        isManual = true;
        manualView.setVisibility(View.VISIBLE);
        motionView.setVisibility(View.GONE);
        // 128 is the middle of the 0 to 255 range that the tilt callback feeds into this same
        // method.
        manualView.setRightRudderPoint(new Point(128,128));
        manualView.setMsgCallback(new MsgCallback() {
            @Override
            public void onCallback(Message msg) {
                // Each stick message overwrites channels 1 to 4 and resets 5 to 8 to 2000, which
                // also discards any value trim4 put in rc[4]; the array is sent at once and again
                // by the loop.
                if (msg.what == 131078) {
                    Bundle bundle = msg.getData();
                    rc[0] =  bundle.getInt("Channel1");
                    // channel 2 is inverted
                    rc[1] =  2000-bundle.getInt("Channel2")+1000;
                    rc[2] =  bundle.getInt("Channel3");
                    rc[3] =  bundle.getInt("Channel4");
                    rc[4] = 2000;
                    rc[5] = 2000;
                    rc[6] = 2000;
                    rc[7] = 2000;
                    getDrone().sendRC(rc);
                }
            }
        });

    }

    /**
     * Starts the tilt sensor and handles its 131077 messages; isManual becomes false, so onDestroy
     * stops the sensor.
     */
    public void motionViewInit() {
        isManual = false;
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        motionView.startSensor();
        motionView.setMsgCallback(new MsgCallback() {
            @Override
            public void onCallback(Message msg) {
                if (msg.what == 131077) {
                    Bundle bundle = msg.getData();
                    // Masking with 0xff turns the signed byte into 0 to 255, so a byte of -1
                    // becomes 255.
                    int x = bundle.getByte("Channel1") & 0xff;
                    int y = bundle.getByte("Channel2") & 0xff;
                    // Only channels 1 and 2 come from tilt; rc[2] and rc[3] keep their last
                    // values.
                    rc[0] = bundle.getInt("mChannel1");
                    rc[1] = 2000-bundle.getInt("mChannel2")+1000;
                    boolean step = bundle.getBoolean("step");
                    if (!ManualCtrlActivity.this.followFlag)
                        manualView.setRightRudderPoint(new Point(x,y));

                    System.out.println("\u8ddf\u968f\u4e4b\u524d\u7684\u503c");

                    if(ManualCtrlActivity.this.followFlag && step==false )
                    {
                    	rc[1] = 1500;
                    	System.out.println("\u8ddf\u968f\u4e2d\u503c");
                    }
                    System.out.println("\u91cd\u529b\u8ddf\u968f\u7684\u503c"+y);
                    if(ManualCtrlActivity.this.followFlag && step == true)
                    {
                    	rc[0] = 1500;

                    	System.out.println("\u8ddf\u968f\u7684\u503c===================" + y);
                    	// follow mode: map the tilt value to a fixed channel 2 value
                    	if (y > 253 && y <= 255) {
                    		rc[1] = 1700;
                    	} else if (y > 70 && y <= 120) {
                        	rc[1] = 1300;
                    	} else if (y >= 10 && y <= 70) {
                            rc[1] = 1200;
                    	} else{
                        	rc[1] = 1500;
                        }
                    	// This burst of 140 packets is sent back to back on the calling thread,
                    	// separate from the 50 ms loop.
                    	for(int i=0;i<140;i++)
                            getDrone().sendRC(rc);



                    }
                }
            }
        });
    }
    
    /**
     * Builds a rectangle from the default display's full width and height; isFill is not read.
     */
    public void setVideoShowRect(boolean isFill){

        Rect rect = new Rect();
        rect.left = 0;
        rect.right = getWindowManager().getDefaultDisplay().getWidth();
        rect.top = 0;
        rect.bottom = getWindowManager().getDefaultDisplay().getHeight();

    }

    public void onConfigurationChanged(Configuration config){
        super.onConfigurationChanged(config);
        setVideoShowRect(isFill);
    }
    /**
     * Relative folder; callers prepend the external storage path.
     */
    static public String getSettingPath() {
        return REC_PATH;
    }

    public String getCurSysDate() {
        // The pattern gives second resolution, so names built from it differ only when the seconds
        // differ.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = sDateFormat.format(new java.util.Date());
        return date;
    }


    protected void onPause() {
        super.onPause();
    }

    // onStop closed the stream, the codec, the draw targets and the command socket; coming back
    // opens them again.
    @Override
    protected void onRestart() {
        super.onRestart();
        // initVideo repeats the Wi-Fi check, so the stream reopens only on an AIR55_ network.
        initVideo();
        // A texture kept through the stop does not report itself available again.
        if (mTexture_l.isAvailable())
            RTSPClient.DrawInit(mSurface_l = new Surface(mTexture_l.getSurfaceTexture()));
        if (mTexture_r.isAvailable())
            RTSPClient.Draw2Init(mSurface_r = new Surface(mTexture_r.getSurfaceTexture()));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops resending RC before the rest of the teardown; onStart posts it again.
        rcHandler.removeCallbacks(rcRunnable);
        lbm.unregisterReceiver(superReceiver);
        dpApp.removeApiListener(this);
        if (isRecod)
            btnLocateRecSetListener.onClick(btnLocateRec);
        recordUtil.stopRecord();
        // Resets the recording state that the record button set to 1.
        RTSPClient.gl_isStartRecordState = 0;
        RTSPClient.stopRecv();
        
        RTSPClient.tearDown();
        gl_isStartRtsp = false;
        AacDecode.audioDecodeDeAlloc();
        
        try
        {
            // This 300 ms pause runs on the main thread, between tearing down the session and
            // releasing the codec.
            Thread.sleep(300);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        
        RTSPClient.codecDeAlloc2();

        RTSPClient.DrawDestroy();
        RTSPClient.Draw2Destroy();

        if (vgaDecoder_l != null) {
            vgaDecoder_l.stopRunning();
            vgaDecoder_l = null;
        }
        if (vgaDecoder_r != null) {
            vgaDecoder_r.stopRunning();
            vgaDecoder_r = null;
        }
        mSurface_l = null;
        mSurface_r = null;
        System.gc();

        if(service != null)
            ((MessageService) service).close();
        
  
    }


    protected void onDestroy() {
        // Only tilt mode has a running sensor to stop.
        if(!isManual)
            motionView.finishSensor();

        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Removing rcRunnable again is harmless if onStop already did it.
        rcHandler.removeCallbacks(rcRunnable);
        // Unbinding sets isBinded to false, which ends the heartbeat loop at its next check.
        doUnbind();
        service = null;
        // Clears RTSPClient's static references to this activity and its RecordUtil.
        RTSPClient.gl_activity = null;
        RTSPClient.recordUtil=null;

        super.onDestroy();
    }

    private void doUnbind() {
        // The guard keeps unbindService from running twice.
        if (isBinded) {
            unbindService(conn);
            isBinded = false;
        }
    }

    @Override
    public void onCallback(Message msg) {

    }

    /**
     * Toggles between stick mode and tilt mode. Entering tilt mode also turns follow off in both
     * this activity and motionView; leaving it stops the sensor and reinstalls the stick callback.
     */
    @OnClick(R.id.manualBtn)
    private void manualBtnClick(View view){
        if (isManual) {
            manualBtn.setImageResource(R.mipmap.gravity_on);
            followFlag = false;
            motionView.setFollowFlag(false);
            motionViewInit();
        } else {
            manualBtn.setImageResource(R.mipmap.gravity_off);
            motionView.finishSensor();
            manualViewInit();
        }
    }
    @OnClick(R.id.follow)
    private void folClick(View v) {
        // Turning follow on also starts tilt mode; turning it off stops the sensor without calling
        // manualViewInit, so isManual stays false.
        followFlag = !followFlag;

        if (followFlag) {
            fol.setImageDrawable(getResources().getDrawable(R.mipmap.follow_press));
            motionView.setFollowFlag(true);
            motionViewInit();
        } else {
            fol.setImageDrawable(getResources().getDrawable(R.mipmap.follow_nomall));
            motionView.setFollowFlag(false);
            motionView.finishSensor();
        }
    }

    @OnClick(R.id.upBtn)
    private void upBtnClick(View v) {
        if (!getDrone().isConnected()) {
            Toast.makeText(this,"Not connect to device",Toast.LENGTH_SHORT).show();
            return;
        } else {
            // flyFlag only flips; a takeoff is requested on every tap while connected.
            flyFlag = !flyFlag;
            upBtn.setImageResource(R.mipmap.launch_press);
            getDrone().doGuidedTakeoff(altitude);
        }
    }
    @OnClick(R.id.btn_setting)
    private void btnSettingClick(View v){
        // Toggles the mini settings panel between VISIBLE and GONE.
        if(settingLayout.getVisibility()==View.GONE)
            settingLayout.setVisibility(View.VISIBLE);
        else
            settingLayout.setVisibility(View.GONE);
    }
    @OnClick(R.id.downBtn)
    private void downBtnClick(View v) {
        if (!getDrone().isConnected()) {
            Toast.makeText(this,"Not connect to device",Toast.LENGTH_SHORT).show();
            return;
        } else {
            downFlag = !downFlag;
            // Landing is requested as a mode change, and the up button's image is reset.
            getDrone().changeVehicleMode(VehicleMode.COPTER_LAND);
            upBtn.setImageResource(R.mipmap.launch);
        }
    }
    @OnClick(R.id.lookDownBtn)
    private void calibration(View v) {
        System.out.println("\u6821\u51c6\u6307\u4ee4");
        // Stops the loop first, because posting rcRunnable while a post is already pending would
        // start a second chain and double the send rate.
        rcHandler.removeCallbacks(rcRunnable);

        // hold the sticks at the calibration position for a burst of RC packets
        for(int i=0;i<100;i++) {
            rc[0] = 1250;
            rc[1] = 1866;
            rc[2] = 1164;
            rc[3] = 1874;
            getDrone().sendRC(rc);
        }
        // Recentres the stick channels after the burst; rc[4] to rc[7] are not touched.
        rc[0] = 1500;
        rc[1] = 1500;
        rc[2] = 1500;
        rc[3] = 1500;
        rcHandler  .post(rcRunnable);
    }
    private boolean isRoker = true;

    @OnClick(R.id.rocker_select)
    private void rockerSelect(View v) {
        // Only shows or hides the stick view and swaps the icon; rc keeps its values.
        isRoker = !isRoker;
        if (isRoker) {
            im_roker.setImageResource(R.drawable.rocker_select_normal);
            manualView.setVisibility(View.VISIBLE);
        } else {
            im_roker.setImageResource(R.drawable.rocker_two_normal);
            manualView.setVisibility(View.GONE);
        }
    }
    @OnClick(R.id.btn_back)
    private void back(View v){
        finish();
    }

    @OnClick(R.id.lockBtn)
    private void lockBtnClick(View v){
        if (!getDrone().isConnected()) {
            Toast.makeText(this,"Not connect to device",Toast.LENGTH_LONG).show();
            return;
        } else {
            // The flag flips locally on every tap while connected, and arm is called with the new
            // value; the icon shows unlock when the flag is true.
            lock = !lock;
            System.out.println("control \u53d1\u9001\u89e3\u9501"+lock);
            getDrone().arm(lock);
            if (lock){
                lockBtn.setImageDrawable(getResources().getDrawable(R.mipmap.unlock));
            }
            else {
                lockBtn.setImageDrawable(getResources().getDrawable(R.mipmap.lock));
            }
            Log.i(TAG, "lockBtnClick true");
        }

    }

    /**
     * Created once by getConnectStatus and never restarted.
     */
    private Thread t_connect;

    /**
     * Registered in onStart and unregistered in onStop, so telemetry text updates only while the
     * activity is started.
     */
    private BroadcastReceiver superReceiver  =  new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
               String action = intent.getAction();
            if ("com.raltatix.services.android.lib.attribute.event.STATE_CONNECTED".equals(action)) {
                System.out.println("\u6536\u5230\u8fde\u63a5\u5230\u98de\u673a\u5e7f\u64ad \u63a7\u5236\u9875\u9762");

            } else if ("com.raltatix.services.android.lib.attribute.event.STATE_DISCONNECTED".equals(action)) {
                System.out.println("\u6536\u5230\u65ad\u5f00\u98de\u673a\u5e7f\u64ad");
                
            } else if ("com.raltatix.services.android.lib.attribute.event.SPEED_UPDATED".equals(action)) {

                // For example, a ground speed of 2.34 shows as "Speed:2.3m/s". These formats use
                // the default locale, unlike the voltage line.
                tv_speed.setText(String.format("Speed:%3.1fm/s", getDrone().getSpeed().getGroundSpeed()));
                tv_height.setText(String.format("Height:%3.1fm", getDrone().getAltitude().getAltitude()));
            } else if ("com.raltatix.services.android.lib.attribute.event.ATTITUDE_UPDATED".equals(action)) {
                Drone mDrone = dpApp.getDrone();
                float p = (float) mDrone.getAttitude().getPitch();
                
                // The pitch is rounded to whole degrees and padded to three characters, so 12.6
                // shows as " 13°".
                tv_angle.setText(String.format("%3.0f\u00b0", p));

            } else if ("com.raltatix.services.android.lib.attribute.event.BATTERY_UPDATED".equals(action)) {
                
                // Locale.ENGLISH keeps a dot as the decimal mark, so 11.76 shows as "v:11.8V".
                tv_voltage.setText(String.format(Locale.ENGLISH, "v:%2.1fV", dpApp.getDrone().getBattery().getBatteryVoltage()));
                
            } else if ("com.raltatix.services.android.lib.attribute.event.GPS_POSITION".equals(action)
                    || "com.raltatix.services.android.lib.attribute.event.HOME_UPDATED".equals(action)) {
                Gps droneGps = getDrone().getGps();
                Home droneHome = getDrone().getHome();

                // The distance label keeps its previous text until both the GPS fix and home are
                // valid.
                if (droneGps.isValid() && droneHome.isValid()) {
                    double distanceToHome = MathUtils.getDistance(droneHome.getCoordinate(), droneGps.getPosition());
                    tv_distance.setText(String.format("Distance %sm",
                            UnitManager.getUnitProvider().distanceToString(distanceToHome)));
                }
            } else if("com.raltatix.services.android.lib.attribute.event.STATE_VEHICLE_MODE".equals(action)
                    || "com.raltatix.services.android.lib.attribute.event.TYPE_UPDATED".equals(action)){
                System.out.println("ctr \u6536\u5230\u6a21\u5f0f");
                // Mode changes move the spinner selection; type changes may also rebuild the mode
                // list.
                updateItem();
            }
            else if("com.raltatix.services.android.lib.attribute.event.GPS_COUNT".equals(action)
                    || "com.raltatix.services.android.lib.attribute.event.GPS_FIX".equals(action)) {
                ManualCtrlActivity.this.start_num.setText(""+getDrone().getGps().getSatellitesCount());

            }
        }
    };

    // Resends the current RC channel values every 50 ms.
    Runnable rcRunnable = new Runnable() {

        // Sends rc whether or not the drone is connected, then posts itself again after 50 ms on
        // rcHandler.
        @Override
        public void run() {
                getDrone().sendRC(rc);
            rcHandler.postDelayed(rcRunnable, 50);
            System.out.println("\u8ddf\u968f\u901a\u90531"+rc[1]);
        }
    };

    /**
     * Created anew in each onStart.
     */
    private Handler rcHandler;

    /**
     * Only BROADCAST_GET_VIDEO_STATUS changes state here: it stores the reported resolution,
     * default 0, which later picks the receive width and the snapshot size.
     */
    BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            System.out.println("broadcastreceiver+++");
            if (action.equals("BROADCAST_GET_VIDEO_STATUS"))
            {
            	System.out.println("\u63a5\u53d7\u5230\u89c6\u9891\u5e7f\u64ad");
            	RTSPClient.gl_resolution = intent.getIntExtra("resolution", 0);
            }
        }     
    };

    /**
     * service is static and is set before the heartbeat thread starts, and that thread keeps its
     * own reference to it.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag ends the heartbeat thread's loop.
            isBinded = false;

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            isBinded = true;
            // Stored before getConnectStatus, which captures this service for its thread.
            service = ((MessageService.ServiceBinder) binder).getService();
            ((MessageService) service)
                    .setActivity(ManualCtrlActivity.this);
            
            getConnectStatus();

        }
    };

    private int lasty = 0;
    private int i = 0;

    private View.OnClickListener btnBackListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

/**
 * An inner class so getCount can read the outer flightModes; updateItem keeps that field and the
 * adapter's own list in step with clear and addAll.
 */
public class CtrSpinnerAdapter extends ArrayAdapter<VehicleMode> {

    public CtrSpinnerAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public int getCount() {
        System.out.println("\u83b7\u53d6\u6570\u91cf");
        // 0 until updateItem first assigns flightModes.
        return flightModes != null ? flightModes.size() : 0;
    }

    @Override
    public VehicleMode getItem(int position) {
        System.out.println("getimte");
        return super.getItem(position);
    }

    @Override
    public int getPosition(VehicleMode item) {
        System.out.println("getpositeon");
        return super.getPosition(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        System.out.println("getview");
        final VehicleMode mode = getItem(position);

        // The view comes from the spinner_drop_down layout and is cast to TextView; its text is
        // replaced with the mode's label.
        TextView view = (TextView) super.getView(position, convertView, parent);
        System.out.println("adapter"+mode.getLabel());
        view.setText(mode.getLabel());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        System.out.println("getdrop");
        // The drop-down rows use the same labelled view as the closed spinner.
        return getView(position, convertView, parent);
    }
}

    @Override
    public void onApiConnected() {

    }

    @Override
    public void onApiDisconnected() {

    }

    Runnable recTimeThread = new Runnable() {
        @Override
        public void run() {
            // Post-increment shows the current count before advancing it, so the first tick shows
            // intToTime(0), then 1, and so on, one per second.
            String time = Common.intToTime(secondCount++);
            tvRecTime.setText(time);
            hRecTime.postDelayed(recTimeThread, 1000);
        }
    };
    // Blinks the recording indicator.
    Runnable recFlagThread = new Runnable() {
        @Override
        public void run() {

            if (isFlagShow) {
                // A resource id of 0 clears the background. Alternating every 300 ms gives one
                // full on-off cycle every 600 ms.
                record_flag.setBackgroundResource(0);
            } else {
                record_flag.setBackgroundResource(R.mipmap.time_stamp);
            }
            isFlagShow = !isFlagShow;
            hRecFlag.postDelayed(recFlagThread, 300);
        }
    };
    /**
     * When recording, stops it and resets the timer UI. Otherwise it needs the free size to be at
     * least 50, and it starts a timed recording only when RTSPClient.gl_FFmpeg is 1.
     */
    private View.OnClickListener btnLocateRecSetListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!gl_isStartRtsp) {
                Toast.makeText(ManualCtrlActivity.this,R.string.no_connect_device,Toast.LENGTH_SHORT).show();
                return;
            } 
            if (isRecod) {
                // The stop branch tests this class's gl_FFmpeg, while the start branch below tests
                // RTSPClient's.
                if(gl_FFmpeg == 1)
                    RTSPClient.setGetFrameTag(0);

                isRecod = false;
                recordUtil.stopRecord();
                rl_rec_time.setVisibility(View.INVISIBLE);

                hRecTime.removeCallbacks(recTimeThread);
                hRecFlag.removeCallbacks(recFlagThread);
                secondCount = 0;
                btnLocateRec.setImageResource(R.mipmap.video_off);
                return ;
            }
            
            if (recordUtil.getSDCardFreeSize() < 50)
            {
                Toast.makeText(ManualCtrlActivity.this,R.string.storage_space_less,Toast.LENGTH_SHORT).show();
                return ;
            }
            if(RTSPClient.gl_FFmpeg == 1)
            {
                File sd = Environment.getExternalStorageDirectory();
                String path = sd.getPath()+getSettingPath();
                String recName = "VIDEO_"+ getCurSysDate();

                // Path and name are set before the frame tag turns on, and the name is stamped to
                // the second.
                recordUtil.setRecordPath(path,null);
                recordUtil.setRecordName(recName,null);
                RTSPClient.setGetFrameTag(1);
                rl_rec_time.setVisibility(View.VISIBLE);
                System.out.println("\u51c6\u5907\u5f55\u5236");
                hRecTime.post(recTimeThread);
                hRecFlag.post(recFlagThread);
                btnLocateRec.setImageResource(R.mipmap.video_on);
                isRecod = true;

                recordUtil.setRecordLength(300);

                // onStop resets this back to 0.
                RTSPClient.gl_isStartRecordState = 1;
            }
        }
    };
     
    /**
     * Saves the left texture's current frame as a JPEG under the storage folder, needing a started
     * stream and mounted external storage.
     */
    private View.OnClickListener btnLocateShotSetListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!gl_isStartRtsp)
            {
                Toast.makeText(ManualCtrlActivity.this,R.string.no_connect_device,Toast.LENGTH_SHORT).show();
                return ;
            } 
    
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                File sd = Environment.getExternalStorageDirectory();
                String path = sd.getPath()+getSettingPath();
                String recName = "IMG_"+ getCurSysDate();
                File file = new File(path);
                if(!file.exists())
                {
                    // mkdir creates only the last folder of the path.
                    file.mkdir();
                }
                path = path + "/" + recName + ".jpg" ;

                Bitmap bmp = null;
                // getBitmap scales the texture's content to the requested size, 640x360 or
                // 1280x720 to match the received stream.
                if(RTSPClient.gl_resolution == 0)
                    bmp = mTexture_l.getBitmap(640,360);
                else
                    bmp = mTexture_l.getBitmap(1280,720);

                // try-with-resources closes the stream on every path; the shutter sound plays only
                // after the bitmap has been compressed.
                try (FileOutputStream out = new FileOutputStream(new File(path))) {

                    if(bmp != null)
                    {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        new ShootSoundTask(ManualCtrlActivity.this).execute();
                        out.flush();
                        ActivtyUtil.openToast(ManualCtrlActivity.this, recName + ".jpg");
                    }
                    else
                    {
                        ActivtyUtil.openToast(ManualCtrlActivity.this,"shot failed");
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    ActivtyUtil.openToast(ManualCtrlActivity.this,"shot failed");
                } catch (IOException e) {
                    e.printStackTrace();
                    ActivtyUtil.openToast(ManualCtrlActivity.this,"shot failed");
                }
            }else
            {
                ActivtyUtil.openToast(ManualCtrlActivity.this,"have no SD card, shot failed");
            }
        }
    };

    /**
     * Sets channel 1 to the trim position; the next stick or tilt message overwrites it.
     */
    private MicroTrimView.ICallBack trim1CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int pos) {

            System.out.println("trime1" + pos);
            rc[0] = pos;

        }
    };

    private MicroTrimView.ICallBack trim2CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int pos) {
            System.out.println("trime2" + pos);
            // Stored as given, without the inversion the stick callback applies to this channel.
            rc[1] = pos;
        }
    };

    private MicroTrimView.ICallBack trim4CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int pos) {
            System.out.println("trime3" + pos);
            // Writes index 4, the fifth channel; the stick callback resets it to 2000 on its next
            // message.
            rc[4] = pos;
        }
    };
}
