/*
 * Declares a Binder callback of ten methods, with the Stub and Proxy pair that carry those calls
 * between processes. A holder of a remote IBinder gets a Proxy from asInterface. Each Proxy method
 * writes the interface token and its arguments into a Parcel, then blocks in transact until the
 * peer replies. On the receiving side, Stub.onTransact checks the token, reads the arguments back
 * in the same order and dispatches to the concrete implementation. Eight methods take a byte and a
 * String; onImage and onJpeg take a parcelable that may be null, sent behind a 1/0 presence flag.
 */
package hud.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HudServiceCallback extends IInterface {
    public abstract class Stub extends Binder implements HudServiceCallback {
        /**
         * Written as the first item of every request and checked by enforceInterface on receipt.
         * The same string registers the Stub through attachInterface, so asInterface can find a
         * local instance under it.
         */
        private static final String DESCRIPTOR = "com.six15.hudservice.IHudServiceCallback";
        /**
         * These codes identify each method on the wire, so renumbering one here means changing it
         * in the remote peer too.
         */
        static final int TRANSACTION_onAudio = 2;
        static final int TRANSACTION_onCamera = 1;
        static final int TRANSACTION_onData = 8;
        static final int TRANSACTION_onDisplay = 5;
        static final int TRANSACTION_onImage = 9;
        static final int TRANSACTION_onImuData = 7;
        static final int TRANSACTION_onInfo = 4;
        static final int TRANSACTION_onJpeg = 10;
        static final int TRANSACTION_onPing = 3;
        static final int TRANSACTION_onSettings = 6;

        /**
         * Client-side implementation used when the callback object is not local. It holds only the
         * remote binder and turns each call into one transact with the matching code.
         */
        private static class Proxy implements HudServiceCallback {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * The request layout is token, byte, String, and case 2 of onTransact reads them in
             * that order, so any change to these writes needs the same change there. Flags 0 makes
             * transact wait for the reply, and readException rethrows an exception the remote side
             * reported.
             */
            public void onAudio(byte b, String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeByte(b);
                    data.writeString(str);
                    this.remote.transact(TRANSACTION_onAudio, data, reply, 0);
                    reply.readException();
                    // Both parcels are recycled once the reply is consumed. If transact or
                    // readException throws, the catch below recycles them instead, so each path
                    // recycles each parcel once.
                    reply.recycle();
                    data.recycle();
                } catch (Throwable t) {
                    reply.recycle();
                    data.recycle();
                    throw t;
                }
            }

            /**
             * Uses the same layout under code 1. For example, onCamera((byte) 2, "on") sends the
             * token, byte 2 and "on", and case 1 of onTransact rebuilds exactly onCamera(2, "on").
             */
            public void onCamera(byte b, String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeByte(b);
                    data.writeString(str);
                    this.remote.transact(TRANSACTION_onCamera, data, reply, 0);
                    reply.readException();
                    reply.recycle();
                    data.recycle();
                } catch (Throwable t) {
                    reply.recycle();
                    data.recycle();
                    throw t;
                }
            }

            /**
             * Uses the byte-then-String layout under code 8; it is matched by case 8 in
             * onTransact.
             */
            public void onData(byte b, String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeByte(b);
                    data.writeString(str);
                    this.remote.transact(TRANSACTION_onData, data, reply, 0);
                    reply.readException();
                    reply.recycle();
                    data.recycle();
                } catch (Throwable t) {
                    reply.recycle();
                    data.recycle();
                    throw t;
                }
            }

            /**
             * Uses the byte-then-String layout under code 5. As with every Proxy method, a failed
             * transact leaves nothing to undo beyond the two recycled parcels.
             */
            public void onDisplay(byte b, String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeByte(b);
                    data.writeString(str);
                    this.remote.transact(TRANSACTION_onDisplay, data, reply, 0);
                    reply.readException();
                    reply.recycle();
                    data.recycle();
                } catch (Throwable t) {
                    reply.recycle();
                    data.recycle();
                    throw t;
                }
            }

            /**
             * A null argument is encoded as int 0 with no payload; otherwise int 1 is followed by
             * the BitmapParcel's own fields. onTransact reads that int first and calls the creator
             * only when it is nonzero, so a null sent here arrives as null.
             */
            public void onImage(BitmapParcel bitmapParcel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (bitmapParcel != null) {
                        data.writeInt(1);
                        bitmapParcel.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_onImage, data, reply, 0);
                    reply.readException();
                    reply.recycle();
                    data.recycle();
                } catch (Throwable t) {
                    reply.recycle();
                    data.recycle();
                    throw t;
                }
            }

            /**
             * Uses the byte-then-String layout under code 7, read back by case 7.
             */
            public void onImuData(byte b, String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeByte(b);
                    data.writeString(str);
                    this.remote.transact(TRANSACTION_onImuData, data, reply, 0);
                    reply.readException();
                    reply.recycle();
                    data.recycle();
                } catch (Throwable t) {
                    reply.recycle();
                    data.recycle();
                    throw t;
                }
            }

            /**
             * Uses the byte-then-String layout under code 4, read back by case 4.
             */
            public void onInfo(byte b, String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeByte(b);
                    data.writeString(str);
                    this.remote.transact(TRANSACTION_onInfo, data, reply, 0);
                    reply.readException();
                    reply.recycle();
                    data.recycle();
                } catch (Throwable t) {
                    reply.recycle();
                    data.recycle();
                    throw t;
                }
            }

            /**
             * Mirrors onImage: 1 followed by the JpegParcel fields, or 0 alone for null. Whatever
             * writeToParcel emits must match what JpegParcel.CREATOR reads in case 10.
             */
            public void onJpeg(JpegParcel jpegParcel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (jpegParcel != null) {
                        data.writeInt(1);
                        jpegParcel.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_onJpeg, data, reply, 0);
                    reply.readException();
                    reply.recycle();
                    data.recycle();
                } catch (Throwable t) {
                    reply.recycle();
                    data.recycle();
                    throw t;
                }
            }

            /**
             * Uses the byte-then-String layout under code 3. It still waits for the reply, so a
             * caller sees any exception that the remote onPing reported.
             */
            public void onPing(byte b, String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeByte(b);
                    data.writeString(str);
                    this.remote.transact(TRANSACTION_onPing, data, reply, 0);
                    reply.readException();
                    reply.recycle();
                    data.recycle();
                } catch (Throwable t) {
                    reply.recycle();
                    data.recycle();
                    throw t;
                }
            }

            /**
             * Uses the byte-then-String layout under code 6, read back by case 6.
             */
            public void onSettings(byte b, String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeByte(b);
                    data.writeString(str);
                    this.remote.transact(TRANSACTION_onSettings, data, reply, 0);
                    reply.readException();
                    reply.recycle();
                    data.recycle();
                } catch (Throwable t) {
                    reply.recycle();
                    data.recycle();
                    throw t;
                }
            }
        }

        /**
         * Registers this object under DESCRIPTOR. That lets asInterface return it directly,
         * instead of a Proxy, when queryLocalInterface is asked on this same binder.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the local object when it is registered under
         * DESCRIPTOR and implements this interface. In every other case it wraps the binder in a
         * new Proxy, so callers use one type either way.
         */
        public static HudServiceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            return (localInterface == null || !(localInterface instanceof HudServiceCallback)) ? new Proxy(binder) : (HudServiceCallback) localInterface;
        }

        /**
         * A Stub is its own binder, whereas Proxy returns the remote one it wraps.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Every case checks the token, reads arguments in the order the Proxy wrote them, calls
         * the implementation, and writes the no-exception header that the Proxy's readException
         * expects. Returning true marks the code as handled. The two locals start as null so that
         * a 0 presence flag hands null to onImage or onJpeg.
         */
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            JpegParcel jpegParcel = null;
            BitmapParcel bitmapParcel = null;
            switch (code) {
                case TRANSACTION_onCamera /*1*/:
                    // enforceInterface throws if the request's token differs from DESCRIPTOR, so a
                    // mismatched peer fails before any argument is read.
                    parcel.enforceInterface(DESCRIPTOR);
                    onCamera(parcel.readByte(), parcel.readString());
                    // Reached only if onCamera returned normally; an exception thrown by the
                    // callback skips this write.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onAudio /*2*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    onAudio(parcel.readByte(), parcel.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onPing /*3*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    onPing(parcel.readByte(), parcel.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onInfo /*4*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    onInfo(parcel.readByte(), parcel.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDisplay /*5*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    onDisplay(parcel.readByte(), parcel.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onSettings /*6*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    onSettings(parcel.readByte(), parcel.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onImuData /*7*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    onImuData(parcel.readByte(), parcel.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onData /*8*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    onData(parcel.readByte(), parcel.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onImage /*9*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    // This is the presence flag written by Proxy.onImage: nonzero means bitmap
                    // data follows, and zero means the argument was null.
                    if (parcel.readInt() != 0) {
                        bitmapParcel = BitmapParcel.CREATOR.createFromParcel(parcel);
                    }
                    onImage(bitmapParcel);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onJpeg /*10*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    // Same presence-flag rule as onImage; the JpegParcel is read only when the
                    // flag is nonzero.
                    if (parcel.readInt() != 0) {
                        jpegParcel = JpegParcel.CREATOR.createFromParcel(parcel);
                    }
                    onJpeg(jpegParcel);
                    reply.writeNoException();
                    return true;
                // INTERFACE_TRANSACTION: answer with the interface descriptor
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not listed above, including unknown values, are left to Binder's
                    // default onTransact.
                    return super.onTransact(code, parcel, reply, flags);
            }
        }
    }

    /**
     * Each declared method corresponds to one transaction code in Stub. When called through a
     * Proxy, it can throw RemoteException if the transaction fails or the remote side reports an
     * exception.
     */
    void onAudio(byte b, String str) throws RemoteException;

    void onCamera(byte b, String str) throws RemoteException;

    void onData(byte b, String str) throws RemoteException;

    void onDisplay(byte b, String str) throws RemoteException;

    /**
     * May receive null when the sender passed null, because of the presence flag.
     */
    void onImage(BitmapParcel bitmapParcel) throws RemoteException;

    void onImuData(byte b, String str) throws RemoteException;

    void onInfo(byte b, String str) throws RemoteException;

    /**
     * May receive null, for the same presence-flag reason as onImage.
     */
    void onJpeg(JpegParcel jpegParcel) throws RemoteException;

    void onPing(byte b, String str) throws RemoteException;

    void onSettings(byte b, String str) throws RemoteException;
}
