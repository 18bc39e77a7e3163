package com.welrodex.air55drone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.welrodex.service.MessageService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.camera.StandInCamera;

/**
 * The camera side of a test: the stand-in camera module on a fresh SD card folder, and
 * MessageService created and handed to every bindService the screens make (Robolectric binds
 * no service by itself).
 */
public final class CameraLink implements AutoCloseable {
    public final StandInCamera camera;
    public final MessageService service;
    private final ServiceController<MessageService> controller;

    /** seeded: a few recordings and pictures on the card; running: the module is up. */
    public CameraLink(boolean seeded, boolean running) throws IOException {
        File sd = Files.createTempDirectory("camera-sd").toFile();
        if (seeded) StandInCamera.seedFiles(sd);
        camera = new StandInCamera(sd);
        if (running) camera.start();
        Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(MessageService.class).create();
        service = controller.get();
        Intent intent = new Intent(app, MessageService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MessageService.class), service.onBind(intent));
    }

    /**
     * Runs the main looper, its clock moving with real time so that delayed posts come due, until
     * condition holds or timeoutMs passes; returns the condition.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(25);
        }
    }

    @Override
    public void close() {
        controller.destroy();
        camera.close();
    }
}
