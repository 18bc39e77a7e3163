package com.android.VideoCodec;

/**
 * One frame of the live stream queued for recording: the H.264 data with its start code, its RTP
 * time stamp (90 kHz) and whether it is an I frame.
 */
public class RecordFrameObj {
	private byte[] mData;
	private int mTimeStamp;
	private boolean mIframeTag;

	public RecordFrameObj(byte[] data, int timeStamp, boolean iFrameTag) {
		mData = data;
		mTimeStamp = timeStamp;
		mIframeTag = iFrameTag;
	}

	public byte[] getData() {
		return mData;
	}

	public int getTimeStamp() {
		return mTimeStamp;
	}

	public boolean getIframeTag() {
		return mIframeTag;
	}
}
