package com.welrodex.service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON commands for the camera module. Each command names itself in "cmd"; the
 * module answers with a JSON line carrying the same "cmd" and a "status".
 */
public class DeviceCommand {

	public static final String CMD_GET_DEVICE_PARAMETER = "get_device_parameter";
	public static final String CMD_SEND_FW_BIN = "send_fw_bin";
	public static final String CMD_UPGRADE_FW = "upgrade_fw";
	public static final String CMD_HEARTBEAT = "heartbeat";
	public static final String CMD_GET_INDEX_FILE = "get_index_file";
	public static final String CMD_DOWNLOAD_FILE = "download_file";
	public static final String CMD_DOWNLOAD_FILE_START = "download_file_start";
	public static final String CMD_DOWNLOAD_FILE_FINISH = "download_file_finish";
	public static final String CMD_DELETE_FILE = "delete_file";

	private JSONObject command(String name, Object... pairs) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("cmd", name);
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				obj.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	public JSONObject GetDeviceParameter() {
		return command(CMD_GET_DEVICE_PARAMETER);
	}

	/** Announces a firmware image of size bytes; the reply names the port to upload it to. */
	public JSONObject SendFWBin(int size) {
		return command(CMD_SEND_FW_BIN, "size", size);
	}

	public JSONObject upgradeFW() {
		return command(CMD_UPGRADE_FW);
	}

	public JSONObject getHeartBeatByte() {
		return command(CMD_HEARTBEAT);
	}

	/** type 0: recordings, 2: pictures. */
	public JSONObject GetIndexFile(int type) {
		return command(CMD_GET_INDEX_FILE, "type", type);
	}

	/**
	 * Asks for filename from byte offset. type is the device's file type (0 recording, 2 picture,
	 * 4 recording thumbnail); tag comes back in the reply so the caller knows whose it is.
	 */
	public JSONObject downloadFile(String filename, int offset, int type, int method, int tag) {
		return command(CMD_DOWNLOAD_FILE, "file", filename, "offset", offset, "type", type,
				"method", method, "tag", tag);
	}

	public JSONObject downloadFileStart(int method, int tag) {
		return command(CMD_DOWNLOAD_FILE_START, "method", method, "tag", tag);
	}

	public JSONObject downloadFileFinish(int method, int tag) {
		return command(CMD_DOWNLOAD_FILE_FINISH, "method", method, "tag", tag);
	}

	/** Ends the download session of one file. */
	public JSONObject DownloadFileFinish(String filename, int type, int tag) {
		return command(CMD_DOWNLOAD_FILE_FINISH, "file", filename, "type", type, "method", 1,
				"tag", tag);
	}

	public JSONObject DeleteFile(String filename, int type) {
		return command(CMD_DELETE_FILE, "file", filename, "type", type);
	}
}
