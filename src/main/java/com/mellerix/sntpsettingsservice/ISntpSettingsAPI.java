/*
 * Carries the SNTP settings service's eight calls over Binder. asInterface returns the in-process
 * object or a Proxy. Proxy writes the interface token and any arguments into a Parcel and reads
 * one result back, while Stub.onTransact reads the arguments in the same order and writes the
 * result after the exception header. Most calls send no argument; setAutoTimeOnOff sends one int,
 * and startSntpSync sends a string and an int. Results are ints, a boolean encoded as an int, a
 * long or strings. Transaction codes are FIRST_CALL_TRANSACTION plus the method's position, and
 * both sides must keep them aligned.
 */
package com.mellerix.sntpsettingsservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the SNTP settings service, in the form that the AIDL compiler generates.
 * The int results are -3 (false), -2 (true), -1 (success), or an error code of 0 or more.
 */
public interface ISntpSettingsAPI extends IInterface {
    public abstract class Stub extends Binder implements ISntpSettingsAPI {
        private static final String DESCRIPTOR = "com.mellerix.sntpsettingsservice.ISntpSettingsAPI";
        static final int TRANSACTION_getSntpState = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getIntervalTime = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getServerNm = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getSntpSuccessTime = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setAutoTimeOnOff = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_startSntpSync = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_stopSntpSync = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getErrorMsg = IBinder.FIRST_CALL_TRANSACTION + 7;

        /**
         * Holds only the remote binder; each method makes one blocking transact and keeps no state
         * between calls.
         */
        private static class Proxy implements ISntpSettingsAPI {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Starts every request with the interface token, which onTransact checks before
             * reading any argument. Callers append their arguments after it and then hand the
             * parcel to call.
             */
            private Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /** Sends data, recycles it, and returns the reply after its exception header. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // data is recycled in finally, so a caller must not touch it after this call. On
                // success the reply belongs to the caller; on failure it is recycled here before
                // the exception is rethrown.
                Parcel reply = Parcel.obtain();
                try {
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

            /**
             * Reads the single int after the header, then recycles the reply even if the read
             * throws.
             */
            private int callForInt(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            private String callForString(int code) throws RemoteException {
                Parcel reply = call(code, request());
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            public boolean getSntpState() throws RemoteException {
                // The stub writes 1 or 0, and any non-zero int is read as true; this boolean does
                // not use the -3/-2 encoding of the int results.
                return callForInt(TRANSACTION_getSntpState, request()) != 0;
            }

            public int getIntervalTime() throws RemoteException {
                return callForInt(TRANSACTION_getIntervalTime, request());
            }

            public String getServerNm() throws RemoteException {
                return callForString(TRANSACTION_getServerNm);
            }

            public long getSntpSuccessTime() throws RemoteException {
                // The reply holds a long, read with readLong, so this call uses call directly
                // rather than callForInt.
                Parcel reply = call(TRANSACTION_getSntpSuccessTime, request());
                try {
                    return reply.readLong();
                } finally {
                    reply.recycle();
                }
            }

            public int setAutoTimeOnOff(boolean on) throws RemoteException {
                Parcel data = request();
                // The boolean travels as 1 or 0, and onTransact reads any non-zero int as true.
                data.writeInt(on ? 1 : 0);
                return callForInt(TRANSACTION_setAutoTimeOnOff, data);
            }

            public int startSntpSync(String serverName, int timeOut) throws RemoteException {
                Parcel data = request();
                // The server name goes before the timeout, and onTransact reads them in the same
                // order.
                data.writeString(serverName);
                data.writeInt(timeOut);
                return callForInt(TRANSACTION_startSntpSync, data);
            }

            public int stopSntpSync() throws RemoteException {
                return callForInt(TRANSACTION_stopSntpSync, request());
            }

            public String getErrorMsg() throws RemoteException {
                return callForString(TRANSACTION_getErrorMsg);
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A local object found by queryLocalInterface skips the
         * Parcel round trip.
         */
        public static ISntpSettingsAPI asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            return (localInterface instanceof ISntpSettingsAPI) ? (ISntpSettingsAPI) localInterface : new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Descriptor queries are answered before the token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the eight go to Binder's default handling, so the default case below
            // only ever serves getErrorMsg.
            if (code < TRANSACTION_getSntpState || code > TRANSACTION_getErrorMsg) {
                return super.onTransact(code, data, reply, flags);
            }
            // A token other than DESCRIPTOR makes enforceInterface throw SecurityException before
            // any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getSntpState: {
                    // Each case calls the implementation before writing the header, so nothing is
                    // in the reply if that call throws.
                    boolean state = getSntpState();
                    reply.writeNoException();
                    reply.writeInt(state ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getIntervalTime: {
                    int interval = getIntervalTime();
                    reply.writeNoException();
                    reply.writeInt(interval);
                    return true;
                }
                case TRANSACTION_getServerNm: {
                    String server = getServerNm();
                    reply.writeNoException();
                    reply.writeString(server);
                    return true;
                }
                case TRANSACTION_getSntpSuccessTime: {
                    long time = getSntpSuccessTime();
                    reply.writeNoException();
                    reply.writeLong(time);
                    return true;
                }
                case TRANSACTION_setAutoTimeOnOff: {
                    int status = setAutoTimeOnOff(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                }
                case TRANSACTION_startSntpSync: {
                    // Reading the server into a local first keeps the string read ahead of the
                    // int, matching the Proxy's write order.
                    String server = data.readString();
                    int status = startSntpSync(server, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                }
                case TRANSACTION_stopSntpSync: {
                    int status = stopSntpSync();
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                }
                default: {
                    String message = getErrorMsg();
                    reply.writeNoException();
                    reply.writeString(message);
                    return true;
                }
            }
        }
    }

    /**
     * Proxy turns the 1 or 0 written by the stub back into a boolean.
     */
    boolean getSntpState() throws RemoteException;

    int getIntervalTime() throws RemoteException;

    String getServerNm() throws RemoteException;

    /** The time of the last successful sync in milliseconds, or below 0 when there is none. */
    long getSntpSuccessTime() throws RemoteException;

    /**
     * Like startSntpSync and stopSntpSync, returns -1 on success or an error code of 0 or more.
     * SntpSettingsException.getErrorCode maps that code by ordinal: 4 gives
     * SERVICE_VERSION_TOO_OLD, while 6 and above fall outside the six constants and give UNKNOWN.
     */
    int setAutoTimeOnOff(boolean on) throws RemoteException;

    /**
     * serverName is sent as given, and a null string also passes through the Parcel, which accepts
     * null.
     */
    int startSntpSync(String serverName, int timeOut) throws RemoteException;

    /**
     * The result follows the same -1 or error-code rule as the two setter calls.
     */
    int stopSntpSync() throws RemoteException;

    /** The detail of the last error reported as code 0. */
    String getErrorMsg() throws RemoteException;
}
