/*
 * Lists the record videos (.avi and .mp4) that a connected device reports, shows them in a grid
 * with thumbnails, and lets the user download or delete one. onCreate binds MessageService;
 * onServiceConnected creates the DownloadFileUtil and asks for the index file, whose reply arrives
 * as BROADCAST_GET_INDEX_FILE and is parsed by addItem into filesList. addThumbnailItem then
 * queues the visible positions' .jpg thumbnails and starts the background thumbnail download. A
 * user download stops that background work, fetches the video's .jpg (reply tag 2), then the video
 * itself (tag 3), and offers to resume from gl_download_pos on failure. The UI thread and many
 * short worker threads share these fields.
 */
package com.welrodex.air55drone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dash.Const;
import com.valtetor.util.DownloadFileUtil;
import com.valtetor.util.DownloadObject;
import com.welrodex.service.DeviceCommand;
import com.welrodex.service.MessageService;
import com.welrodex.service.MessageToast;
import com.squareup.picasso.Clear;
import com.squareup.picasso.Picasso;
import com.ui.CamAlertDialog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fields below are read and written both by the UI thread (receiver, dialogs, adapter) and by
 * worker threads started in this class, with no locking.
 */
public class FileActivity extends Activity {
	SharedPreferences prefs;
	/**
	 * Seconds that addItem keeps re-requesting the index while the device card is still "reading",
	 * measured from gl_retryTimeStart: 15 * 1000 = 15000 ms.
	 */
	private static final int GET_SD_CARD_RETRY_SECOND = 15;
	GridView mGridView = null;
	SimpleAdapter gridViewAdapter;
	ImageView mImageNoData = null;
	DeviceCommand cmd = new DeviceCommand();
	private LayoutInflater mInflater;
	/**
	 * Each entry has "image" (a drawable id), "text" (the device file name) and "thumbnailFinish"
	 * (Boolean). The list backs gridViewAdapter, is sorted by name in addItem, and its indices are
	 * the grid positions used by addItemInList and the click broadcast.
	 */
	private List<Map<String, Object>> filesList;
	/**
	 * Set from bindService's result in doBind and again on connect; doUnbind checks it so
	 * unbindService runs at most once.
	 */
	private boolean isBinded = false;
	/**
	 * False only between onResume and onPause; read only by the BROADCAST_STREAM_VIDEO branch.
	 */
	private boolean isPause = true;
	/**
	 * Null until onServiceConnected; every use casts it to MessageService.
	 */
	private Service service;
	/**
	 * Resume offset for the video download. It is set from the "pos" extra on a DOWNLOAD_FAIL
	 * reply when non-zero, reset to 0 by downloadFile, and passed to downloadContinueCmd and the
	 * continue dialog.
	 */
	private int gl_download_pos = 0;

	long gl_timeset = 0;
	boolean isFromPreview = false;
	long gl_retry_base_time = 0;
	/**
	 * Number of video entries found by the last addItem pass; UpdateUIDataRunnable compares
	 * gl_download_thumbnail_index against it.
	 */
	int gl_record_file_count = 0;
	int gl_download_thumbnail_index = 0;
	BitmapFactory.Options options;
	private PowerManager.WakeLock mWakeLock;

	DownloadFileUtil downloadFileUtil;
	Handler gl_uiHandler;
	private boolean gl_bGetThumbnail = false;
	/**
	 * Stamped when the first index request is sent in onServiceConnected. The "reading" retries in
	 * addItem do not reset it, so the 15 s window counts from that first request.
	 */
	long gl_retryTimeStart = 0;
	RelativeLayout rl_progress_wait;
	/**
	 * Device name of the video the user chose, set in openSelectDialog. It is cleared after a
	 * successful tag 3 reply or when the continue dialog is cancelled.
	 */
	String gl_currentDownloadFile = "";
	String gl_currentDownloadThumbFile = "";
	boolean gl_isopenRtsp = false;

	/**
	 * Updated by onScroll. addThumbnailItem queues positions first through first + visible - 1.
	 */
	int gl_listFirstVisibleItem = 0, gl_listVisibleItemCount = 0,
			gl_listTotalItemCount = 0;
	/**
	 * Raised in onStart and after a successful delete. The next addThumbnailItem run takes its
	 * first branch and lowers it again.
	 */
	boolean gl_isAdditemByRenewList = false;
	
	Bitmap[] gl_thumbnail;
	ProgressDialog pDialog,pWaitThumDialog;
	ProgressDialog gl_loading_view;
	Handler checkDownloadHandler;
	boolean isRTSPclick = false;
	/**
	 * Record seed from BROADCAST_SEED; the index handler compares it with the stored preference to
	 * decide whether cached thumbnails are stale.
	 */
	int gl_global_seed = 0;

	/**
	 * The lock is created only when none is held, so a second onStart without an onStop does not
	 * stack locks. releaseWakeLock nulls it so the next onStart creates a fresh one.
	 * FULL_WAKE_LOCK keeps the screen on while the activity is started.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK, getClass()
							.getCanonicalName());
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
	 * Before any onScroll arrives, the visible count is preset to 3, so the first addThumbnailItem
	 * pass queues positions 0 to 2. Raising gl_isAdditemByRenewList makes that pass take its renew
	 * branch.
	 */
	@Override
	protected void onStart() {
		gl_listFirstVisibleItem = 0;
		gl_listVisibleItemCount = 3;
		gl_listTotalItemCount = 0;
		super.onStart();
		acquireWakeLock();
		gl_isopenRtsp = false;
		gl_isAdditemByRenewList = true;

		gl_timeset = System.currentTimeMillis();
		gl_retry_base_time = System.currentTimeMillis();
	}

	/**
	 * When bound, tells the device with downloadFileFinish(1, 0) before the activity stops; the
	 * send happens on the UI thread.
	 */
	@Override
	protected void onStop() {
		if (service != null) {
			((MessageService) service).send(cmd.downloadFileFinish(1, 0)
					.toString());
		}
		super.onStop();
		releaseWakeLock();
	}

	/**
	 * setContentView must run before initListView, because that method looks up views by id.
	 * doBind starts the service connection, and loading the data continues in onServiceConnected.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		gl_uiHandler = new Handler();
		setContentView(R.layout.activity_file);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		checkDownloadHandler = new Handler();
		isFromPreview = false;
		mInflater = LayoutInflater.from(this);
		initTitleBar();
		initListView();

		doBind();
		// inSampleSize 2 decodes at half width and height, a quarter of the pixels.
		options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inSampleSize = 2;

		// One receiver object is registered with a separate filter per action. The single
		// unregisterReceiver in onDestroy removes all of these registrations together.
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_GET_INDEX_FILE"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE_FINISH"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_DELETE_FILE"));

		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_STREAM_VIDEO"));

		registerReceiver(receiver, new IntentFilter(
				"broadcast_download_percent"));
		registerReceiver(receiver, new IntentFilter(
				"broadcast_socket_connect"));

		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_SD_CARD_IS_READING"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_SD_CARD_DOES_NOT_EXIST"));

		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_RENEW_LIST"));

		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_SEED"));

		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE_START"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPause = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
	}

	/**
	 * Undoes onCreate and onServiceConnected: the DownloadFileUtil's own receiver, the service
	 * binding, and this activity's receiver.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (downloadFileUtil != null) {
			downloadFileUtil.unRegisterReceiver();
		}
		doUnbind();
		unregisterReceiver(receiver);
	}

	private void initTitleBar() {
	}

	/**
	 * Back with no DownloadFileUtil (service not yet connected) finishes at once. Otherwise it
	 * raises the force-stop flag on a worker thread and polls until the download stops or about 10
	 * s pass, then finishes. Returning true consumes the key so the default back handling does not
	 * close the activity before the wait. Other keys return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			if (downloadFileUtil == null) {
				finish();
				return false;

			} else {
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						if (downloadFileUtil != null) {
							downloadFileUtil.setForceStopFlag(true);
						}
						
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The dialog is created through runOnUiThread, and so are the
								// later dismiss calls. Both are posted from this worker thread, so
								// the show runs before the dismiss.
								pWaitThumDialog = new ProgressDialog(
										FileActivity.this);
								pWaitThumDialog
										.setMessage(getString(R.string.please_wait));
								pWaitThumDialog.show();
							}
						});
						
						// Wait until the thumbnail download has stopped before closing
						boolean isCheckThumbnail = true;
						int whileCount = 0;
						while (isCheckThumbnail) {
							// Both FINISH and NONE count as stopped; any other state keeps the
							// loop polling.
							if (downloadFileUtil.getDownloadState() == DownloadFileUtil.STAE_OF_DONWLOAD_FINISH
									|| downloadFileUtil.getDownloadState() == DownloadFileUtil.STAE_OF_NONE) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										pWaitThumDialog.dismiss();
									}
								});
								Log.d("Robin", "close thumbnail ok finish");
								finish();
								isCheckThumbnail = false;
							} else {
								// After 100 polls of 100 ms (about 10 s), the wait ends and finish()
								// is called whatever the state is.
								if (whileCount == 100) {
									Log.d("Robin", "thumbnail block 10 sec exit");
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											pWaitThumDialog.dismiss();
										}
									});
									finish();
									isCheckThumbnail = false;
								}
								try {
									Thread.sleep(100);
									} catch (InterruptedException e) {
									e.printStackTrace();
									}
								whileCount ++;
							}
						}
					}
				});
				t.start();
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Depth-first delete: a file is removed directly, and a directory's children are removed
	 * before the directory itself. If listFiles returns null the directory is left in place, and a
	 * missing path returns at once.
	 */
	public void deleteAll(File path) {
		if (!path.exists())
			return;
		if (path.isFile()) {
			path.delete();
			return;
		}
		File[] files = path.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				deleteAll(files[i]);
			}

			path.delete();
		}
	}

	/**
	 * Wires the wait overlay, the grid's scroll, click and adapter, and the no-data image.
	 * filesList is created here, so this must run before any broadcast that fills it.
	 */
	private void initListView() {
		rl_progress_wait = (RelativeLayout) findViewById(R.id.rl_progress_wait);
		// Returning true consumes every touch on the overlay, so the grid under it cannot be
		// tapped while it is visible.
		rl_progress_wait.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return true;
			}
		});

		mGridView = (GridView) findViewById(R.id.gridView);

		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView mAbsListView,
					int mScrollState) {

				switch (mScrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

					// Removing the pending callback before posting debounces scrolling: only the
					// last idle state within 500 ms triggers a thumbnail pass. A total of 0 means
					// the grid is empty or no onScroll has arrived yet.
					gl_uiHandler.removeCallbacks(addThumbnailItem);
					if (gl_listTotalItemCount != 0) {
						if (downloadFileUtil != null) {
							// Set true here; addThumbnailItem sets it back to false after it has
							// queued the visible positions.
							downloadFileUtil.setPutThumbnailFlag(true);
							gl_uiHandler
									.postDelayed(addThumbnailItem, 500);
						}
					}
					break;

				default:
					break;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				gl_listFirstVisibleItem = firstVisibleItem;
				gl_listVisibleItemCount = visibleItemCount;
				gl_listTotalItemCount = totalItemCount;
			}
		});

		// The click does not act directly. It broadcasts BROADCAST_DOWNLOAD with the name and
		// position, and this activity's receiver handles that broadcast.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent("BROADCAST_DOWNLOAD");
				intent.putExtra("filename", (String) filesList.get(arg2).get(
						"text"));
				intent.putExtra("position", arg2);
				sendBroadcast(intent);
			}
		});

		mImageNoData = (ImageView) findViewById(R.id.image_no_data);

		filesList = new ArrayList<Map<String, Object>>();

		// getView is overridden, so the "image" and "text" mapping is not used for binding. Each
		// cell's text and thumbnail come from filesList in the code below, and a ViewHolder avoids
		// repeated view lookups on recycled cells.
		gridViewAdapter = new SimpleAdapter(this, filesList,
				R.layout.gridview_item, new String[] { "image", "text" },
				new int[] { R.id.image, R.id.text }) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder mHolder;
				if (convertView == null) {
					convertView = mInflater
							.inflate(R.layout.gridview_item, null);
					mHolder = new ViewHolder();
					mHolder.image = (ImageView) convertView
							.findViewById(R.id.image);
					mHolder.text = (TextView) convertView
							.findViewById(R.id.text);
					convertView.setTag(mHolder);
				} else {
					mHolder = (ViewHolder) convertView.getTag();
				}
				mHolder.text.setText("" + filesList.get(position).get("text"));

				File f;
				// The cached thumbnail path comes from the device name, for example "REC01.mp4" ->
				// Const.download_path + "/tmp/record/REC01.jpg".
				if (((String) filesList.get(position).get("text"))
						.contains(".avi")) {
					f = new File(Const.download_path
							+ "/tmp/record/"
							+ ((String) filesList.get(position)
									.get("text"))
									.replace(".avi", ".jpg"));
				} else if (((String) filesList.get(position).get("text"))
						.contains(".mp4")) {
					f = new File(Const.download_path
							+ "/tmp/record/"
							+ ((String) filesList.get(position)
									.get("text"))
									.replace(".mp4", ".jpg"));
				} else {
					f = new File(Const.download_path
							+ "/tmp/record/"
							+ ((String) filesList.get(position)
									.get("text"))
									.replace(".avi", ".jpg"));
				}

				// The cast and unboxing rely on every entry having this key, which addItem sets to
				// false for each item it adds.
				boolean tmpThumbnailFlag = (Boolean) filesList.get(position)
						.get("thumbnailFinish");

				// Once an item is marked finished, the file is handed straight to Picasso with no
				// further check.
				if (tmpThumbnailFlag) {
					Picasso.with(FileActivity.this).load(f).resize(240, 135)
							.into(mHolder.image);
				} else {
					// Otherwise the whole file is read to check that it is complete. A file
					// shorter than 2 bytes (including an empty one) throws an index exception,
					// which the catch below turns into the default image.
					if (f.exists()) {
						byte[] bytes = new byte[(int) f.length()];
						
						try {
						BufferedInputStream buf = new BufferedInputStream(
								new FileInputStream(f));
						buf.read(bytes, 0, bytes.length);

						buf.close();
						
								// A complete JPEG ends with the EOI marker 0xFF 0xD9
								if (bytes[bytes.length - 2] == (byte) 0xFF
										&& bytes[bytes.length - 1] == (byte) 0xD9) {
									Picasso.with(FileActivity.this).load(f)
											.resize(240, 135).into(mHolder.image);
									
									HashMap<String, Object> tmpHash = (HashMap<String, Object>) filesList
											.get(position);
									// The map is changed in place, so later getView calls for this
									// position skip the read and marker check.
									tmpHash.put("thumbnailFinish", true);							
								} else {
									Picasso.with(FileActivity.this)
											.load(R.drawable.def_photo_img)
											.resize(240, 135).into(mHolder.image);									
								}
						} catch (Exception e) {
							Picasso.with(FileActivity.this)
							.load(R.drawable.def_photo_img).resize(240, 135)
							.into(mHolder.image);	
							
						}
						
					} else {
						Picasso.with(FileActivity.this)
								.load(R.drawable.def_photo_img).resize(240, 135)
								.into(mHolder.image);
					}
				}

				return convertView;
			}

		};

		mGridView.setAdapter(gridViewAdapter);
	}

	/**
	 * Clears the force-stop flag first, because several paths raise it, then runs StartDownload on
	 * its own thread so the caller returns at once.
	 */
	private void startDownloadThumbnail() {
		downloadFileUtil.setForceStopFlag(false);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (downloadFileUtil != null) {
					downloadFileUtil.StartDownload();
				}
			}
		});
		t.start();
	}

	private void openProgressLayout(boolean isOpen, int millisecond) {
		gl_uiHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

			}
		}, millisecond);
	}

	/**
	 * Posts to the UI thread, so worker threads can call it. The null check covers calls made
	 * before initListView has run.
	 */
	private void openProgressLayout(final boolean isOpen) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (rl_progress_wait != null) {
					if (isOpen) {
						rl_progress_wait.setVisibility(View.VISIBLE);
					} else {
						rl_progress_wait.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	/**
	 * onActivityResult compares requestCode with this value. On a match it marks the return from
	 * preview and restarts the device-side download through sendDonwloadFileStart.
	 */
	static final int RTSPCLIENT_ACTIVITY_RESULT_CODE = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RTSPCLIENT_ACTIVITY_RESULT_CODE) {
			
			isFromPreview = true;

			downloadFileUtil.setForceStopFlag(false);
			downloadFileUtil.sendDonwloadFileStart();
		}
	}

	/**
	 * Every action except the percent update first closes pDialog. Branches that need a dialog
	 * open a new one afterwards.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			if (action
					.equals("broadcast_download_percent")) {
				// Drives the horizontal dialog from openDownloadProgressDialog, whose maximum is
				// 100; with no dialog the value is dropped.
				int percent = intent.getIntExtra("percent", 0);
				if (pDialog != null) {
					pDialog.setProgress(percent);
				}
			} else {
				closeProgressDialog();

				if (action.equals("BROADCAST_GET_INDEX_FILE")) {

					// A missing "status" extra defaults to 1, and MessageToast.isCommandSuccess
					// decides the branch.
					int status = intent.getIntExtra("status", 1);
					if (!MessageToast.isCommandSuccess(status)) {

                       openProgressLayout(false);
						MessageToast.show2(FileActivity.this, status, 2000);
					} else {

						// The list is rebuilt from scratch. If the seed from BROADCAST_SEED
						// differs from the stored one, the cached thumbnail folder is wiped before
						// the new seed is stored. Picasso's cache is then cleared so an old image
						// at the same path is not shown again.
						filesList.clear();
						int currentSeed = prefs.getInt("SHARED_PREFERENCE_RECORD_SEED", 0);
						if (gl_global_seed != currentSeed) {
							deleteAll(new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP));
						}
						prefs.edit().putInt("SHARED_PREFERENCE_RECORD_SEED", gl_global_seed).commit();		
						Clear.ClearCache(Picasso.with(FileActivity.this));
						addItem(Const.file_list_path);
						gl_download_thumbnail_index = 0;
					}
				} else if (action.equals("BROADCAST_DOWNLOAD")) {
					// Stops the thumbnail download and shows the overlay. After 700 ms a thread
					// polls every 100 ms until the state is FINISH or NONE; unlike the back-key
					// loop it has no count limit. It then hides the overlay and shows the
					// download/delete choice.
					final String filename = intent.getStringExtra("filename");

					if (downloadFileUtil != null) {
						downloadFileUtil.setForceStopFlag(true);
					}
					openProgressLayout(true);
					gl_uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {

							Thread checkThumbnailThread = new Thread(new Runnable() {

								@Override
								public void run() {
									boolean isThnmbnailDownl = true;
									int retrycount = 0;
									if (downloadFileUtil != null) {
										while (isThnmbnailDownl) {
											if (downloadFileUtil
													.getDownloadState() == DownloadFileUtil.STAE_OF_DONWLOAD_FINISH
													|| downloadFileUtil
															.getDownloadState() == DownloadFileUtil.STAE_OF_NONE) {
												isThnmbnailDownl = false;
												break;

											} else {
												Log.d("robin", "Retry count ="
														+ retrycount);
												try {
													Thread.sleep(100);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												retrycount++;
											}
										}
									}
									 
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											openProgressLayout(false);
											openSelectDialog(
													getString(R.string.select_mode_title),
													getString(R.string.select_mode_message),
													filename);
										}
									});
								}
							});
							checkThumbnailThread.start();
						}
					}, 700);

				} else if (action.equals("BROADCAST_DOWNLOAD_FILE")) {

					int status = intent.getIntExtra("status", 1);
					int tag = intent.getIntExtra("tag", 0);

					// Tag 1 replies are only logged. Tag 2 follows the .jpg request from
					// openSelectDialog, and tag 3 follows the video request from downloadFile or
					// downloadContinueCmd.
					if (tag == 1) {
						Log.d("Robin", "");

					} else {
						if (status != MessageToast.DOWNLOAD_FINISH) {
							if (status == MessageToast.DOWNLOAD_FAIL) {
								// A pos of 0 is ignored, so an earlier non-zero resume offset is
								// kept.
								int pos = intent.getIntExtra("pos", 0);
								if (pos != 0) {
									gl_download_pos = pos;
									Log.d("Robin", "downloadtest 111 fail pos =" + gl_download_pos);
								}
							} else if (!MessageToast.isCommandSuccess(status)) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(FileActivity.this,
												getString(R.string.device_error),
												Toast.LENGTH_SHORT).show();
									}
								});
								// After a device error for a .avi file, records its thumbnail
								// path, for example "A.avi" -> RECORD_FILE_THUMBNAIL + "/A.jpg".
								if (gl_currentDownloadFile.contains("avi")) {
									String tmpName = "";
									if (gl_currentDownloadFile.contains("avi")) {
										tmpName = MessageService.RECORD_FILE_THUMBNAIL+"/"+gl_currentDownloadFile.replace("avi", "jpg");
										gl_currentDownloadThumbFile = tmpName;
									} else if (gl_currentDownloadFile.contains("mp4")) {
										tmpName = MessageService.RECORD_FILE_THUMBNAIL+"/"+gl_currentDownloadFile.replace("mp4", "jpg");
										gl_currentDownloadThumbFile = tmpName;
									}
								}
							}
						}

						if (tag == 2) {
							if (MessageToast.isCommandSuccess(status)) {
								String tmpFileName = "";
								// gl_currentDownloadFile already holds the video name set in
								// openSelectDialog, so tmpFileName is that name. It stays "" when
								// the name has neither extension.
								if(gl_currentDownloadFile.contains("avi")) {
									tmpFileName = gl_currentDownloadFile.replace("jpg", "avi");
								} else if(gl_currentDownloadFile.contains("mp4")) {
									tmpFileName = gl_currentDownloadFile.replace("jpg", "mp4");
								}
								
								Log.d("Robin", "gl_currentDownloadFile 1111 gl_currentDownloadFile=" + gl_currentDownloadFile);
								Log.d("Robin", "gl_currentDownloadFile 1111 tmpFileName=" + tmpFileName);
								downloadFile(tmpFileName);
							} else {
								// The video step is skipped and the background thumbnail download
								// resumes.
								MessageToast.show2(FileActivity.this, MessageToast.DOWNLOAD_FAIL);
								startDownloadThumbnail();
							}
						} else if (tag == 3) {
							if (MessageToast.isCommandSuccess(status)) {	
								gl_currentDownloadFile = "";
								MessageToast.show2(FileActivity.this, MessageToast.DOWNLOAD_FINISH);
								startDownloadThumbnail();
							} else {
								((MessageService) service).send(cmd.downloadFileFinish(1, 3).toString());
								MessageToast.show2(FileActivity.this, MessageToast.DOWNLOAD_FAIL);

							}
						}
					}
				} else if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {
					
					int status = intent.getIntExtra("status", 1);
					int download_method = intent.getIntExtra("download_method", 2);
					int tag = intent.getIntExtra("tag", 0);
					
					if (tag == 3) {
						// download_method defaults to 2, so the continue dialog opens only when
						// the broadcast carries 1.
						if (download_method == 1) {
							openDownloadContinueDialog(
									getString(R.string.download_fail),
									getString(R.string.continue_downloading), gl_currentDownloadFile, gl_download_pos);
						}
					}
					
				} else if (action.equals("BROADCAST_DELETE_FILE")) {
					// On success, the renew flag makes the next thumbnail pass requeue everything.
					// The local list file at Const.PHONE_RECORD_PATH is deleted and the index is
					// requested again on a worker thread; its reply rebuilds the grid through
					// addItem. On failure the thumbnail download simply restarts.
					int status = intent.getIntExtra("status", 1);
					MessageToast.show2(FileActivity.this, status);
					downloadFileUtil.setForceStopFlag(false);
					if (MessageToast.isCommandSuccess(status)) {
						gl_isAdditemByRenewList = true;
						new Thread() {
							public void run() {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										openProgressDialog(
												getString(R.string.get_data),
												getString(R.string.please_wait));
									}
								});
								File f = new File(Const.PHONE_RECORD_PATH);
								if (f.exists()) {
									f.delete();
									                            
									Log.d("Robin", "f.delete()  ");
								}
								((MessageService) service).getList();
								((MessageService) service).setIndexfileTag(MessageService.INDEX_FILE_RECORD);
								boolean ret = ((MessageService) service)
										.send(cmd.GetIndexFile(0).toString());
								if (!ret) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											closeProgressDialog();
										}
									});
								}else {
									 // openProgressLayout posts to the UI thread itself, so it can
									 // be called from this worker thread.
									 openProgressLayout(true);
			                           }
								
							}
						}.start();
						

						
					} else {
						if (downloadFileUtil != null) {
							downloadFileUtil.setForceStopFlag(false);
							downloadFileUtil.StartDownload();
						}
					}
				} else if (action.equals("BROADCAST_STREAM_VIDEO")) {
					if (!isPause) {
						String filename = intent.getStringExtra("filename");
						int live = intent.getIntExtra("live", 1);
						if (live == 0) {
							
						} 
					}
				} else if (action.equals("broadcast_socket_connect")) {

				} else if (action.equals("BROADCAST_RENEW_LIST")) {

					String filename = intent.getStringExtra("filename");
					int position = intent.getIntExtra("position", 0);
 					// Redraws the grid so getView re-checks thumbnail files that have been written
 					// since.
 					gridViewAdapter.notifyDataSetChanged();
				} else if (action
						.equals("BROADCAST_SD_CARD_IS_READING")) {
					closeProgressDialog();
				} else if (action
						.equals("BROADCAST_SD_CARD_DOES_NOT_EXIST")) {
					closeProgressDialog();
				} else if (action
						.equals("BROADCAST_DOWNLOAD_FILE_START")) {
					
					int status = intent.getIntExtra("status", 1);
					int download_method = intent.getIntExtra("download_method", 2);
					int tag = intent.getIntExtra("tag", 0);
					// Handles the device's answer to downloadFileStart(1, 3) from the continue
					// dialog. With restart set and method 1, success opens the progress dialog and
					// resumes from gl_download_pos; failure offers the continue dialog again.
					if (tag == 3) {
						boolean isRestarSocket = intent.getBooleanExtra("restart", false);
						Log.d("Robin", "restart flag 1111=" + isRestarSocket);
						if (MessageToast.isCommandSuccess(status)) {
							if (isRestarSocket) {
								if (download_method == 1) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											closeProgressDialog();
											openDownloadProgressDialog(gl_currentDownloadFile);
										}
									});
									downloadContinueCmd(gl_currentDownloadFile, gl_download_pos);
									((MessageService) service).setDownloadContinueFlag(false);
								}
							}
						} else {
							if (isRestarSocket) {
								if (download_method == 1) {
									
									openDownloadContinueDialog(
											getString(R.string.download_fail),
											getString(R.string.continue_downloading), gl_currentDownloadFile, gl_download_pos);
								}

							}
						}
					}
				} else if (action.equals("BROADCAST_SEED")) {
					// The index handler compares the stored preference with whatever value this
					// holds when that broadcast arrives; it is 0 if no seed broadcast came first.
					gl_global_seed = intent.getIntExtra("seed", 0);
				}
			}
		}
	};

	/**
	 * Set true when the user picks delete, or picks download with enough free space. The dialog's
	 * dismiss listener restarts the thumbnail download only when this is still false.
	 */
	boolean gl_isCancelByOption = false;

	/**
	 * Shows a non-cancellable loading dialog, refreshes the grid and hides the dialog after 1 s.
	 * It reposts itself every 5 s while gl_download_thumbnail_index is below gl_record_file_count.
	 */
	Runnable UpdateUIDataRunnable = new Runnable() {
		@Override
		public void run() {
			gl_loading_view = ProgressDialog.show(FileActivity.this,
					getString(R.string.loading),
					getString(R.string.update_view_please_wait), false, false);
			gl_loading_view.setCancelable(false);
			gl_loading_view.setCanceledOnTouchOutside(false);
			gridViewAdapter.notifyDataSetChanged();
			checkDownloadHandler.postDelayed(UpdateUILoadingOffRunnable, 1000);
			if (gl_download_thumbnail_index < gl_record_file_count) {
				checkDownloadHandler.postDelayed(UpdateUIDataRunnable, 5000);
			}
		}
	};

	Runnable UpdateUILoadingOffRunnable = new Runnable() {
		@Override
		public void run() {
			gl_loading_view.dismiss();
		}
	};

	/**
	 * Runs on a new thread and queues the visible positions from bottom to top, then starts the
	 * download. For example, first = 4 and visible = 6 queues 9, 8, …, 4. Positions past the end
	 * of the list are dropped inside addItemInList. With no DownloadFileUtil it only hides the
	 * overlay.
	 */
	Runnable addThumbnailItem = new Runnable() {
		@Override
		public void run() {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
				
				
				if (downloadFileUtil == null) {
					
					openProgressLayout(false);
				} else  if (gl_isAdditemByRenewList) {
					gl_isAdditemByRenewList = false;
					if (downloadFileUtil != null) {
						downloadFileUtil.setPutThumbnailFlag(true);
						// Only the renew branch resets the download state before queueing, after a
						// new index list or a delete.
						downloadFileUtil.setDownloadState(false);
					}
					int tmpTop = gl_listFirstVisibleItem;
					int tmpBot = gl_listFirstVisibleItem
							+ gl_listVisibleItemCount - 1;
					for (int i = tmpBot; i >= tmpTop; i--) {
						addItemInList(i);
					}
					if (downloadFileUtil != null) {
						downloadFileUtil.setPutThumbnailFlag(false);
						downloadFileUtil.StartDownload();
					}
					openProgressLayout(false);
				} else {
					int tmpTop = gl_listFirstVisibleItem;
					int tmpBot = gl_listFirstVisibleItem
							+ gl_listVisibleItemCount - 1;
					for (int i = tmpBot; i >= tmpTop; i--) {
						if (downloadFileUtil != null) {
							addItemInList(i);
						}
					}
					downloadFileUtil.setPutThumbnailFlag(false);
					downloadFileUtil.StartDownload();
					openProgressLayout(false);
					
				}
			}
			});
			t.start();
		}
	};

	/**
	 * onServiceConnected builds the DownloadFileUtil on the bound service, then sends
	 * GetIndexFile(0) from a worker thread behind a "please wait" dialog. If the send fails, the
	 * dialog closes with a toast; otherwise the reply arrives as BROADCAST_GET_INDEX_FILE.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			isBinded = true;
			service = ((MessageService.ServiceBinder) binder).getService();
			downloadFileUtil = new DownloadFileUtil(
					((MessageService) service), FileActivity.this);
			// RECORD_THUMBNAIL matches the type given to every DownloadObject and to putNodeFile
			// in addItemInList.
			downloadFileUtil.setDownloadThumbnailType(DownloadFileUtil.RECORD_THUMBNAIL);

			Thread t = new Thread() {
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							openProgressDialog(getString(R.string.get_data),
									getString(R.string.please_wait));
						}
					});
					((MessageService) service).getList();
					if (!((MessageService) service).isSocketAlive()) {
						System.out.println("service 不可用");
					}
					((MessageService) service).setIndexfileTag(MessageService.INDEX_FILE_RECORD);
					boolean ret = ((MessageService) service).send(cmd
							.GetIndexFile(0).toString());
					gl_retryTimeStart = System.currentTimeMillis();
					if (!ret) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								closeProgressDialog();
								Toast.makeText(FileActivity.this,
										getString(R.string.get_data_fail),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				};
			};
			t.start();
		}

		public void onServiceDisconnected(ComponentName className) {
		}

	};

	/**
	 * Sends the same video request as downloadFile, but starts at the given offset instead of 0
	 * and passes true to setDownloadFile.
	 */
	public void downloadContinueCmd(final String filename, final int position) {
		((MessageService) service).setDownloadFile(filename, true);
		((MessageService) service).setDownloadFileType(0);
		((MessageService) service).send(cmd.downloadFile(filename, position, 0, 1, 3).toString());
	}
	
	/**
	 * The dialog cannot be cancelled by back or outside touch. OK sends downloadFileStart(1, 3)
	 * with the continue flag raised; the BROADCAST_DOWNLOAD_FILE_START branch then sends the
	 * resume. Cancel lowers that flag, restarts the thumbnail download, asks the service to delete
	 * the record file, and clears both current names.
	 */
	private void openDownloadContinueDialog(String title, String message, final String filename, int position) {
		Log.d("Robin", "filename=" + filename);
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(
				FileActivity.this);
		builder.setTitle(title);
		View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog,
				null);
		TextView text_message = (TextView) choose_view
				.findViewById(R.id.text_message);
		text_message.setText(message);
		builder.setCancelable(false);
		builder.setView(choose_view);
		builder.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Thread t = new Thread() {
							public void run() {
								((MessageService) service).setDownloadFile(filename, true);
								((MessageService) service).setDownloadFileType(0);
								((MessageService) service).setDownloadContinueFlag(true);
								boolean ret = ((MessageService) service)
										.send(cmd.downloadFileStart(1, 3).toString());


								if (!ret) {
									if (!((MessageService) service)
											.isSocketAlive()) {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												closeProgressDialog();
												Toast.makeText(
														FileActivity.this,
														getString(R.string.no_connect_device),
														Toast.LENGTH_SHORT)
														.show();
											}
										});
									} else {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												closeProgressDialog();
												Toast.makeText(
														FileActivity.this,
														getString(R.string.send_command_fail),
														Toast.LENGTH_SHORT)
														.show();
											}
										});
									}
								}

							};
						};
						t.start();

					}
				});
		builder.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						((MessageService) service).setDownloadContinueFlag(false);
						downloadFileUtil.setForceStopFlag(false);
						downloadFileUtil.sendDonwloadFileStart();
						((MessageService) service).deleteRecordFile();
						Log.d("Robin", "testxxxx ="  + gl_currentDownloadFile);
						Log.d("Robin", "testzzzz =" + gl_currentDownloadThumbFile);
						gl_currentDownloadFile = "";
						gl_currentDownloadThumbFile = "";
					}
				});
		
		builder.show().setCanceledOnTouchOutside(false);
		
}	
	
	/**
	 * Deletes the file only when it exists; a directory is not emptied first.
	 */
	private void delFile(String file) {
		File f = new File(file);
		if (f.exists())
			f.delete();
	}

	/**
	 * Swaps any open dialog for the progress dialog, then requests the whole video from offset 0
	 * on a worker thread. gl_download_pos is reset so an old offset is not reused. A failure reply
	 * then arrives as BROADCAST_DOWNLOAD_FILE with tag 3.
	 */
	private void downloadFile(final String filename) {
		Thread t = new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						closeProgressDialog();
						openDownloadProgressDialog(filename);
					}
				});

				((MessageService) service).setDownloadFile(filename, false);
				((MessageService) service).setDownloadFileType(0);
				boolean ret = ((MessageService) service).send(cmd
						.downloadFile(filename, 0, 0, 1, 3).toString());

				gl_download_pos = 0;
				if (!ret) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							closeProgressDialog();
							Toast.makeText(FileActivity.this,
									getString(R.string.send_command_fail),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			};
		};
		t.start();
	}

	/**
	 * Sends the command from a new thread so the caller does not wait on the service's send.
	 */
	private void sendCmdToDevice(final JSONObject obj) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				((MessageService) service).send(obj.toString());
			}
		});
		t.start();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (gl_isopenRtsp) {
			gl_isopenRtsp = false;
		}
	}

	/**
	 * Download needs at least 50 MB free. After 200 ms it stores the video name, derives its .jpg
	 * (for example "REC01.mp4" -> "REC01.jpg") and requests that first with file type 5; the tag 2
	 * reply then starts the video. Delete sends DeleteFile behind a wait dialog, and its reply is
	 * BROADCAST_DELETE_FILE.
	 */
	private void openSelectDialog(String title, String message,
			final String filename) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(
				FileActivity.this);
		builder.setTitle(title);
		gl_isCancelByOption = false;
		View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog,
				null);
		TextView text_message = (TextView) choose_view
				.findViewById(R.id.text_message);
		text_message.setText(message);
		isRTSPclick = false;
		builder.setView(choose_view);
		builder.setPositiveButton(getString(R.string.download),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (getSDCardFreeSize() < 50) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									Toast.makeText(FileActivity.this,
											getString(R.string.less_than_available_space), Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							gl_isCancelByOption = true;
							
							gl_uiHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									String tmpName = "";
									if(filename.contains("avi")) {
										tmpName = filename.replace("avi", "jpg");
									} else if(filename.contains("mp4")) {
										tmpName = filename.replace("mp4", "jpg");
									}
									gl_currentDownloadFile = filename;
									Log.d("Robin", "gl_currentDownloadFile 0000 gl_currentDownloadFile=" + gl_currentDownloadFile);
									final String tmpName2 = tmpName;
									Thread t = new Thread(new Runnable() {
										
										@Override
										public void run() {
									((MessageService) service).setDownloadFile(tmpName2, false);
									((MessageService) service).setDownloadFileType(5);
									((MessageService) service).send(cmd.downloadFile(tmpName2, 0, 4, 1, 2).toString());

									
									}
									});
									t.start();

								}
							}, 200);
						}

					}
				});
		builder.setNegativeButton(getString(R.string.delete),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Thread t = new Thread() {
							public void run() {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										openProgressDialog(
												getString(R.string.get_data),
												getString(R.string.please_wait));
									}
								});

								((MessageService) service).setDownloadFile(
										filename, false);

								boolean ret = ((MessageService) service)
										.send(cmd.DeleteFile(filename, 0)
												.toString());

								if (!ret) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											closeProgressDialog();
											Toast.makeText(
													FileActivity.this,
													getString(R.string.send_command_fail),
													Toast.LENGTH_SHORT).show();
										}
									});
								}

							};
						};
						t.start();
						gl_isCancelByOption = true;

					}
				});
		CamAlertDialog tmpDialog = builder.show();
		// The window size is in pixels (800 by 500) and is applied after show.
		tmpDialog.getWindow().setLayout(800, 500);
		tmpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Reached when the dialog is closed without a choice, or after a download refused
				// for lack of space. The thumbnail download stopped in BROADCAST_DOWNLOAD is
				// restarted in that case.
				if (!gl_isCancelByOption) {
					downloadFileUtil.setForceStopFlag(false);
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							if (downloadFileUtil != null) {
								downloadFileUtil.StartDownload();
							}						}
					});
					t.start();
				}

			}

		});
		tmpDialog.setCanceledOnTouchOutside(true);

	}
	
	/**
	 * Returns free megabytes on external storage, or 0 when it is not mounted, which makes the 50
	 * MB check refuse. The multiply is done in long. For example, 100000 available blocks × 4096
	 * bytes = 409600000 bytes, and 409600000 / 1024 / 1024 = 390.
	 */
	public long getSDCardFreeSize() {
		long l = 0; 
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File pathFile = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(pathFile.getPath());
			long nTotalBlocks = statfs.getBlockCount();
			long nBlocSize = statfs.getBlockSize();
			long nAvailaBlock = statfs.getAvailableBlocks();
			long nFreeBlock = statfs.getFreeBlocks();
			l = nAvailaBlock * nBlocSize / 1024 / 1024;
		}
		return l; 
	}

	/**
	 * Shown by addItem once the 15 s "reading" window has passed. OK closes the activity, and
	 * outside touches do not dismiss it.
	 */
	private void showGetSDCardFailDialog() {
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.sdcard_is_reading));
		dialog.setMessage(getString(R.string.please_try_later));
		dialog.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						FileActivity.this.finish();
					}
				});
		dialog.setIsError(true);
		CamAlertDialog tmpDialog = dialog.show();
		tmpDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * The bar runs from 0 to 100 and is driven by broadcast_download_percent. A null number format
	 * hides the "n/100" text. The dialog is stored in pDialog, so closeProgressDialog also closes
	 * it.
	 */
	private void openDownloadProgressDialog(String filename) {
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(filename + " " + getString(R.string.downloading));
		pDialog.setIndeterminate(false);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setMax(100);
		pDialog.setCancelable(false);

		pDialog.setProgressNumberFormat(null);

		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
	}

	/**
	 * BIND_AUTO_CREATE starts the service if needed. conn receives the binder, and the result is
	 * kept for doUnbind.
	 */
	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		isBinded = bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	private void doUnbind() {
		// Unbinds whenever doBind's bindService took, connected yet or not; a disconnect keeps
		// the binding.
		if (isBinded) {

			unbindService(conn);
			isBinded = false;
		}
	}

	/**
	 * Indeterminate wait dialog. It shares pDialog with the download dialog, so one
	 * closeProgressDialog handles either.
	 */
	private void openProgressDialog(String title, String msg) {
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(title);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}

	/**
	 * Does nothing when no dialog was opened or it is already hidden.
	 */
	private void closeProgressDialog() {
		if (pDialog != null) {
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
		}
	}

	/**
	 * Reads the device's index file one line at a time and uses only the text before the first
	 * comma. It skips "txt" lines, reacts to "error" lines, adds .avi and .mp4 names, and
	 * assembles the record seed from numeric lines. It then sorts the list, updates the empty
	 * state and schedules addThumbnailItem. A missing file only hides the overlay, leaving the
	 * list empty.
	 */
	private void addItem(String path) {
		File file = new File(path);
		if (file.exists()) {

			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				openProgressLayout(false);
				return;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = "";
			int total_count = 0;
			String glbalSeed = "";
			// line starts as "" so the loop is entered. Any exception sets it to null, so the
			// lines after a bad one are dropped.
			while (line != null) {
				try {
					line = reader.readLine();
					if (line != null) {
						String[] result = line.split(",");
						Log.d("Robin", "result name  =" + result[0]);
						if (result[0].contains("txt")) {
						} else if (result[0].contains("error")) {
							if (result[0].contains("exist")) {

								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(
												FileActivity.this,
												getString(R.string.please_input_sdcard),
												Toast.LENGTH_SHORT).show();
									}
								});
							} else if (result[0].contains("reading")) {
								// Card is still being read: retry the index request for a limited time
								if (System.currentTimeMillis()
										- gl_retryTimeStart < (GET_SD_CARD_RETRY_SECOND * 1000)) {
									gl_uiHandler.postDelayed(new Runnable() {

										@Override
										public void run() {
											Thread t = new Thread(new Runnable() {
												@Override
												public void run() {
													((MessageService) service).send(cmd
															.GetIndexFile(0)
															.toString());

												}
											});
											t.start();
										}

									}, 1000);
								} else {
									showGetSDCardFailDialog();
								}
								openProgressLayout(false);
								reader.close();
								return;
							}
						} else if (result[0].contains(".avi") || (result[0].contains(".mp4"))) {
							Map<String, Object> filesMap = new HashMap<String, Object>();
							if ((result[0].contains(".avi"))) {
								filesMap.put("image", R.drawable.def_photo_img);
								filesMap.put("text", result[0]);
								filesMap.put("thumbnailFinish", false);
							} else if (((result[0].contains(".mp4")))){
								filesMap.put("image", R.drawable.def_photo_img);
								filesMap.put("text", result[0]);
								filesMap.put("thumbnailFinish", false);
							}
							filesList.add(filesMap);
							total_count++;

						} else {

							// Numeric lines are pieces of the device's record seed
							try {
								// Integer.valueOf is used as a digit test; a non-numeric line
								// throws and adds nothing to the seed.
								Integer.valueOf(result[0]);
								glbalSeed = glbalSeed + result[0];
							} catch (Exception e) {
							}
							// Once the joined digits exceed 7 characters the seed is compared and
							// stored. For example, lines "1234" then "5678" give "12345678", which
							// is 8 characters and becomes 12345678.
							if (glbalSeed.length() > 7) {
								int deviceCurrentSeed = Integer.valueOf(glbalSeed);
								int currentSeed = prefs.getInt("SHARED_PREFERENCE_RECORD_SEED", 0);
								if (currentSeed != deviceCurrentSeed) {
									deleteAll(new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP));
								}
								Log.d("Robin", "deviceCurrentSeed =" + deviceCurrentSeed);
								prefs.edit().putInt("SHARED_PREFERENCE_RECORD_SEED", deviceCurrentSeed).commit();
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					line = null;
				} catch (Exception e) {
					e.printStackTrace();
					line = null;
				}
			}
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// String.compareTo orders the names by character code, so "REC10.avi" sorts before
			// "REC2.avi". Grid positions refer to this sorted order.
			Collections.sort(filesList,
					new Comparator<Object>() {

						public int compare(Object lhs, Object rhs) {
							String name1 = (String) ((Map<String, Object>) lhs)
									.get("text");
							String name2 = (String) ((Map<String, Object>) rhs)
									.get("text");
							return name1.compareTo(name2);
						}
					});
			gl_record_file_count = total_count;
			if (mImageNoData != null)
				mImageNoData.setVisibility(View.GONE);
			gridViewAdapter.notifyDataSetChanged();
			// With no videos the no-data image is shown and no thumbnail pass is scheduled.
			if (total_count == 0) {
				mImageNoData.setVisibility(View.VISIBLE);

				gridViewAdapter.notifyDataSetChanged();
				openProgressLayout(false);
				return;
			}

			// The thumbnail pass runs from the handler after this method returns.
			gl_uiHandler.postDelayed(addThumbnailItem, 10);
		} else {
			openProgressLayout(false);
			return;
		}

	}

	/**
	 * Holds an ImageView with a grid position, a path, a resource id and an update flag;
	 * clearImageView drops the view reference.
	 */
	class ImageObject {

		private int mResId = 0;
		private int mPosition = 0;
		private String mPath = "";
		private boolean mIsupdate;
		private ImageView iv;

		private ImageObject(ImageView imageview, int pos,
				String path) {
			iv = imageview;
			mIsupdate = false;
			mResId = 0;
			mPosition = pos;
			mPath = path;
		}

		public ImageView getImageView() {
			return iv;
		}

		public boolean isUpdate() {
			return mIsupdate;
		}

		public void setUpdateTag(boolean isUpdate) {
			mIsupdate = isUpdate;
		}

		public void setResId(int resId) {
			mResId = resId;
		}

		public int getResId() {
			return mResId;
		}

		public void setPath(String path) {
			mPath = path;
		}

		public String getPath() {
			return mPath;
		}

		public void clearImageView() {
			iv = null;
		}
	}

	private void addItemInList(int position, int count) {
		if (downloadFileUtil != null) {
		}
	}

	/**
	 * The field is copied to a local first, so the null check and the later calls see the same
	 * instance even if another thread changes the field. The queued object carries the .jpg name
	 * and the grid position, for example "REC01.avi" at 3 becomes "REC01.jpg" at 3. An
	 * out-of-range position throws from filesList.get and is ignored.
	 */
	private void addItemInList(int position) {
		DownloadFileUtil downloadFileUtil = this.downloadFileUtil;
		DownloadObject obj;
		try {
			if (downloadFileUtil != null) {
				String tmpNAme = (String) filesList.get(position).get("text");
				if (tmpNAme != null) {
					if (tmpNAme.contains(".avi")) {
						obj = new DownloadObject(tmpNAme.replace(
								".avi", ".jpg"), DownloadFileUtil.RECORD_THUMBNAIL, position);
					} else if (tmpNAme.contains(".mp4")) {
						obj = new DownloadObject(tmpNAme.replace(
								".mp4", ".jpg"), DownloadFileUtil.RECORD_THUMBNAIL, position);
					} else {
						obj = new DownloadObject(tmpNAme.replace(
								".avi", ".jpg"), DownloadFileUtil.RECORD_THUMBNAIL, position);
					}
					Log.d("Robin", "tmp name= " + obj.getFileName());
					downloadFileUtil.putNodeFile(obj, DownloadFileUtil.RECORD_THUMBNAIL);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Caches the two child views of a grid cell in the cell's tag, so recycled cells skip
	 * findViewById.
	 */
	private class ViewHolder {
		ImageView image;
		TextView text;
	}
}
