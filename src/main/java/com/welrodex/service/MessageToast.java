package com.welrodex.service;

import android.content.Context;
import android.widget.Toast;

import com.welrodex.air55drone.R;

/**
 * Reads the status of a camera module reply and shows it. A status keeps the device's code in its
 * low byte (0 success). MessageService reports a whole file transfer as 69376 (0x10F00, code 0)
 * when it finished and 1110033 (0x10F011, code 0x11) when it broke off.
 */
public class MessageToast {

	public static final int STATUS_SUCCESS = 0;
	/** The module is still writing the new firmware. */
	public static final int STATUS_UPGRADING = 0x7F;
	/** The module has no such file. */
	public static final int STATUS_FILE_NOT_EXIST = 130;

	public static final int DOWNLOAD_FINISH = 69376;
	public static final int DOWNLOAD_FAIL = 1110033;

	public static int getCommandStatus(int status) {
		return status & 0xFF;
	}

	public static boolean isCommandSuccess(int status) {
		return getCommandStatus(status) == STATUS_SUCCESS;
	}

	public static void show2(Context context, int status) {
		show2(context, status, 2000);
	}

	public static void show2(Context context, int status, int duration) {
		toast(context, duration, message(context, status));
	}

	public static void toast(Context context, int duration, String text) {
		Toast.makeText(context, text,
				duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	static String message(Context context, int status) {
		if (status == DOWNLOAD_FINISH) {
			return context.getString(R.string.download_finish);
		}
		if (status == DOWNLOAD_FAIL) {
			return context.getString(R.string.download_fail);
		}
		switch (getCommandStatus(status)) {
		case STATUS_SUCCESS:
			return context.getString(R.string.command_success);
		case STATUS_UPGRADING:
			return context.getString(R.string.fw_upgrading);
		case STATUS_FILE_NOT_EXIST:
			return context.getString(R.string.file_not_exist);
		default:
			return context.getString(R.string.device_error) + " (" + status + ")";
		}
	}
}
