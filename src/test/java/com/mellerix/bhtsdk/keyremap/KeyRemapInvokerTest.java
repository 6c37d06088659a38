/*
 * Runs KeyRemapInvoker against a real RemapService. The shadow application hands the service's
 * binder, wrapped in RemoteBinder, to any bind for the remap intent, so calls go through the proxy
 * as they would across processes. The invoker connects only when the main looper runs, and before
 * that its calls do nothing.
 */
package com.mellerix.bhtsdk.keyremap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.mellerix.bhtsdk.RemoteBinder;
import com.mellerix.keyremap.RemapService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyRemapInvokerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName service = new ComponentName("com.mellerix.keyremap", "com.mellerix.keyremap.RemapService");
    private final Intent intent = new Intent("com.mellerix.keyremap.IRemapAPI").setComponent(service);
    /**
     * One-element array, so the creation lambda can set it.
     */
    private final boolean[] created = new boolean[1];

    private KeyRemapInvoker connect() {
        RemapService remapService = Robolectric.buildService(RemapService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, service,
                new RemoteBinder(remapService.onBind(intent)));
        return new KeyRemapInvoker(app, () -> created[0] = true);
    }

    @Test
    public void remapsAKeyAndAShortcutAndClearsThem() {
        KeyRemapInvoker invoker = connect();
        // The connection, and with it the creation callback, arrives only when the main looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(created[0]);

        invoker.setRemap(131, "KEYCODE_ENTER");
        assertEquals("KEYCODE_ENTER", invoker.getRemap(131));
        // An empty key name reads back as "NONE". A title in a shortcut URI is decoded ("My%20App"
        // becomes "My App"), a shortcut without a title reads "Shortcut", and a cleared key reads
        // "None".
        invoker.setRemap(132, "");
        assertEquals("NONE", invoker.getRemap(132));
        invoker.setRemapShortcut(133, "intent:#Intent;TITLE=My%20App;end");
        assertEquals("Shortcut - My App", invoker.getRemap(133));
        invoker.setRemapShortcut(134, "intent:#Intent;end");
        assertEquals("Shortcut", invoker.getRemap(134));
        invoker.clearRemap(131);
        assertEquals("None", invoker.getRemap(131));

        // dispose unbinds exactly one connection, and afterwards getRemap returns null.
        invoker.dispose();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertNull(invoker.getRemap(133));
    }

    @Test
    public void callsBeforeTheServiceConnectsChangeNothing() {
        KeyRemapInvoker invoker = connect();
        // Not yet connected, so the set is dropped rather than queued, and the key still reads
        // "None" once connected.
        invoker.setRemap(131, "KEYCODE_ENTER");
        assertNull(invoker.getRemap(131));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("None", invoker.getRemap(131));
    }

    @Test
    public void aRefusedBindIsUnboundOnce() {
        // Even when bindService is refused, dispose still unbinds the connection once.
        shadowOf(app).declareComponentUnbindable(service);
        KeyRemapInvoker invoker = new KeyRemapInvoker(app, () -> created[0] = true);
        invoker.dispose();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
