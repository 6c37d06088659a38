/*
 * Under Robolectric, checks that NavAppClient turns each call into a broadcast the navigation app
 * receives. The first test installs a package named nav.app and registers a NavApp receiver, so
 * the factory can create a client. The second checks that the factory refuses null arguments and a
 * missing package. The third compares SdkInfo.apiLevel with a constant.
 */
package nav.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nav.app.NavApp;

@RunWith(RobolectricTestRunner.class)
public class NavAppClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Compiles with an empty body, so NavAppListener has no abstract method left to implement.
     */
    private final NavAppListener listener = new NavAppListener() {
    };

    @Test
    public void aClientHandsEachCallOnToTheNavigationApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "nav.app";
        // Without this package the factory throws, as the second test shows.
        shadowOf(context.getPackageManager()).installPackage(info);
        NavApp navApp = new NavApp();
        context.registerReceiver(navApp, NavApp.filter(), Context.RECEIVER_EXPORTED);

        NavAppClient client = NavAppClient.NavAppClientFactory.create(context, listener);
        GeoPoint point = client.createPoint(38.7, -9.1);
        assertEquals(38.7, point.getLatitude(), 0);
        assertEquals(-9.1, point.getLongitude(), 0);
        client.getCallbacks().openSession(point, "trip", null);
        client.getCallbacks().registerListener(null);
        client.getBridge().bind(point, null);
        client.getSubscriber().subscribe("speed", 5, null);
        // After close, the next bind sends nothing: five intents arrive, and the last is CLOSE.
        client.close();
        client.getBridge().bind(point, null);
        // Broadcasts are delivered on the main looper, and idling it runs them before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5, navApp.received.size());
        Intent open = navApp.received.get(0);
        assertEquals("nav.app.OPEN_SESSION", open.getAction());
        assertEquals(38.7, open.getDoubleExtra("latitude", 0), 0);
        assertEquals(-9.1, open.getDoubleExtra("longitude", 0), 0);
        assertEquals("trip", open.getStringExtra("name"));
        assertEquals("nav.app.REGISTER_LISTENER", navApp.received.get(1).getAction());
        // The third intent, from bind, carries the point too.
        assertEquals(-9.1, navApp.received.get(2).getDoubleExtra("longitude", 0), 0);
        Intent subscribe = navApp.received.get(3);
        assertEquals("speed", subscribe.getStringExtra("name"));
        assertEquals(5, subscribe.getIntExtra("value", 0));
        assertEquals("nav.app.CLOSE", navApp.received.get(4).getAction());
    }

    @Test
    public void theFactoryRefusesNullsAndAMissingNavigationApp() {
        try {
            // Nulls are refused before the package lookup, each with its own message.
            NavAppClient.NavAppClientFactory.create(null, listener);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Context is null", e.getMessage());
        }
        try {
            NavAppClient.NavAppClientFactory.create(context, null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Listener is null", e.getMessage());
        }
        try {
            // Robolectric gives each test a fresh environment, so nav.app is not installed here
            // and create fails.
            NavAppClient.NavAppClientFactory.create(context, listener);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("is NavApp installed?"));
        }
    }

    @Test
    public void sdkInfoReportsTheGeneratedApiLevel() {
        // The reported level must equal API_LEVEL and be positive.
        assertEquals(d.f.a.i.g.API_LEVEL, SdkInfo.apiLevel);
        assertTrue(SdkInfo.apiLevel > 0);
    }
}
