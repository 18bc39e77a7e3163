/*
 * Checks reading and upgrading the camera module's firmware from the settings screen and the help
 * screen over a CameraLink, and what both screens show when the module or the service is
 * unavailable. assertUpgraded waits for the success toast and the module's upgraded state. It then
 * compares the firmware the module received with the app's raw resource, and checks the new
 * version string and the count of upgrade commands. One test sets the screens' static service
 * fields to null by reflection before building them.
 */
package com.welrodex.air55drone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import com.welrodex.service.MessageService;

/** The firmware version and the firmware upgrade, from Settings and from Help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsShowsTheFirmwareVersionAndUpgradesIt() throws Exception {
        try (CameraLink link = new CameraLink(false, true)) {
            SetingActivity settings = Robolectric.buildActivity(SetingActivity.class).setup().get();
            TextView version = settings.findViewById(R.id.wifi_version);
            // The label is polled until it reads 660R-1.0, the version the screen got from the
            // module.
            assertTrue(TestPhone.await(() -> "660R-1.0".equals(version.getText().toString()), 5000));

            settings.findViewById(R.id.update_wifi).performClick();
            assertUpgraded(link, settings);
        }
    }

    @Test
    public void helpsUpdateButtonUpgradesTheFirmware() throws Exception {
        try (CameraLink link = new CameraLink(false, true)) {
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
            // Waiting on a condition that is never true just lets 200 ms of polling pass before
            // the tap.
            TestPhone.await(() -> false, 200);
            help.findViewById(R.id.update).performClick();
            assertUpgraded(link, help);
        }
    }

    @Test
    public void withTheModuleStoppedBothScreensSayTheCommandFailed() throws Exception {
        try (CameraLink link = new CameraLink(false, false)) {
            SetingActivity settings = Robolectric.buildActivity(SetingActivity.class).setup().get();
            // With the second CameraLink flag false, fetching the version on start ends in the
            // get_data_fail toast.
            assertTrue(TestPhone.await(() -> settings.getString(R.string.get_data_fail).equals(ShadowToast.getTextOfLatestToast()), 5000));
            settings.findViewById(R.id.update_wifi).performClick();
            assertTrue(TestPhone.await(() -> settings.getString(R.string.send_command_fail).equals(ShadowToast.getTextOfLatestToast()), 5000));

            // Reset so the help screen's toast cannot be matched by the settings screen's earlier
            // one.
            ShadowToast.reset();
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
            TestPhone.await(() -> false, 200);
            help.findViewById(R.id.update).performClick();
            assertTrue(TestPhone.await(() -> help.getString(R.string.send_command_fail).equals(ShadowToast.getTextOfLatestToast()), 5000));
        }
    }

    @Test
    public void closingEitherScreenLetsGoOfItsReceiverAndService() throws Exception {
        try (CameraLink link = new CameraLink(false, false)) {
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            ActivityController<SetingActivity> settings = Robolectric.buildActivity(SetingActivity.class).setup();
            ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup();
            // The count is taken after both screens are set up, so each destroy must add exactly
            // one unbinding.
            int unbound = app.getUnboundServiceConnections().size();
            settings.pause().stop().destroy();
            help.pause().stop().destroy();
            // The receiver fields are read after destroy; neither screen's receiver may still be
            // registered.
            assertTrue(app.getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver == settings.get().receiver
                    || w.broadcastReceiver == help.get().receiver));
            assertEquals(unbound + 2, app.getUnboundServiceConnections().size());
        }
    }

    @Test
    public void upgradeTappedBeforeTheServiceIsBoundSaysTheCommandFailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // declareComponentUnbindable makes binding to MessageService fail, so neither screen gets
        // a service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MessageService.class));
        for (Class<?> screen : new Class<?>[] {SetingActivity.class, HelpActivity.class}) {
            Field service = screen.getDeclaredField("service"); // static: as at the app's start
            service.setAccessible(true);
            // For a static field the instance argument is null; the second null is the value
            // stored.
            service.set(null, null);
        }
        SetingActivity settings = Robolectric.buildActivity(SetingActivity.class).setup().get();
        settings.findViewById(R.id.update_wifi).performClick();
        // With no service, the upgrade tap must end in send_command_fail.
        assertTrue(TestPhone.await(() -> settings.getString(R.string.send_command_fail).equals(ShadowToast.getTextOfLatestToast()), 5000));
        ShadowToast.reset();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.update).performClick();
        assertTrue(TestPhone.await(() -> help.getString(R.string.send_command_fail).equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    /** The upload reached the module, which answered "upgrading" once and then finished. */
    private static void assertUpgraded(CameraLink link, Activity screen) throws Exception {
        // Up to 15000 ms for both the success toast and the module's upgraded flag to hold at
        // once.
        assertTrue(TestPhone.await(() -> screen.getString(R.string.command_success).equals(ShadowToast.getTextOfLatestToast())
                && link.camera.isUpgraded(), 15000));
        // The module must hold exactly the bytes of the firmware_660r raw resource.
        assertArrayEquals(raw(screen, R.raw.firmware_660r), link.camera.getFirmware());
        assertEquals("660R-1.1", link.camera.getFwVersion());
        // Counts the received commands that contain upgrade_fw; exactly two are expected.
        long upgrades = link.camera.getReceived().stream().filter(c -> c.contains("upgrade_fw")).count();
        assertEquals(2, upgrades);
    }

    private static byte[] raw(Activity screen, int id) throws Exception {
        try (InputStream in = screen.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // transferTo copies until the end of the stream, and try-with-resources closes the raw
            // resource afterwards.
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
