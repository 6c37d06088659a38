/*
 * Declares a navigation client contract and a factory that builds its implementation by reflection
 * from a fixed class name. The factory passes the context and listener to that class's
 * two-argument constructor. The remaining methods expose a point factory, callbacks, a bridge and
 * a subscriber, along with close.
 */
package nav.client;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

public interface NavAppClient {

    public static class NavAppClientFactory {
        /**
         * These must match the implementation's parameter types exactly, since getConstructor
         * finds only a public constructor with this exact signature.
         */
        private static final Class<?>[] constructorTypes = new Class[]{Context.class, NavAppListener.class};

        // Instantiates the implementation class by name through reflection
        public static <T extends NavAppClient> T create(Context context, NavAppListener navAppListener) {
            // Null arguments are rejected before any reflection, so they fail with
            // IllegalArgumentException rather than a wrapped RuntimeException.
            if (context == null) {
                throw new IllegalArgumentException("Context is null");
            } else if (navAppListener == null) {
                throw new IllegalArgumentException("Listener is null");
            } else {
                try {
                    // The cast to T is unchecked. If the object built is not the caller's T, a
                    // ClassCastException appears at the caller's assignment rather than here.
                    return (T) Class.forName("d.f.a.i.d").getConstructor(constructorTypes).newInstance(new Object[]{context, navAppListener});
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException("Can't find an implementation for the NavAppClient interface", e);
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException("Can't find a valid constuctor for the NavAppClient implementation", e);
                } catch (IllegalArgumentException e) {
                    throw new RuntimeException("Invalid arguments for the NavAppClient - library mismatch?", e);
                } catch (InstantiationException e) {
                    throw new RuntimeException("Can't create the NavAppClient", e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Can't access NavAppClient constructor", e);
                } catch (InvocationTargetException e) {
                    // InvocationTargetException wraps whatever the implementation's constructor
                    // threw, and it stays available as the cause.
                    throw new RuntimeException("Failed creating the NavAppClient - is NavApp installed?", e);
                }
            }
        }
    }

    GeoPoint createPoint(double latitude, double longitude);

    NavListener getCallbacks();

    NavHudBridge getBridge();

    StatusListener getSubscriber();

    void close();
}
