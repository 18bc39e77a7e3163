/*
 * Checks MessageToast's status codes. Success and getCommandStatus depend only on the low byte,
 * while the message shown is chosen by the whole code: 0 and 69376 (0x10F00, low byte 0) both
 * succeed, yet show different strings. A code with no string of its own, shown with a duration,
 * falls back to device_error followed by the code in decimal.
 */
package com.welrodex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welrodex.air55drone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageToastTest {

    @Test
    public void theStatusCodeIsTheLowByteAndEachIsShownInWords() {
        assertTrue(MessageToast.isCommandSuccess(0));
        assertTrue(MessageToast.isCommandSuccess(69376));
        // 1110033 is 0x10F011; its low byte 0x11 is non-zero, so it is a failure.
        assertFalse(MessageToast.isCommandSuccess(1110033));
        assertEquals(0x7F, MessageToast.getCommandStatus(0x7F));
        assertEquals(130, MessageToast.getCommandStatus(130));
        assertFalse(MessageToast.isCommandSuccess(130));

        Context app = RuntimeEnvironment.getApplication();
        int[][] shown = { { 69376, R.string.download_finish }, { 1110033, R.string.download_fail },
                { 0, R.string.command_success }, { 0x7F, R.string.fw_upgrading }, { 130, R.string.file_not_exist } };
        for (int[] status : shown) {
            MessageToast.show2(app, status[0]);
            ShadowLooper.idleMainLooper();
            assertEquals(app.getString(status[1]), ShadowToast.getTextOfLatestToast());
        }
        MessageToast.show2(app, 0x21, 3000);
        // 0x21 is shown in decimal as (33).
        assertEquals(app.getString(R.string.device_error) + " (33)", ShadowToast.getTextOfLatestToast());
    }
}
