/*
 * Under Robolectric, checks that each HudServiceCallback method survives the trip through a
 * Binder. A proxy is built over a Binder whose onTransact hands the parcels to a Recorder stub, so
 * every call is marshalled by the proxy and unmarshalled by the stub. The Recorder logs each call
 * with its arguments and keeps the last image and JPEG parcels. That lets the test compare values,
 * call order and null handling, and it also checks that asInterface returns a local stub itself.
 */
package hud.callback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HudServiceCallbackTest {

    /**
     * Logs each callback as text in call order. onImage and onJpeg also keep the parcel,
     * overwriting any earlier one, null included.
     */
    static class Recorder extends HudServiceCallback.Stub {
        final List<String> calls = new ArrayList<>();
        BitmapParcel image;
        JpegParcel jpeg;

        public void onAudio(byte b, String s) { calls.add("audio " + b + " " + s); }
        public void onCamera(byte b, String s) { calls.add("camera " + b + " " + s); }
        public void onData(byte b, String s) { calls.add("data " + b + " " + s); }
        public void onDisplay(byte b, String s) { calls.add("display " + b + " " + s); }
        public void onImage(BitmapParcel p) { calls.add("image"); image = p; }
        public void onImuData(byte b, String s) { calls.add("imu " + b + " " + s); }
        public void onInfo(byte b, String s) { calls.add("info " + b + " " + s); }
        public void onJpeg(JpegParcel p) { calls.add("jpeg"); jpeg = p; }
        public void onPing(byte b, String s) { calls.add("ping " + b + " " + s); }
        public void onSettings(byte b, String s) { calls.add("settings " + b + " " + s); }
    }

    @Test
    public void proxyCallsReachTheStubWithTheirValues() throws RemoteException {
        final Recorder stub = new Recorder();
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Hands the raw transaction to the stub, so the stub's onTransact decodes what the
                // proxy wrote.
                return stub.transact(code, data, reply, flags);
            }
        };
        // The anonymous Binder is not the stub, so asInterface wraps it in a proxy.
        HudServiceCallback proxy = HudServiceCallback.Stub.asInterface(remote);
        assertSame(remote, proxy.asBinder());

        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(1, 0, Color.RED);
        Parcel parcel = Parcel.obtain();
        bitmap.writeToParcel(parcel, 0);
        parcel.writeByteArray(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
        // Rewinds to the start, so the bitmap and then the byte array are read back in the order
        // they were written.
        parcel.setDataPosition(0);
        BitmapParcel image = BitmapParcel.CREATOR.createFromParcel(parcel);
        JpegParcel jpeg = JpegParcel.CREATOR.createFromParcel(parcel);

        proxy.onCamera((byte) 1, "cam");
        proxy.onAudio((byte) 2, "mic");
        proxy.onPing((byte) 3, "ping");
        proxy.onInfo((byte) 4, "info");
        proxy.onDisplay((byte) 5, "on");
        proxy.onSettings((byte) 6, "k=v");
        // A negative byte checks that the sign survives the parcel.
        proxy.onImuData((byte) -7, "1,2,3");
        // A null string arrives as null and is logged as "null".
        proxy.onData((byte) 8, null);
        proxy.onImage(image);
        proxy.onJpeg(jpeg);

        assertEquals(List.of("camera 1 cam", "audio 2 mic", "ping 3 ping", "info 4 info", "display 5 on",
                "settings 6 k=v", "imu -7 1,2,3", "data 8 null", "image", "jpeg"), stub.calls);
        // The red pixel at (1, 0) shows that pixel data crossed, not just the size.
        assertEquals(Color.RED, stub.image.bitmap.getPixel(1, 0));
        assertEquals(2, stub.image.bitmap.getWidth());
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2}, stub.jpeg.jpeg);

        // Null parcelables must arrive as null, replacing the earlier parcels.
        proxy.onImage(null);
        proxy.onJpeg(null);
        assertNull(stub.image);
        assertNull(stub.jpeg);
    }

    @Test
    public void aLocalBinderIsReturnedItself() {
        Recorder stub = new Recorder();
        // A local stub comes back as itself with no proxy, and null gives null.
        assertSame(stub, HudServiceCallback.Stub.asInterface(stub));
        assertNull(HudServiceCallback.Stub.asInterface(null));
    }
}
