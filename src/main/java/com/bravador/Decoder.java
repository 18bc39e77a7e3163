package com.bravador;

/**
 * A software decoder that runs until it is told to stop.
 */
public class Decoder {
	private volatile boolean isRunning = true;

	public void stopRunning() {
		isRunning = false;
	}
}
