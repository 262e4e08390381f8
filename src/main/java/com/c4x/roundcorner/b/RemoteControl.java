/*
 * Binder stub for the remote control: each incoming transaction is checked against DESCRIPTOR, its
 * arguments are read in a fixed order, and the call goes to the abstract onEventReceived or
 * hideTemporarily that a subclass implements. Callers must write the interface token first and
 * then the arguments in the same order as they are read here. Unknown codes go to Binder's own
 * handling.
 */
package com.c4x.roundcorner.b;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder side of the remote control: reads each call from its transaction, as a generated stub
 * would, and hands it to the implementation.
 */
public abstract class RemoteControl extends Binder {
    /**
     * Must equal the token the caller writes with writeInterfaceToken, or enforceInterface throws
     * SecurityException.
     */
    public static final String DESCRIPTOR = "com.c4x.roundcorner.b.RemoteControl";
    public static final int TRANSACTION_onEventReceived = FIRST_CALL_TRANSACTION;
    public static final int TRANSACTION_hideTemporarily = FIRST_CALL_TRANSACTION + 1;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_onEventReceived:
                data.enforceInterface(DESCRIPTOR);
                // The reads must follow the writer's order exactly: int, long, int, float, double,
                // String. The third int becomes true for any non-zero value.
                onEventReceived(data.readInt(), data.readLong(), data.readInt() != 0,
                        data.readFloat(), data.readDouble(), data.readString());
                // The reply may be null, as for one-way calls.
                if (reply != null) reply.writeNoException();
                return true;
            case TRANSACTION_hideTemporarily:
                data.enforceInterface(DESCRIPTOR);
                hideTemporarily();
                if (reply != null) reply.writeNoException();
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    public abstract void onEventReceived(int what, long time, boolean booleanThing,
            float floatThing, double doubleThing, String text) throws RemoteException;

    public abstract void hideTemporarily() throws RemoteException;
}
