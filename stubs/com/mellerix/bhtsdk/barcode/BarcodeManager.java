package com.mellerix.bhtsdk.barcode;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the terminal's barcode scanner service (a device): it hands the listener a
 * manager whose one scanner is the device's (BarcodeScanner.open).
 */
public class BarcodeManager {

    public interface BarcodeManagerListener {
        void onBarcodeManagerCreated(BarcodeManager manager);
    }

    private boolean destroyed;

    public static void create(Context context, BarcodeManagerListener listener) {
        listener.onBarcodeManagerCreated(new BarcodeManager());
    }

    public List<BarcodeScanner> getBarcodeScanners() {
        if (destroyed) {
            throw new IllegalStateException("The manager is destroyed.");
        }
        return Collections.singletonList(BarcodeScanner.open());
    }

    public void destroy() {
        destroyed = true;
    }
}
