/*
 * Tells a client that a vehicle attribute changed, passing the event name and an optional Bundle
 * of extras across a binder. The Proxy writes the interface token, the event string, a presence
 * int and then the bundle. The Stub reads them in the same order and calls onAttributeUpdated.
 * Drone uses a Stub subclass to receive these events from the service. Each call uses code 1 and
 * FLAG_ONEWAY, so the sender goes on without waiting for the receiver.
 */
package com.jaldetra.android.lib.model;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract through which the service tells a client that a vehicle attribute changed.
 * Through the Proxy the call is one-way.
 */
public interface IObserver extends IInterface {
    void onAttributeUpdated(String attributeEvent, Bundle eventExtras) throws RemoteException;

    public abstract static class Stub extends Binder implements IObserver {
        private static final String DESCRIPTOR = "com.jaldetra.android.lib.model.IObserver";
        /**
         * Must match between Proxy and Stub; any other code goes to Binder's default handling.
         */
        static final int TRANSACTION_onAttributeUpdated = 1;

        public Stub() {
            // Lets asInterface, in the same process, find this object and skip the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from this process gives the Stub itself; any other gets a Proxy.
         */
        public static IObserver asInterface(IBinder binder) {
            if (binder == null) return null;
            final IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            return (iInterface != null && iInterface instanceof IObserver) ? (IObserver) iInterface : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // The framework's interface query is answered with DESCRIPTOR.
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onAttributeUpdated: {
                    // Rejects a parcel whose token is not DESCRIPTOR before anything is read from
                    // it.
                    data.enforceInterface(DESCRIPTOR);
                    // The string comes first because the Proxy writes it before the presence int.
                    final String _arg0 = data.readString();
                    // A presence int of 0 gives null extras, which Drone then leaves out of its
                    // broadcast intent.
                    final Bundle _arg1 = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onAttributeUpdated(_arg0, _arg1);
                    return true;
                }

                default:
                    // Codes other than the two above are left to Binder.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IObserver {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // The remote binder, not this Proxy, is what the framework needs.
                return mRemote;
            }

            @Override
            public void onAttributeUpdated(String attributeEvent, Bundle eventExtras) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(attributeEvent);
                    // Presence int first, then the bundle, the order the stub reads them in.
                    if (eventExtras != null) {
                        _data.writeInt(1);
                        eventExtras.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // No reply parcel is passed: the call is one-way and returns no result.
                    mRemote.transact(Stub.TRANSACTION_onAttributeUpdated, _data, null, FLAG_ONEWAY);
                } finally {
                    // Recycled even if transact throws, so the obtained parcel is always given
                    // back.
                    _data.recycle();
                }
            }
        }
    }
}
