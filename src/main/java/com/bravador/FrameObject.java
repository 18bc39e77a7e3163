package com.bravador;

/**
 * One H.264 frame queued for the playback decoder, with its presentation time in microseconds.
 */
public class FrameObject {
	private byte[] mData;
	private long mTimeStamp;

	public FrameObject(byte[] data, long timeStamp) {
		mData = data;
		mTimeStamp = timeStamp;
	}

	public byte[] getData() {
		return mData;
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}
}
