package com.dash;

import android.os.Environment;

/**
 * Paths on the phone and the device's address.
 */
public class Const {
    /** The drone and its camera module; the setting air55.device.address, read once, points elsewhere. */
    public static final String DEVICE_ADDRESS = System.getProperty("air55.device.address", "192.168.99.1");

    public static final String PHONE_RECORD_PATH = Environment.getExternalStorageDirectory().getPath() + "/Air55";
    public static final String PHONE_RECORD_THUMBNAIL_PATH = PHONE_RECORD_PATH + "/thumbnail";
    /** Files downloaded from the device's SD card; their thumbnails go below it, in tmp/. */
    public static final String download_path = PHONE_RECORD_PATH + "/download";
    public static final String file_list_path = download_path + "/tmp/record_index.txt";
    public static final String pic_file_index_path = download_path + "/tmp/pic_index.txt";
}
