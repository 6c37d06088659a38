/*
 * Checks BarcodeScannerSettings against its flat map form. A round trip through convertToMap and
 * convertFromMap keeps values from every settings group, and an empty map yields the same map as a
 * new object. checkValidity refuses out-of-range values with an IllegalArgumentException, and
 * getMap returns a filled map only when the application carries the system flag. Values are
 * checked against the imager scanner type throughout.
 */
package com.mellerix.bhtsdk.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ApplicationInfo;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerSettingsTest {

    @Test
    public void settingsGoToTheirMapAndBackWithEveryGroup() {
        BarcodeScannerSettings settings = new BarcodeScannerSettings();
        // One value is set in each group and at each nested level, so a key lost in either
        // conversion direction shows up as a failed assertion below.
        settings.scan.lightMode = ScanSettings.LightMode.OFF;
        settings.scan.triggerMode = ScanSettings.TriggerMode.ONE_SHOT;
        settings.notification.sound.usageType = NotificationSettings.UsageType.ALARM;
        settings.notification.vibrate.enabled = true;
        settings.decode.decodeLevel = 7;
        settings.decode.symbologies.code128.enabled = true;
        settings.decode.symbologies.iqrCode.splitMode = Symbologies.SplitModeIqr.NON_EDIT;
        settings.decode.symbologies.ean8.addOn.onlyWithAddOn = true;
        settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODABAR;
        // Asserted below to come back as 4 after the round trip, not as the 0 set here.
        settings.decode.multiLineMode.symbology2nd.lengthMin = 0;
        settings.editing.codabar.convertToUpperCase = true;
        settings.editing.sqrc.correctKeyDecode = DataEditingSettings.CorrectKeyDecode.ONLY_PRIVATE_DATA;

        Map<String, Object> map = new HashMap<String, Object>();
        // requireNonNull and checkValidity each return settings, so the chain validates before the
        // map is written, and validation must pass for the map to be filled.
        BarcodeScannerSettings.requireNonNull(settings).checkValidity(BarcodeScannerInfo.BarcodeScannerType.IMAGER).convertToMap(map);
        BarcodeScannerSettings back = BarcodeScannerSettings.convertFromMap(map);
        assertEquals(ScanSettings.LightMode.OFF, back.scan.lightMode);
        assertEquals(ScanSettings.TriggerMode.ONE_SHOT, back.scan.triggerMode);
        assertEquals(NotificationSettings.UsageType.ALARM, back.notification.sound.usageType);
        assertTrue(back.notification.vibrate.enabled);
        assertEquals(7, back.decode.decodeLevel);
        assertTrue(back.decode.symbologies.code128.enabled);
        assertEquals(Symbologies.SplitModeIqr.NON_EDIT, back.decode.symbologies.iqrCode.splitMode);
        assertTrue(back.decode.symbologies.ean8.addOn.onlyWithAddOn);
        assertEquals(MultiLineSymbology.MultiLineSymbologyType.CODABAR, back.decode.multiLineMode.symbology2nd.symbologyType);
        assertEquals(4, back.decode.multiLineMode.symbology2nd.lengthMin);
        assertTrue(back.editing.codabar.convertToUpperCase);
        assertEquals(DataEditingSettings.CorrectKeyDecode.ONLY_PRIVATE_DATA, back.editing.sqrc.correctKeyDecode);

        // what an empty map gives is what a new object holds
        Map<String, Object> defaults = new HashMap<String, Object>();
        // Comparing maps rather than objects checks every key at once. An empty map read back must
        // give exactly the map a freshly constructed object writes.
        BarcodeScannerSettings.convertFromMap(new HashMap<String, Object>()).convertToMap(defaults);
        Map<String, Object> fresh = new HashMap<String, Object>();
        new BarcodeScannerSettings().convertToMap(fresh);
        assertEquals(fresh, defaults);
    }

    @Test
    public void checkValidityRefusesValuesOutOfRange() {
        BarcodeScannerSettings settings = new BarcodeScannerSettings();
        settings.decode.symbologies.itf.lengthMin = 100;
        assertRefused(settings);
        settings = new BarcodeScannerSettings();
        // A minimum above its maximum is refused, not only a single bound out of range.
        settings.decode.symbologies.qrCode.model2.versionMin = 30;
        settings.decode.symbologies.qrCode.model2.versionMax = 20;
        assertRefused(settings);
        settings = new BarcodeScannerSettings();
        // A decode level of 0 is refused, while the 7 used in the round trip passes.
        settings.decode.decodeLevel = 0;
        assertRefused(settings);
    }

    /**
     * Passes only on an IllegalArgumentException with a non-empty message. Returning normally
     * reaches fail, and any other exception escapes and fails the test.
     */
    private static void assertRefused(BarcodeScannerSettings settings) {
        try {
            settings.checkValidity(BarcodeScannerInfo.BarcodeScannerType.IMAGER);
            fail();
        } catch (IllegalArgumentException e) {
            assertFalse(e.getMessage().isEmpty());
        }
    }

    @Test
    public void getMapGivesTheMapOnlyToASystemApp() {
        // Must run before the flag is set. Without FLAG_SYSTEM the map is empty; with it, a new
        // object's map holds decode.decodeLevel as 4.
        assertTrue(new BarcodeScannerSettings().getMap().isEmpty());
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        assertEquals(4, new BarcodeScannerSettings().getMap().get("decode.decodeLevel"));
    }
}
