/*
 * Checks that the preview and flight screens send a heartbeat to the camera module over a
 * CameraLink, and that the preview gives back its service binding even when destroyed early. Each
 * test opens its CameraLink in try-with-resources, so the link is closed even when an assertion
 * throws. Each screen is run through pause, stop and destroy before that close.
 */
package com.welrodex.air55drone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The heartbeat: while the command socket is up, the video screens send one to the camera module. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

    @Test
    public void thePreviewSendsItsHeartbeatToTheCameraModule() throws Exception {
        try (CameraLink link = new CameraLink(false, true)) {
            ActivityController<PreviewActivity1> screen = Robolectric.buildActivity(PreviewActivity1.class).setup();
            // The heartbeat goes out when the count of half-second rounds reaches 40; start near it.
            screen.get().count_test = 39;
            // From 39, one more half-second round reaches 40, so the heartbeat should come in
            // about half a second, well inside the 5000 ms poll limit.
            assertTrue(TestPhone.await(() -> link.camera.getHeartbeats() > 0, 5000));
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void thePreviewClosedBeforeItsServiceConnectsStillUnbinds() throws Exception {
        try (CameraLink link = new CameraLink(false, true)) {
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            // The count is taken before the screen exists, so the check compares against the
            // connections already bound rather than against zero.
            int bound = app.getBoundServiceConnections().size();
            // The screen is only created and then destroyed, never resumed. The test relies on
            // this to destroy the screen before its service connection arrives.
            Robolectric.buildActivity(PreviewActivity1.class).create().destroy();
            assertEquals(bound, app.getBoundServiceConnections().size());
        }
    }

    @Test
    public void theFlightScreenSendsItsHeartbeatToTheCameraModule() throws Exception {
        try (CameraLink link = new CameraLink(false, true)) {
            ActivityController<ManualCtrlActivity> screen = Robolectric.buildActivity(ManualCtrlActivity.class).setup();
            // The same head start as the preview: one round short of 40.
            screen.get().count_test = 39;
            assertTrue(TestPhone.await(() -> link.camera.getHeartbeats() > 0, 5000));
            screen.pause().stop().destroy();
        }
    }
}
