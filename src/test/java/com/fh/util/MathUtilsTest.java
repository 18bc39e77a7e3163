/*
 * Checks the joystick geometry helpers, the little-endian byte packing used for frames, and the
 * time and integer parsing helpers, each with worked inputs.
 */
package com.fh.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stick geometry, the frames' byte order, and the time and number formats. */
@RunWith(RobolectricTestRunner.class)
public class MathUtilsTest {

    @Test
    public void borderPointLiesOnTheWheelTowardsTheTouch() {
        Point c = new Point(100, 100);
        assertEquals(new Point(150, 100), MathUtils.getBorderPoint(c, new Point(400, 100), 50));
        // Direction (30, 40) has length 50; scaled down to radius 25 it becomes (15, 20), so the
        // border point is (115, 120).
        assertEquals(new Point(115, 120), MathUtils.getBorderPoint(c, new Point(130, 140), 25));
        assertEquals(new Point(100, 60), MathUtils.getBorderPoint(c, new Point(100, -300), 40));
        // A touch on the centre has no direction, and the centre itself comes back.
        assertEquals(c, MathUtils.getBorderPoint(c, new Point(100, 100), 40));
        assertTrue(MathUtils.inCircle(150, 100, c, 50));
        // The edge counts as inside: distance 50 equals the radius, while 50.5 exceeds it.
        assertFalse(MathUtils.inCircle(150.5f, 100, c, 50));
        assertEquals(5, MathUtils.getLength(new Point(0, 0), new Point(3, 4)));
        // sqrt(1.5² + 2²) is 2.5, and the fraction is dropped rather than rounded up.
        assertEquals(2, MathUtils.getLength(0, 0, 1.5f, 2f));
    }

    @Test
    public void coordinatesGoLowByteFirstAndReadBack() {
        assertArrayEquals(new byte[] {8, 7, 6, 5, 4, 3, 2, 1}, MathUtils.getBytes(0x0102030405060708L));
        assertArrayEquals(new byte[] {0x04, 0x05}, MathUtils.getBytes((short) 0x0504));
        // -25 is 0xFFE7 as a short, so the low byte 0xE7 comes first.
        assertArrayEquals(new byte[] {(byte) 0xE7, (byte) 0xFF}, MathUtils.getBytes((short) -25));

        assertEquals(Long.MIN_VALUE, MathUtils.getLong(MathUtils.getBytes(Long.MIN_VALUE)));
    }

    @Test
    public void timesReadHoursMinutesSecondsAndBadNumbersTakeTheDefault() {
        assertEquals("00:00:00", Common.intToTime(0));
        // 3725 s is 3600 + 120 + 5, so one hour, two minutes and five seconds.
        assertEquals("01:02:05", Common.intToTime(3725));
        assertEquals("00:01:30", Common.intToTime(90L));
        // Hours do not wrap at 24 and may take more than two digits.
        assertEquals("100:00:00", Common.intToTime(360000));
        assertEquals(554, Common.strToInt("554", 8888));
        assertEquals(8888, Common.strToInt(null, 8888));
        assertEquals(8888, Common.strToInt("80a", 8888));
    }
}
