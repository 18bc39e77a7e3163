package com.fh.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Small helpers the activities share.
 */
public class ActivtyUtil {

	/**
	 * Shows msg as a short toast.
	 */
	public static void openToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
