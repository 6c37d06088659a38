/*
 * Drives BarcodeReader's status-code API against the shared BarcodeScanner.device, with the sample
 * form as the target of reads. Calls return 0 on success, -912 before createManager and after
 * release, and -903 when a scan times out. Scans on demand fill caller-supplied holders, while
 * unrequested reads reach the form only while the reader is enabled.
 */
package com.milerel.kclientlibv50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mellerix.bhtsdk.barcode.BarcodeScanner;
import com.mellerix.bhtsdk.barcode.ScanSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderTest {
    private CMyFormDlg form;
    private final BarcodeOwner owner = new BarcodeOwner();
    private final BarcodeReader reader = new BarcodeReader(owner);

    @Before
    public void openTheSampleForm() {
        form = Robolectric.buildActivity(CMyFormDlg.class).setup().get();
        // Lets the form finish its posted startup work before the reader uses it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void releaseTheScanner() {
        // BarcodeScanner.device is static, so releasing after each test keeps one test's claim and
        // light mode from reaching the next.
        reader.release();
    }

    @Test
    public void scansOnDemandAndSendsOtherReadsToTheForm() {
        assertEquals(0, reader.createManager(form));
        assertEquals(ScanSettings.LightMode.OFF, BarcodeScanner.device.getSettings().scan.lightMode);
        assertTrue(BarcodeScanner.device.isClaimed());

        // present queues a read for the next requested scan. The read tagged "A" comes back as
        // symbology 1, and the light stays off.
        BarcodeScanner.device.present("4901234567894", "A");
        StringHolder data = new StringHolder("");
        CommandSpec symbology = new CommandSpec(0);
        assertEquals(0, reader.performScan(500, true, data, symbology, null));
        assertEquals("4901234567894", data.value);
        assertEquals(1, symbology.value);
        assertEquals(ScanSettings.LightMode.OFF, BarcodeScanner.device.getSettings().scan.lightMode);

        // Nothing is queued this time, so the 50 ms wait ends with -903 and sets the status
        // message.
        assertEquals(-903, reader.performScan(50, true, data, symbology, null));
        assertEquals("Timeout waiting for scan!", reader.statusMessage);

        owner.inputTarget = 20;
        // Enabling turns the light to AUTO. With inputTarget set, an unrequested read lands in the
        // form's second control once the main looper runs.
        assertEquals(0, reader.setEnabled(true));
        assertEquals(ScanSettings.LightMode.AUTO, BarcodeScanner.device.getSettings().scan.lightMode);
        BarcodeScanner.device.deliver("HELLO", "Q");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HELLO", form.controls.get(1).value);
    }

    @Test
    public void setsAndReadsTheSymbologiesAndReleasesTheScanner() {
        IntArrayHolder codes = new IntArrayHolder();
        CommandSpec count = new CommandSpec(0);
        // Every call made before createManager returns -912.
        assertEquals(-912, reader.setEnabled(true));
        assertEquals(-912, reader.setSymbologies(new int[]{1}, 1));
        assertEquals(-912, reader.readEnabledSymbologies(codes, count));
        assertEquals(-912, reader.performScan(10, false, new StringHolder(""), count, null));

        assertEquals(0, reader.createManager(form));
        // Only the first three of the four codes are used, so 99 is dropped. The list read back
        // holds 23 ahead of them, and the device's IQR code is enabled.
        assertEquals(0, reader.setSymbologies(new int[]{34, 41, 107, 99}, 3));
        assertEquals(0, reader.readEnabledSymbologies(codes, count));
        assertEquals(4, count.value);
        assertEquals(23, codes.value[0]);
        assertEquals(34, codes.value[1]);
        assertEquals(41, codes.value[2]);
        assertEquals(107, codes.value[3]);
        assertTrue(BarcodeScanner.device.getSettings().decode.symbologies.iqrCode.enabled);

        // While disabled, the reader drops the delivered read and the control keeps "0".
        assertEquals(0, reader.setEnabled(false));
        BarcodeScanner.device.deliver("DROPPED", "A");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", form.controls.get(1).value);

        // release gives up the claim and sets the light back to AUTO, after which calls return
        // -912 again. A new reader can then claim the device.
        assertEquals(0, reader.release());
        assertFalse(BarcodeScanner.device.isClaimed());
        assertEquals(ScanSettings.LightMode.AUTO, BarcodeScanner.device.getSettings().scan.lightMode);
        assertEquals(-912, reader.readEnabledSymbologies(codes, count));

        BarcodeReader again = new BarcodeReader(owner);
        assertEquals(0, again.createManager(form));
        assertTrue(BarcodeScanner.device.isClaimed());
        assertEquals(0, again.release());
    }
}
