/*
 * Wraps a handheld barcode scanner behind integer status codes, with statusMessage holding the
 * text of the last error. createManager asks for the manager on the UI thread and blocks until
 * onBarcodeManagerCreated claims the first scanner, saves its light and marker modes and switches
 * both off. "Enabled" here means those saved modes are restored; while disabled, incoming data is
 * dropped. Decoded data goes either to a thread blocked in performScan, through scanLock and
 * scanDone, or to the current form as keyboard input. release restores the saved modes and
 * destroys the scanner and then the manager.
 */
package com.milerel.kclientlibv50;

import android.content.Context;
import android.os.Handler;

import com.mellerix.bhtsdk.barcode.BarcodeDataReceivedEvent;
import com.mellerix.bhtsdk.barcode.BarcodeManager;
import com.mellerix.bhtsdk.barcode.BarcodeScanner;
import com.mellerix.bhtsdk.barcode.BarcodeScannerSettings;
import com.mellerix.bhtsdk.barcode.ScanSettings;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BarcodeReader implements BarcodeManager.BarcodeManagerListener, BarcodeScanner.BarcodeDataListener {
    /**
     * It is never cleared on success, so it only describes the latest call that returned a
     * negative code.
     */
    public String statusMessage = "";       // set when an error occurs
    BarcodeOwner owner;
    private BarcodeManager barcodeManager = null;
    private BarcodeScanner barcodeScanner = null;
    private boolean scannerEnabled = false;
    /**
     * Captured once in onBarcodeManagerCreated; setEnabled(true) and release write them back, so
     * they stay null until a scanner has been claimed.
     */
    private ScanSettings.LightMode savedLightMode = null;
    private ScanSettings.MarkerMode savedMarkerMode = null;
    private final Object lock = new Object();
    /**
     * -908 is the only error value ever stored; createManager resets it to 0 before each attempt.
     */
    private final AtomicInteger createStatus = new AtomicInteger(0);    // 0=waiting; 1=created; <0=error
    /**
     * While this is true, onBarcodeDataReceived stores incoming data in scannedData and
     * scannedSymbology and signals scanLock instead of sending it to the form.
     */
    private boolean scanInProgress = false;
    /**
     * scanLock and scanDone are created fresh by each performScan call before the trigger is
     * pressed.
     */
    private Object scanLock = null;
    private AtomicBoolean scanDone = null;
    private String scannedData = "";
    private String scannedSymbology = "";

    public BarcodeReader(BarcodeOwner ownerObj) {
        this.owner = ownerObj;
    }

    // Maps a Denso symbology identifier to the client's symbology code; -1 if unknown
    private int mapSymbology(String denso) {
        // Several letters share one code: "Q", "S" and "G" all give 41, the code that
        // setSymbologies uses for qrCode, sqrc and iqrCode together. A letter not listed, such as
        // "T", falls through to -1.
        if (denso.equals("Q"))
            return 41;

        if (denso.equals("S"))
            return 41;

        if (denso.equals("G"))
            return 41;

        if (denso.equals("Y"))
            return 33;

        if (denso.equals("X"))
            return 42;

        if (denso.equals("Z"))
            return 40;

        if (denso.equals("J"))
            return 74;

        if (denso.equals("A"))
            return 1;

        if (denso.equals("B"))
            return 2;

        if (denso.equals("C"))
            return 4;

        if (denso.equals("W"))
            return 35;

        if (denso.equals("R"))
            return 37;

        if (denso.equals("I"))
            return 15;

        if (denso.equals("H"))
            return 16;

        if (denso.equals("N"))
            return 19;

        if (denso.equals("M"))
            return 13;

        if (denso.equals("L"))
            return 25;

        if (denso.equals("K"))
            return 23;

        if (denso.equals("P"))
            return 21;

        return -1;
    }

    /**
     * Only the first len entries are checked, so callers can pass a partly filled array such as
     * the 128-slot one that readEnabledSymbologies builds.
     */
    private boolean contains(int[] arr, int len, int el) {
        for (int i=0; i<len; i++)
            if (arr[i] == el) return true;
        return false;
    }

    /**
     * Builds a fresh 128-slot array from the scanner's current decode settings and reports the
     * filled length separately through numSymbologies. Some settings add two codes: ean13UpcA adds
     * 1 and 3, and code128 adds 23 and 34. This matches setSymbologies, which turns each of these
     * on when either code is present. With only those two enabled, the result starts [1, 3, 23,
     * 34] and the count is 4.
     */
    public int readEnabledSymbologies(IntArrayHolder symbologyArr, CommandSpec numSymbologies) {
        int retval = 0;
        if (barcodeScanner == null) {
            retval = -912;      // not connected to scanner
            statusMessage = "Not connected to scanner!";
            return retval;
        }

        int[] arr = new int[128];
        int count = 0;

        BarcodeScannerSettings settings = barcodeScanner.getSettings();

        if (settings.decode.symbologies.ean13UpcA.enabled) {
            arr[count++] = 1;
            arr[count++] = 3;
        }

        if (settings.decode.symbologies.ean8.enabled)
            arr[count++] = 2;

        if (settings.decode.symbologies.upcE.enabled)
            arr[count++] = 4;

        if (settings.decode.symbologies.itf.enabled)
            arr[count++] = 15;

        if (settings.decode.symbologies.stf.enabled)
            arr[count++] = 16;

        if (settings.decode.symbologies.codabar.enabled)
            arr[count++] = 19;

        if (settings.decode.symbologies.code39.enabled)
            arr[count++] = 13;

        if (settings.decode.symbologies.code93.enabled)
            arr[count++] = 25;

        if (settings.decode.symbologies.code128.enabled) {
            arr[count++] = 23;
            arr[count++] = 34;
        }

        if (settings.decode.symbologies.msi.enabled)
            arr[count++] = 21;

        if (settings.decode.symbologies.gs1DataBar.enabled)
            arr[count++] = 37;

        if (settings.decode.symbologies.gs1DataBarLimited.enabled)
            arr[count++] = 38;

        if (settings.decode.symbologies.gs1DataBarExpanded.enabled)
            arr[count++] = 39;

        if (settings.decode.symbologies.gs1Composite.enabled)
            arr[count++] = 43;

        if (settings.decode.symbologies.qrCode.enabled)
            arr[count++] = 41;

        if (settings.decode.symbologies.microQr.enabled)
            arr[count++] = 107;

        if (settings.decode.symbologies.dataMatrix.enabled)
            arr[count++] = 40;

        if (settings.decode.symbologies.microPdf417.enabled)
            arr[count++] = 36;

        if (settings.decode.symbologies.pdf417.enabled)
            arr[count++] = 33;

        if (settings.decode.symbologies.maxiCode.enabled)
            arr[count++] = 42;

        if (settings.decode.symbologies.aztecCode.enabled)
            arr[count++] = 74;

        symbologyArr.value = arr;
        numSymbologies.value = count;
        return retval;
    }

    public int createManager(final Context context) {
        createStatus.set(0);

        // BarcodeManager.create is issued on the UI thread. Success arrives later through
        // onBarcodeManagerCreated, while an exception here stores -908 at once and wakes the
        // waiting caller.
        CUtil.RunOnUiThread(true, CDadosCarregados.currentForm.uiHandler, new UiAction(){
            @Override
            public void run() {
                try {
                    BarcodeManager.create(context, BarcodeReader.this);
                } catch (Exception e) {
                    statusMessage = "Error creating BarcodeManager object!" + "\r\n" + CUtil.exceptionText(e);
                    createStatus.set(-908);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        });

        // Waits at most one second for either outcome. If the notify comes before this wait
        // begins, the wait just runs out, but createStatus is already set, so the checks below
        // still see the result.
        synchronized (lock) {
            try {
                lock.wait(1000);    // wait up to 1 second
            } catch (Exception e) { }
        }
        if (createStatus.get() < 0)
            return createStatus.get();

        if (createStatus.get() == 0) {
            statusMessage = "Timeout waiting for  BarcodeManager object to be created!";
            return -908;
        }

        return 0;
    }


    /**
     * Blocks for up to timeout milliseconds until a barcode arrives. On success, dataRef gets the
     * text and commandSpec gets the mapped symbology code, which is -1 for an unknown letter. A
     * timeout of 0 makes Object.wait wait with no limit.
     */
    public int performScan(final int timeout, boolean usePressSoftwareTrigger, StringHolder dataRef, CommandSpec commandSpec, final Handler handler) {
        if (barcodeScanner == null) {
            statusMessage = "Not connected to scanner!";
            return -912;
        }

        // Remembered so the scanner is disabled again on every exit path only if this call enabled
        // it; a scanner that was already enabled stays enabled.
        boolean wasEnabled = scannerEnabled;

        try {
            // If not enabled, set to enabled now
            if (wasEnabled == false)
                setEnabled(true);

            // Prepare to receive the scan result from the data listener
            // Must be in place before the trigger is pressed, because the listener may deliver
            // data as soon as scanning starts.
            scanLock = new Object();
            scanDone = new AtomicBoolean(false);
            scanInProgress = true;
            // The software trigger is pressed only after the receiving state is ready, so data
            // arriving immediately is not lost.
            if (usePressSoftwareTrigger)
                barcodeScanner.pressSoftwareTrigger(true);

            // Wait for scan or timeout

            // skip waiting if the result already arrived while setting up
            synchronized (scanLock) {
                if (scanDone.get() == false) {
                    try {
                        scanLock.wait(timeout); // wait up to timeout milliseconds
                    } catch (Exception e) {
                    }
                }
            }

            // The trigger pressed above is released on both the success path and the timeout path.
            if (usePressSoftwareTrigger)
                barcodeScanner.pressSoftwareTrigger(false);

            // scanDone is read again after the trigger is released, so data that arrives between
            // the end of the wait and this check still counts as a successful scan.
            if (scanDone.get() == false) {
                // Turn off if wasn't turned on initially
                if (wasEnabled == false)
                    setEnabled(false);

                scanInProgress = false;        // must reset before exit
                statusMessage = "Timeout waiting for scan!";
                return -903;
            }

            // Else scanned value available
            dataRef.value = scannedData;
            commandSpec.value = mapSymbology(scannedSymbology);

            // Done with scanning
            scanInProgress = false;

            // Turn off if wasn't turned on initially
            if (wasEnabled == false)
                setEnabled(false);

        } catch (Exception e) {
            // Turn off if wasn't turned on initially
            if (wasEnabled == false)
                setEnabled(false);
            scanInProgress = false;        // must reset before exit
            statusMessage = "Error performing scan operation!" + "\r\n" + e.getMessage();
            return -903;
        }

        return 0;
    }

    /**
     * Enabling writes back the light and marker modes saved at creation; disabling sets both to
     * OFF. New settings are applied while the scanner is closed, and then the scanner is claimed
     * again. If setSettings fails, the scanner is still reclaimed before -905 is returned, so
     * later calls find it claimed.
     */
    public int setEnabled(boolean enabled) {
        if (barcodeScanner == null) {
            statusMessage = "Not connected to scanner!";
            return -912;
        }

        scannerEnabled = enabled;

        BarcodeScannerSettings settings = barcodeScanner.getSettings();
        if (enabled) {
            settings.scan.lightMode = savedLightMode;
            settings.scan.markerMode = savedMarkerMode;
        } else {
            settings.scan.lightMode = ScanSettings.LightMode.OFF;
            settings.scan.markerMode = ScanSettings.MarkerMode.OFF;
        }
        try {
            barcodeScanner.close();
            try {
                barcodeScanner.setSettings(settings);
            } catch (Exception e) {
                barcodeScanner.claim(); // Must reclaim scanner to continue

                statusMessage = "Error setting enabled state!" + "\r\n" + e.getMessage();
                return -905;
            }
            barcodeScanner.claim();


        } catch (Exception e) {
            statusMessage = "Error setting enabled state!" + "\r\n" + e.getMessage();
            return -905;
        }

        return 0;
    }

    /**
     * Rewrites every listed decode setting from the first count entries of arr, so a symbology
     * that is not named is turned off rather than left as it was. Code 41 turns on qrCode, sqrc
     * and iqrCode together, and either 1 or 3 enables ean13UpcA. For example, arr = {3, 41} with
     * count 2 leaves exactly ean13UpcA, qrCode, sqrc and iqrCode on. Codes with no matching
     * setting are ignored.
     */
    public int setSymbologies(final int[] arr, final int count) {
        if (barcodeScanner == null) {
            statusMessage = "Not connected to scanner!";
            return -912;
        }

        BarcodeScannerSettings settings = barcodeScanner.getSettings();

        settings.decode.symbologies.ean13UpcA.enabled =
              contains(arr, count, 1) || contains(arr, count, 3);
        settings.decode.symbologies.ean8.enabled = contains(arr, count, 2);
        settings.decode.symbologies.upcE.enabled = contains(arr, count, 4);
        settings.decode.symbologies.itf.enabled = contains(arr, count, 15);
        settings.decode.symbologies.stf.enabled = contains(arr, count, 16);
        settings.decode.symbologies.codabar.enabled = contains(arr, count, 19);
        settings.decode.symbologies.code39.enabled = contains(arr, count, 13);
        settings.decode.symbologies.code93.enabled = contains(arr, count, 25);
        settings.decode.symbologies.code128.enabled =
              contains(arr, count, 23) || contains(arr, count, 34);
        settings.decode.symbologies.msi.enabled = contains(arr, count, 21);
        settings.decode.symbologies.gs1DataBar.enabled = contains(arr, count, 37);
        settings.decode.symbologies.gs1DataBarLimited.enabled = contains(arr, count, 38);
        settings.decode.symbologies.gs1DataBarExpanded.enabled = contains(arr, count, 39);
        settings.decode.symbologies.gs1Composite.enabled = contains(arr, count, 43);
        settings.decode.symbologies.qrCode.enabled = contains(arr, count, 41);
        settings.decode.symbologies.microQr.enabled = contains(arr, count, 107);
        settings.decode.symbologies.sqrc.enabled = contains(arr, count, 41);
        settings.decode.symbologies.iqrCode.enabled = contains(arr, count, 41);
        settings.decode.symbologies.dataMatrix.enabled = contains(arr, count, 40);
        settings.decode.symbologies.microPdf417.enabled = contains(arr, count, 36);
        settings.decode.symbologies.pdf417.enabled = contains(arr, count, 33);
        settings.decode.symbologies.maxiCode.enabled = contains(arr, count, 42);
        settings.decode.symbologies.aztecCode.enabled = contains(arr, count, 74);

        try {
            barcodeScanner.close();
            try {
                barcodeScanner.setSettings(settings);
            } catch (Exception e) {
                barcodeScanner.claim(); // Must reclaim scanner to continue

                statusMessage = "Error setting symbologies state!" + "\r\n" + e.getMessage();
                return -905;
            }
            barcodeScanner.claim();
        } catch (Exception e) {
            statusMessage = "Error setting symbologies state!" + "\r\n" + e.getMessage();
            return -905;
        }

        return 0;
    }

    /**
     * Restores the saved light and marker modes, ignoring any failure there, then destroys the
     * scanner and then the manager. The scanner reference is cleared even when destroy throws, so
     * -911 is reported once. A second call finds both references null and returns 0.
     */
    public int release() {
        int retval = 0;

        if (barcodeScanner != null) {
            try {
                barcodeScanner.close();

                BarcodeScannerSettings settings = barcodeScanner.getSettings();
                settings.scan.lightMode = savedLightMode;
                settings.scan.markerMode = savedMarkerMode;
                barcodeScanner.setSettings(settings);
            } catch (Exception e) {
            }

            try {
                barcodeScanner.destroy();
            } catch (Exception e) {
                statusMessage = "Error releasing BarcodeScanner!" + "\r\n" + CUtil.exceptionText(e);
                retval = -911;
            }
            barcodeScanner = null;
        }

        if (barcodeManager != null) {
            barcodeManager.destroy();
            barcodeManager = null;
        }

        return retval;
    }

    /**
     * Each barcode in the event is handled in turn. If one event carries several while a scan is
     * waiting, scannedData ends up holding the last one.
     */
    @Override
    public void onBarcodeDataReceived(final BarcodeDataReceivedEvent event) {
        if (scannerEnabled == false)
            return;

        List<BarcodeDataReceivedEvent.BarcodeData> barcodeData = event.getBarcodeData();
        for (BarcodeDataReceivedEvent.BarcodeData barcode: barcodeData) {
            String symbology = barcode.getSymbologyDenso();
            String value = barcode.getData();


            // scanDone is set before the notify, so a performScan that has not yet started waiting
            // skips the wait instead of missing the signal.
            if (scanInProgress == true) {
                // pass value and symbology back to the waiting thread
                scannedData = value;
                scannedSymbology = symbology;
                scanDone.set(true);
                synchronized (scanLock) {
                    scanLock.notify();
                }
            } else {
                // Add as if from keyboard
                String symdesc = CUtil.symbologyName(mapSymbology(symbology));
                // Outside a scan, the value goes to the current form's input target as if it had
                // been typed, labelled with the name of the mapped symbology code.
                CDadosCarregados.currentForm.addScannedInput(owner.inputTarget, value, owner.inputOptions, symdesc, false, "", "");
            }
        }
    }

    /**
     * Completes createManager. It takes only the first scanner in the list, registers this object
     * for its data, saves its light and marker modes, starts it disabled with both OFF, claims it
     * and reports 1. An empty list or any exception reports -908 instead, and every path notifies
     * lock so the waiting createManager wakes early.
     */
    @Override
    public void onBarcodeManagerCreated(final BarcodeManager barcodeManager) {
        // Stored even when no scanner is found, so release can still destroy it.
        this.barcodeManager = barcodeManager;
        try {
            List<BarcodeScanner> scanners = barcodeManager.getBarcodeScanners();
            if (scanners.size() > 0) {
                barcodeScanner = scanners.get(0);
                barcodeScanner.addDataListener(this);

                BarcodeScannerSettings settings = barcodeScanner.getSettings();
                savedLightMode = settings.scan.lightMode;
                savedMarkerMode = settings.scan.markerMode;

                settings.scan.lightMode = ScanSettings.LightMode.OFF;  // initialize with lights off
                settings.scan.markerMode = ScanSettings.MarkerMode.OFF;
                barcodeScanner.setSettings(settings);
                scannerEnabled = false;
                barcodeScanner.claim();

                createStatus.set(1);                  // success!
                synchronized (lock) {
                    lock.notify();
                }
            } else {
                statusMessage = "No barcode device returned by BarcodeManager";
                createStatus.set(-908);
                synchronized (lock) {
                    lock.notify();
                }
            }
        } catch (Exception e) {
            statusMessage = "Error creating BarcodeManager object!" + "\r\n" + CUtil.exceptionText(e);
            createStatus.set(-908);
            synchronized (lock) {
                lock.notify();
            }
        }
    }
}
