/*
 * Carries one MAVLink message per call across a binder. The Proxy, on the sending side, writes the
 * interface token, then a presence int, 1 or 0, then the wrapper if there is one. The Stub's
 * onTransact reads these in the same order and calls onMavlinkMessageReceived on the receiving
 * object. Both sides use transaction code 1, and the call is sent with FLAG_ONEWAY, so the sender
 * does not wait and gets no reply.
 */
package com.jaldetra.android.lib.model;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.raltatix.services.android.lib.mavlink.MavlinkMessageWrapper;

/**
 * Binder contract through which the service hands a client each MAVLink message it receives.
 * Through the Proxy the call is one-way.
 */
public interface IMavlinkObserver extends IInterface {
    void onMavlinkMessageReceived(MavlinkMessageWrapper mavlinkMessageWrapper) throws RemoteException;

    public abstract static class Stub extends Binder implements IMavlinkObserver {
        private static final String DESCRIPTOR = "com.jaldetra.android.lib.model.IMavlinkObserver";
        /**
         * Proxy and Stub must use the same code, or the call falls through to Binder's default
         * handling.
         */
        static final int TRANSACTION_onMavlinkMessageReceived = 1;

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface return this object to
            // callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from this process gives the Stub itself; any other gets a Proxy.
         */
        public static IMavlinkObserver asInterface(IBinder binder) {
            if (binder == null) return null;
            final IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            return (iInterface != null && iInterface instanceof IMavlinkObserver) ? (IMavlinkObserver) iInterface : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's query for the interface name with DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onMavlinkMessageReceived: {
                    // Checks the token that Proxy wrote with writeInterfaceToken; a mismatch
                    // throws instead of dispatching.
                    data.enforceInterface(DESCRIPTOR);
                    // A presence int of 0 means the sender passed null, so no wrapper follows in
                    // the parcel.
                    final MavlinkMessageWrapper _arg0 = (0 != data.readInt())
                            ? MavlinkMessageWrapper.CREATOR.createFromParcel(data) : null;
                    this.onMavlinkMessageReceived(_arg0);
                    return true;
                }

                default:
                    // Unknown codes go to Binder, which does not dispatch them here.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMavlinkObserver {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, unlike Stub, which returns itself.
                return mRemote;
            }

            @Override
            public void onMavlinkMessageReceived(MavlinkMessageWrapper mavlinkMessageWrapper) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (mavlinkMessageWrapper != null) {
                        _data.writeInt(1);
                        mavlinkMessageWrapper.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // A one-way call takes no reply parcel, so null is passed.
                    mRemote.transact(Stub.TRANSACTION_onMavlinkMessageReceived, _data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel even when transact throws
                    // RemoteException.
                    _data.recycle();
                }
            }
        }
    }
}
