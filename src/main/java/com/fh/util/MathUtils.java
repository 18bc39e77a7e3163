package com.fh.util;

import android.graphics.Point;

/**
 * Geometry for the sticks and the byte order of the 24- and 26-byte frames. Multi-byte values go
 * low byte first, as the frames put each channel byte before its zero "keep" byte.
 */
public class MathUtils {

	/**
	 * Whole-pixel distance between two points, rounded down.
	 */
	public static int getLength(float x1, float y1, float x2, float y2) {
		return (int) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	public static int getLength(Point a, Point b) {
		return getLength(a.x, a.y, b.x, b.y);
	}

	/**
	 * The point on the circle around center with the given radius, on the ray towards touch.
	 * A touch on the centre itself gives the centre.
	 */
	public static Point getBorderPoint(Point center, Point touch, int radius) {
		double dx = touch.x - center.x;
		double dy = touch.y - center.y;
		double len = Math.sqrt(dx * dx + dy * dy);
		if (len == 0) {
			return new Point(center);
		}
		return new Point((int) Math.round(center.x + dx * radius / len),
				(int) Math.round(center.y + dy * radius / len));
	}

	/**
	 * True when (x, y) lies inside the circle or on its edge.
	 */
	public static boolean inCircle(float x, float y, Point center, float radius) {
		float dx = x - center.x;
		float dy = y - center.y;
		return dx * dx + dy * dy <= radius * radius;
	}

	/** Eight bytes, low byte first. */
	public static byte[] getBytes(long value) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (value >> (8 * i));
		}
		return b;
	}

	/** Two bytes, low byte first. */
	public static byte[] getBytes(short value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	/**
	 * Reads up to eight bytes, low byte first: the inverse of getBytes(long).
	 */
	public static long getLong(byte[] b) {
		long v = 0;
		for (int i = Math.min(b.length, 8) - 1; i >= 0; i--) {
			v = (v << 8) | (b[i] & 0xFF);
		}
		return v;
	}
}
