/*
 * Defines the key remap service's six calls and carries them over Binder. asInterface returns the
 * local object when a Stub with this descriptor is in the same process, and otherwise wraps the
 * binder in Proxy. Proxy writes each call into a Parcel, and Stub.onTransact reads that Parcel on
 * the service side and dispatches to the implementation. Every call sends the interface token and
 * an int key; setKey and setShortcut add one string, and the three getters get one string back.
 * Transaction codes are FIRST_CALL_TRANSACTION plus the method's position, so Proxy and Stub must
 * keep the same numbering.
 */
package com.mellerix.keyremap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the key remap service, in the form that the AIDL compiler generates.
 */
public interface IRemapAPI extends IInterface {
    public abstract class Stub extends Binder implements IRemapAPI {
        private static final String DESCRIPTOR = "com.mellerix.keyremap.IRemapAPI";
        static final int TRANSACTION_clear = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getKey = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getShortcut = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setKey = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setShortcut = IBinder.FIRST_CALL_TRANSACTION + 5;

        /**
         * Holds only the remote binder; each method makes one blocking transact with flags 0.
         */
        private static class Proxy implements IRemapAPI {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Returns the reply with its exception header already read, so an exception written by
             * the service is thrown here. The caller owns the returned reply and must recycle it.
             * If the call fails, the reply is recycled before the exception is rethrown, and data
             * is recycled in finally on every path.
             */
            private Parcel call(int code, int key, String value, boolean withValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(key);
                    // Only the two setters send a value, which keeps the parcel layout equal to
                    // what onTransact reads for each code.
                    if (withValue) {
                        data.writeString(value);
                    }
                    this.remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private String callForString(int code, int key) throws RemoteException {
                Parcel reply = call(code, key, null, false);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            public void clear(int key) throws RemoteException {
                // The reply holds nothing after its header, so it is recycled at once.
                call(TRANSACTION_clear, key, null, false).recycle();
            }

            public String getStatus(int key) throws RemoteException {
                return callForString(TRANSACTION_getStatus, key);
            }

            public String getKey(int key) throws RemoteException {
                return callForString(TRANSACTION_getKey, key);
            }

            public String getShortcut(int key) throws RemoteException {
                return callForString(TRANSACTION_getShortcut, key);
            }

            public void setKey(int key, String targetKey) throws RemoteException {
                call(TRANSACTION_setKey, key, targetKey, true).recycle();
            }

            public void setShortcut(int key, String shortcutUri) throws RemoteException {
                call(TRANSACTION_setShortcut, key, shortcutUri, true).recycle();
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A local object skips the Parcel round trip entirely.
         */
        public static IRemapAPI asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            return (localInterface instanceof IRemapAPI) ? (IRemapAPI) localInterface : new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Descriptor queries are answered before any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the six go to Binder's own handling, which is why the default case
            // below can only be setShortcut.
            if (code < TRANSACTION_clear || code > TRANSACTION_setShortcut) {
                return super.onTransact(code, data, reply, flags);
            }
            // enforceInterface throws SecurityException for a token other than DESCRIPTOR. The key
            // is read for every code because every call sends it first.
            data.enforceInterface(DESCRIPTOR);
            int key = data.readInt();
            String result = null;
            switch (code) {
                case TRANSACTION_clear:
                    clear(key);
                    break;
                case TRANSACTION_getStatus:
                    result = getStatus(key);
                    break;
                case TRANSACTION_getKey:
                    result = getKey(key);
                    break;
                case TRANSACTION_getShortcut:
                    result = getShortcut(key);
                    break;
                case TRANSACTION_setKey:
                    setKey(key, data.readString());
                    break;
                default:
                    setShortcut(key, data.readString());
                    break;
            }
            reply.writeNoException();
            // Only the three getters, codes FIRST_CALL_TRANSACTION + 1 to + 3, write a string
            // after the header. clear and the setters reply with the header alone, matching what
            // Proxy reads.
            if (code >= TRANSACTION_getStatus && code <= TRANSACTION_getShortcut) {
                reply.writeString(result);
            }
            return true;
        }
    }

    void clear(int key) throws RemoteException;

    /** "Key", "Shortcut", or another status for a key that is not remapped. */
    String getStatus(int key) throws RemoteException;

    String getKey(int key) throws RemoteException;

    /** The shortcut's URI, whose "TITLE=...;" part names it. */
    String getShortcut(int key) throws RemoteException;

    void setKey(int key, String targetKey) throws RemoteException;

    void setShortcut(int key, String shortcutUri) throws RemoteException;
}
