/*
 * Declares static native entry points into the Recorder library, loaded once when the class
 * initializes; RecordUtil calls them to set the stream header, open a file, write frames and close
 * it.
 */
package com.android.VideoCodec;

public class H264Decoder {
	public class RecordType {
		public static final int AVI = 1;
		public static final int MP4 = 2;
	}

	static {
		try {
			// A load failure is only printed, so the class still initializes and any later native
			// call throws UnsatisfiedLinkError.
			System.loadLibrary("Recorder");
		} catch (UnsatisfiedLinkError ule) {
			System.out.println("loadLibrary(Recorder)," + ule.getMessage());
		}
	}

	/**
	 * 寫入一個視訊畫格
	 */
	public native static void recordVideo(byte[] data, int Length, int IFlag,
			int Count);

	/**
	 * 錄製音頻
	 */
	public native static void recordAudio(byte[] data, int Length);

	public native static boolean closeRecoder();

	public native static int setH264Header(byte[] spspps, int length, int type);

	public native static void codecInit2();

	public native static boolean closeVideoRecorder();

	public native static int frameDecodeFast(byte[] data, int length,
			byte[] outdata);

	public native static boolean initRecoder(String strFilename, int  nVideoWidth,
			int nVideoHeight, int nfps);


}
