package com.bravador;

/**
 * A decoder of the live view. The stream is drawn by the RTSP client, so nothing creates one here and
 * stopRunning has nothing to stop.
 */
public class Decoder {
	public void stopRunning() {
	}
}
