package com.welrodex.air55drone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrodex.service.MessageService;


import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.camera.StandInCamera;

/**
 * The camera side of a test: the stand-in camera module on a fresh SD card folder, and the app's
 * services running (TestPhone.runServices).
 */
public final class CameraLink implements AutoCloseable {
    public final StandInCamera camera;
    public final MessageService service;
    private final TestPhone.Services services;

    /** seeded: a few recordings and pictures on the card; running: the module is up. */
    public CameraLink(boolean seeded, boolean running) throws IOException {
        File sd = Files.createTempDirectory("camera-sd").toFile();
        if (seeded) StandInCamera.seedFiles(sd);
        camera = new StandInCamera(sd);
        if (running) camera.start();
        services = TestPhone.runServices();
        service = services.get(MessageService.class);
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
        services.close();
        camera.close();
    }
}
