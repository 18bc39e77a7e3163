/*
 * Checks the home screen's two panels and its buttons against the Wi-Fi network the phone has
 * joined. start runs TestPhone's services before building MainActivity, and the @After method
 * closes them, so every test must call start. click taps a view and returns the next activity the
 * home screen started, or null. open builds that activity from the intent and then tears it down.
 */
package com.welrodex.air55drone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welrodex.dialog.RxAlbumDialog;
import com.welrodex.dialog.RxHelpDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Set only by start. stopServices closes it with no null check, so a test that skips start
     * throws there.
     */
    private TestPhone.Services services;

    @After
    public void stopServices() {
        services.close();
    }

    private MainActivity start() {
        services = TestPhone.runServices();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Intent click(Activity home, int id) {
        home.findViewById(id).performClick();
        // getNextStartedActivity takes the intent off the queue, so each call sees only what the
        // latest tap started.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Opens the screen the intent names, as the app would, and returns it. */
    private static Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The intent goes into the build, so the opened screen gets the same extras, such as
        // online.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        Activity opened = screen.get();
        screen.pause().stop().destroy();
        return opened;
    }

    @Test
    public void onTheDroneNetworkTheConnectedPanelOpensEachScreen() throws Exception {
        // The joined network decides which panel shows. This name brings up the connected panel;
        // HomeNet below does not.
        TestPhone.joinWifi("AIR55_4f2a");
        MainActivity home = start();
        assertEquals(View.VISIBLE, home.findViewById(R.id.conntectRL).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.noConnectRL).getVisibility());
        assertEquals("AIR55_4f2a", ((TextView) home.findViewById(R.id.m_ssid)).getText().toString());

        Intent fly = click(home, R.id.main_ll_start);
        assertEquals(ManualCtrlActivity.class.getName(), fly.getComponent().getClassName());
        assertTrue(fly.getBooleanExtra("online", false));
        // Opening each target shows it can be set up from the click's intent and torn down without
        // throwing.
        open(fly);
        Intent camera = click(home, R.id.main_ll_camer);
        assertEquals(PreviewActivity1.class.getName(), camera.getComponent().getClassName());
        open(camera);
        Intent help = click(home, R.id.main_ll_help);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        open(help);
        Intent preview = click(home, R.id.conntectRL);
        assertEquals(PreviewActivity1.class.getName(), preview.getComponent().getClassName());
    }

    @Test
    public void elsewhereTheButtonsThatNeedTheLinkToast() {
        TestPhone.joinWifi("HomeNet");
        MainActivity home = start();
        assertEquals(View.INVISIBLE, home.findViewById(R.id.conntectRL).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.noConnectRL).getVisibility());
        for (int id : new int[] {R.id.main_ll_start, R.id.main_ll_camer, R.id.main_ll_help}) {
            ShadowToast.reset();
            // null means the tap started no screen.
            assertEquals(null, click(home, id));
            assertEquals("Not connect to device", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void fileOpensTheAlbumAndHowToTheHelpDialog() {
        MainActivity home = start();
        home.findViewById(R.id.main_ll_file).performClick();
        Dialog album = ShadowDialog.getLatestDialog();
        assertTrue(album instanceof RxAlbumDialog);
        assertTrue(album.isShowing());
        // The album is dismissed before the second tap, so only one dialog is open when the how-to
        // dialog is checked.
        album.dismiss();
        home.findViewById(R.id.how_to_btn).performClick();
        Dialog howTo = ShadowDialog.getLatestDialog();
        assertTrue(howTo instanceof RxHelpDialog);
        assertTrue(howTo.isShowing());
        // Both dialogs open over the home screen, which keeps running.
        assertFalse(home.isFinishing());
    }
}
