package nav.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the navigation app (a host program, not part of this project): it receives the
 * broadcasts that the navigation client (d.f.a.i.d) sends to its package and records each one.
 */
public class NavApp extends BroadcastReceiver {
    public final List<Intent> received = new ArrayList<>();

    /** The calls that the navigation app takes. */
    public static IntentFilter filter() {
        IntentFilter filter = new IntentFilter();
        for (String call : new String[]{"OPEN_SESSION", "REGISTER_LISTENER", "BIND", "SUBSCRIBE", "CLOSE"}) {
            filter.addAction("nav.app." + call);
        }
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }
}
