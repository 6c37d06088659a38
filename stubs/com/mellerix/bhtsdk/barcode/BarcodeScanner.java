package com.mellerix.bhtsdk.barcode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the terminal's scanner (a device). It keeps its settings as the map that
 * BarcodeScannerSettings converts to and from, takes new settings only while not claimed, and
 * delivers a barcode (its data and symbology letter) to the data listeners when the trigger is
 * pressed with one in front of it, or when a test hands it one. Once released, it is opened again
 * as a new handle over the same settings.
 */
public class BarcodeScanner {

    public interface BarcodeDataListener {
        void onBarcodeDataReceived(BarcodeDataReceivedEvent event);
    }

    /** The terminal's scanner: the handle opened last. */
    public static BarcodeScanner device = new BarcodeScanner();

    public final BarcodeScannerInfo.BarcodeScannerType type = BarcodeScannerInfo.BarcodeScannerType.IMAGER;
    private final Map<String, Object> settings;
    private final List<BarcodeDataListener> listeners = Collections.synchronizedList(new ArrayList<BarcodeDataListener>());
    private volatile boolean claimed;
    private volatile boolean destroyed;
    private BarcodeDataReceivedEvent.BarcodeData inView;

    public BarcodeScanner() {
        settings = new HashMap<String, Object>();
        new BarcodeScannerSettings().convertToMap(settings);
    }

    private BarcodeScanner(BarcodeScanner released) {
        settings = released.settings;
    }

    /** The device's scanner, as a new handle when the last one was released. */
    static synchronized BarcodeScanner open() {
        if (device.destroyed) {
            device = new BarcodeScanner(device);
        }
        return device;
    }

    public void addDataListener(BarcodeDataListener listener) {
        listeners.add(listener);
    }

    public synchronized BarcodeScannerSettings getSettings() {
        return BarcodeScannerSettings.convertFromMap(new HashMap<String, Object>(settings));
    }

    public synchronized void setSettings(BarcodeScannerSettings newSettings) {
        if (claimed || destroyed) {
            throw new IllegalStateException("Settings change only while the scanner is closed.");
        }
        BarcodeScannerSettings.requireNonNull(newSettings).checkValidity(type).convertToMap(settings);
    }

    /** The device's settings map, as the SDK wrote it. */
    public synchronized Map<String, Object> settingsMap() {
        return new HashMap<String, Object>(settings);
    }

    public void claim() {
        claimed = true;
    }

    public void close() {
        claimed = false;
    }

    public void destroy() {
        claimed = false;
        destroyed = true;
        listeners.clear();
    }

    public boolean isClaimed() {
        return claimed;
    }

    /** Puts a barcode in front of the scanner, to be read when the trigger is pressed. */
    public synchronized void present(String data, String symbologyDenso) {
        inView = new BarcodeDataReceivedEvent.BarcodeData(data, symbologyDenso);
    }

    public void pressSoftwareTrigger(boolean on) {
        BarcodeDataReceivedEvent.BarcodeData read;
        synchronized (this) {
            read = on && claimed ? inView : null;
            inView = read == null ? inView : null;
        }
        if (read != null) {
            deliver(read.getData(), read.getSymbologyDenso());
        }
    }

    /** Reads a barcode now, as when the user pulls the hardware trigger. */
    public void deliver(String data, String symbologyDenso) {
        BarcodeDataReceivedEvent event = new BarcodeDataReceivedEvent(
                Collections.singletonList(new BarcodeDataReceivedEvent.BarcodeData(data, symbologyDenso)));
        for (BarcodeDataListener listener : new ArrayList<BarcodeDataListener>(listeners)) {
            listener.onBarcodeDataReceived(event);
        }
    }
}
