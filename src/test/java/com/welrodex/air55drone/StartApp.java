/*
 * Runs the app end to end in Robolectric and captures its home screen. It seeds files for
 * StandInCamera under target/standin-sd, starts StandInDrone, StandInCamera and a
 * VideoStreamServer on port 554, then creates the app's services, joins Wi-Fi and builds
 * MainActivity in landscape. The decor view is measured and laid out at exactly 800×480, its
 * visible texts are printed depth first, and it is drawn into a bitmap of the same size that is
 * saved as PNG. Everything started is closed in the reverse order of starting.
 */
package com.welrodex.air55drone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import standin.camera.StandInCamera;
import standin.drone.StandInDrone;
import standin.video.VideoStreamServer;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host (README): starts the stand-in devices on 127.0.0.1, puts the phone on
 * the drone's Wi-Fi, opens the launcher screen, prints the texts it shows and writes target/home.png.
 * Not part of the test run; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File sd = new File("target/standin-sd").getAbsoluteFile();
        StandInCamera.seedFiles(sd);
        StandInDrone drone = new StandInDrone().start();
        StandInCamera camera = new StandInCamera(sd).start();
        VideoStreamServer video = new VideoStreamServer(554);
        video.start();
        // Set before the activity is built, so its layout is inflated from landscape resources.
        RuntimeEnvironment.setQualifiers("+land");
        // Comes after the Application exists and before MainActivity is built, because it
        // registers each service's binder so that binds made while the activity sets up are
        // answered.
        TestPhone.Services services = TestPhone.runServices();
        // Without air55.ssid the name ends in four hex digits: 0x1000 plus a value below 0xefff
        // gives 1000 to fffe, for example 0x1000 + 0x2a gives AIR55_102a.
        TestPhone.joinWifi(System.getProperty("air55.ssid", "AIR55_" + Integer.toHexString(0x1000 + (int) (Math.random() * 0xefff))));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = home.getWindow().getDecorView();
        // A measure and layout pass at a fixed size is needed before draw can render anything. The
        // bitmap below uses the same 800×480, so nothing is cropped.
        screen.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 800, 480);
        System.out.println("== texts on screen ==");
        printTexts(screen);
        Bitmap shot = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File(System.getProperty("air55.png", "target/home.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png + " ==");
        services.close();
        video.close();
        camera.close();
        drone.close();
    }

    /**
     * Pre-order walk. A view that is not VISIBLE is skipped along with its whole subtree. Only
     * TextViews with non-empty text are printed, and this includes buttons and edit fields.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
