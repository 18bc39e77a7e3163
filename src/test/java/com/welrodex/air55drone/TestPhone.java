package com.welrodex.air55drone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import com.welrodex.service.MessageService;

import org.droidplanner.services.android.api.DroneApiService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The phone's host state for tests: its Wi-Fi link, and waiting on the main looper. */
public final class TestPhone {
    private TestPhone() {
    }

    /** Puts the phone on the Wi-Fi network ssid, connected. */
    public static void joinWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /**
     * The host's part of bindService: Robolectric creates no service on bind, so each of the app's
     * services is created here and its binder handed to whoever binds it, as Android would: to the
     * Application's binding of the drone service made at its start, and to every later bind. Close
     * the result to destroy the services.
     */
    public static Services runServices() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<ServiceConnection> early = new java.util.ArrayList<>(shadowOf(app).getBoundServiceConnections());
        Services running = new Services();
        for (Class<? extends Service> type : java.util.List.of(MessageService.class, DroneApiService.class)) {
            Intent intent = new Intent(app, type);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            running.put(type, service);
            ComponentName name = new ComponentName(app, type);
            IBinder binder = service.get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
            if (type == DroneApiService.class) {
                for (ServiceConnection connection : early) connection.onServiceConnected(name, binder);
            }
        }
        return running;
    }

    /** The app's running services; closing destroys them. */
    public static final class Services extends java.util.HashMap<Class<?>, ServiceController<? extends Service>>
            implements AutoCloseable {
        public <T extends Service> T get(Class<T> type) {
            return type.cast(super.get(type).get());
        }

        @Override
        public void close() {
            values().forEach(ServiceController::destroy);
        }
    }

    /** Runs the main looper until condition holds or timeoutMs passes; returns the condition. */
    public static boolean await(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
