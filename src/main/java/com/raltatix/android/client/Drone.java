/*
 * Wraps the bound service's IDroneApi so that screens can command the vehicle and read its
 * attributes. DroidPlannerApp calls start with the binder once the service is connected, and stop
 * when it goes away. While droneApi is null, the commands do nothing and the getters return fixed
 * empty values. A RemoteException from the service is logged and dropped, so no caller sees a
 * failure. The inner IObserver stub re-sends each attribute event as a local broadcast inside this
 * app.
 */
package com.raltatix.android.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.jaldetra.android.lib.model.IDroneApi;
import com.jaldetra.android.lib.model.IObserver;
import com.raltatix.services.android.lib.attribute.AttributeType;
import com.raltatix.services.android.lib.drone.connection.ConnectionParameter;
import com.raltatix.services.android.lib.drone.property.Altitude;
import com.raltatix.services.android.lib.drone.property.Attitude;
import com.raltatix.services.android.lib.drone.property.Battery;
import com.raltatix.services.android.lib.drone.property.Gps;
import com.raltatix.services.android.lib.drone.property.Home;
import com.raltatix.services.android.lib.drone.property.Speed;
import com.raltatix.services.android.lib.drone.property.State;
import com.raltatix.services.android.lib.drone.property.Type;
import com.raltatix.services.android.lib.drone.property.VehicleMode;

import java.io.Serializable;

/**
 * The app's handle on the vehicle, through the drone service's IDroneApi. Until the service is
 * bound the calls do nothing and the getters give empty values. Each attribute change the service
 * reports goes out as a local broadcast whose action is the event's name.
 */
public class Drone {
    private static final String TAG = "Drone";

    private final Context context;
    /**
     * Volatile because the service connection callbacks set it, while readers may run on other
     * threads.
     */
    private volatile IDroneApi droneApi;

    /**
     * Runs on a binder thread; the event name becomes the intent action and the extras are copied
     * over, so receivers filter on AttributeEvent names.
     */
    private final IObserver.Stub observer = new IObserver.Stub() {
        @Override
        public void onAttributeUpdated(String attributeEvent, Bundle eventExtras) {
            Intent intent = new Intent(attributeEvent);
            if (eventExtras != null) {
                intent.putExtras(eventExtras);
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    };

    public Drone(Context context) {
        // Keeping the application context, not the caller's, means the Drone does not hold an
        // Activity alive.
        this.context = context.getApplicationContext();
    }

    public void start(IDroneApi api) throws RemoteException {
        droneApi = api;
        // From here on the service pushes attribute events to observer.
        api.addAttributesObserver(observer);
    }

    public void stop() {
        droneApi = null;
    }

    public boolean isConnected() {
        // Both conditions are needed: getState returns State(false, null) when the service is
        // unbound or has no state.
        return droneApi != null && getState().isConnected();
    }

    public void connect(ConnectionParameter parameter) {
        try {
            // Before start or after stop this does nothing, and the request is not queued for
            // later.
            if (droneApi != null) droneApi.connect(parameter);
        } catch (RemoteException e) {
            Log.e(TAG, "connect", e);
        }
    }

    public void disconnect() {
        try {
            if (droneApi != null) droneApi.disconnect();
        } catch (RemoteException e) {
            Log.e(TAG, "disconnect", e);
        }
    }

    public void changeVehicleMode(VehicleMode newMode) {
        try {
            if (droneApi != null) droneApi.changeVehicleMode(newMode);
        } catch (RemoteException e) {
            Log.e(TAG, "changeVehicleMode", e);
        }
    }

    public void arm(boolean arm) {
        try {
            if (droneApi != null) droneApi.arm(arm);
        } catch (RemoteException e) {
            Log.e(TAG, "arm", e);
        }
    }

    public void doGuidedTakeoff(double altitude) {
        try {
            if (droneApi != null) droneApi.doGuidedTakeoff(altitude);
        } catch (RemoteException e) {
            Log.e(TAG, "doGuidedTakeoff", e);
        }
    }

    /**
     * rc goes to the service unchanged; this class neither checks its length nor clamps its
     * values.
     */
    public void sendRC(int[] rc) {
        try {
            if (droneApi != null) droneApi.sendRC(rc);
        } catch (RemoteException e) {
            Log.e(TAG, "sendRC", e);
        }
    }

    public State getState() {
        // The empty value is a disconnected state with no vehicle mode.
        return getAttribute(AttributeType.STATE, new State(false, null));
    }

    public Type getType() {
        return getAttribute(AttributeType.TYPE, new Type(Type.TYPE_UNKNOWN));
    }

    public Speed getSpeed() {
        return getAttribute(AttributeType.SPEED, new Speed(0));
    }

    public Altitude getAltitude() {
        return getAttribute(AttributeType.ALTITUDE, new Altitude(0));
    }

    public Attitude getAttitude() {
        return getAttribute(AttributeType.ATTITUDE, new Attitude(0));
    }

    public Battery getBattery() {
        return getAttribute(AttributeType.BATTERY, new Battery(0));
    }

    public Gps getGps() {
        // The empty value has fix 0, no satellites and no position, so isValid is false.
        return getAttribute(AttributeType.GPS, new Gps(0, 0, null));
    }

    public Home getHome() {
        // The empty value has a null coordinate, so isValid is false.
        return getAttribute(AttributeType.HOME, new Home(null));
    }

    /**
     * The service's value of an attribute, or the given empty value when there is none yet.
     */
    @SuppressWarnings("unchecked")
    private <T extends Serializable> T getAttribute(String type, T empty) {
        // Read once into a local, so a stop on another thread between the check and the call
        // cannot null the reference in between.
        IDroneApi api = droneApi;
        if (api != null) {
            try {
                Bundle bundle = api.getAttribute(type);
                // The bundle holds the value under the attribute's own name, for example
                // AttributeType.GPS.
                Serializable value = bundle == null ? null : bundle.getSerializable(type);
                if (value != null) {
                    // T is fixed by the empty value's type; a stored value of another class would
                    // throw ClassCastException at the caller.
                    return (T) value;
                }
            } catch (RemoteException e) {
                Log.e(TAG, "getAttribute " + type, e);
            }
        }
        // Also returned after a RemoteException, so callers never get null from the public
        // getters.
        return empty;
    }
}
