/*
 * A settings screen that binds to MessageService, asks the device for its parameters, and shows
 * the reported firmware version. It also runs a firmware upgrade handshake. First a SendFWBin
 * command carries the firmware size. A BROADCAST_SEND_FW_FILE reply then supplies a port, and the
 * raw firmware is streamed over TCP to Const.DEVICE_ADDRESS. Next an upgradeFW command is sent,
 * and each BROADCAST_UPGRADE_FW reply that still reports upgrading triggers another upgradeFW
 * after 2 s, up to a retry limit. The static service, the single progress dialog and
 * gl_upgradeFwCount are shared between the UI thread, the broadcast receiver and the worker
 * threads.
 */
package com.welrodex.air55drone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dash.Const;
import com.welrodex.service.DeviceCommand;
import com.welrodex.service.MessageService;
import com.welrodex.service.MessageToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SetingActivity extends Activity implements View.OnClickListener {
	
	private  TextView tv_firm;
	private  TextView tv_wifi;

	private Button update_firm;
	private Button update_wifi;

	/**
	 * Static, so it outlives this instance; it is set in onServiceConnected and cast to
	 * MessageService for every command send.
	 */
	private  static Service service;

	/**
	 * Firmware version string from the last BROADCAST_GET_DEVICE_PARAMETER reply, shown in
	 * tv_wifi.
	 */
	private String gl_fwversion;

	private RelativeLayout rl_pic;
	private RelativeLayout rl_record;

	/**
	 * Holds only the most recently opened dialog; closeProgressDialog dismisses just that one.
	 */
	ProgressDialog pDialog;

	DeviceCommand cmd = new DeviceCommand();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seting);
		System.out.println("set on create");
		initUi();
		// Binding is asynchronous and onServiceConnected runs on the main thread after onCreate
		// returns, so the receivers below are registered before any reply can arrive.
		doBind();

		IntentFilter filter = new IntentFilter(
				"BROADCAST_SEND_FW_FILE");
		// One receiver serves all four actions; onReceive dispatches on the action string.
		registerReceiver(receiver, filter);

		IntentFilter filter2 = new IntentFilter(
				"BROADCAST_UPGRADE_FW");
		registerReceiver(receiver, filter2);

		IntentFilter filter3 = new IntentFilter(
				"BROADCAST_SEND_FONT_FILE");
		registerReceiver(receiver, filter3);

		IntentFilter filter4 = new IntentFilter(
				"BROADCAST_GET_DEVICE_PARAMETER");
		registerReceiver(receiver, filter4);

	}

	private void initUi() {

		rl_pic = (RelativeLayout) this.findViewById(R.id.get_pictrue);
		rl_record = (RelativeLayout) this.findViewById(R.id.get_record);

		tv_wifi = (TextView) this.findViewById(R.id.wifi_version);
		update_wifi = (Button) this.findViewById(R.id.update_wifi);

		// Only these three views get this listener, matching the three ids handled in onClick.
		for (View v : new View[] { rl_record, rl_pic, update_wifi }) {
			v.setOnClickListener(this);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_record:
			Intent rintent = new Intent(this, FileActivity.class);
			startActivity(rintent);
			break;
		case R.id.get_pictrue:
			Intent intent = new Intent(this, FilePicActivity.class);
			startActivity(intent);
			break;
		case R.id.update_wifi:
			updateWifi();
			break;
		default:
			break;
		}
	}

	/**
	 * First step of the upgrade: tells the device only how many bytes to expect; the bytes
	 * themselves go out later in sendFWFile once the device answers with a port.
	 */
	private void updateWifi() {
		Thread t = new Thread() {
			public void run() {
				// Opened here only to read its length through available(); sendFWFile opens the
				// resource again to read the bytes.
				InputStream fin = getResources().openRawResource(
						R.raw.firmware_660r);
				runOnUiThread(new Runnable() {
					public void run() {
						openProgressDialog(getString(R.string.upgrade_fw),
								getString(R.string.please_wait));
					}
				});
				boolean ret = false;
				try {
					// Short-circuits to false when the service is not bound yet, which falls
					// through to the failure toast below.
					ret = service != null && ((MessageService) service).send(cmd.SendFWBin(
							fin.available()).toString());
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// On success the dialog stays open; the BROADCAST_SEND_FW_FILE reply decides what
				// happens next.
				if (!ret) {
					runOnUiThread(new Runnable() {
						public void run() {
							closeProgressDialog();
							Toast.makeText(
									SetingActivity.this,
									SetingActivity.this
											.getString(R.string.send_command_fail),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		t.start();
	}

	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		// BIND_AUTO_CREATE starts the service if it is not already running.
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ((MessageService.ServiceBinder) binder).getService();
			// The dialog is closed either by the failure branch below or by the
			// BROADCAST_GET_DEVICE_PARAMETER reply.
			openProgressDialog(getString(R.string.get_data),
					getString(R.string.please_wait));

			Thread t = new Thread() {
				public void run() {
					// Sent from a worker thread so the send does not run on the main thread.
					boolean ret = ((MessageService) service).send(cmd
							.GetDeviceParameter().toString());
					if (!ret) {
						runOnUiThread(new Runnable() {
							public void run() {
								closeProgressDialog();
								Toast.makeText(
										SetingActivity.this,
										SetingActivity.this
												.getString(R.string.get_data_fail),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			};
			t.start();
		}

		public void onServiceDisconnected(ComponentName className) {

		}
	};

	private void openProgressDialog(String title, String message) {
		pDialog = new ProgressDialog(SetingActivity.this);
		pDialog.setTitle(title);
		pDialog.setMessage(message);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}

	private void closeProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("BROADCAST_SYNC_TIME".equals(action)) {
				closeProgressDialog();
			} else if ("BROADCAST_GET_DEVICE_PARAMETER"
					.equals(action)) {
				System.out.println("获取所以得参数");
				// The fallback value 0 is used when the extra is absent; MessageToast decides
				// whether that counts as success.
				int resp_status = intent.getIntExtra("resp_status", 0);
				if (!MessageToast.isCommandSuccess(resp_status)) {
					MessageToast.show2(SetingActivity.this, resp_status);
				}
				gl_fwversion = intent.getStringExtra("fwversion");
				tv_wifi.setText(gl_fwversion);
				closeProgressDialog();
			} else if ("BROADCAST_SEND_FW_FILE"
					.equals(action)) {
				// Missing extras fall back to status 1 and port 0.
				int status = intent.getIntExtra("status", 1);
				int port = intent.getIntExtra("port", 0);
				if (MessageToast.isCommandSuccess(status)) {
					System.out.println("发送fw文件");
					// The dialog stays open through the transfer; sendFWFile closes it on failure.
					sendFWFile(port);
				} else {
					closeProgressDialog();
				}
				// Runs for both outcomes, so the status is always passed to MessageToast.show2.
				MessageToast.show2(SetingActivity.this, status);
			} else if ("BROADCAST_SEND_FONT_FILE".equals(action)) {
				System.out.println("发送font file");
				closeProgressDialog();
			} else if ("BROADCAST_UPGRADE_FW".equals(action)) {
				final int status = intent.getIntExtra("status", 1);
				System.out.println("update fw0");
				// Trace: after the first upgradeFW the count is 1; upgrading replies at counts 1
				// to 5 each schedule a resend and raise it, ending at 6. The next upgrading reply
				// then fails the check and closes the dialog, which allows at most six upgradeFW
				// commands in total.
				if (MessageToast.getCommandStatus(status) == MessageToast.STATUS_UPGRADING
						&& gl_upgradeFwCount <= 5) {
					// in updating fw,wait
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Waits 2 s between status polls so the device is not flooded
								// while it flashes.
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							System.out.println("update fw1");
							if (((MessageService) service).send(cmd
									.upgradeFW().toString())) {
								System.out.println("update fw");
								gl_upgradeFwCount += 1;
							} else {
								runOnUiThread(new Runnable() {
									public void run() {
										closeProgressDialog();
										Toast.makeText(
												SetingActivity.this,
												SetingActivity.this
														.getString(R.string.upgrade_fw_error),
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					});
					t.start();
				} else {
					MessageToast.show2(SetingActivity.this, status);
					closeProgressDialog();
				}
			} else {
				closeProgressDialog();
			}
		}
	};

	/**
	 * Second step of the upgrade: connects to the port the device announced, writes the whole
	 * firmware in one buffer, then sends the upgradeFW command that starts the polling loop in the
	 * receiver.
	 */
	private void sendFWFile(final int port) {
		Thread t = new Thread() {
			public void run() {
				String host = Const.DEVICE_ADDRESS;
				Socket socket = null;
				InputStream fin = null;
				try {
					InetAddress addr = InetAddress.getByName(host);
					socket = new Socket(addr, port);
					// A 10 s read timeout on the socket.
					socket.setSoTimeout(10000);
					OutputStream output = socket.getOutputStream();

					fin = getResources().openRawResource(
							R.raw.firmware_660r);

					// The buffer is sized from available(), the same length that was announced by
					// SendFWBin in updateWifi.
					byte[] data = new byte[fin.available()];
					fin.read(data);
					fin.close();

					output.write(data);
					output.close();
					socket.close();

					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									SetingActivity.this,
									SetingActivity.this
											.getString(R.string.send_fw_finish),
									Toast.LENGTH_SHORT).show();
						}
					});

					// A 2 s pause after the transfer before asking the device to apply it.
					Thread.sleep(2000);
					// Resets the retry count for this upgrade; a successful send below sets it to
					// 1.
					gl_upgradeFwCount = 0;
					boolean ret = ((MessageService) service).send(cmd
							.upgradeFW().toString());
					if (ret == false) {
						runOnUiThread(new Runnable() {
							public void run() {
								closeProgressDialog();
								Toast.makeText(
										SetingActivity.this,
										SetingActivity.this
												.getString(R.string.upgrade_fw_error),
										Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						gl_upgradeFwCount += 1;
					}

				} catch (UnknownHostException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							closeProgressDialog();
							Toast.makeText(
									SetingActivity.this,
									SetingActivity.this
											.getString(R.string.send_fw_fail),
									Toast.LENGTH_SHORT).show();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							closeProgressDialog();
							Toast.makeText(
									SetingActivity.this,
									SetingActivity.this
											.getString(R.string.send_fw_fail),
									Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							closeProgressDialog();
							Toast.makeText(
									SetingActivity.this,
									SetingActivity.this
											.getString(R.string.send_fw_fail),
									Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					// Also runs after the normal path, where both were already closed; closing an
					// already closed Socket has no effect.
					try {
						if (socket != null) {
							socket.close();
						}
						if (fin != null) {
							fin.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Volatile because worker threads write it while the receiver reads it on the main thread.
	 */
	volatile int gl_upgradeFwCount = 0;

	@Override
	protected void onStart() {
		super.onStart();
		System.out.println("set on start");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println("set on restart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("set on resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("set on pause");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("set on destroy");
		// Undoes the registration and the binding made in onCreate.
		unregisterReceiver(receiver);
		unbindService(conn);
	}

}
