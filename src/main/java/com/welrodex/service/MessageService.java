package com.welrodex.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dash.Const;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the command socket to the camera module: one JSON command per line out, one JSON reply per
 * line back. Each reply becomes the broadcast the screens register for. Files (the index files,
 * thumbnails, pictures, recordings) come over a second connection to the port the reply names.
 */
public class MessageService extends Service {

	private static final String TAG = "MessageService";

	/** The camera module's command port on Const.DEVICE_ADDRESS. */
	public static final int COMMAND_PORT = 7101;
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int SEND_TIMEOUT = 5000;
	private static final int TRANSFER_TIMEOUT = 10000;

	public static final String RECORD_THUMBNAILPICTURE_TEMP = Const.download_path + "/tmp/record";
	public static final String PIC_THUMBNAILPICTURE_TEMP = Const.download_path + "/tmp/pic";
	public static final String PROTECT_THUMBNAILPICTURE_TEMP = Const.download_path + "/tmp/protect";
	/** Thumbnail of a recording that is downloaded whole. */
	public static final String RECORD_FILE_THUMBNAIL = Const.download_path + "/tmp/thumbnail";

	/** setIndexfileTag: the next index file is the recordings' or the pictures'. */
	public static final int INDEX_FILE_RECORD = 102;
	public static final int INDEX_FILE_PICTURE = 0x65;

	public static final String BROADCAST_GET_DEVICE_PARAMETER = "BROADCAST_GET_DEVICE_PARAMETER";
	public static final String BROADCAST_SEND_FW_FILE = "BROADCAST_SEND_FW_FILE";
	public static final String BROADCAST_UPGRADE_FW = "BROADCAST_UPGRADE_FW";
	public static final String BROADCAST_GET_INDEX_FILE = "BROADCAST_GET_INDEX_FILE";
	public static final String BROADCAST_SEED = "BROADCAST_SEED";
	public static final String BROADCAST_DOWNLOAD_FILE = "BROADCAST_DOWNLOAD_FILE";
	public static final String BROADCAST_DOWNLOAD_FILE_START = "BROADCAST_DOWNLOAD_FILE_START";
	public static final String BROADCAST_DOWNLOAD_FILE_FINISH = "BROADCAST_DOWNLOAD_FILE_FINISH";
	public static final String BROADCAST_DELETE_FILE = "BROADCAST_DELETE_FILE";
	public static final String BROADCAST_DOWNLOAD_PERCENT = "broadcast_download_percent";

	public class ServiceBinder extends Binder {
		public MessageService getService() {
			return MessageService.this;
		}
	}

	private final IBinder binder = new ServiceBinder();
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	private final Object connectLock = new Object();
	private volatile Socket socket;
	private volatile OutputStream output;

	private volatile String downloadFile = "";
	private volatile boolean downloadAppend = false;
	private volatile int downloadFileType = 0;
	private volatile boolean downloadContinue = false;
	private volatile int indexfileTag = INDEX_FILE_RECORD;
	private volatile File recordFile;
	private Activity activity;

	@Override
	public void onCreate() {
		super.onCreate();
		reconnect(1);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		close();
		writer.shutdownNow();
		super.onDestroy();
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public boolean isSocketAlive() {
		Socket s = socket;
		return s != null && s.isConnected() && !s.isClosed();
	}

	/** Tries up to times connections, half a second apart, on a thread of its own. */
	public void reconnect(final int times) {
		new Thread("camera-reconnect") {
			public void run() {
				for (int i = 0; i < times && !isSocketAlive(); i++) {
					if (i > 0) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							return;
						}
					}
					connect();
				}
			}
		}.start();
	}

	public void close() {
		Socket s = socket;
		socket = null;
		output = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes one command, connecting first when the socket is down. Returns whether it went out.
	 * The write runs on the service's writer thread, so callers may be on any thread.
	 */
	public boolean send(final String command) {
		try {
			return writer.submit(new Callable<Boolean>() {
				public Boolean call() {
					if (!isSocketAlive() && !connect()) {
						return false;
					}
					try {
						output.write((command + "\n").getBytes(StandardCharsets.UTF_8));
						output.flush();
						Log.d(TAG, "sent " + command);
						return true;
					} catch (Exception e) {
						close();
						return false;
					}
				}
			}).get(SEND_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			return false;
		}
	}

	/** The file the next download reply fills; append keeps what is there up to the offset. */
	public void setDownloadFile(String filename, boolean append) {
		downloadFile = filename;
		downloadAppend = append;
	}

	/**
	 * Where the next download goes: 0 a recording and 2 a picture (Const.download_path), 3 a
	 * picture thumbnail, 4 a recording thumbnail, 5 the thumbnail of a downloaded recording, 7 a
	 * protected file's thumbnail.
	 */
	public void setDownloadFileType(int type) {
		downloadFileType = type;
	}

	/** Reported as "restart" with the next download start reply: the start resumes a download. */
	public void setDownloadContinueFlag(boolean flag) {
		downloadContinue = flag;
	}

	public void setIndexfileTag(int tag) {
		indexfileTag = tag;
	}

	/** Drops the index files already fetched, so only the coming reply is read. */
	public void getList() {
		new File(Const.file_list_path).delete();
		new File(Const.pic_file_index_path).delete();
	}

	/** Removes what arrived of the last recording download. */
	public void deleteRecordFile() {
		File f = recordFile;
		if (f != null && f.exists()) {
			f.delete();
		}
		recordFile = null;
	}

	static String folderFor(int type) {
		switch (type) {
		case 3:
			return PIC_THUMBNAILPICTURE_TEMP;
		case 4:
			return RECORD_THUMBNAILPICTURE_TEMP;
		case 5:
			return RECORD_FILE_THUMBNAIL;
		case 7:
			return PROTECT_THUMBNAILPICTURE_TEMP;
		default:
			return Const.download_path;
		}
	}

	private boolean connect() {
		synchronized (connectLock) {
			if (isSocketAlive()) {
				return true;
			}
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(Const.DEVICE_ADDRESS, COMMAND_PORT), CONNECT_TIMEOUT);
				output = s.getOutputStream();
				socket = s;
			} catch (IOException e) {
				Log.d(TAG, "camera module not reachable: " + e.getMessage());
				try {
					s.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return false;
			}
			new Thread("camera-replies") {
				public void run() {
					readReplies(s);
				}
			}.start();
			return true;
		}
	}

	private void readReplies(Socket s) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(),
					StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				try {
					handleReply(new JSONObject(line));
				} catch (JSONException e) {
					Log.d(TAG, "bad reply " + line);
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "command socket closed: " + e.getMessage());
		}
		if (socket == s) {
			close();
		}
	}

	private void handleReply(JSONObject reply) {
		String cmd = reply.optString("cmd");
		int status = reply.optInt("status", 1);
		Intent intent;
		if (DeviceCommand.CMD_GET_DEVICE_PARAMETER.equals(cmd)) {
			intent = new Intent(BROADCAST_GET_DEVICE_PARAMETER);
			intent.putExtra("resp_status", status);
			intent.putExtra("fwversion", reply.optString("fwversion"));
		} else if (DeviceCommand.CMD_SEND_FW_BIN.equals(cmd)) {
			intent = new Intent(BROADCAST_SEND_FW_FILE);
			intent.putExtra("status", status);
			intent.putExtra("port", reply.optInt("port"));
		} else if (DeviceCommand.CMD_UPGRADE_FW.equals(cmd)) {
			intent = new Intent(BROADCAST_UPGRADE_FW);
			intent.putExtra("status", status);
		} else if (DeviceCommand.CMD_GET_INDEX_FILE.equals(cmd)) {
			if (MessageToast.isCommandSuccess(status)) {
				Intent seed = new Intent(BROADCAST_SEED);
				seed.putExtra("seed", reply.optInt("seed"));
				broadcast(seed);
				String path = indexfileTag == INDEX_FILE_PICTURE ? Const.pic_file_index_path
						: Const.file_list_path;
				long size = reply.optLong("size");
				if (receive(reply.optInt("port"), new File(path), 0, size, false) != size) {
					status = MessageToast.DOWNLOAD_FAIL;
				}
			}
			intent = new Intent(BROADCAST_GET_INDEX_FILE);
			intent.putExtra("status", status);
			intent.putExtra("sdisfull", reply.optInt("sdisfull"));
		} else if (DeviceCommand.CMD_DOWNLOAD_FILE.equals(cmd)) {
			intent = new Intent(BROADCAST_DOWNLOAD_FILE);
			// The reply names the file it sends; it is the one set by setDownloadFile.
			String name = reply.optString("file", downloadFile);
			if (MessageToast.isCommandSuccess(status)) {
				int type = downloadFileType;
				long offset = downloadAppend ? reply.optLong("offset") : 0;
				long size = reply.optLong("size");
				File target = new File(folderFor(type), name);
				if (type == 0) {
					recordFile = target;
				}
				long end = receive(reply.optInt("port"), target, offset, size, true);
				if (end == size) {
					status = MessageToast.DOWNLOAD_FINISH;
				} else {
					status = MessageToast.DOWNLOAD_FAIL;
					intent.putExtra("pos", (int) end);
					// Only a recording resumes; any other file broken off is fetched anew, and
					// its absence is what DownloadFileUtil retries on.
					if (type != 0) {
						target.delete();
					}
				}
			}
			intent.putExtra("status", status);
			intent.putExtra("tag", reply.optInt("tag"));
			intent.putExtra("filename", name);
		} else if (DeviceCommand.CMD_DOWNLOAD_FILE_START.equals(cmd)) {
			intent = new Intent(BROADCAST_DOWNLOAD_FILE_START);
			intent.putExtra("status", status);
			intent.putExtra("tag", reply.optInt("tag"));
			intent.putExtra("download_method", reply.optInt("method", 2));
			intent.putExtra("restart", downloadContinue);
		} else if (DeviceCommand.CMD_DOWNLOAD_FILE_FINISH.equals(cmd)) {
			intent = new Intent(BROADCAST_DOWNLOAD_FILE_FINISH);
			intent.putExtra("status", status);
			intent.putExtra("tag", reply.optInt("tag"));
			intent.putExtra("download_method", reply.optInt("method", 2));
		} else if (DeviceCommand.CMD_DELETE_FILE.equals(cmd)) {
			intent = new Intent(BROADCAST_DELETE_FILE);
			intent.putExtra("status", status);
			intent.putExtra("filename", reply.optString("file"));
		} else {
			return;
		}
		broadcast(intent);
	}

	/**
	 * Reads a file from the module's data port into target, from byte offset to byte size,
	 * reporting the percentage when asked. Returns the length the file reached.
	 */
	private long receive(int port, File target, long offset, long size, boolean percent) {
		target.getParentFile().mkdirs();
		long done = offset;
		int lastPercent = -1;
		Socket s = new Socket();
		RandomAccessFile out = null;
		try {
			out = new RandomAccessFile(target, "rw");
			out.setLength(offset);
			out.seek(offset);
			s.connect(new InetSocketAddress(Const.DEVICE_ADDRESS, port), CONNECT_TIMEOUT);
			s.setSoTimeout(TRANSFER_TIMEOUT);
			InputStream in = s.getInputStream();
			byte[] buf = new byte[8192];
			int n;
			while (done < size && (n = in.read(buf, 0, (int) Math.min(buf.length, size - done))) > 0) {
				out.write(buf, 0, n);
				done += n;
				int p = (int) (done * 100 / size);
				if (percent && p != lastPercent) {
					lastPercent = p;
					Intent intent = new Intent(BROADCAST_DOWNLOAD_PERCENT);
					intent.putExtra("percent", p);
					broadcast(intent);
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "transfer of " + target.getName() + " broke off: " + e.getMessage());
		} finally {
			try {
				s.close();
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return done;
	}

	private void broadcast(Intent intent) {
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
