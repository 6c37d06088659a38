/*
 * Forwards navigation-client calls to the nav.app package as broadcasts. The facades handed out by
 * getCallbacks, getBridge and getSubscriber all funnel into send, which builds one Intent whose
 * action names the call and whose extras carry an optional point, a name and an int. Every facade
 * shares this client's context and closed flag, so once close has run they all go silent.
 * createPoint gives callers immutable points to pass back in.
 */
package d.f.a.i;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import nav.client.GeoPoint;
import nav.client.NavAppClient;
import nav.client.NavAppListener;
import nav.client.NavHudBridge;
import nav.client.NavListener;
import nav.client.PointCallback;
import nav.client.StatusListener;

/**
 * The NavAppClient that NavAppClientFactory creates by name. Its parts hand each call on to the
 * navigation app as a broadcast to that app's package; the action names the call.
 */
public class d implements NavAppClient {
    public static final String NAV_APP_PACKAGE = "nav.app";
    public static final String ACTION_OPEN_SESSION = NAV_APP_PACKAGE + ".OPEN_SESSION";
    public static final String ACTION_REGISTER_LISTENER = NAV_APP_PACKAGE + ".REGISTER_LISTENER";
    public static final String ACTION_BIND = NAV_APP_PACKAGE + ".BIND";
    public static final String ACTION_SUBSCRIBE = NAV_APP_PACKAGE + ".SUBSCRIBE";
    public static final String ACTION_CLOSE = NAV_APP_PACKAGE + ".CLOSE";

    private final Context context;
    /**
     * Set by close; while it is true, send drops every call, a repeated close included.
     */
    private boolean closed;

    /** Fails with NameNotFoundException when the navigation app is not installed. */
    public d(Context context, NavAppListener listener) throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(NAV_APP_PACKAGE, 0);
        this.context = context;
    }

    /**
     * Immutable coordinate pair. send reads any GeoPoint only through its getters, so points made
     * elsewhere work as well.
     */
    private static class Point implements GeoPoint {
        private final double latitude;
        private final double longitude;

        Point(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    private void send(String action, GeoPoint point, String name, int value) {
        if (closed) {
            return;
        }
        Intent intent = new Intent(action).setPackage(NAV_APP_PACKAGE);
        // Only calls given a point carry latitude and longitude extras; registerListener,
        // subscribe and close never do.
        if (point != null) {
            intent.putExtra("latitude", point.getLatitude()).putExtra("longitude", point.getLongitude());
        }
        // Name and value go on every call, as null and 0 when the call has none. For example,
        // subscribe("speed", 3, tag) sends action nav.app.SUBSCRIBE with name "speed" and value 3.
        context.sendBroadcast(intent.putExtra("name", name).putExtra("value", value));
    }

    public GeoPoint createPoint(double latitude, double longitude) {
        return new Point(latitude, longitude);
    }

    public NavListener getCallbacks() {
        return new NavListener() {
            public void openSession(GeoPoint geoPoint, String name, Marker marker) {
                send(ACTION_OPEN_SESSION, geoPoint, name, 0);
            }

            public void registerListener(GeoPoint.Token token) {
                send(ACTION_REGISTER_LISTENER, null, null, 0);
            }
        };
    }

    public NavHudBridge getBridge() {
        return new NavHudBridge() {
            public void bind(GeoPoint geoPoint, PointCallback pointCallback) {
                send(ACTION_BIND, geoPoint, null, 0);
            }
        };
    }

    public StatusListener getSubscriber() {
        return new StatusListener() {
            public void subscribe(String name, int value, GeoPoint.Tag tag) {
                send(ACTION_SUBSCRIBE, null, name, value);
            }
        };
    }

    public void close() {
        // The close broadcast goes out before the flag is set; in the other order, send would drop
        // it.
        send(ACTION_CLOSE, null, null, 0);
        closed = true;
    }
}
