/*
 * Decodes an incoming status frame of at least 26 bytes into ack, voltage, height, speed,
 * longitude and latitude fields, which callers read through the getters. Each unPackag call
 * replaces every field, or none of them when the buffer is too short.
 */
package com.fh.util;

import android.util.Log;

import java.util.Arrays;

public class ProtocolCallback {

	private static final byte head = (byte) 0x77;
	private static final byte tail = (byte) 0x99;
	private static final int PKG_LEN = 26;
	private static final byte keep1 = 0x00;
	private static final byte keep2 = 0x00;

	private byte ack = 0;
	private byte voltage = 0;
	private short height = 0;
	private short speed = 0;
	private  long lng = 0l;
	private  long lat = 0l;

	public ProtocolCallback() {
	}

	/**
	 * buf must be non-null because its length is read before any check. Shorter buffers are only
	 * logged, and the values decoded earlier stay in place.
	 */
	public void unPackag(byte[] buf) {
		for (int i = 0; i < buf.length; i++) {
			Log.e("buf", "buf["+i+"]="+(buf[i] & 0xFF));
		}
		if(buf.length >= PKG_LEN) {
			ack = buf[1];
			voltage = buf[2];
			// Height from bytes 3..4, speed from 5..6, longitude from 7..14 and latitude from 15..22.
			height = (short) MathUtils.getLong(Arrays.copyOfRange(buf, 3, 5));
			speed = (short) MathUtils.getLong(Arrays.copyOfRange(buf, 5, 7));
			lng = MathUtils.getLong(Arrays.copyOfRange(buf, 7, 15));
			lat = MathUtils.getLong(Arrays.copyOfRange(buf, 15, 23));
			Log.e("CB", "v="+voltage+",h="+height+",s="+speed);
		}
	}

	public byte getAck() {
		return ack;
	}

	public byte getVoltage() {
		return voltage;
	}

	public short getHeight() {
		return height;
	}

	public short getSpeed() {
		return speed;
	}

	public long getLng() {
		return lng;
	}

	public long getLat() {
		return lat;
	}

}
