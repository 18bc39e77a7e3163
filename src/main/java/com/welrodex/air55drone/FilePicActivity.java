/*
 * Lists the pictures named in a device's picture index as a grid, fetches thumbnails for the rows
 * on screen, and lets the user download, delete or view a full picture. When the bind to
 * MessageService connects, a DownloadFileUtil is created and an index request is sent. The reply
 * arrives as BROADCAST_GET_INDEX_FILE, whose handler parses the index file into filesList through
 * addItem and then schedules addThumbnailItem, which queues the visible rows' thumbnails and
 * starts the download. Grid clicks, the option dialog and the picture viewer reach the one
 * receiver through broadcasts that this activity sends to itself. The click and viewer paths raise
 * the downloader's force-stop flag before a full-file command, and the replies or dialog
 * dismissals clear it and call StartDownload again. Shared state lives in fields: the scroll
 * window, gl_tmpImgPosition, total_count and the renew flag that makes the next thumbnail pass
 * reset the downloader.
 */
package com.welrodex.air55drone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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

public class FilePicActivity extends Activity {
	private int ACTIVITY_REMAIN_TIME = 1000;
	GridView mGridView = null;
	ImageView mImageNoData = null;
	ImageView pic;
	DownloadFileUtil downloadFileUtil;
	Handler gl_uiHandler, gl_Handler;
	/**
	 * Index into filesList of the picture the viewer shows; the arrow buttons step it, and the
	 * show-picture broadcast carries it as "position".
	 */
	int gl_tmpImgPosition = 0;
	RelativeLayout ll_dialog_progress;
	ImageView img_right;
	ImageView img_left;
	TextView tv_filename;
	TextView title_text;

	private LayoutInflater mInflater;
	RelativeLayout rl_progress_wait;
	private List<Map<String, Object>> filesList;
	SimpleAdapter gridViewAdapter;
	private Service service;
	DeviceCommand cmd = new DeviceCommand();
	private boolean isBinded = false;
	ProgressDialog pDialog, pWaitThumDialog;

	/**
	 * Copied from total_count at the end of each addItem run.
	 */
	int gl_record_file_count = 0;
	int gl_download_thumbnail_index = 0;

	Dialog dialogPic;

	SharedPreferences prefs;
	private PowerManager.WakeLock mWakeLock;

	
	/**
	 * Time of the first index request, set in onServiceConnected; addItem retries "reading"
	 * replies only while less than 15000 ms have passed since it.
	 */
	long gl_retryTimeStart = 0;
	/**
	 * Grid scroll window written by onScroll and read by addThumbnailItem to decide which rows get
	 * thumbnails.
	 */
	int gl_listFirstVisibleItem = 0;
	int gl_listVisibleItemCount = 0; 
	int gl_listTotalItemCount = 0;
	
	private boolean gL_getThumbnail = false;
	/**
	 * False while the option dialog is open; a Download or Delete button sets it true, so the
	 * dismiss listener restarts thumbnails only when the dialog closed without a choice.
	 */
	boolean gl_isCancelbyOption = false;
	
	/**
	 * When true, the next addThumbnailItem pass clears it and resets the downloader with
	 * setDownloadState(false) before queuing; onStart and a successful delete set it.
	 */
	boolean gl_isAdditemByRenewList = false;
	
	private long gl_remainTime = 0;
	/**
	 * Takes a full wake lock while the activity is started; the null check stops a second onStart
	 * from acquiring another lock, and releaseWakeLock nulls the field so the next start creates a
	 * fresh one.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager
					.newWakeLock(PowerManager.FULL_WAKE_LOCK, this
							.getClass().getCanonicalName());
			mWakeLock.acquire();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		gl_remainTime = System.currentTimeMillis();
	}

	/**
	 * Releases only a lock that is still held, then drops it so acquireWakeLock builds a new one.
	 */
	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	@Override
	protected void onStart() {
		// Seeds the window as rows 0 to 2 so a thumbnail pass that runs before onScroll reports
		// real values still covers the first rows.
		gl_listFirstVisibleItem = 0;
		gl_listVisibleItemCount = 3;
		gl_listTotalItemCount = 0;
		super.onStart();
		// Marks the first thumbnail pass after each start as a renew pass.
		gL_getThumbnail = true;
		gl_isAdditemByRenewList = true;
		acquireWakeLock();
	}

	/**
	 * Sends the download-finish command built by DeviceCommand through the bound service each time
	 * the activity stops, before the wake lock is released.
	 */
	@Override
	protected void onStop() {
		((MessageService) service).send(cmd.downloadFileFinish(1, 0)
				.toString());
		super.onStop();
		releaseWakeLock();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_file);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Stays null until onServiceConnected; onKeyDown, the scroll listener and addThumbnailItem
		// test it to know whether a downloader exists.
		downloadFileUtil = null;
		// Both handlers run on the main thread; gl_Handler carries addThumbnailItem and the
		// delayed viewer steps, so removeCallbacks can cancel a pending pass, while gl_uiHandler
		// carries index retries.
		gl_uiHandler = new Handler();
		gl_Handler = new Handler();
		mInflater = LayoutInflater.from(this);
		initTitleBar();

		initListView();
		// Binding is asynchronous; the index request is sent only from onServiceConnected.
		doBind();
		// The same receiver gets one filter per action, and the single unregisterReceiver in
		// onDestroy removes them together; broadcasts this activity sends to itself, such as
		// BROADCAST_DOWNLOAD and BROADCAST_OPEN_LOCAL_FILE, come back through it.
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
				"BROADCAST_GET_INDEX_FILE_FILE_FAIL"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD_SHOW_PICTURE"));
		registerReceiver(receiver, new IntentFilter(
				"BROADCAST_OPEN_LOCAL_FILE"));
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

	/**
	 * Deletes depth first, so each directory is removed after its contents; a directory whose
	 * listFiles returns null is left in place, and a missing path does nothing.
	 */
	public void deleteAll(File path) {
		if (path.exists()) {
			if (path.isFile()) {
				path.delete();
			} else {
				File[] files = path.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						deleteAll(files[i]);
					}
					path.delete();
				}
			}
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds before unregistering, after the activity has been destroyed.
		doUnbind();
		unregisterReceiver(receiver);

	}

	/**
	 * Back with no downloader simply finishes; otherwise it returns true at once and a worker
	 * thread stops the thumbnail download, shows a wait dialog and finishes when the download
	 * stops or the wait runs out. Every other key returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (downloadFileUtil == null) {

				finish();
			} else {
				// The polling runs off the UI thread so the 100 ms sleeps do not freeze the
				// screen; UI changes are posted back with runOnUiThread.
				final Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						if (downloadFileUtil != null) {
							downloadFileUtil.setForceStopFlag(true);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pWaitThumDialog = new ProgressDialog(
										FilePicActivity.this);
								pWaitThumDialog
										.setMessage(getString(R.string.please_wait));
								pWaitThumDialog.show();

							}
						});

						// Wait up to about 10 seconds for the thumbnail download to stop
						for (int i = 0; i <= 100; i++) {
							// Either the finished state or the idle state counts as stopped.
							if (downloadFileUtil.getDownloadState() == DownloadFileUtil.STAE_OF_DONWLOAD_FINISH
									|| downloadFileUtil.getDownloadState() == DownloadFileUtil.STAE_OF_NONE) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										pWaitThumDialog.dismiss();
									}
								});
								Log.d("Allen", "close thumbnail ok finish");
								if (downloadFileUtil != null) {
									downloadFileUtil.unRegisterReceiver();
									downloadFileUtil = null;
								}
								finish();
								return;
							}
							// Reached after 100 sleeps of 100 ms, so the screen closes even if the
							// downloader never reports a stop.
							if (i == 100) {
								Log.d("Allen", "thumbnail block 10 sec exit");
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										pWaitThumDialog.dismiss();
									}
								});
								if (downloadFileUtil != null) {
									downloadFileUtil.unRegisterReceiver();
									downloadFileUtil = null;
								}
								finish();
								return;
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

					}
				});
				t.start();
				return true;
			}
		}
		return false;
	}

	/*
	 * Title Bar
	 */
	private void initTitleBar() {
		// Overlay shown while a thumbnail pass, a full download or a list refresh is pending; many
		// paths hide it again with GONE.
		rl_progress_wait = (RelativeLayout) findViewById(R.id.rl_progress_wait);
		title_text = (TextView) findViewById(R.id.title);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/*
	 * List View
	 */
	private void initListView() {
		// Wires the grid's scroll, click and adapter handling; the adapter is backed directly by
		// filesList, so a grid position is an index into that list.
		mGridView = (GridView) findViewById(R.id.gridView);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				switch (scrollState) {

				// Each idle state cancels any pending pass and schedules a new one 500 ms later,
				// so only the position where scrolling rests queues thumbnails; the raised
				// put-thumbnail flag is lowered again by addThumbnailItem before StartDownload.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					gl_Handler.removeCallbacks(addThumbnailItem);
					

					// A total of 0 means the grid is empty or has not reported a scroll yet, so no
					// pass is scheduled.
					if (gl_listTotalItemCount != 0) {
						if (downloadFileUtil != null) {
							downloadFileUtil.setPutThumbnailFlag(true);
							gl_Handler.postDelayed(addThumbnailItem, 500);
							
						}
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

					break;

				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Only records the window; this callback fires continuously while scrolling, so
				// the work waits for the idle state.
				gl_listFirstVisibleItem = firstVisibleItem;
				gl_listVisibleItemCount = visibleItemCount;
				gl_listTotalItemCount = totalItemCount;
	
			}
		});

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The click goes through the receiver so the thumbnail download is stopped before
				// the option dialog opens.
				Intent intent = new Intent("BROADCAST_DOWNLOAD");
				intent.putExtra("filename",
						(String) filesList.get(position).get("text"));
				intent.putExtra("position", position);
				sendBroadcast(intent);
			}
		});
		mImageNoData = (ImageView) findViewById(R.id.image_no_data);
		filesList = new ArrayList<Map<String, Object>>();
		// getView binds each cell itself, so the "image" key in the from/to mapping is not what
		// decides the picture shown.
		gridViewAdapter = new SimpleAdapter(this, filesList,
				R.layout.gridview_item, new String[] { "image", "text" },
				new int[] { R.id.image, R.id.text }) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final ViewHolder mHolder;

				// Reuses the recycled cell and its cached child views when the grid hands one
				// back.
				if (convertView == null) {
					convertView = FilePicActivity.this.mInflater.inflate(R.layout.gridview_item,
							null);
					mHolder = new ViewHolder();
					mHolder.image = (ImageView) convertView
							.findViewById(R.id.image);
					mHolder.text = (TextView) convertView
							.findViewById(R.id.text);

					convertView.setTag(mHolder);
				} else {
					mHolder = (ViewHolder) convertView.getTag();
				}

				mHolder.text.setText(filesList.get(position).get("text") + "");

				// The thumbnail is looked for under the download path's tmp/pic folder, named
				// exactly like the picture in the index.
				File f = new File(Const.download_path + "/tmp/pic/"
						+ filesList.get(position).get("text"));

				// Once a row is marked finished, Picasso loads the file directly without reading
				// it again.
				boolean tmpThumbnailFlag = (Boolean) (filesList.get(position)
						.get("thumbnailFinish"));
				if (tmpThumbnailFlag) {
					Picasso.with(FilePicActivity.this).load(f).resize(240, 135)
							.into(mHolder.image);
				} else {
					// Otherwise the whole file is read to check its last two bytes; a 0- or 1-byte
					// file makes bytes.length - 2 negative, the index throws, and the catch shows
					// the default image.
					if (f.exists()) {
						byte[] bytes = new byte[(int) f.length()];
						BufferedInputStream buf;
						try {
							buf = new BufferedInputStream(new FileInputStream(f));

							buf.read(bytes, 0, bytes.length);
							buf.close();

							// A complete JPEG ends with the EOI marker 0xFF 0xD9
							if (bytes[bytes.length - 2] == (byte) 0xFF
									&& bytes[bytes.length - 1] == (byte) 0xD9) {
								Picasso.with(FilePicActivity.this).load(f).resize(240, 135)
								.into(mHolder.image);
								// Marks the row finished so later getView calls skip the byte
								// check; the cast holds because addItem stores HashMap rows.
								HashMap<String, Object> tmpHash = (HashMap<String, Object>) filesList
										.get(position);
								tmpHash.put("thumbnailFinish", true);

							} else {
								Picasso.with(FilePicActivity.this)
										.load(R.drawable.def_photo_img)
										.resize(240, 135).into(mHolder.image);
							}

						} catch (Exception e) {
							Picasso.with(FilePicActivity.this)
									.load(R.drawable.def_photo_img)
									.resize(240, 135).into(mHolder.image);
						}

						

					} else {
						Picasso.with(FilePicActivity.this)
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
	 * Decodes the file at path into a Bitmap; a missing file or an IOException gives null, and a
	 * stream BitmapFactory cannot decode also gives null.
	 */
	private Bitmap getBitmapFromFile(String path) {
		Bitmap cameraBitmap = null;
		File cameraFile = new File(path);

		if (cameraFile.exists()) {
			BitmapFactory.Options options = null;
			try {
				options = new BitmapFactory.Options();
				// Purgeable decoding lets the platform reclaim the pixel memory of the large
				// picture shown in the viewer.
				options.inPurgeable = true;
				FileInputStream in = new FileInputStream(cameraFile.getAbsolutePath());
				cameraBitmap = BitmapFactory.decodeStream(in, null, options);
				in.close();
			} catch (IOException e) {
				cameraBitmap = null;
				e.printStackTrace();
			}
		}
		return cameraBitmap;
	}

	/**
	 * Runs on gl_Handler but does its queuing on a new thread; rows are queued from the bottom of
	 * the window up, so with first visible 4 and 6 visible rows it calls addItemInList for 9, 8,
	 * 7, 6, 5 and 4.
	 */
	Runnable addThumbnailItem = new Runnable(){
		@Override
		public void run() {
			Thread t = new Thread(new Runnable(){
				@Override
				public void run() {

					// Without a downloader there is nothing to queue, so only the overlay is
					// hidden.
					if (downloadFileUtil == null) {
		
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if (rl_progress_wait != null) {
									rl_progress_wait.setVisibility(View.GONE);
								}
							
							}
							
						});
						return;
					}
		
					// A renew pass runs once per flag set and returns early, so the plain pass
					// below does not also run.
					if (gl_isAdditemByRenewList) {
						gl_isAdditemByRenewList = false;
						
						if (downloadFileUtil != null) {
							downloadFileUtil.setPutThumbnailFlag(true);
							// The downloader is reset before the new list's rows are queued.
							downloadFileUtil.setDownloadState(false);
							
						}

						// With the onStart window of 0 and 3 and a two-item list, i = 2 fails
						// inside addItemInList and is skipped, so rows 1 and 0 are queued.
						int tmpTop1 = gl_listFirstVisibleItem;
						int tmpBot1 = gl_listFirstVisibleItem + gl_listVisibleItemCount
								- 1;
						 

						for (int i = tmpBot1; i >= tmpTop1; i--) {
							addItemInList(i);
						}
						
						// The flag is lowered before StartDownload, matching the raise made before
						// queuing.
						if (downloadFileUtil != null) {
							downloadFileUtil.setPutThumbnailFlag(false);
							Log.d("Allen", "StartDownload 000fff");
							downloadFileUtil.StartDownload();
						}
						
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if (rl_progress_wait != null) {
									rl_progress_wait.setVisibility(View.GONE);
								}
							
							}
							
						});
						return;
					}
					
					// Plain pass: same queue order, but the downloader state is left as it is.
					int tmpTop = gl_listFirstVisibleItem;
					int tmpBot = gl_listFirstVisibleItem + gl_listVisibleItemCount - 1;
		
					for (int i = tmpBot; i >= tmpTop; i--) {
						if (downloadFileUtil != null) {
							addItemInList(i);
						}
					}
		 
		 
					downloadFileUtil.setPutThumbnailFlag(false);
					downloadFileUtil.StartDownload();
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if (rl_progress_wait != null) {
								rl_progress_wait.setVisibility(View.GONE);
							}
						
						}
						
					});
				}
				
			});
			t.start();
		}
		
	};
	private void addItemInList(int position, int itemCount) {
		if (downloadFileUtil != null) {
		}
	}
	/**
	 * Queues one thumbnail request carrying the row's file name, the picture-thumbnail type and
	 * the row position; any exception, such as a position past the end of filesList, is swallowed
	 * and the row is skipped.
	 */
	private void addItemInList(int position) {
		if (downloadFileUtil != null) {
			try {
			
				String tmpNAme = (String) filesList.get(position).get(
						"text");
				if (tmpNAme != null) {
					DownloadObject obj = new DownloadObject(tmpNAme,
							DownloadFileUtil.PIC_THUMBNAIL, position);
					downloadFileUtil.putNodeFile(obj,
							DownloadFileUtil.PIC_THUMBNAIL);
				}
				
				
			} catch (Exception e) {

			}

		}
	}

	/*
	 * Check file existence
	 */
	private boolean isFileExist(String path) {
		// A local copy smaller than 1024 bytes counts as absent, so a 500-byte file makes the
		// viewer send a fresh download command instead of opening it.
		File mFilePath = new File(path);

		return (mFilePath.exists()) && (mFilePath.length() >= 1024);
	}

	/*
	 * Dialog
	 */
	private void openSelectDialog(String title, String message,
			final String filename, final int position) {
		// Offers Download and Delete for one file; each button sends its command on a worker
		// thread, and the reply comes back as BROADCAST_DOWNLOAD_FILE or BROADCAST_DELETE_FILE.
		gl_isCancelbyOption = false;
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
		dialog.setTitle(title);

		View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog,
				null);

		TextView text_message = (TextView) choose_view
				.findViewById(R.id.text_message);
		text_message.setText(message);
		dialog.setView(choose_view);

		// Download: the service is told the file name and download type 2 before the command is
		// sent; a failed send closes the progress dialog and shows a toast.
		dialog.setPositiveButton(getString(R.string.download),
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
								((MessageService) service).setDownloadFileType(2);
								boolean ret = ((MessageService) service)
										.send(cmd.downloadFile(filename, 0, 2,
												1, 2).toString());
								if (!ret) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											closeProgressDialog();
											Toast.makeText(
													FilePicActivity.this,
													getString(R.string.send_command_fail),
													Toast.LENGTH_SHORT).show();

										}
									});
								}
							}
						};
						t.start();
						// Keeps the dismiss listener from restarting thumbnails; the download
						// reply with tag 2 restarts them instead.
						gl_isCancelbyOption = true;
					}
				});
		// Delete: the reply handler refreshes the index on success and restarts thumbnails
		// otherwise.
		dialog.setNegativeButton(getString(R.string.delete),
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
										.send(cmd.DeleteFile(filename, 2)
												.toString());

								if (!ret) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											closeProgressDialog();
											Toast.makeText(
													FilePicActivity.this,
													getString(R.string.send_command_fail),
													Toast.LENGTH_SHORT).show();

										}
									});
								}
							}
						};
						t.start();
						gl_isCancelbyOption = true;
					}
				});
		final CamAlertDialog tmpDialog = dialog.show();
		// Fixed 800 by 500 pixel window regardless of screen size.
		tmpDialog.getWindow().setLayout(800, 500);
		tmpDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						
						// Dismissed without a choice: the stop flag is cleared and the thumbnail
						// download resumes on a worker thread.
						if (!gl_isCancelbyOption) {
							downloadFileUtil.setForceStopFlag(false);
							Thread t = new Thread(new Runnable(){
								@Override
								public void run() {
									if (downloadFileUtil != null) {
										downloadFileUtil.StartDownload();
									}
								}
								
							});
							t.start();
						}

					}
				});
		tmpDialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * Number of .jpg rows from the last addItem run; checkImgSwitchButton treats total_count - 1
	 * as the last index.
	 */
	int total_count = 0;

	/*
	 * Service
	 */
	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		// isBinded records whether bindService started the bind, and doUnbind unbinds only then.
		isBinded = bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	private void doUnbind() {
		if (isBinded) {
			unbindService(conn);
			isBinded = false;
		}
	}

	/**
	 * Each call creates a new dialog and stores it in pDialog, which closeProgressDialog
	 * dismisses; the receiver closes it at the top of every broadcast.
	 */
	private void openProgressDialog(String title, String msg) {
		pDialog = new ProgressDialog(FilePicActivity.this);
		pDialog.setTitle(title);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}

	private void closeProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	/**
	 * Builds and shows the viewer only when it is not already on screen; an open viewer is reused
	 * and just gets a new picture.
	 */
	private void openDialog() {
		if (dialogPic == null || !dialogPic.isShowing()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			View convertView1 = LayoutInflater.from(this).inflate(
					R.layout.dialog_motion_img, null);

			tv_filename = (TextView) convertView1.findViewById(R.id.tv_filename);
			pic = (ImageView) convertView1.findViewById(R.id.motion_img);

			img_right = (ImageView) convertView1.findViewById(R.id.img_right);
			ll_dialog_progress = (RelativeLayout) convertView1
					.findViewById(R.id.ll_progress);

			// The progress overlay consumes every touch so the image under it does not react while
			// a picture loads.
			ll_dialog_progress.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

			img_right.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ll_dialog_progress.setVisibility(View.VISIBLE);
					// Steps to the next row and asks the receiver to show it; checkImgSwitchButton
					// hides this arrow on the last row.
					gl_tmpImgPosition++;
					Intent intent = new Intent(
							"BROADCAST_DOWNLOAD_SHOW_PICTURE");
					intent.putExtra("filename",
							(String) filesList.get(gl_tmpImgPosition).get(
									"text"));
					intent.putExtra("position", gl_tmpImgPosition);
					sendBroadcast(intent);
				}
			});

			img_left = (ImageView) convertView1.findViewById(R.id.img_left);
			img_left.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ll_dialog_progress.setVisibility(View.VISIBLE);
					// Steps back, broadcasting only while the index is still 0 or more.
					gl_tmpImgPosition--;
                   
					if (gl_tmpImgPosition >= 0) {

						Intent intent = new Intent(
								"BROADCAST_DOWNLOAD_SHOW_PICTURE");
						intent.putExtra("filename", (String) filesList.get(
								gl_tmpImgPosition).get("text"));
						intent.putExtra("position", gl_tmpImgPosition);
						sendBroadcast(intent);
					}
				}
			});

			ll_dialog_progress.setVisibility(View.VISIBLE);
			pic.setVisibility(View.VISIBLE);
			builder.setView(convertView1);
			dialogPic = builder.show();

			WindowManager.LayoutParams params = dialogPic.getWindow().getAttributes();
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Full screen width at 16:9; a 1920-pixel-wide screen gives a 1080-pixel-high viewer.
			params.width = metrics.widthPixels;
			params.height = (int) (metrics.widthPixels * 9 / 16.0);
			dialogPic.getWindow().setAttributes(params);

			dialogPic.setCanceledOnTouchOutside(true);
			dialogPic.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Closing the viewer restores the title, then clears the stop flag and
					// restarts thumbnail downloading.
					title_text.setText(R.string.device_photo_file);
					if (!dialogPic.isShowing()) {
						System.gc();
						if (downloadFileUtil != null) {
							downloadFileUtil.setForceStopFlag(false);
							downloadFileUtil.StartDownload();
						}
						
					}
				}

			});
		}
	}



	/**
	 * On connect, keeps the service, creates the thumbnail downloader bound to it, and requests
	 * the picture index on a worker thread; the reply arrives as BROADCAST_GET_INDEX_FILE.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			isBinded = true;
			service = ((MessageService.ServiceBinder) iBinder).getService();
			downloadFileUtil = new DownloadFileUtil((MessageService) service,
					FilePicActivity.this);
			downloadFileUtil.setDownloadThumbnailType(DownloadFileUtil.PIC_THUMBNAIL);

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

					((MessageService) service).setIndexfileTag(MessageService.INDEX_FILE_PICTURE);
					boolean ret = ((MessageService) service)
							.send(cmd.GetIndexFile(2).toString());
					// Starts the 15-second window in which addItem keeps retrying while the SD
					// card is being read.
					gl_retryTimeStart = System.currentTimeMillis();
					if (!ret) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								closeProgressDialog();
								Toast.makeText(FilePicActivity.this,
										getString(R.string.get_data_fail),
										Toast.LENGTH_SHORT).show();

							}
						});

					}
				}

			};
			t.start();

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}

	};

	/**
	 * Runs on the main thread and handles every action registered in onCreate; the progress dialog
	 * is closed first for all of them.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			closeProgressDialog();
			
			 if (action.equals("BROADCAST_GET_INDEX_FILE")) {
				// A missing status defaults to 1, and MessageToast.isCommandSuccess decides
				// success.
				int status = intent.getIntExtra("status",
						1);
				if (!MessageToast.isCommandSuccess(status)) {
					if (rl_progress_wait != null) {
						rl_progress_wait.setVisibility(View.GONE);
						Log.d("Allen", "setrl_progress_wait.setVisibility(View.GONE) 1111");
					}
					MessageToast.show2(FilePicActivity.this, status, 2000);
				} else {
					// A full SD card only shows a toast; the list still loads.
					int isSDfull = intent.getIntExtra("sdisfull", 0);
					if (isSDfull == 1) { // SD card full
						Toast.makeText(FilePicActivity.this,
								getString(R.string.sd_full), Toast.LENGTH_SHORT)
								.show();
					}
					filesList.clear();
					// When the seed from BROADCAST_SEED differs from the stored one, the thumbnail
					// cache folder is wiped: stored 5 and new 7 deletes it and stores 7. With no
					// seed broadcast, gl_global_seed stays 0.
					int oldseed = prefs.getInt("SHARED_PREFERENCE_PIC_SEED", 0);
					if (gl_global_seed != oldseed){
						deleteAll(new File(MessageService.PIC_THUMBNAILPICTURE_TEMP));
					}
					prefs.edit().putInt("SHARED_PREFERENCE_PIC_SEED", gl_global_seed).commit();
					// Picasso's memory cache is cleared too, so old images for reused file names
					// are not shown.
					Clear.ClearCache(Picasso.with(FilePicActivity.this));

					addItem(Const.pic_file_index_path);
				}

			} else if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {

			} else if (action.equals("BROADCAST_DOWNLOAD")) {
				// Stops thumbnails, shows the overlay, waits 1 s, then polls every 100 ms with no
				// time limit until the downloader reports stopped before opening the option
				// dialog.
				final String filename = intent.getStringExtra("filename");
				final int pos = intent.getIntExtra("position", 0);
				if (downloadFileUtil != null) {
					downloadFileUtil.setForceStopFlag(true);
				}

						rl_progress_wait.setVisibility(View.VISIBLE);
						
						gl_Handler.postDelayed(new Runnable(){
							@Override
							public void run() {
								Thread checkThumbnailThread = new Thread(new Runnable(){
									@Override
									public void run() {
										boolean isThnmbnailDownl = true;
										
										if (downloadFileUtil != null) {
										
											while (isThnmbnailDownl
													&& downloadFileUtil.getDownloadState() != DownloadFileUtil.STAE_OF_DONWLOAD_FINISH
													&& downloadFileUtil.getDownloadState() != DownloadFileUtil.STAE_OF_NONE) {
												try {
													Thread.sleep(100);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
											}
										}
									
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												rl_progress_wait
														.setVisibility(View.GONE);
												openSelectDialog(
														getString(R.string.select_mode_title),
														getString(R.string.select_mode_message),
														filename, pos);
												// The clicked row becomes the viewer position, and
												// the arrows are set for it.
												gl_tmpImgPosition = pos;
												checkImgSwitchButton(pos);
											}
										});
									}
									
								});
								checkThumbnailThread.start();
							}
							
						}, 1000);
						
			} else if (action.equals("BROADCAST_DOWNLOAD_FILE")) {
				final String filename = intent.getStringExtra("filename");
				int status = intent.getIntExtra("status",
						1);
				int tag = intent.getIntExtra("tag", 0);
				// Tag 3 opens the downloaded file only while the viewer is showing; tags 0 and 2
				// report the status with a toast.
				if (tag == 3) {
					if (dialogPic != null && dialogPic.isShowing()) {
						Intent bro = new Intent(
								"BROADCAST_OPEN_LOCAL_FILE");

						bro.putExtra("filename", filename);

						sendBroadcast(bro);
					}
				} else if (tag == 0 || tag == 2) {
					MessageToast.show2(FilePicActivity.this, status);
				}

				// A downloaded picture is then shown in the viewer.
				if (tag == 2 && MessageToast.isCommandSuccess(status)) {
					Intent show = new Intent("BROADCAST_DOWNLOAD_SHOW_PICTURE");
					show.putExtra("filename", filename);
					show.putExtra("position", gl_tmpImgPosition);
					sendBroadcast(show);
				}
				// Tag 2 restarts thumbnails whether or not the download succeeded.
				if ((tag == 2 ) && (downloadFileUtil != null)){
					downloadFileUtil.setForceStopFlag(false);
					downloadFileUtil.StartDownload();
				}
				

			} else if (action.equals("BROADCAST_DELETE_FILE")) {

				int status = intent.getIntExtra("status",
						1);

				MessageToast.show2(FilePicActivity.this, status);

				// The stop flag is cleared on every delete reply; on success the download itself
				// is restarted later by the renew pass after the new index.
				downloadFileUtil.setForceStopFlag(false);
				if (MessageToast.isCommandSuccess(status)) {
					// The thumbnail pass after the refreshed index will reset the downloader.
					gl_isAdditemByRenewList = true;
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

							((MessageService) service).getList();

							((MessageService) service).setIndexfileTag(MessageService.INDEX_FILE_PICTURE);
							boolean ret = ((MessageService) service)
									.send(cmd.GetIndexFile(2).toString());
							if (!ret) {
								// The refresh could not be sent, so the renew flag is dropped and
								// thumbnails resume on the current list.
								gl_isAdditemByRenewList = false;
								if (downloadFileUtil != null) {
									downloadFileUtil.setForceStopFlag(false);
									downloadFileUtil.StartDownload();
								}
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										closeProgressDialog();
										Toast.makeText(
												FilePicActivity.this,
												getString(R.string.get_data_fail),
												Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										rl_progress_wait
												.setVisibility(View.VISIBLE);
									}
								});
							}
						}
					};
					t.start();

				} else {
					if (downloadFileUtil != null) {
						downloadFileUtil.setForceStopFlag(false);
						downloadFileUtil.StartDownload();
					}
					
				}
			} else if (action
					.equals("BROADCAST_GET_INDEX_FILE_FILE_FAIL")) {
				int status = intent.getIntExtra("status",
						1);
				MessageToast.show2(FilePicActivity.this, status);
			} else if (action.equals("BROADCAST_DOWNLOAD_SHOW_PICTURE")) {
				// Shows one picture in the viewer: it sets the position, stops thumbnails, builds
				// a type-3 download thread, and after 600 ms opens the viewer and either opens a
				// local copy or starts that thread.
				if (ll_dialog_progress != null) {
					ll_dialog_progress.setVisibility(View.VISIBLE);
				}
				final String filename = intent.getStringExtra("filename");
				gl_tmpImgPosition = intent.getIntExtra("position", 0);
				if (downloadFileUtil != null) {
					downloadFileUtil.setForceStopFlag(true);
				}
				
				rl_progress_wait.setVisibility(View.VISIBLE);
				// Built here but started only by the delayed step below, and only when no usable
				// local copy exists.
				final Thread t = new Thread() {
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								openProgressDialog(
										getString(R.string.get_data),
										getString(R.string.please_wait));
							}
						});

						((MessageService) service).setDownloadFile(filename,
								false);
						((MessageService) service).setDownloadFileType(3);
						boolean ret = ((MessageService) service)
								.send(cmd.downloadFile(filename, 0, 2, 1, 3)
										.toString());
						if (!ret) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(
											FilePicActivity.this,
											getString(R.string.send_command_fail),
											Toast.LENGTH_SHORT).show();

								}
							});
						}
					}
				};

				gl_Handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						rl_progress_wait.setVisibility(View.GONE);
						openDialog();
						checkImgSwitchButton(gl_tmpImgPosition);
						// A local copy of at least 1024 bytes is opened at once through
						// BROADCAST_OPEN_LOCAL_FILE.
						if (isFileExist(Const.download_path + "/tmp/"
								+ filename)) {
							Intent bro = new Intent(
									"BROADCAST_OPEN_LOCAL_FILE");
							bro.putExtra("filename", filename);
							sendBroadcast(bro);
						} else {
							t.start();
						}
					}
				}, 600);

			} else if (action.equals("BROADCAST_OPEN_LOCAL_FILE")) {
				String filename = intent.getStringExtra("filename");

				// Acts only while the viewer is showing; the file is read from the service's temp
				// picture folder, and any exception leaves the viewer unchanged.
				if (dialogPic != null && dialogPic.isShowing()) {
					try {
						Bitmap bmp = getBitmapFromFile(MessageService.PIC_THUMBNAILPICTURE_TEMP
								+ "/" + filename);
						if (bmp != null && pic != null) {
							pic.setImageBitmap(bmp);
						}
						ll_dialog_progress.setVisibility(View.GONE);
					} catch (Exception e) {

					}

					title_text.setText(filename);
				}
			} else if (action.equals("BROADCAST_RENEW_LIST")) {
				intent.getStringExtra("filename");
				intent.getIntExtra("position", 0);
				
				// Redraws the grid so getView checks the thumbnail files again; the extras are
				// read but not used.
				gridViewAdapter.notifyDataSetChanged();
			} else if (action.equals("BROADCAST_SD_CARD_IS_READING")) {
				closeProgressDialog();
			} else if (action.equals("BROADCAST_SD_CARD_DOES_NOT_EXIST")) {
				closeProgressDialog();
			}else if (action.equals("BROADCAST_SEED")) {
				// Kept for the next index reply, so the cache check uses it only if this broadcast
				// arrives first.
				int seed = intent.getIntExtra("seed", 0);
				gl_global_seed = seed;
				Log.d("Allen", "Seed ="+seed);
			}else if (action.equals("BROADCAST_DOWNLOAD_FILE_START")) {
				intent.getIntExtra("status", 1);
				intent.getIntExtra("download_method", 2);
				intent.getIntExtra("tag", 0);

			}
		}
	};
	/**
	 * Last seed received from BROADCAST_SEED; 0 until one arrives.
	 */
	int gl_global_seed = 0;

	/**
	 * Child views of one grid cell, stored in the cell's tag for reuse.
	 */
	private class ViewHolder {
		ImageView image;
		TextView text;
	}

	/**
	 * Pairs an ImageView with a grid position, a file path, a resource id and an update flag;
	 * clearImageView drops only the view reference.
	 */
	class ImageObject {
		private ImageView iv;
		private boolean mIsupdate;
		private int mResId = 0;
		private int mPosition = 0;
		private String mPath = "";

		private ImageObject(ImageView imageview, int pos, String path) {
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
	/**
	 * Sets the viewer arrows on the UI thread; the last two checks decide the final state. With
	 * total_count 5, position 0 hides left and shows right, position 4 shows left and hides right,
	 * and total_count 1 hides both. Null checks cover arrows that openDialog has not built yet.
	 */
	private void checkImgSwitchButton(final int postion) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (postion == 0) {
					if (img_left != null) {
						img_left.setVisibility(View.GONE);
					}
					if (img_right != null) {
						if (total_count == 1) {
							img_right.setVisibility(View.GONE);
						} else {
							img_right.setVisibility(View.VISIBLE);
						}
					}

				} else if (postion == total_count - 1) {
					if (img_right != null) {
						img_right.setVisibility(View.GONE);
					}
					if (img_left != null) {
						img_left.setVisibility(View.VISIBLE);
					}

				} else {
					if (img_left != null) {
						img_left.setVisibility(View.VISIBLE);
					}
					if (img_right != null) {
						img_right.setVisibility(View.VISIBLE);
					}
				}
				if (img_left != null) {
					if (postion == 0) {
						img_left.setVisibility(View.GONE);
					} else {
						img_left.setVisibility(View.VISIBLE);
					}
				}

				if (img_right != null) {
					if (postion == total_count - 1) {
						img_right.setVisibility(View.GONE);
					} else {
						img_right.setVisibility(View.VISIBLE);
					}
				}

			}
		});

	}
	/**
	 * Parses the index file, one entry per line, into filesList, sorts it by name, refreshes the
	 * grid and schedules the first thumbnail pass; a missing file only hides the overlay.
	 */
	private void addItem(String path) {
		File file = new File(path);
		if (file.exists()) {
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {

				e.printStackTrace();
				if (rl_progress_wait.getVisibility() == View.VISIBLE) {
					rl_progress_wait.setVisibility(View.GONE);
				}
				return;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			String line = "";
			
			// Reset so each parse counts only its own .jpg rows; filesList itself is cleared by
			// the receiver before this call.
			total_count = 0;
			
			while (line != null) {
				try {

					line = reader.readLine();
					
					if (line != null) {
						// Only the text before the first comma is used as the entry name.
						String result[] = line.split(",");
						// Names containing "txt" are skipped; "error" entries are handled below,
						// and "exist" errors show a toast while parsing continues.
						if (!result[0].contains("txt")) {
							if (result[0].contains("error")) {
								if (result[0].contains("exist")) { // SD card does not exist
									
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													FilePicActivity.this,
													getString(R.string.please_input_sdcard),
													Toast.LENGTH_SHORT).show();
										}
									});
								} else if (result[0].contains("reading")) {
									// Retry the index request while the SD card is still being read
									if (System.currentTimeMillis() - gl_retryTimeStart < 15000) {
										// Each retry resends the index request, and its reply runs
										// addItem again, so retries repeat about once a second: a
										// reply 14.5 s after the first request retries, one at
										// 15.2 s shows the failure dialog.
										gl_uiHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												Thread t = new Thread(new Runnable(){
			
													@Override
													public void run() {
														
														((MessageService) service)
																.send(cmd.GetIndexFile(2)
																		.toString());
													}
													
												});
												t.start();
												
											}
										}, 1000);
									} else {
										showGetSDCardFailDialog();
									}
									if (rl_progress_wait.getVisibility() == View.VISIBLE) {
										rl_progress_wait.setVisibility(View.GONE);
									}
									// A "reading" reply ends the parse here, leaving the grid as
									// it is.
									reader.close();
									return;
								}
							} else if (result[0].contains(".jpg")) {
					
								// New rows start with the default image and thumbnailFinish false,
								// so getView checks their thumbnail files.
								Map<String, Object> filesMap = new HashMap<String, Object>();
								filesMap.put("image", R.drawable.def_photo_img);
								filesMap.put("text", result[0]);
								filesMap.put("thumbnailFinish", false);
								filesList.add(filesMap);
								total_count++;
				
							}
						}
					}
				} catch (IOException e) {
					// Any read or parse error ends the loop; rows already read are kept.
					line = null;
					e.printStackTrace();

				} catch (Exception e) {
					line = null;
					e.printStackTrace();

				}
			}
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Plain String.compareTo order, so "b10.jpg" sorts before "b9.jpg".
			Collections.sort(filesList, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {

					String name1 = (String) ((Map) o1).get("text");
					String name2 = (String) ((Map) o2).get("text");
					return name1.compareTo(name2);
				}
			});
			gl_record_file_count = total_count;
			if (mImageNoData != null) {
				mImageNoData.setVisibility(View.GONE);
			}

			gridViewAdapter.notifyDataSetChanged();
			// An empty list shows the no-data image and hides the overlay instead of scheduling a
			// thumbnail pass.
			if (total_count == 0) {
				mImageNoData.setVisibility(View.VISIBLE);
				gridViewAdapter.notifyDataSetChanged();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (rl_progress_wait != null) {
							rl_progress_wait.setVisibility(View.GONE);
							
						}
					}
				});

				return;
			}
			// Posted on gl_Handler so a scroll-idle event can cancel and replace this pass.
			gl_Handler.postDelayed(addThumbnailItem, 10);
		} else {
			// No index file on disk: only the overlay is hidden.
			if (rl_progress_wait.getVisibility() == View.VISIBLE) {
				rl_progress_wait.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Shown when the SD card is still being read after 15 s of retries; OK closes the screen, and
	 * touches outside do not cancel it.
	 */
	private void showGetSDCardFailDialog() {
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.sdcard_is_reading));
		dialog.setMessage(getString(R.string.please_try_later));
		dialog.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();	
						finish();
					}
				});
		dialog.setIsError(true);
		dialog.show().setCanceledOnTouchOutside(false);
		return;
}

}
