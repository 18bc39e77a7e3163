/*
 * Binds the app's drone service as soon as the application starts, and passes the binder to the
 * single Drone as an IDroneApi. On connect it starts the Drone and sets apiConnected, then tells
 * every registered ApiListener. On disconnect it stops the Drone and tells them again. Because of
 * the apiConnected flag, a listener that registers late still hears about a service that is
 * already bound. connectToDrone only has an effect after the service is bound, because Drone
 * ignores calls while it holds no IDroneApi.
 */
package com.jaldetra.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dash.Const;
import com.jaldetra.android.lib.model.IDroneApi;
import com.raltatix.android.client.Drone;
import com.raltatix.services.android.lib.drone.connection.ConnectionParameter;

import org.droidplanner.services.android.api.DroneApiService;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: binds the app's own drone service, owns the one Drone, and tells the
 * ApiListeners when the service comes and goes.
 */
public class DroidPlannerApp extends Application {
    private static final String TAG = "DroidPlannerApp";
    /** The UDP port the drone listens on for MAVLink. */
    public static final int DRONE_MAVLINK_PORT = 14550;

    /**
     * Set in onCreate, so getInstance returns null only if it is called before the application is
     * created.
     */
    private static DroidPlannerApp instance;

    private final List<ApiListener> apiListeners = new ArrayList<>();
    private Drone drone;
    /**
     * True from a successful drone.start until the service disconnects; addApiListener reads it to
     * decide whether to notify at once.
     */
    private boolean apiConnected;

    public interface ApiListener {
        void onApiConnected();

        void onApiDisconnected();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            IDroneApi api = IDroneApi.Stub.asInterface(service);
            // asInterface gives null for a null binder; the early return then leaves the Drone
            // unstarted and the listeners untold.
            if (api == null) {
                return;
            }
            try {
                // If start throws, apiConnected stays false and no listener hears of the
                // connection.
                drone.start(api);
            } catch (RemoteException e) {
                Log.e(TAG, "drone service failed", e);
                return;
            }
            apiConnected = true;
            // The loop runs over a copy, so a listener may add or remove itself inside its
            // callback without breaking the iteration.
            for (ApiListener listener : new ArrayList<>(apiListeners)) {
                listener.onApiConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After stop, every Drone call is a no-op and its getters return their empty values.
            drone.stop();
            apiConnected = false;
            for (ApiListener listener : new ArrayList<>(apiListeners)) {
                listener.onApiDisconnected();
            }
        }
    };

    public static DroidPlannerApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        drone = new Drone(this);
        bindService(new Intent(this, DroneApiService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    /** The screens announce themselves; nothing here needs to keep them. */
    public void addActivity(Activity activity) {
    }

    /**
     * A listener added while the service is already bound is told at once.
     */
    public void addApiListener(ApiListener listener) {
        // A listener already in the list is not added twice, but it is still told again when the
        // service is bound.
        if (!apiListeners.contains(listener)) {
            apiListeners.add(listener);
        }
        if (apiConnected) {
            listener.onApiConnected();
        }
    }

    public void removeApiListener(ApiListener listener) {
        apiListeners.remove(listener);
    }

    public Drone getDrone() {
        return drone;
    }

    public void connectToDrone() {
        drone.connect(new ConnectionParameter(Const.DEVICE_ADDRESS, DRONE_MAVLINK_PORT));
    }
}
