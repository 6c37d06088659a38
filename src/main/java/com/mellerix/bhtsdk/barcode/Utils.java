package com.mellerix.bhtsdk.barcode;

import android.app.Application;
import android.content.pm.ApplicationInfo;

/**
 * Facts about the application that uses the SDK.
 */
public class Utils {

    /** True when the application is a system application, or an update of one. */
    public static boolean isSystemApp() {
        try {
            Application application = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            int flags = application.getApplicationInfo().flags;
            return (flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
