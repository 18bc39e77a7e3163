/*
 * Shows the device's live RTSP video on one or two texture views and adds photo capture, local
 * recording, a single/dual view toggle and a drone connection check. onCreate registers
 * broadcasts, binds MessageService and, when the phone is on an AIR55_ Wi-Fi network, opens the
 * stream; onResume then builds the views, and each texture hands its Surface to RTSPClient once it
 * becomes available. Once the service connects, a background thread polls its command socket and
 * sends periodic heartbeats. Static fields (stream-open flag, resolution, service, dual state) are
 * shared by the listeners and survive across instances. onStop tears the stream and decoder down,
 * and onRestart rebuilds them.
 */
package com.welrodex.air55drone;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dash.Const;
import com.android.VideoCodec.RecordUtil;
import com.fh.util.ActivtyUtil;
import com.fh.util.Common;
import com.fh.util.MsgCallback;
import com.welrodex.dialog.RxAlbumDialog;
import com.welrodex.service.DeviceCommand;
import com.welrodex.service.MessageService;
import com.welrodex.widget.DualTextureView;
import com.raltatix.android.client.Drone;
import com.jaldetra.android.DroidPlannerApp;
import com.bravador.Decoder;
import com.bravador.RTSPClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PreviewActivity1 extends Activity implements MsgCallback {

	private static final String TAG = "PreviewActivityTAG" ;// 日志

	private DualTextureView dual;
	RelativeLayout.LayoutParams para2;

	/**
	 * Set when the matching texture becomes available and passed to DrawInit or Draw2Init; onStop
	 * nulls both.
	 */
	private static Surface mSurface_r;
	private static Surface mSurface_l;

	int count_test = 0;
	private static DeviceCommand cmd = new DeviceCommand();
	private TextView tvRecTime;
	private boolean isFill = false;
	private WifiManager wifiManager;
	private RelativeLayout rl_rec_time;
	/**
	 * Volatile because the heartbeat thread reads it as its loop condition while the main thread
	 * writes it on bind, disconnect and unbind.
	 */
	private volatile boolean isBinded = false;
	/**
	 * Elapsed recording seconds shown by recTimeThread; reset to 0 when recording stops.
	 */
	private int secondCount = 0;
	private static final String REC_PATH = "/Air55/";
	private Handler hRecFlag;
	private Handler hRecTime;
	private boolean isRecod;

	DroidPlannerApp dpApp;

	static final String BROADCAST_RETRY = "BROADCAST_RETRY"; //重试
	static final String BROADCAST_STOP_RECEIVE = "BROADCAST_STOP_RECEIVE";

	private ImageView btnLocateRec, btnFullScreen;

	/**
	 * Static, so it is reset in playInit; openRTSP only opens a stream while it is false, and the
	 * shot and record buttons refuse to act while it is false.
	 */
	private static boolean gl_isStartRtsp = false;// 视频是否在播放中
	/**
	 * Selects both the receive width passed to startReceive (640 or 1280) and the bitmap size used
	 * for photos.
	 */
	private static int gl_resolution = 1; // 0: 640x360, 其他: 1280x720
	private ImageView record_flag;
	private boolean isFlagShow;

	private static Decoder vgaDecoder_l;
	private static Decoder vgaDecoder_r;
	private static boolean dualState = false;// 双屏还是单屏
	private String gL_wifiManager_ssid = "";
	/**
	 * Set for the duration of openRTSP so a nested call returns without opening a second stream.
	 */
	private boolean mIsDoRtspFlow = false;
	private static Service service;
	private String strVideoPath = "rtsp://" + Const.DEVICE_ADDRESS + "/media/stream2";
	static RecordUtil recordUtil;

	private LinearLayout toolbar;
	private ImageView vr;
	/**
	 * Read only when recording stops, to decide whether to clear the RTSPClient frame tag.
	 */
	private static int gl_FFmpeg = 1;

	/**
	 * Comes from the launching intent; a missing extra counts as offline.
	 */
	private boolean online;

	static final int JNI_INIT_RETURN_EXTRA_COUNT = 0;
	static final int DUAL_VIEW_ID = 1235;
	private TextureView mTexture_l;
	private TextureView mTexture_r;
	private TextView tvBitRate;
	public static Activity gl_activity;
	/**
	 * Created once per instance; it is never reset to null, so later service connections do not
	 * start a second heartbeat thread.
	 */
	private Thread t_connect;

	/**
	 * requestWindowFeature has to run before setContentView adds content, which is why it precedes
	 * the layout call.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		/**
		 * 隐藏标题栏
		 */
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video);

		DroidPlannerApp.getInstance().addActivity(this);

		dpApp = (DroidPlannerApp) this.getApplication();

		online = getIntent().getBooleanExtra("online", false);

		// Runs once per instance, unlike viewInit, which onResume repeats.
		playInit();
	}

	/**
	 * Runs after both onCreate and onRestart, so views, listeners, handlers and the RTSPClient
	 * object are rebuilt every time the screen returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//设置为全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		viewInit();

		// Fresh handlers on every resume; the record listener removes the timer runnables from
		// whichever handlers are current.
		hRecTime = new Handler();
		hRecFlag = new Handler();

		toggleDroneConnection();

	}

	/**
	 * Only ever starts a connection: offline mode just shows a toast, and an already connected
	 * drone is left alone.
	 */
	public void toggleDroneConnection() {

		final Drone drone =dpApp.getDrone();

		if (!online) {
			Toast.makeText(this, R.string.no_connect_device, Toast.LENGTH_SHORT).show();
		} else {
			if (!drone.isConnected()) {
				dpApp.connectToDrone();
			}
		}

	}

	/**
	 * One receiver object is registered for every action, but onReceive acts only on
	 * BROADCAST_GET_VIDEO_STATUS.
	 */
	public void playInit() {

		/**
		 * 注册广播
		 */
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_STREAM_VIDEO"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_SET_RECORD_STATUS"));
		registerReceiver(receiver, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		registerReceiver(receiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		registerReceiver(receiver, new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_GET_RECORD_STATUS"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_TAKE_PICTURE"));
		registerReceiver(receiver, new IntentFilter(
				"broadcast_socket_connect"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_GET_VIDEO_STATUS"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_FORMATE_SD_CARD"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_SET_SD_FORMAT"));
		registerReceiver(receiver, new IntentFilter(BROADCAST_RETRY));
		registerReceiver(receiver, new IntentFilter(
				BROADCAST_STOP_RECEIVE));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_GET_IQ_VERSION"));

		gl_isStartRtsp = false;
		// Binding is asynchronous, so the service field may still be null when initVideo runs just
		// below.
		doBind();
		RTSPClient.setForceITag(1); // 开始发送I帧
		RTSPClient.setDropFrame(1); // 设置丢帧

		initVideo();

	}

	private void initVideo() {
		RTSPClient.initialDecode(false, 2, 0);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The SSID comes back wrapped in double quotes, so "\"AIR55_X\"" becomes AIR55_X before
		// the prefix check.
		gL_wifiManager_ssid = wifiManager.getConnectionInfo().getSSID().toString().replace("\"", "");
		ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// The stream is opened only when Wi-Fi is connected and the SSID contains AIR55_;
		// otherwise the screen stays blank until a restart.
		if (mWifi.isConnected() && gL_wifiManager_ssid.contains("AIR55_")) {
			System.out.println("ssid" + gL_wifiManager_ssid);
			getIQVersion(0);
		}
	}

	private void getIQVersion(int mode) {

		// With a service present but its socket not alive, reconnect(7) is requested; with no
		// service yet, this step is skipped and the stream is still opened.
		if (!isCmdSocketConnect()) {
			if (service != null)
				((MessageService)service).reconnect(7);
		}

		openRTSP(4);

	}

	private static boolean isCmdSocketConnect() {
		return (service != null) ? ((MessageService)service).isSocketAlive() : false;
	}

	/**
	 * Opens the path, then runs setup; a failed setup is torn down, while a failed open leaves
	 * nothing to undo. The stream flag is set only after both succeed.
	 */
	private void openRTSP(int mode) {
		System.out.println("openrtsp");
		if (!mIsDoRtspFlow)// 防止重入
		{
			mIsDoRtspFlow = true;
			System.out.println("是否startrtsp" + gl_isStartRtsp);
			if (!gl_isStartRtsp
					&& RTSPClient.openWithPath(strVideoPath) == 0) {
				if (RTSPClient.setup() == 0) {
					gl_isStartRtsp = true;
					RTSPClient.setNetworkOption(3, 1);
					System.out.println("openRTsp");
					RTSPClient.setFFmpegDraw(1);
					// Resolution 0 receives at width 640, any other value at 1280.
					if (gl_resolution == 0) {
						System.out.println("开始接受640");
						RTSPClient.startReceive(640, 0);
					} else {
						System.out.println("开始接受1280");
						RTSPClient.startReceive(1280, 0);
					}

				} else {
					RTSPClient.tearDown();
				}
			}
			mIsDoRtspFlow = false;
		}
	}

	/**
	 * isBinded starts as bindService's return value and is set true again once onServiceConnected
	 * runs.
	 */
	private void doBind() {
		Intent intent = new Intent();

		intent.setClass(this, MessageService.class);

		isBinded = bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println("broadcastreceiver+++");

			// A broadcast without the extra yields resolution 0, which switches later streams and
			// photos to 640 width.
			if (action.equals("BROADCAST_GET_VIDEO_STATUS")) {
				System.out.println("接受到视频广播");
				gl_resolution = intent.getIntExtra("resolution", 0);
			}

		}

	};

	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder iservice) {

			PreviewActivity1.this.isBinded = true;

			// Kept in a static field so static helpers such as isCmdSocketConnect can reach it;
			// onDestroy clears it.
			service = ((MessageService.ServiceBinder) iservice).getService();

			((MessageService)service).setActivity(PreviewActivity1.this);

			getConnectStatus();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			PreviewActivity1.this.isBinded = false;

		}

	};

	/**
	 * While the socket is down it polls every 50 ms; while it is up it sleeps 500 ms per tick and
	 * sends a heartbeat when the counter reaches 40, so about one every 20 seconds (40 × 500 ms).
	 * The counter keeps its value across outages.
	 */
	private void getConnectStatus() {
		if (t_connect == null) {
			// The thread keeps the service it started with; onDestroy clears the static field.
			final MessageService s = (MessageService) service;
			t_connect = new Thread() {

				@Override
				public void run() {
					// The loop ends only when isBinded turns false, in doUnbind or
					// onServiceDisconnected; onStop alone leaves it running.
					while (PreviewActivity1.this.isBinded) {
						boolean ret = s.isSocketAlive();
						if (ret == false) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							if (PreviewActivity1.this.count_test == 40) {
								s.send(cmd
										.getHeartBeatByte().toString()); // 心跳
								System.out.println("发送心跳");
								PreviewActivity1.this.count_test = 0;
							}
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							PreviewActivity1.this.count_test++;
						}
					}
				}

			};
			t_connect.start();
		}
	}

	/**
	 * Publishes this instance in the static gl_activity field and makes a new RecordUtil on every
	 * resume.
	 */
	public void viewInit() {

		gl_activity = this;
		recordUtil = new RecordUtil(this);
		// The 50 here matches the free-space threshold the record button checks before starting.
		recordUtil.setRemainingSpace(50); // 设置录像存储空间50mb

		toolbar = (LinearLayout) findViewById(R.id.video_toolbar);

		btnLocateRec = (ImageView) findViewById(R.id.btn_record);
		ImageView btnLocateShot = (ImageView) findViewById(R.id.btnLocateShot);

		ImageView btnSet = (ImageView) findViewById(R.id.btn_setting);
		ImageView btnPhoto = (ImageView) findViewById(R.id.btn_ablum);
		ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
		// vr
		dual = (DualTextureView) findViewById(R.id.surfaceView1);
		rl_rec_time = (RelativeLayout) findViewById(R.id.rl_rec_time);
		tvRecTime = (TextView) findViewById(R.id.tvRecTime);
		record_flag = (ImageView) findViewById(R.id.record_flag);

		tvBitRate = (TextView) findViewById(R.id.tvBitRate);

		rl_rec_time.setVisibility(View.INVISIBLE);

		vr = (ImageView) findViewById(R.id.vr);
		vr.setOnClickListener(btn3DListener);// 设置vr监听事件

		btnLocateRec.setOnClickListener(btnLocateRecSetListener);// 设置录制视频监听事件
		btnLocateShot.setOnClickListener(btnLocateShotSetListener);// 设置照相监听事件

		btnPhoto.setOnClickListener(btnPhotoListener);
		btnSet.setOnClickListener(btnSetSetListener);
		btnBack.setOnClickListener(btnBackListener);

		if (dualState) // 如果是双屏
		{
			dual.setImageSize(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());

		} else {
			dual.setImageSize(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());

		}
		mTexture_l = dual.getViewLeft();
		// onSurfaceTextureDestroyed returns true, so the TextureView releases its SurfaceTexture
		// itself; a new Surface is only made when one becomes available.
		mTexture_l.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
					int width, int height) {
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				return true;
			}

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface,
					int width, int height) {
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
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
					int width, int height) {
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				return true;
			}

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface,
					int width, int height) {
				mSurface_r = new Surface(surface);
				System.out.println("draw init 2++++++");
				RTSPClient.Draw2Init(mSurface_r);
			}
		});

		// Passes whatever surfaces are set at this moment; surfaces that become available later
		// reach the client through DrawInit and Draw2Init in the listeners above.
		new RTSPClient(this, mSurface_r, mSurface_l, recordUtil);

	}

	/**
	 * 屏幕方向改变
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private View.OnClickListener btnSetSetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(PreviewActivity1.this, SetingActivity.class));
		}

	};

	/**
	 * @category 设置 3D 监听事件
	 */
	private View.OnClickListener btn3DListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			dualState = !dualState;

			dual.setDualView(dualState);
			if (dualState) // 如果是双屏
				dual.setImageSize(getWindowManager().getDefaultDisplay()
						.getWidth() / 2, getWindowManager().getDefaultDisplay()
						.getHeight() / 2);
			else {
				dual.setGravity(13);
				dual.setImageSize(getWindowManager().getDefaultDisplay()
						.getWidth(), getWindowManager().getDefaultDisplay()
						.getHeight());
			}
		}
	};

	private View.OnClickListener btnBackListener = new View.OnClickListener() {

		public void onClick(View v) {
			finish();
		}
	};

	public static String getSettingPath() {
		return REC_PATH;
	}

	/**
	 *
	 * @category照相监听事件
	 */
	private View.OnClickListener btnLocateShotSetListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (!gl_isStartRtsp) {
				Toast.makeText(PreviewActivity1.this,R.string.no_connect_device, Toast.LENGTH_SHORT).show();
			} else {

				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					File sd = Environment.getExternalStorageDirectory(); // 获取跟目录
					String path = sd.getPath() + getSettingPath(); // 获取路径
					String fileName = "IMG_" + getCurSysDate();

					File file = new File(path);
					if (!file.exists()) {
						file.mkdir();
					}
					path = path + "/" + fileName + ".jpg";

					Bitmap bmp;
					if (gl_resolution == 0) {
						bmp = mTexture_l.getBitmap(640, 360);
					} else {
						bmp = mTexture_l.getBitmap(1280, 720);
					}

					try (FileOutputStream out = new FileOutputStream(new File(path))) {
						if (bmp != null) {
							bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
							out.flush();
							ActivtyUtil.openToast(PreviewActivity1.this, fileName + ".jpg");
						} else
							ActivtyUtil.openToast(PreviewActivity1.this, "shot failed");

					} catch (FileNotFoundException e) {
						e.printStackTrace();
						ActivtyUtil.openToast(PreviewActivity1.this, "shot failed");
					} catch (IOException e) {
						e.printStackTrace();
						ActivtyUtil.openToast(PreviewActivity1.this, "shot failed");
					}
				} else {
					ActivtyUtil.openToast(PreviewActivity1.this, "have no SD card, shot failed");
				}
			}

		}
	};

	/**
	 * Pattern yyyyMMdd_HHmmss, so names have one-second resolution.
	 */
	public String getCurSysDate() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String date = sDateFormat.format(new Date());

		return date;
	}

	/**
	 *
	 * @category 录制视频监听事件
	 */
	private View.OnClickListener btnLocateRecSetListener = new View.OnClickListener() {

		public void onClick(View v) {

			if (!gl_isStartRtsp) {
				Toast.makeText(PreviewActivity1.this,R.string.no_connect_device, Toast.LENGTH_SHORT).show();
				return;
			}

			if (isRecod) {
				if (gl_FFmpeg == 1) {
					System.out.println("设置ffmpeg");
					RTSPClient.setGetFrameTag(0);
				}
				isRecod = false;
				System.out.println("stop ff");

				recordUtil.stopRecord();
				rl_rec_time.setVisibility(View.INVISIBLE);
				hRecTime.removeCallbacks(recTimeThread);
				hRecFlag.removeCallbacks(recFlagThread);
				secondCount = 0;
				btnLocateRec.setImageResource(R.mipmap.recording_btn);
			} else {
				if (recordUtil.getSDCardFreeSize() < 50) {
					Toast.makeText(PreviewActivity1.this, R.string.storage_space_less,Toast.LENGTH_SHORT).show();
					return;
				}

				System.out.println("start0" + RTSPClient.gl_FFmpeg);
				if (RTSPClient.gl_FFmpeg == 1) {
					System.out.println("start1");
					isRecod = true;
					File sd = Environment.getExternalStorageDirectory(); // 获取跟目录
					String path = sd.getPath() + getSettingPath(); // 获取路径
					String fileName = "VIDEO_" + getCurSysDate(); // 文件名
					recordUtil.setRecordPath(path, null); // 设置录像路径
					recordUtil.setRecordName(fileName, null); // 名字

					// Frame tag 1 starts feeding frames to the recorder; the stop branch sets it
					// back to 0.
					RTSPClient.setGetFrameTag(1); // 设置录像

					rl_rec_time.setVisibility(View.VISIBLE);
					hRecTime.post(recTimeThread);
					hRecFlag.post(recFlagThread);
					btnLocateRec.setImageResource(R.mipmap.record_btn_press);
					// Segment length of 300, applied after the path and name are set.
					recordUtil.setRecordLength(300); // 每段视频的长度
					RTSPClient.gl_isStartRecordState = 1;
				}

			}

		}
	};

	/**
	 * Shows the current count and then increments it, so the display starts at 0 and advances by
	 * one each second until removeCallbacks stops the self-posting.
	 */
	Runnable recTimeThread = new Runnable() {
		public void run() {
			String hms = Common.intToTime(secondCount++);
			tvRecTime.setText(hms);
			hRecTime.postDelayed(recTimeThread, 1000);
		}
	};
	/**
	 * Alternates the flag background every 300 ms, giving a blink with a 600 ms period.
	 */
	Runnable recFlagThread = new Runnable() {
		public void run() {
			if (isFlagShow) {
				record_flag.setBackgroundResource(0);
			} else {
				record_flag.setBackgroundResource(R.mipmap.time_stamp);
			}
			isFlagShow = !isFlagShow;
			hRecFlag.postDelayed(recFlagThread, 300);
		}
	};

	private View.OnClickListener btnPhotoListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			RxAlbumDialog dialog = new RxAlbumDialog(PreviewActivity1.this);
			dialog.show();
		}
	};

	public Drone getDrone() {
		return ((DroidPlannerApp) this.getApplication()).getDrone();
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("pre onpause");
	}

	/**
	 * Order matters: recording is stopped first through the button listener so the UI and timers
	 * reset, then receiving stops before tearDown, with a 200 ms wait before the decoder and both
	 * draw targets are freed. The service's socket is closed, but the binding stays until
	 * onDestroy.
	 */
	@Override
	public void onStop() {
		Log.i(TAG, "onStop()");

		super.onStop();

		System.out.println("previe onstop");

		// The listener only stops a recording while isRecod is true; stopRecord below is called
		// again either way.
		if (isRecod)
			btnLocateRecSetListener.onClick(btnLocateRec);
		recordUtil.stopRecord();

		RTSPClient.stopRecv();
		RTSPClient.tearDown();
		gl_isStartRtsp = false;

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		RTSPClient.codecDeAlloc2(); // 释放解码器
		RTSPClient.DrawDestroy();

		System.out.println("pre onstop mid");

		RTSPClient.Draw2Destroy();

		if (vgaDecoder_l != null) {
			vgaDecoder_l.stopRunning();
			vgaDecoder_l = null;
		}

		if (vgaDecoder_r != null) {
			vgaDecoder_r.stopRunning();
			vgaDecoder_r = null;
		}

		System.out.println("before gc");
		mSurface_l = null;
		mSurface_r = null;
		System.gc();

		System.out.println("after gc ");

		System.out.println("after 解绑");

		if (service != null) {
			((MessageService)service).close();
			System.out.println("关闭service");
		}

		System.out.println("pre onstop stop");

	}

	/**
	 * Unbinding here also ends the heartbeat loop; the static service is cleared so a later
	 * instance cannot reach this one's service.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.i(TAG, "onDestroy()");

		if (receiver != null)
			unregisterReceiver(receiver);

		System.out.println("执行preview de onedstroy");
		doUnbind();
		service = null;
		RTSPClient.gl_activity = null;

	}

	/**
	 * The guard avoids calling unbindService on a connection that is no longer bound, which the
	 * platform rejects with an IllegalArgumentException.
	 */
	private void doUnbind() {
		if (isBinded) {
			unbindService(conn);
			System.out.println("解除绑定");
			isBinded = false;
		}
	}

	@Override
	public void onCallback(Message msg) {

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	// onStop closed the stream, the decoder, the draw targets and the command socket; coming back
	// opens them again.
	@Override
	protected void onRestart() {
		super.onRestart();
		// Because onStop cleared gl_isStartRtsp, openRTSP can proceed again here, but only when
		// the AIR55_ Wi-Fi check passes; the service is still set at this point, so a socket that
		// is not alive triggers reconnect(7).
		initVideo();
		// A texture kept through the stop does not report itself available again.
		if (mTexture_l.isAvailable())
			RTSPClient.DrawInit(mSurface_l = new Surface(mTexture_l.getSurfaceTexture()));
		if (mTexture_r.isAvailable())
			RTSPClient.Draw2Init(mSurface_r = new Surface(mTexture_r.getSurfaceTexture()));
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

}
