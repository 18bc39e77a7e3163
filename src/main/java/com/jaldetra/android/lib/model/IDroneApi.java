/*
 * Defines a Binder interface through which a client process issues vehicle commands to a service
 * and reads back attributes. Stub.asInterface turns an IBinder into an IDroneApi: it returns the
 * local Stub when the binder lives in the same process, and otherwise wraps the binder in a Proxy.
 * Each Proxy method writes the interface token and its arguments into a Parcel in a fixed order,
 * then transacts with a numeric code. Stub.onTransact switches on that code, checks the token,
 * reads the arguments back in the same order and calls the matching abstract method. Only
 * getAttribute and buildComplexMissionItem wait for a reply; every other call is sent one-way.
 */
package com.jaldetra.android.lib.model;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.raltatix.services.android.lib.coordinate.LatLong;
import com.raltatix.services.android.lib.drone.connection.ConnectionParameter;
import com.raltatix.services.android.lib.drone.mission.Mission;
import com.raltatix.services.android.lib.drone.property.Parameters;
import com.raltatix.services.android.lib.drone.property.VehicleMode;
import com.raltatix.services.android.lib.gcs.follow.FollowType;
import com.raltatix.services.android.lib.mavlink.MavlinkMessageWrapper;

/**
 * Every method declares RemoteException because the caller may hold a Proxy, and then each call
 * crosses a process boundary.
 */
public interface IDroneApi extends IInterface {
    /**
     * Through the Proxy the Bundle is rebuilt from the reply Parcel, so each call yields a new
     * Bundle; the result is null when the service returned null.
     */
    Bundle getAttribute(String attributeType) throws RemoteException;

    /**
     * The Bundle acts as an in-out argument. The Stub writes it back into the reply after the
     * method runs, and the Proxy copies those contents into the caller's own Bundle, so changes
     * the service makes in place reach the caller.
     */
    void buildComplexMissionItem(Bundle bundle) throws RemoteException;

    /**
     * Observers travel as binders, which lets the service call back into the client's process.
     * Adding and removing are both one-way, so the caller gets no confirmation that either took
     * effect.
     */
    void addAttributesObserver(IObserver attributesObserver) throws RemoteException;

    void removeAttributesObserver(IObserver attributesObserver) throws RemoteException;

    void addMavlinkObserver(IMavlinkObserver mavlinkObserver) throws RemoteException;

    void removeMavlinkObserver(IMavlinkObserver mavlinkObserver) throws RemoteException;

    void changeVehicleMode(VehicleMode vehicleMode) throws RemoteException;

    void connect(ConnectionParameter connParams) throws RemoteException;

    void disconnect() throws RemoteException;

    void refreshParameters() throws RemoteException;

    void writeParameters(Parameters parameters) throws RemoteException;

    void setMission(Mission mission, boolean pushToDrone) throws RemoteException;

    void generateDronie() throws RemoteException;

    void arm(boolean arm) throws RemoteException;

    /**
     * Each array may be null and is sent as a length followed by its values; the Stub reads the
     * three arrays back in the order declared here.
     */
    void startMagnetometerCalibration(double[] bundledRotation, double[] bundleffx, double[] bundledffy) throws RemoteException;

    void stopMagnetometerCalibration() throws RemoteException;

    void startIMUCalibration() throws RemoteException;

    void sendIMUCalibrationAck(int ack) throws RemoteException;

    void doGuidedTakeoff(double heightInM) throws RemoteException;

    void sendMavlinkMessage(MavlinkMessageWrapper messageWrapper) throws RemoteException;

    void sendGuidedPoint(LatLong point, boolean force) throws RemoteException;

    void setGuidedAltitude(double altitude) throws RemoteException;

    void setGuidedVelocity(double vX, double vY, double vZ) throws RemoteException;

    void enableFollowMe(FollowType type) throws RemoteException;

    void setFollowMeRadius(double radius) throws RemoteException;

    void disableFollowMe() throws RemoteException;

    void triggerCamera() throws RemoteException;

    void epmCommand(boolean release) throws RemoteException;

    void loadWaypoints() throws RemoteException;

    /**
     * The overrides array is passed through as given; neither side checks how many entries it
     * holds.
     */
    void sendRC(int[] rc) throws RemoteException;


    /**
     * Base stub implementation for the IDroneApi interface.
     */
    public abstract static class Stub extends Binder implements IDroneApi
    {
        /**
         * Interface token. The Proxy writes it at the front of every request, and each Stub case
         * checks it with enforceInterface, which throws SecurityException when a request carries a
         * different token. It is also the key under which the Stub registers itself, so
         * queryLocalInterface can find it.
         */
        private static final String DESCRIPTOR = "com.jaldetra.android.lib.model.IDroneApi";
        /**
         * Codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION. Proxy and Stub must agree
         * on every number. If a Proxy sends 14 for arm while a Stub maps 14 to another method, the
         * Stub reads the argument bytes as the wrong types.
         */
        static final int TRANSACTION_getAttribute = 1;
        static final int TRANSACTION_buildComplexMissionItem = 2;
        static final int TRANSACTION_addAttributesObserver = 3;
        static final int TRANSACTION_removeAttributesObserver = 4;
        static final int TRANSACTION_addMavlinkObserver = 5;
        static final int TRANSACTION_removeMavlinkObserver = 6;
        static final int TRANSACTION_changeVehicleMode = 7;
        static final int TRANSACTION_connect = 8;
        static final int TRANSACTION_disconnect = 9;
        static final int TRANSACTION_refreshParameters = 10;
        static final int TRANSACTION_writeParameters = 11;
        static final int TRANSACTION_setMission = 12;
        static final int TRANSACTION_generateDronie = 13;
        static final int TRANSACTION_arm = 14;
        static final int TRANSACTION_startMagnetometerCalibration = 15;
        static final int TRANSACTION_stopMagnetometerCalibration = 16;
        static final int TRANSACTION_startIMUCalibration = 17;
        static final int TRANSACTION_sendIMUCalibrationAck = 18;
        static final int TRANSACTION_doGuidedTakeoff = 19;
        static final int TRANSACTION_sendMavlinkMessage = 20;
        static final int TRANSACTION_sendGuidedPoint = 21;
        static final int TRANSACTION_setGuidedAltitude = 22;
        static final int TRANSACTION_setGuidedVelocity = 23;
        static final int TRANSACTION_enableFollowMe = 24;
        static final int TRANSACTION_setFollowMeRadius = 25;
        static final int TRANSACTION_disableFollowMe = 26;
        static final int TRANSACTION_triggerCamera = 27;
        static final int TRANSACTION_epmCommand = 28;
        static final int TRANSACTION_loadWaypoints = 29;
        /**
         * sendRC holds the highest code, 30. A new method needs a new code so that every existing
         * number keeps its meaning.
         */
        static final int TRANSACTION_sendRC = 30;

        public Stub() {
            // Registering under DESCRIPTOR is what lets asInterface, in the same process, get this
            // object back from queryLocalInterface instead of building a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. For a binder in this process, queryLocalInterface yields the
         * Stub itself, so calls go straight to the implementation with no parceling. For a binder
         * from another process it yields null, and the result is a Proxy that marshals every call.
         * The instanceof test keeps a local interface that is not an IDroneApi from being cast.
         */
        public static IDroneApi asInterface(IBinder binder) {
            if (binder == null) return null;

            final IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            return (iInterface != null && iInterface instanceof IDroneApi) ? (IDroneApi) iInterface : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            // On the service side the Stub is itself the Binder that is handed to other processes.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result;
            switch (code) {
                // The system's query for the interface name is answered without checking the
                // token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    result = true;
                    break;

                case TRANSACTION_getAttribute: {
                    data.enforceInterface(DESCRIPTOR);

                    final String _arg0 = data.readString();
                    // getAttribute is synchronous, so the caller's thread stays blocked until this
                    // method returns and the reply below is written.
                    final Bundle _result = getAttribute(_arg0);
                    // writeNoException puts a header before the result, which Proxy.getAttribute
                    // consumes with readException. A non-null result is sent as that header, then
                    // 1, then the Bundle; a null result is sent as the header and 0 with nothing
                    // after it.
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        // The flag tells writeToParcel that the object is being written as a
                        // return value rather than as an argument.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    result = true;
                    break;
                }

                case TRANSACTION_buildComplexMissionItem: {
                    data.enforceInterface(DESCRIPTOR);

                    final Bundle _arg0;
                    // The leading int says whether an object follows. 0 means the caller passed
                    // null; any other value means a Bundle follows. The same presence flag comes
                    // before every Parcelable argument in the cases below.
                    if (0 != data.readInt()) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // The method may change the Bundle in place. Writing _arg0 back into the reply
                    // afterwards is what carries those changes to the Proxy.
                    this.buildComplexMissionItem(_arg0);
                    reply.writeNoException();
                    if (_arg0 != null) {
                        reply.writeInt(1);
                        _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    result = true;
                    break;
                }

                case TRANSACTION_addAttributesObserver: {
                    data.enforceInterface(DESCRIPTOR);

                    // readStrongBinder returns the binder of the client's observer, and
                    // asInterface wraps it so the service can call the observer back across
                    // processes.
                    final IObserver _arg0 = IObserver.Stub.asInterface(data.readStrongBinder());
                    this.addAttributesObserver(_arg0);
                    // One-way cases write nothing to reply, because the Proxy sends them with
                    // FLAG_ONEWAY and passes no reply Parcel.
                    result = true;
                    break;
                }

                case TRANSACTION_removeAttributesObserver: {
                    data.enforceInterface(DESCRIPTOR);

                    final IObserver _arg0 = IObserver.Stub.asInterface(data.readStrongBinder());
                    this.removeAttributesObserver(_arg0);
                    result = true;
                    break;
                }

                case TRANSACTION_addMavlinkObserver: {
                    data.enforceInterface(DESCRIPTOR);

                    final IMavlinkObserver _arg0 = IMavlinkObserver.Stub.asInterface(data.readStrongBinder());
                    this.addMavlinkObserver(_arg0);
                    result = true;
                    break;
                }

                case TRANSACTION_removeMavlinkObserver: {
                    data.enforceInterface(DESCRIPTOR);

                    final IMavlinkObserver _arg0 = IMavlinkObserver.Stub.asInterface(data.readStrongBinder());
                    this.removeMavlinkObserver(_arg0);
                    result = true;
                    break;
                }

                case TRANSACTION_changeVehicleMode: {
                    data.enforceInterface(DESCRIPTOR);

                    final VehicleMode _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = VehicleMode.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.changeVehicleMode(_arg0);
                    result = true;
                    break;
                }

                case TRANSACTION_connect: {
                    data.enforceInterface(DESCRIPTOR);

                    final ConnectionParameter _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = ConnectionParameter.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // A ConnectionParameter sent as absent reaches connect as null; this case
                    // passes it on without checking.
                    this.connect(_arg0);
                    result = true;
                    break;
                }

                case TRANSACTION_disconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    this.disconnect();
                    result = true;
                    break;
                }

                case TRANSACTION_refreshParameters: {
                    data.enforceInterface(DESCRIPTOR);
                    this.refreshParameters();
                    result = true;
                    break;
                }

                case TRANSACTION_writeParameters: {
                    data.enforceInterface(DESCRIPTOR);

                    final Parameters _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = Parameters.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.writeParameters(_arg0);
                    result = true;
                    break;
                }

                case TRANSACTION_setMission: {
                    data.enforceInterface(DESCRIPTOR);

                    final Mission _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = Mission.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    final boolean _arg1;
                    // The mission, or its absence, is read before the flag, matching the Proxy.
                    // For a non-null mission with pushToDrone true, the Parcel holds the token, 1,
                    // the mission's fields, then 1.
                    _arg1 = 0 != data.readInt();
                    this.setMission(_arg0, _arg1);
                    result = true;
                    break;
                }

                case TRANSACTION_generateDronie: {
                    data.enforceInterface(DESCRIPTOR);
                    this.generateDronie();
                    result = true;
                    break;
                }

                case TRANSACTION_arm: {
                    data.enforceInterface(DESCRIPTOR);

                    final boolean _arg0;
                    // Booleans travel as ints, and any non-zero value counts as true, though the
                    // Proxy only ever writes 0 or 1.
                    _arg0 = 0 != data.readInt();
                    this.arm(_arg0);
                    result = true;
                    break;
                }

                case TRANSACTION_startMagnetometerCalibration: {
                    data.enforceInterface(DESCRIPTOR);

                    final double[] _arg0;
                    // createDoubleArray reads a length and then that many doubles, returning null
                    // for a length of -1. The three arrays are read in the order the Proxy wrote
                    // them.
                    _arg0 = data.createDoubleArray();
                    final double[] _arg1;
                    _arg1 = data.createDoubleArray();
                    final double[] _arg2;
                    _arg2 = data.createDoubleArray();
                    this.startMagnetometerCalibration(_arg0, _arg1, _arg2);
                    result = true;
                    break;
                }

                case TRANSACTION_stopMagnetometerCalibration: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopMagnetometerCalibration();
                    result = true;
                    break;
                }

                case TRANSACTION_startIMUCalibration: {
                    data.enforceInterface(DESCRIPTOR);
                    this.startIMUCalibration();
                    result = true;
                    break;
                }

                case TRANSACTION_sendIMUCalibrationAck: {
                    data.enforceInterface(DESCRIPTOR);

                    final int _arg0;
                    // The ack value is passed through as a raw int; no range is enforced here.
                    _arg0 = data.readInt();
                    this.sendIMUCalibrationAck(_arg0);
                    result = true;
                    break;
                }

                case TRANSACTION_doGuidedTakeoff: {
                    data.enforceInterface(DESCRIPTOR);

                    final double _arg0;
                    _arg0 = data.readDouble();
                    this.doGuidedTakeoff(_arg0);
                    result = true;
                    break;
                }

                case TRANSACTION_sendMavlinkMessage: {
                    data.enforceInterface(DESCRIPTOR);

                    final MavlinkMessageWrapper _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = MavlinkMessageWrapper.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.sendMavlinkMessage(_arg0);
                    result = true;
                    break;
                }

                case TRANSACTION_sendGuidedPoint: {
                    data.enforceInterface(DESCRIPTOR);

                    final LatLong _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = LatLong.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    final boolean _arg1;
                    _arg1 = 0 != data.readInt();
                    this.sendGuidedPoint(_arg0, _arg1);
                    result = true;
                    break;
                }

                case TRANSACTION_setGuidedAltitude: {
                    data.enforceInterface(DESCRIPTOR);

                    final double _arg0;
                    _arg0 = data.readDouble();
                    this.setGuidedAltitude(_arg0);
                    result = true;
                    break;
                }

                case TRANSACTION_setGuidedVelocity: {
                    data.enforceInterface(DESCRIPTOR);

                    double _arg0;
                    // Read order decides which axis is which: the first double becomes vX, the
                    // second vY and the third vZ.
                    _arg0 = data.readDouble();
                    double _arg1;
                    _arg1 = data.readDouble();
                    double _arg2;
                    _arg2 = data.readDouble();
                    this.setGuidedVelocity(_arg0, _arg1, _arg2);
                    result = true;
                    break;
                }

                case TRANSACTION_enableFollowMe: {
                    data.enforceInterface(DESCRIPTOR);

                    final FollowType _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = FollowType.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.enableFollowMe(_arg0);
                    result = true;
                    break;
                }

                case TRANSACTION_setFollowMeRadius: {
                    data.enforceInterface(DESCRIPTOR);

                    final double _arg0;
                    _arg0 = data.readDouble();
                    this.setFollowMeRadius(_arg0);
                    result = true;
                    break;
                }

                case TRANSACTION_disableFollowMe: {
                    data.enforceInterface(DESCRIPTOR);
                    this.disableFollowMe();
                    result = true;
                    break;
                }

                case TRANSACTION_triggerCamera: {
                    data.enforceInterface(DESCRIPTOR);
                    this.triggerCamera();
                    result = true;
                    break;
                }

                case TRANSACTION_epmCommand: {
                    data.enforceInterface(DESCRIPTOR);

                    final boolean _arg0;
                    _arg0 = 0 != data.readInt();
                    this.epmCommand(_arg0);
                    result = true;
                    break;
                }

                case TRANSACTION_loadWaypoints: {
                    data.enforceInterface(DESCRIPTOR);
                    this.loadWaypoints();
                    result = true;
                    break;
                }

                case TRANSACTION_sendRC: {
                    data.enforceInterface(DESCRIPTOR);

                    // The array arrives as its length followed by its values, with length -1
                    // meaning null.
                    int[] _arg0;
                    _arg0 = data.createIntArray();

                    this.sendRC(_arg0);
                    result = true;
                    break;
                }

                default:
                    // Codes not handled above go to Binder.onTransact, which answers the built-in
                    // system transactions and returns false for unknown codes.
                    result = super.onTransact(code, data, reply, flags);
                    break;
            }
            return result;
        }

        /**
         * Client-side implementation that turns each call into a transact on the remote binder; it
         * holds no state besides that binder.
         */
        private static class Proxy implements IDroneApi
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                // Returns the remote binder, so passing a Proxy back into asInterface yields
                // another Proxy over the same binder.
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            /**
             * Retrieve an attribute value.
             *
             * @param type Attribute type.
             * @throws android.os.RemoteException
             */
            @Override
            public Bundle getAttribute(String type) throws RemoteException {
                // Both Parcels come from a pool and go back to it in the finally block, so they
                // are returned even when transact or readException throws.
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();

                final Bundle _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(type);
                    // Flags 0 makes this a blocking call: the thread waits until the Stub has
                    // filled _reply.
                    mRemote.transact(Stub.TRANSACTION_getAttribute, _data, _reply, 0);

                    // readException consumes the header written before the result and throws if
                    // the reply carries an exception instead, so the next read is the presence
                    // flag.
                    _reply.readException();

                    // 0 means the service returned null, and no Bundle follows.
                    if (0 != _reply.readInt()) {
                        _result = Bundle.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public void buildComplexMissionItem(Bundle actionData) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // The Bundle is written with flags 0 as an ordinary argument; null is sent as
                    // a lone 0.
                    if (actionData != null) {
                        _data.writeInt(1);
                        actionData.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    mRemote.transact(Stub.TRANSACTION_buildComplexMissionItem, _data, _reply, 0);

                    _reply.readException();

                    // A non-zero flag means the Stub wrote back the possibly changed Bundle, and
                    // readFromParcel refills the caller's own Bundle from it. When the caller
                    // passed null the Stub answers 0, so this branch never touches a null
                    // reference.
                    if (0 != _reply.readInt()) {
                        actionData.readFromParcel(_reply);
                    }
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Adds the supplied observer to the list of listeners subscribed to attribute changes.
             *
             * @param observer Attribute observer.
             * @throws android.os.RemoteException
             */
            @Override
            public void addAttributesObserver(IObserver observer) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null observer is sent as a null binder.
                    data.writeStrongBinder((observer != null ? observer.asBinder() : null));

                    // FLAG_ONEWAY with a null reply makes transact return without waiting for the
                    // service, and nothing addAttributesObserver throws on the service side comes
                    // back to the caller.
                    mRemote.transact(Stub.TRANSACTION_addAttributesObserver, data, null, FLAG_ONEWAY);

                } finally {
                    data.recycle();
                }
            }

            /**
             * Removes the supplied observer from the list of listeners subscribed to attribute changes.
             *
             * @param observer Attribute observer.
             * @throws android.os.RemoteException
             */
            @Override
            public void removeAttributesObserver(IObserver observer) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((observer != null ? observer.asBinder() : null));
                    // Like add, this is one-way. One-way calls to the same binder are delivered in
                    // order, so a remove sent after an add arrives after it.
                    mRemote.transact(Stub.TRANSACTION_removeAttributesObserver, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Adds the supplied observer to the list of listeners subscribed to mavlink messages.
             * @param observer Mavlink observer.
             * @throws RemoteException
             */
            @Override
            public void addMavlinkObserver(IMavlinkObserver observer) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same encoding as the attribute observers: a binder, or null for a null
                    // observer.
                    data.writeStrongBinder((observer != null ? observer.asBinder() : null));

                    mRemote.transact(Stub.TRANSACTION_addMavlinkObserver, data, null, FLAG_ONEWAY);

                } finally {
                    data.recycle();
                }
            }

            /**
             * Removes the supplied observer from the list of listeners subscribed to mavlink messages.
             * @param observer Mavlink observer.
             * @throws RemoteException
             */
            @Override
            public void removeMavlinkObserver(IMavlinkObserver observer) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((observer != null ? observer.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_removeMavlinkObserver, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Change the vehicle's flight mode.
             *
             * @param newVehicleMode flight mode.
             * @throws RemoteException
             */
            @Override
            public void changeVehicleMode(VehicleMode newVehicleMode) throws RemoteException {
                final Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    if (newVehicleMode != null) {
                        _data.writeInt(1);
                        // The mode's own writeToParcel writes its fields after the presence int,
                        // and the Stub rebuilds the mode with VehicleMode.CREATOR.
                        newVehicleMode.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    mRemote.transact(Stub.TRANSACTION_changeVehicleMode, _data, null, FLAG_ONEWAY);

                } finally {
                    _data.recycle();
                }
            }

            /**
             * Connect to the vehicle.
             *
             * @param connParams Parameters for establishing a connection with the drone.
             * @throws android.os.RemoteException
             */
            @Override
            public void connect(ConnectionParameter connParams) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    if (connParams != null) {
                        _data.writeInt(1);
                        connParams.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Sent one-way, so connect returns before the service has acted on it and
                    // tells the caller nothing about whether a connection was made.
                    mRemote.transact(Stub.TRANSACTION_connect, _data, null, FLAG_ONEWAY);

                } finally {
                    _data.recycle();
                }
            }

            /**
             * Disconnects from the vehicle.
             * @throws RemoteException
             */
            @Override
            public void disconnect() throws RemoteException {
                final Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the Stub's disconnect case reads nothing more.
                    mRemote.transact(Stub.TRANSACTION_disconnect, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Refresh the vehicle parameters.
             *
             * @throws RemoteException
             */
            @Override
            public void refreshParameters() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_refreshParameters, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Write parameters to the vehicle.
             *
             * @throws RemoteException
             */
            @Override
            public void writeParameters(Parameters parameters) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (parameters != null) {
                        _data.writeInt(1);
                        parameters.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    mRemote.transact(Stub.TRANSACTION_writeParameters, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Sets a set of waypoints.
             *
             * @param newMission Parameter that specify a set of waypoints.
             * @param pushToDrone True if the set of waypoints is to be uploaded to the vehicle.
             * @throws RemoteException
             */
            @Override
            public void setMission(Mission newMission, boolean pushToDrone) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (newMission != null) {
                        _data.writeInt(1);
                        newMission.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The flag is written after the mission because the Stub reads it second;
                    // swapping the two would make the Stub read the presence int as the flag.
                    _data.writeInt((pushToDrone) ? 1 : 0);

                    mRemote.transact(Stub.TRANSACTION_setMission, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Generate a dronie.
             *
             * @throws RemoteException
             */
            @Override
            public void generateDronie() throws RemoteException {
                final Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_generateDronie, data, null, FLAG_ONEWAY);

                } finally {
                    data.recycle();
                }
            }

            /**
             * Arm/disarm the vehicle.
             *
             * @param arm True if arming.
             * @throws RemoteException
             */
            @Override
            public void arm(boolean arm) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // true is sent as 1 and false as 0.
                    _data.writeInt((arm) ? 1 : 0);

                    mRemote.transact(Stub.TRANSACTION_arm, _data, null, FLAG_ONEWAY);

                } finally {
                    _data.recycle();
                }
            }

            /**
             * Start IMU calibration.
             *
             * @throws RemoteException
             */
            @Override
            public void startIMUCalibration() throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_startIMUCalibration, data, null, FLAG_ONEWAY);

                } finally {
                    data.recycle();
                }
            }

            /**
             * Start magnetometer calibration.
             *
             * @throws RemoteException
             */
            @Override
            public void startMagnetometerCalibration(double[] bundledRotation, double[] bundleffx, double[] bundledffy) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeDoubleArray writes each array's length and then its values, with -1 for
                    // null, so any of the three may be null. The order here must match the three
                    // createDoubleArray calls in the Stub.
                    _data.writeDoubleArray(bundledRotation);
                    _data.writeDoubleArray(bundleffx);
                    _data.writeDoubleArray(bundledffy);

                    mRemote.transact(Stub.TRANSACTION_startMagnetometerCalibration, _data, null, FLAG_ONEWAY);

                } finally {
                    _data.recycle();
                }
            }

            /**
             * Stop magnetometer calibration.
             *
             * @throws RemoteException
             */
            @Override
            public void stopMagnetometerCalibration() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopMagnetometerCalibration, _data, null, FLAG_ONEWAY);

                } finally {
                    _data.recycle();
                }
            }

            /**
             * Acknowledge an IMU calibration step.
             *
             * @throws RemoteException
             */
            @Override
            public void sendIMUCalibrationAck(int ack) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(ack);

                    mRemote.transact(Stub.TRANSACTION_sendIMUCalibrationAck, _data, null, FLAG_ONEWAY);

                } finally {
                    _data.recycle();
                }
            }

            /**
             * Takeoff from the ground and hover at the specified altitude.
             *
             * @throws RemoteException
             */
            @Override
            public void doGuidedTakeoff(double verticalDistance) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The height goes out as a raw double; neither side converts units or checks
                    // the range.
                    _data.writeDouble(verticalDistance);

                    mRemote.transact(Stub.TRANSACTION_doGuidedTakeoff, _data, null, FLAG_ONEWAY);

                } finally {
                    _data.recycle();
                }
            }

            /**
             * Sends a raw mavlink message over the mavlink connection.
             *
             * @param messageWrapper Data to send to the vehicle.
             * @throws RemoteException
             */
            @Override
            public void sendMavlinkMessage(MavlinkMessageWrapper messageWrapper) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (messageWrapper != null) {
                        _data.writeInt(1);
                        // A null wrapper is sent as a lone 0 and reaches sendMavlinkMessage as
                        // null.
                        messageWrapper.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    mRemote.transact(Stub.TRANSACTION_sendMavlinkMessage, _data, null, FLAG_ONEWAY);

                } finally {
                    _data.recycle();
                }

            }

            /**
             * Move the vehicle to the specified coordinates.
             *
             * @param point Coordinates to move the drone to.
             * @throws RemoteException
             */
            @Override
            public void sendGuidedPoint(LatLong point, boolean force) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (point != null) {
                        _data.writeInt(1);
                        point.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // force follows the point in the Parcel and the Stub reads it second. For a
                    // null point with force true, the Parcel holds the token, 0, then 1.
                    _data.writeInt(force ? 1 : 0);

                    mRemote.transact(Stub.TRANSACTION_sendGuidedPoint, _data, null, FLAG_ONEWAY);

                } finally {
                    _data.recycle();
                }

            }

            /**
             * Change the drone's altitude while in guided mode.
             *
             * @param altitude The target altitude.
             * @throws RemoteException
             */
            @Override
            public void setGuidedAltitude(double altitude) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeDouble(altitude);

                    mRemote.transact(Stub.TRANSACTION_setGuidedAltitude, _data, null, FLAG_ONEWAY);

                } finally {
                    _data.recycle();
                }
            }

            /**
             * Move the drone at the specified velocity vector.
             *
             * @param vX Velocity x component
             * @param vY Velocity y component
             * @param vZ Velocity z component
             * @throws RemoteException
             */
            @Override
            public void setGuidedVelocity(double vX, double vY, double vZ) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The three components must stay in this order to match the Stub's reads.
                    _data.writeDouble(vX);
                    _data.writeDouble(vY);
                    _data.writeDouble(vZ);

                    mRemote.transact(Stub.TRANSACTION_setGuidedVelocity, _data, null, FLAG_ONEWAY);

                } finally {
                    _data.recycle();
                }
            }

            /**
             * Tells the drone to initiate follow me mode.
             *
             * @throws RemoteException
             */
            @Override
            public void enableFollowMe(FollowType type) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (type != null) {
                        _data.writeInt(1);
                        // The Stub rebuilds the type through FollowType.CREATOR; a null type
                        // reaches the service as null.
                        type.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    mRemote.transact(Stub.TRANSACTION_enableFollowMe, _data, null, FLAG_ONEWAY);

                } finally {
                    _data.recycle();
                }
            }

            /**
             * Configure the follow me radius.
             *
             * @param radius Drone will try to remain at this distance from the user.
             * @throws RemoteException
             */
            @Override
            public void setFollowMeRadius(double radius) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The radius goes out as a raw double with no check on sign or size.
                    _data.writeDouble(radius);

                    mRemote.transact(Stub.TRANSACTION_setFollowMeRadius, _data, null, FLAG_ONEWAY);

                } finally {
                    _data.recycle();
                }
            }

            /**
             * Tells the drone to disable follow me mode.
             *
             * @throws RemoteException
             */
            @Override
            public void disableFollowMe() throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_disableFollowMe, data, null, FLAG_ONEWAY);

                } finally {
                    data.recycle();
                }
            }

            /**
             * Triggers the attached camera
             *
             * @throws RemoteException
             */
            @Override
            public void triggerCamera() throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_triggerCamera, data, null, FLAG_ONEWAY);

                } finally {
                    data.recycle();
                }
            }

            /**
             * Release/Grab cargo.
             *
             * @param releasePayload True if the cargo should be dropped. False for
             *                       grabbing it.
             * @throws RemoteException
             */
            @Override
            public void epmCommand(boolean releasePayload) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // true is sent as 1 and false as 0; the Stub turns any non-zero value back
                    // into true.
                    _data.writeInt((releasePayload) ? 1 : 0);

                    mRemote.transact(Stub.TRANSACTION_epmCommand, _data, null, FLAG_ONEWAY);

                } finally {
                    _data.recycle();
                }
            }

            /**
             * Load the waypoints.
             *
             * @throws RemoteException
             */
            @Override
            public void loadWaypoints() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent, and the call returns without waiting.
                    mRemote.transact(Stub.TRANSACTION_loadWaypoints, _data, null, FLAG_ONEWAY);

                }finally {
                    _data.recycle();
                }
            }

            /**
             * Send rc overrides for the vehicle.
             *
             * @param overrides Array of rc overrides
             * @throws RemoteException
             */
            @Override
            public void sendRC(int[] overrides) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeIntArray pairs with createIntArray in the Stub, and a null array is
                    // sent as length -1.
                    _data.writeIntArray(overrides);
                    this.mRemote.transact(Stub.TRANSACTION_sendRC, _data, null, FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }
        }
    }
}
