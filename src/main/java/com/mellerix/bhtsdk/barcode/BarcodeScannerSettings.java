/*
 * Converts a tree of barcode scanner settings to and from a flat map whose keys are dotted paths
 * such as "decode.symbologies.qrCode.enabled". convertFromMap builds a fresh object, reads every
 * key with a literal fallback, and turns integer ids back into enum constants through switch
 * statements. convertToMap walks the same tree in the same order and writes each field out, using
 * getId() for enums and replacing a zero multi-line minimum length with a per-type value. getMap
 * wraps convertToMap in a new HashMap, but fills it only when Utils.isSystemApp() reports true.
 * requireNonNull and checkValidity both return the instance they check, so they can be chained
 * before conversion.
 */
package com.mellerix.bhtsdk.barcode;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Root of the settings tree: four public, mutable groups that callers change directly, with no
 * setters or copying in between.
 */
public class BarcodeScannerSettings {
    /**
     * Each group is created when the root is constructed, so a new instance has no null group
     * until a caller assigns one; requireNonNull is the guard against such assignments.
     */
    public ScanSettings scan = new ScanSettings();
    public NotificationSettings notification = new NotificationSettings();
    /**
     * The decode group holds the symbology tree and multi-line slots, and it is the only group
     * checkValidity hands on for checking.
     */
    public DecodeSettings decode = new DecodeSettings();
    public DataEditingSettings editing = new DataEditingSettings();

    /**
     * Key strings are the contract with convertToMap: each one here must match the one written
     * there character for character, including spellings that differ from field names, such as
     * "ean13upcA" for ean13UpcA, "iQrCode" for iqrCode, "onlyWithAddon", "addOn2digit" and
     * "convertToUppercase". An absent key falls back to the second argument, which overrides
     * whatever the nested constructors set. A present value of another boxed type fails its cast:
     * a Long under "decode.decodeLevel" throws ClassCastException, because (int) applied to an
     * Object casts to Integer before unboxing.
     */
    static BarcodeScannerSettings convertFromMap(Map<String, Object> dic) {
        // Starting from a new instance means an enum field whose switch finds no matching case
        // keeps the value its nested constructor gave it; an unknown id raises no exception.
        BarcodeScannerSettings settings = new BarcodeScannerSettings();

        // Ids 0 to 5 each select one trigger mode. An absent key reads as 0 and yields AUTO_OFF,
        // while 6 or -1 match no case and leave the constructed default in place.
        switch ((int)dic.getOrDefault("scan.triggerMode", 0)) {
            case 0:
                settings.scan.triggerMode = ScanSettings.TriggerMode.AUTO_OFF;
                break;
            case 1:
                settings.scan.triggerMode = ScanSettings.TriggerMode.MOMENTARY;
                break;
            case 2:
                settings.scan.triggerMode = ScanSettings.TriggerMode.ALTERNATE;
                break;
            case 3:
                settings.scan.triggerMode = ScanSettings.TriggerMode.CONTINUOUS;
                break;
            case 4:
                settings.scan.triggerMode = ScanSettings.TriggerMode.TRIGGER_RELEASE;
                break;
            case 5:
                settings.scan.triggerMode = ScanSettings.TriggerMode.ONE_SHOT;
                break;
        }
        // These integers must agree with what LightMode.getId() returns, since convertToMap writes
        // getId() and this switch reads it back; if the two diverge, a value that is written and
        // reread changes mode or falls through to the constructed default.
        switch ((int)dic.getOrDefault("scan.lightMode", 0)) {
            case 0:
                settings.scan.lightMode = ScanSettings.LightMode.AUTO;
                break;
            case 1:
                settings.scan.lightMode = ScanSettings.LightMode.ALWAYS_ON;
                break;
            case 2:
                settings.scan.lightMode = ScanSettings.LightMode.OFF;
                break;
        }
        // An absent key reads as 0 and selects NORMAL; 3 or more matches no case and keeps the
        // constructed marker mode.
        switch ((int)dic.getOrDefault("scan.markerMode", 0)) {
            case 0:
                settings.scan.markerMode = ScanSettings.MarkerMode.NORMAL;
                break;
            case 1:
                settings.scan.markerMode = ScanSettings.MarkerMode.AHEAD;
                break;
            case 2:
                settings.scan.markerMode = ScanSettings.MarkerMode.OFF;
                break;
        }
        // Only two side-light ids are recognised, so an absent key gives OFF and any other number
        // leaves the field as constructed.
        switch ((int)dic.getOrDefault("scan.sideLightMode", 0)) {
            case 0:
                settings.scan.sideLightMode = ScanSettings.SideLightMode.OFF;
                break;
            case 1:
                settings.scan.sideLightMode = ScanSettings.SideLightMode.ON;
                break;
        }

        // Boolean keys need a Boolean value: a stored Integer 1 throws ClassCastException rather
        // than reading as true. Sound is on when the key is missing.
        settings.notification.sound.enabled = (boolean)dic.getOrDefault("notification.sound.enabled", true);
        // Usage type ids run 0 to 2; an absent key gives RINGTONE.
        switch ((int)dic.getOrDefault("notification.sound.usageType", 0)) {
            case 0:
                settings.notification.sound.usageType = NotificationSettings.UsageType.RINGTONE;
                break;
            case 1:
                settings.notification.sound.usageType = NotificationSettings.UsageType.MEDIA;
                break;
            case 2:
                settings.notification.sound.usageType = NotificationSettings.UsageType.ALARM;
                break;
        }
        // String keys fall back to an empty string only when the key is absent; under the
        // Map.getOrDefault contract a key mapped to null returns null, so null can reach this
        // field.
        settings.notification.sound.goodDecodeFilePath = (String)dic.getOrDefault("notification.sound.goodDecodeFilePath", "");
        // Vibration defaults off and the LED on, independently of the sound flag read above.
        settings.notification.vibrate.enabled = (boolean)dic.getOrDefault("notification.vibrate.enabled", false);
        settings.notification.led.enabled = (boolean)dic.getOrDefault("notification.led.enabled", true);

        // Integer fields are copied with no range check in this method; a key present with a null
        // value throws NullPointerException on unboxing. Missing keys give 10 for the interval and
        // 4 for the decode level.
        settings.decode.sameBarcodeIntervalTime = (int)dic.getOrDefault("decode.sameBarcodeIntervalTime", 10);
        settings.decode.decodeLevel = (int)dic.getOrDefault("decode.decodeLevel", 4);
        // Invert mode ids run 0 to 2; an absent key gives DISABLED.
        switch ((int)dic.getOrDefault("decode.invertMode", 0)) {
            case 0:
                settings.decode.invertMode = DecodeSettings.InvertMode.DISABLED;
                break;
            case 1:
                settings.decode.invertMode = DecodeSettings.InvertMode.AUTO;
                break;
            case 2:
                settings.decode.invertMode = DecodeSettings.InvertMode.INVERSION_ONLY;
                break;
        }
        // Point scan and reverse mode each accept two ids, with 0 and an absent key both giving
        // DISABLED.
        switch ((int)dic.getOrDefault("decode.pointScanMode", 0)) {
            case 0:
                settings.decode.pointScanMode = DecodeSettings.PointScanMode.DISABLED;
                break;
            case 1:
                settings.decode.pointScanMode = DecodeSettings.PointScanMode.ENABLED;
                break;
        }
        switch ((int)dic.getOrDefault("decode.reverseMode", 0)) {
            case 0:
                settings.decode.reverseMode = DecodeSettings.ReverseMode.DISABLED;
                break;
            case 1:
                settings.decode.reverseMode = DecodeSettings.ReverseMode.ENABLED;
                break;
        }

        // The three EAN/UPC blocks share one shape: an enabled flag, an add-on group and two
        // prefix strings. EAN-13/UPC-A decoding defaults on and add-on decoding off, yet both
        // add-on width flags default true, so setting only addOn.enabled leaves both widths
        // selected.
        settings.decode.symbologies.ean13UpcA.enabled = (boolean)dic.getOrDefault("decode.symbologies.ean13upcA.enabled", true);
        settings.decode.symbologies.ean13UpcA.addOn.enabled = (boolean)dic.getOrDefault("decode.symbologies.ean13upcA.addOn.enabled", false);
        settings.decode.symbologies.ean13UpcA.addOn.addOn2Digit = (boolean)dic.getOrDefault("decode.symbologies.ean13upcA.addOn.addOn2digit", true);
        settings.decode.symbologies.ean13UpcA.addOn.addOn5Digit = (boolean)dic.getOrDefault("decode.symbologies.ean13upcA.addOn.addOn5digit", true);
        // The key ends in "onlyWithAddon" with a lower-case o, unlike the field name; convertToMap
        // uses the same spelling.
        settings.decode.symbologies.ean13UpcA.addOn.onlyWithAddOn = (boolean)dic.getOrDefault("decode.symbologies.ean13upcA.addOn.onlyWithAddon", false);
        // The prefix values are stored as whole strings, not single characters, and no length
        // check is made here; an empty string is the fallback.
        settings.decode.symbologies.ean13UpcA.firstCharacter = (String)dic.getOrDefault("decode.symbologies.ean13upcA.firstCharacter", "");
        settings.decode.symbologies.ean13UpcA.secondCharacter = (String)dic.getOrDefault("decode.symbologies.ean13upcA.secondCharacter", "");

        // EAN-8 reads the same fields with the same defaults as the block above, under the "ean8"
        // prefix.
        settings.decode.symbologies.ean8.enabled = (boolean)dic.getOrDefault("decode.symbologies.ean8.enabled", true);
        settings.decode.symbologies.ean8.addOn.enabled = (boolean)dic.getOrDefault("decode.symbologies.ean8.addOn.enabled", false);
        settings.decode.symbologies.ean8.addOn.addOn2Digit = (boolean)dic.getOrDefault("decode.symbologies.ean8.addOn.addOn2digit", true);
        settings.decode.symbologies.ean8.addOn.addOn5Digit = (boolean)dic.getOrDefault("decode.symbologies.ean8.addOn.addOn5digit", true);
        settings.decode.symbologies.ean8.addOn.onlyWithAddOn = (boolean)dic.getOrDefault("decode.symbologies.ean8.addOn.onlyWithAddon", false);
        settings.decode.symbologies.ean8.firstCharacter = (String)dic.getOrDefault("decode.symbologies.ean8.firstCharacter", "");
        settings.decode.symbologies.ean8.secondCharacter = (String)dic.getOrDefault("decode.symbologies.ean8.secondCharacter", "");

        // UPC-E repeats that pattern again under "upcE", again enabled by default.
        settings.decode.symbologies.upcE.enabled = (boolean)dic.getOrDefault("decode.symbologies.upcE.enabled", true);
        settings.decode.symbologies.upcE.addOn.enabled = (boolean)dic.getOrDefault("decode.symbologies.upcE.addOn.enabled", false);
        settings.decode.symbologies.upcE.addOn.addOn2Digit = (boolean)dic.getOrDefault("decode.symbologies.upcE.addOn.addOn2digit", true);
        settings.decode.symbologies.upcE.addOn.addOn5Digit = (boolean)dic.getOrDefault("decode.symbologies.upcE.addOn.addOn5digit", true);
        settings.decode.symbologies.upcE.addOn.onlyWithAddOn = (boolean)dic.getOrDefault("decode.symbologies.upcE.addOn.onlyWithAddon", false);
        settings.decode.symbologies.upcE.firstCharacter = (String)dic.getOrDefault("decode.symbologies.upcE.firstCharacter", "");
        settings.decode.symbologies.upcE.secondCharacter = (String)dic.getOrDefault("decode.symbologies.upcE.secondCharacter", "");

        // The linear symbologies from ITF through Code 128 default off and carry a length window.
        // Defaults differ per type: ITF 4 to 99, STF 3 to 99, Codabar 4 to 99, and Code 39, Code
        // 93 and Code 128 1 to 99. Nothing here checks that lengthMin does not exceed lengthMax.
        settings.decode.symbologies.itf.enabled = (boolean)dic.getOrDefault("decode.symbologies.itf.enabled", false);
        settings.decode.symbologies.itf.lengthMin = (int)dic.getOrDefault("decode.symbologies.itf.lengthMin", 4);
        settings.decode.symbologies.itf.lengthMax = (int)dic.getOrDefault("decode.symbologies.itf.lengthMax", 99);
        settings.decode.symbologies.itf.verifyCheckDigit = (boolean)dic.getOrDefault("decode.symbologies.itf.verifyCheckDigit", false);

        // The STF minimum of 3, like the ITF and Codabar minimum of 4, equals the number
        // convertToMap substitutes for a zero multi-line minimum of the matching type.
        settings.decode.symbologies.stf.enabled = (boolean)dic.getOrDefault("decode.symbologies.stf.enabled", false);
        settings.decode.symbologies.stf.lengthMin = (int)dic.getOrDefault("decode.symbologies.stf.lengthMin", 3);
        settings.decode.symbologies.stf.lengthMax = (int)dic.getOrDefault("decode.symbologies.stf.lengthMax", 99);
        settings.decode.symbologies.stf.verifyCheckDigit = (boolean)dic.getOrDefault("decode.symbologies.stf.verifyCheckDigit", false);
        // The start/stop character is read as a string, falling back to empty; only STF and
        // Codabar carry this key among the per-symbology blocks.
        settings.decode.symbologies.stf.startStopCharacter = (String)dic.getOrDefault("decode.symbologies.stf.startStopCharacter", "");

        settings.decode.symbologies.codabar.enabled = (boolean)dic.getOrDefault("decode.symbologies.codabar.enabled", false);
        settings.decode.symbologies.codabar.lengthMin = (int)dic.getOrDefault("decode.symbologies.codabar.lengthMin", 4);
        settings.decode.symbologies.codabar.lengthMax = (int)dic.getOrDefault("decode.symbologies.codabar.lengthMax", 99);
        settings.decode.symbologies.codabar.verifyCheckDigit = (boolean)dic.getOrDefault("decode.symbologies.codabar.verifyCheckDigit", false);
        settings.decode.symbologies.codabar.startStopCharacter = (String)dic.getOrDefault("decode.symbologies.codabar.startStopCharacter", "");

        // Code 39 has a check-digit flag but no start/stop key in this map.
        settings.decode.symbologies.code39.enabled = (boolean)dic.getOrDefault("decode.symbologies.code39.enabled", false);
        settings.decode.symbologies.code39.lengthMin = (int)dic.getOrDefault("decode.symbologies.code39.lengthMin", 1);
        settings.decode.symbologies.code39.lengthMax = (int)dic.getOrDefault("decode.symbologies.code39.lengthMax", 99);
        settings.decode.symbologies.code39.verifyCheckDigit = (boolean)dic.getOrDefault("decode.symbologies.code39.verifyCheckDigit", false);

        // Code 93 and Code 128 carry only the enabled flag and length window.
        settings.decode.symbologies.code93.enabled = (boolean)dic.getOrDefault("decode.symbologies.code93.enabled", false);
        settings.decode.symbologies.code93.lengthMin = (int)dic.getOrDefault("decode.symbologies.code93.lengthMin", 1);
        settings.decode.symbologies.code93.lengthMax = (int)dic.getOrDefault("decode.symbologies.code93.lengthMax", 99);

        settings.decode.symbologies.code128.enabled = (boolean)dic.getOrDefault("decode.symbologies.code128.enabled", false);
        settings.decode.symbologies.code128.lengthMin = (int)dic.getOrDefault("decode.symbologies.code128.lengthMin", 1);
        settings.decode.symbologies.code128.lengthMax = (int)dic.getOrDefault("decode.symbologies.code128.lengthMax", 99);

        // MSI defaults off with a 1 to 99 window.
        settings.decode.symbologies.msi.enabled = (boolean)dic.getOrDefault("decode.symbologies.msi.enabled", false);
        settings.decode.symbologies.msi.lengthMin = (int)dic.getOrDefault("decode.symbologies.msi.lengthMin", 1);
        settings.decode.symbologies.msi.lengthMax = (int)dic.getOrDefault("decode.symbologies.msi.lengthMax", 99);
        // MSI's check-digit setting is an integer count rather than a boolean, falling back to 1.
        settings.decode.symbologies.msi.numberOfCheckDigitVerification = (int)dic.getOrDefault("decode.symbologies.msi.numberOfCheckDigitVerification", 1);

        // The GS1 DataBar family defaults off; the plain and expanded variants also carry a
        // stacked flag, also off.
        settings.decode.symbologies.gs1DataBar.enabled = (boolean)dic.getOrDefault("decode.symbologies.gs1DataBar.enabled", false);
        settings.decode.symbologies.gs1DataBar.stacked = (boolean)dic.getOrDefault("decode.symbologies.gs1DataBar.stacked", false);

        // The limited variant reads only its enabled flag.
        settings.decode.symbologies.gs1DataBarLimited.enabled = (boolean)dic.getOrDefault("decode.symbologies.gs1DataBarLimited.enabled", false);

        // Only the expanded variant has a length window, 1 to 99 by default.
        settings.decode.symbologies.gs1DataBarExpanded.enabled = (boolean)dic.getOrDefault("decode.symbologies.gs1DataBarExpanded.enabled", false);
        settings.decode.symbologies.gs1DataBarExpanded.lengthMin = (int)dic.getOrDefault("decode.symbologies.gs1DataBarExpanded.lengthMin", 1);
        settings.decode.symbologies.gs1DataBarExpanded.lengthMax = (int)dic.getOrDefault("decode.symbologies.gs1DataBarExpanded.lengthMax", 99);
        settings.decode.symbologies.gs1DataBarExpanded.stacked = (boolean)dic.getOrDefault("decode.symbologies.gs1DataBarExpanded.stacked", false);

        // GS1 Composite reads only its enabled flag.
        settings.decode.symbologies.gs1Composite.enabled = (boolean)dic.getOrDefault("decode.symbologies.gs1Composite.enabled", false);

        // QR Code decoding defaults on, as do both QR models and Micro QR below.
        settings.decode.symbologies.qrCode.enabled = (boolean)dic.getOrDefault("decode.symbologies.qrCode.enabled", true);
        // QR split mode accepts four ids, 0 to 3; an absent key gives DISABLED.
        switch ((int)dic.getOrDefault("decode.symbologies.qrCode.splitMode", 0)) {
            case 0:
                settings.decode.symbologies.qrCode.splitMode = Symbologies.SplitModeQr.DISABLED;
                break;
            case 1:
                settings.decode.symbologies.qrCode.splitMode = Symbologies.SplitModeQr.EDIT;
                break;
            case 2:
                settings.decode.symbologies.qrCode.splitMode = Symbologies.SplitModeQr.BATCH_EDIT;
                break;
            case 3:
                settings.decode.symbologies.qrCode.splitMode = Symbologies.SplitModeQr.NON_EDIT;
                break;
        }
        // Version windows default to 1 to 22 for model 1 and 1 to 40 for model 2; no ordering
        // check is made between min and max.
        settings.decode.symbologies.qrCode.model1.enabled = (boolean)dic.getOrDefault("decode.symbologies.qrCode.model1.enabled", true);
        settings.decode.symbologies.qrCode.model1.versionMin = (int)dic.getOrDefault("decode.symbologies.qrCode.model1.versionMin", 1);
        settings.decode.symbologies.qrCode.model1.versionMax = (int)dic.getOrDefault("decode.symbologies.qrCode.model1.versionMax", 22);
        settings.decode.symbologies.qrCode.model2.enabled = (boolean)dic.getOrDefault("decode.symbologies.qrCode.model2.enabled", true);
        settings.decode.symbologies.qrCode.model2.versionMin = (int)dic.getOrDefault("decode.symbologies.qrCode.model2.versionMin", 1);
        settings.decode.symbologies.qrCode.model2.versionMax = (int)dic.getOrDefault("decode.symbologies.qrCode.model2.versionMax", 40);
        // Micro QR defaults to versions 1 to 4.
        settings.decode.symbologies.microQr.enabled = (boolean)dic.getOrDefault("decode.symbologies.microQr.enabled", true);
        settings.decode.symbologies.microQr.versionMin = (int)dic.getOrDefault("decode.symbologies.microQr.versionMin", 1);
        settings.decode.symbologies.microQr.versionMax = (int)dic.getOrDefault("decode.symbologies.microQr.versionMax", 4);
        // SQRC defaults off with versions 1 to 40.
        settings.decode.symbologies.sqrc.enabled = (boolean)dic.getOrDefault("decode.symbologies.sqrc.enabled", false);
        settings.decode.symbologies.sqrc.versionMin = (int)dic.getOrDefault("decode.symbologies.sqrc.versionMin", 1);
        settings.decode.symbologies.sqrc.versionMax = (int)dic.getOrDefault("decode.symbologies.sqrc.versionMax", 40);

        // The map prefix is "iQrCode" with an upper-case Q while the field is iqrCode; keys and
        // field names must not be assumed to match in either direction.
        settings.decode.symbologies.iqrCode.enabled = (boolean)dic.getOrDefault("decode.symbologies.iQrCode.enabled", false);
        // The iQR split mode uses its own enum with three ids, so id 2 means NON_EDIT here but
        // BATCH_EDIT in the QR switch above.
        switch ((int)dic.getOrDefault("decode.symbologies.iQrCode.splitMode", 0)) {
            case 0:
                settings.decode.symbologies.iqrCode.splitMode = Symbologies.SplitModeIqr.DISABLED;
                break;
            case 1:
                settings.decode.symbologies.iqrCode.splitMode = Symbologies.SplitModeIqr.EDIT;
                break;
            case 2:
                settings.decode.symbologies.iqrCode.splitMode = Symbologies.SplitModeIqr.NON_EDIT;
                break;
        }
        // iQR square defaults to versions 1 to 61 and rectangle to 1 to 15, both enabled.
        settings.decode.symbologies.iqrCode.square.enabled = (boolean)dic.getOrDefault("decode.symbologies.iQrCode.square.enabled", true);
        settings.decode.symbologies.iqrCode.square.versionMin = (int)dic.getOrDefault("decode.symbologies.iQrCode.square.versionMin", 1);
        settings.decode.symbologies.iqrCode.square.versionMax = (int)dic.getOrDefault("decode.symbologies.iQrCode.square.versionMax", 61);
        settings.decode.symbologies.iqrCode.rectangle.enabled = (boolean)dic.getOrDefault("decode.symbologies.iQrCode.rectangle.enabled", true);
        settings.decode.symbologies.iqrCode.rectangle.versionMin = (int)dic.getOrDefault("decode.symbologies.iQrCode.rectangle.versionMin", 1);
        settings.decode.symbologies.iqrCode.rectangle.versionMax = (int)dic.getOrDefault("decode.symbologies.iQrCode.rectangle.versionMax", 15);

        // Data Matrix itself defaults off, yet both shape groups default on, so enabling the top
        // flag alone leaves square 1 to 24 and rectangle 1 to 6 in effect.
        settings.decode.symbologies.dataMatrix.enabled = (boolean)dic.getOrDefault("decode.symbologies.dataMatrix.enabled", false);
        settings.decode.symbologies.dataMatrix.square.enabled = (boolean)dic.getOrDefault("decode.symbologies.dataMatrix.square.enabled", true);
        settings.decode.symbologies.dataMatrix.square.codeNumberMin = (int)dic.getOrDefault("decode.symbologies.dataMatrix.square.codeNumberMin", 1);
        settings.decode.symbologies.dataMatrix.square.codeNumberMax = (int)dic.getOrDefault("decode.symbologies.dataMatrix.square.codeNumberMax", 24);
        settings.decode.symbologies.dataMatrix.rectangle.enabled = (boolean)dic.getOrDefault("decode.symbologies.dataMatrix.rectangle.enabled", true);
        settings.decode.symbologies.dataMatrix.rectangle.codeNumberMin = (int)dic.getOrDefault("decode.symbologies.dataMatrix.rectangle.codeNumberMin", 1);
        settings.decode.symbologies.dataMatrix.rectangle.codeNumberMax = (int)dic.getOrDefault("decode.symbologies.dataMatrix.rectangle.codeNumberMax", 6);

        // These three symbologies carry only an enabled flag, all defaulting off.
        settings.decode.symbologies.microPdf417.enabled = (boolean)dic.getOrDefault("decode.symbologies.microPdf417.enabled", false);
        settings.decode.symbologies.pdf417.enabled = (boolean)dic.getOrDefault("decode.symbologies.pdf417.enabled", false);
        settings.decode.symbologies.maxiCode.enabled = (boolean)dic.getOrDefault("decode.symbologies.maxiCode.enabled", false);

        // Aztec defaults off; its full-range layers default to 1 to 32 and compact to 1 to 4, both
        // shapes enabled.
        settings.decode.symbologies.aztecCode.enabled = (boolean)dic.getOrDefault("decode.symbologies.aztecCode.enabled", false);
        settings.decode.symbologies.aztecCode.fullRange.enabled = (boolean)dic.getOrDefault("decode.symbologies.aztecCode.fullRange.enabled", true);
        settings.decode.symbologies.aztecCode.fullRange.layerMin = (int)dic.getOrDefault("decode.symbologies.aztecCode.fullRange.layerMin", 1);
        settings.decode.symbologies.aztecCode.fullRange.layerMax = (int)dic.getOrDefault("decode.symbologies.aztecCode.fullRange.layerMax", 32);
        settings.decode.symbologies.aztecCode.compact.enabled = (boolean)dic.getOrDefault("decode.symbologies.aztecCode.compact.enabled", true);
        settings.decode.symbologies.aztecCode.compact.layerMin = (int)dic.getOrDefault("decode.symbologies.aztecCode.compact.layerMin", 1);
        settings.decode.symbologies.aztecCode.compact.layerMax = (int)dic.getOrDefault("decode.symbologies.aztecCode.compact.layerMax", 4);

        // Multi-line mode is read as three slots with the same key layout under "1st", "2nd" and
        // "3rd", stored on symbology1st, symbology2nd and symbology3rd.
        settings.decode.multiLineMode.enabled = (boolean)dic.getOrDefault("decode.multiLineMode.enabled", false);
        // Ids 0 to 9 select NONE or one of nine linear types, with an absent key giving NONE. The
        // three slot switches are copies of one another and must be edited together.
        switch ((int)dic.getOrDefault("decode.multiLineMode.1st.symbologyType", 0)) {
            case 0:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.NONE;
                break;
            case 1:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.EAN13UPCA;
                break;
            case 2:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.EAN8;
                break;
            case 3:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.UPCE;
                break;
            case 4:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.INTERLEAVED2OF5;
                break;
            case 5:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.STANDARD2OF5;
                break;
            case 6:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODABAR;
                break;
            case 7:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODE39;
                break;
            case 8:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODE93;
                break;
            case 9:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODE128;
                break;
        }
        // Each slot reads every per-type field whatever its chosen type, so a slot set to EAN8
        // still reads a start/stop character and a check-digit flag.
        settings.decode.multiLineMode.symbology1st.firstCharacter = (String)dic.getOrDefault("decode.multiLineMode.1st.firstCharacter", "");
        settings.decode.multiLineMode.symbology1st.secondCharacter = (String)dic.getOrDefault("decode.multiLineMode.1st.secondCharacter", "");
        settings.decode.multiLineMode.symbology1st.startStopCharacter = (String)dic.getOrDefault("decode.multiLineMode.1st.startStopCharacter", "");
        // Unlike the per-symbology blocks, this minimum falls back to 1 whatever the slot type; a
        // map produced by convertToMap never holds 0 here, since a zero minimum is replaced before
        // writing.
        settings.decode.multiLineMode.symbology1st.lengthMin = (int)dic.getOrDefault("decode.multiLineMode.1st.lengthMin", 1);
        settings.decode.multiLineMode.symbology1st.lengthMax = (int)dic.getOrDefault("decode.multiLineMode.1st.lengthMax", 99);
        settings.decode.multiLineMode.symbology1st.verifyCheckDigit = (boolean)dic.getOrDefault("decode.multiLineMode.1st.verifyCheckDigit", false);
        // The second slot uses the same ids as the first; an absent key gives NONE.
        switch ((int)dic.getOrDefault("decode.multiLineMode.2nd.symbologyType", 0)) {
            case 0:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.NONE;
                break;
            case 1:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.EAN13UPCA;
                break;
            case 2:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.EAN8;
                break;
            case 3:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.UPCE;
                break;
            case 4:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.INTERLEAVED2OF5;
                break;
            case 5:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.STANDARD2OF5;
                break;
            case 6:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODABAR;
                break;
            case 7:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODE39;
                break;
            case 8:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODE93;
                break;
            case 9:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODE128;
                break;
        }
        // The second slot's strings and length window share the first slot's fallbacks.
        settings.decode.multiLineMode.symbology2nd.firstCharacter = (String)dic.getOrDefault("decode.multiLineMode.2nd.firstCharacter", "");
        settings.decode.multiLineMode.symbology2nd.secondCharacter = (String)dic.getOrDefault("decode.multiLineMode.2nd.secondCharacter", "");
        settings.decode.multiLineMode.symbology2nd.startStopCharacter = (String)dic.getOrDefault("decode.multiLineMode.2nd.startStopCharacter", "");
        settings.decode.multiLineMode.symbology2nd.lengthMin = (int)dic.getOrDefault("decode.multiLineMode.2nd.lengthMin", 1);
        settings.decode.multiLineMode.symbology2nd.lengthMax = (int)dic.getOrDefault("decode.multiLineMode.2nd.lengthMax", 99);
        settings.decode.multiLineMode.symbology2nd.verifyCheckDigit = (boolean)dic.getOrDefault("decode.multiLineMode.2nd.verifyCheckDigit", false);
        // The third slot uses the same ids again.
        switch ((int)dic.getOrDefault("decode.multiLineMode.3rd.symbologyType", 0)) {
            case 0:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.NONE;
                break;
            case 1:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.EAN13UPCA;
                break;
            case 2:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.EAN8;
                break;
            case 3:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.UPCE;
                break;
            case 4:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.INTERLEAVED2OF5;
                break;
            case 5:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.STANDARD2OF5;
                break;
            case 6:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODABAR;
                break;
            case 7:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODE39;
                break;
            case 8:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODE93;
                break;
            case 9:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODE128;
                break;
        }
        // The third slot's fallbacks match the other two: empty strings, 1 to 99 and no
        // check-digit verification.
        settings.decode.multiLineMode.symbology3rd.firstCharacter = (String)dic.getOrDefault("decode.multiLineMode.3rd.firstCharacter", "");
        settings.decode.multiLineMode.symbology3rd.secondCharacter = (String)dic.getOrDefault("decode.multiLineMode.3rd.secondCharacter", "");
        settings.decode.multiLineMode.symbology3rd.startStopCharacter = (String)dic.getOrDefault("decode.multiLineMode.3rd.startStopCharacter", "");
        settings.decode.multiLineMode.symbology3rd.lengthMin = (int)dic.getOrDefault("decode.multiLineMode.3rd.lengthMin", 1);
        settings.decode.multiLineMode.symbology3rd.lengthMax = (int)dic.getOrDefault("decode.multiLineMode.3rd.lengthMax", 99);
        settings.decode.multiLineMode.symbology3rd.verifyCheckDigit = (boolean)dic.getOrDefault("decode.multiLineMode.3rd.verifyCheckDigit", false);

        // Data-editing flags are plain booleans. Each symbology listed here reports its check
        // digit by default, while the EAN-8 to EAN-13 and UPC-E to UPC-A conversions default off.
        settings.editing.ean13.reportCheckDigit = (boolean)dic.getOrDefault("editing.ean13.reportCheckDigit", true);
        settings.editing.upcA.reportCheckDigit = (boolean)dic.getOrDefault("editing.upcA.reportCheckDigit", true);
        // The leading-zero default differs by type: true for UPC-A, false for UPC-E.
        settings.editing.upcA.addLeadingZero = (boolean)dic.getOrDefault("editing.upcA.addLeadingZero", true);
        settings.editing.ean8.reportCheckDigit = (boolean)dic.getOrDefault("editing.ean8.reportCheckDigit", true);
        settings.editing.ean8.convertToEan13 = (boolean)dic.getOrDefault("editing.ean8.convertToEan13", false);
        settings.editing.upcE.reportCheckDigit = (boolean)dic.getOrDefault("editing.upcE.reportCheckDigit", true);
        settings.editing.upcE.addLeadingZero = (boolean)dic.getOrDefault("editing.upcE.addLeadingZero", false);
        settings.editing.upcE.convertToUpcA = (boolean)dic.getOrDefault("editing.upcE.convertToUpcA", false);
        // This flag defaults true even though the UPC-E to UPC-A conversion it refers to defaults
        // false.
        settings.editing.upcE.reportNumberSystemCharacterOfConvertedUpcA = (boolean)dic.getOrDefault("editing.upcE.reportNumberSystemCharacterOfConvertedUpcA", true);
        settings.editing.code39.reportCheckDigit = (boolean)dic.getOrDefault("editing.code39.reportCheckDigit", true);
        settings.editing.code39.reportStartStopCharacter = (boolean)dic.getOrDefault("editing.code39.reportStartStopCharacter", false);
        settings.editing.codabar.reportCheckDigit = (boolean)dic.getOrDefault("editing.codabar.reportCheckDigit", true);
        settings.editing.codabar.reportStartStopCharacter = (boolean)dic.getOrDefault("editing.codabar.reportStartStopCharacter", true);
        // The key is spelled "convertToUppercase" while the field is convertToUpperCase.
        settings.editing.codabar.convertToUpperCase = (boolean)dic.getOrDefault("editing.codabar.convertToUppercase", false);
        settings.editing.itf.reportCheckDigit = (boolean)dic.getOrDefault("editing.itf.reportCheckDigit", true);
        settings.editing.stf.reportCheckDigit = (boolean)dic.getOrDefault("editing.stf.reportCheckDigit", true);
        // Both SQRC key-decode settings accept ids 0 and 1, and an absent key gives the 0 case of
        // each.
        switch ((int)dic.getOrDefault("editing.sqrc.incorrectKeyDecode", 0)) {
            case 0:
                settings.editing.sqrc.incorrectKeyDecode = DataEditingSettings.IncorrectKeyDecode.NONE;
                break;
            case 1:
                settings.editing.sqrc.incorrectKeyDecode = DataEditingSettings.IncorrectKeyDecode.ONLY_PUBLIC_DATA;
                break;
        }
        // For the correct-key setting, id 0 and an absent key give PUBLIC_AND_PRIVATE_DATA.
        switch ((int)dic.getOrDefault("editing.sqrc.correctKeyDecode", 0)) {
            case 0:
                settings.editing.sqrc.correctKeyDecode = DataEditingSettings.CorrectKeyDecode.PUBLIC_AND_PRIVATE_DATA;
                break;
            case 1:
                settings.editing.sqrc.correctKeyDecode = DataEditingSettings.CorrectKeyDecode.ONLY_PRIVATE_DATA;
                break;
        }

        // The result is a new object owned by the caller; the input map is only read through
        // getOrDefault and never changed.
        return settings;
    }

    /**
     * Checks the root first, so a null argument fails with this message before any field is
     * touched, then hands each group to its own type's check. Returns the same reference, so a
     * caller can write, for example, requireNonNull(settings).checkValidity(type).
     */
    static BarcodeScannerSettings requireNonNull(BarcodeScannerSettings settings) {
        Objects.requireNonNull(settings, "settings must not be null.");

        // If more than one of these group checks would throw, the earliest in this order is the
        // one reported.
        ScanSettings.requireNonNull(settings.scan);
        NotificationSettings.requireNonNull(settings.notification);
        DecodeSettings.requireNonNull(settings.decode);
        DataEditingSettings.requireNonNull(settings.editing);

        return settings;
    }

    /**
     * Only the decode group is passed on for checking, together with the scanner type; scan,
     * notification and editing values are not examined here. Returning this lets the call follow
     * requireNonNull in one expression.
     */
    BarcodeScannerSettings checkValidity(BarcodeScannerInfo.BarcodeScannerType type) {
        decode.checkValidity(type);
        return this;
    }

    /**
     * Writes with put into the caller's map, so entries under these keys are overwritten and other
     * keys are left alone. Each enum field is dereferenced for getId(), so a null enum throws
     * NullPointerException. Primitive fields are autoboxed to Integer and Boolean, the types
     * convertFromMap casts back to; string fields are written as they are, including null.
     */
    void convertToMap(Map<String, Object> dic) {
        // Enums go out as their getId() value, which the switches in convertFromMap must decode to
        // the same constants.
        dic.put("scan.triggerMode", scan.triggerMode.getId());
        dic.put("scan.lightMode", scan.lightMode.getId());
        dic.put("scan.markerMode", scan.markerMode.getId());
        dic.put("scan.sideLightMode", scan.sideLightMode.getId());

        dic.put("notification.sound.enabled", notification.sound.enabled);
        dic.put("notification.sound.usageType", notification.sound.usageType.getId());
        // The sound file path is written unchanged, whether empty or null.
        dic.put("notification.sound.goodDecodeFilePath", notification.sound.goodDecodeFilePath);
        dic.put("notification.vibrate.enabled", notification.vibrate.enabled);
        dic.put("notification.led.enabled", notification.led.enabled);

        // The interval and decode level are written unchanged; no range check happens on this side
        // either.
        dic.put("decode.sameBarcodeIntervalTime", decode.sameBarcodeIntervalTime);
        dic.put("decode.decodeLevel", decode.decodeLevel);
        dic.put("decode.invertMode", decode.invertMode.getId());
        dic.put("decode.pointScanMode", decode.pointScanMode.getId());
        dic.put("decode.reverseMode", decode.reverseMode.getId());

        // The key spellings repeat the irregular forms used when reading; changing one side alone
        // makes the value fall back to its default on the next read.
        dic.put("decode.symbologies.ean13upcA.enabled", decode.symbologies.ean13UpcA.enabled);
        dic.put("decode.symbologies.ean13upcA.addOn.enabled", decode.symbologies.ean13UpcA.addOn.enabled);
        dic.put("decode.symbologies.ean13upcA.addOn.addOn2digit", decode.symbologies.ean13UpcA.addOn.addOn2Digit);
        dic.put("decode.symbologies.ean13upcA.addOn.addOn5digit", decode.symbologies.ean13UpcA.addOn.addOn5Digit);
        dic.put("decode.symbologies.ean13upcA.addOn.onlyWithAddon", decode.symbologies.ean13UpcA.addOn.onlyWithAddOn);
        dic.put("decode.symbologies.ean13upcA.firstCharacter", decode.symbologies.ean13UpcA.firstCharacter);
        dic.put("decode.symbologies.ean13upcA.secondCharacter", decode.symbologies.ean13UpcA.secondCharacter);

        dic.put("decode.symbologies.ean8.enabled", decode.symbologies.ean8.enabled);
        dic.put("decode.symbologies.ean8.addOn.enabled", decode.symbologies.ean8.addOn.enabled);
        dic.put("decode.symbologies.ean8.addOn.addOn2digit", decode.symbologies.ean8.addOn.addOn2Digit);
        dic.put("decode.symbologies.ean8.addOn.addOn5digit", decode.symbologies.ean8.addOn.addOn5Digit);
        dic.put("decode.symbologies.ean8.addOn.onlyWithAddon", decode.symbologies.ean8.addOn.onlyWithAddOn);
        dic.put("decode.symbologies.ean8.firstCharacter", decode.symbologies.ean8.firstCharacter);
        dic.put("decode.symbologies.ean8.secondCharacter", decode.symbologies.ean8.secondCharacter);

        dic.put("decode.symbologies.upcE.enabled", decode.symbologies.upcE.enabled);
        dic.put("decode.symbologies.upcE.addOn.enabled", decode.symbologies.upcE.addOn.enabled);
        dic.put("decode.symbologies.upcE.addOn.addOn2digit", decode.symbologies.upcE.addOn.addOn2Digit);
        dic.put("decode.symbologies.upcE.addOn.addOn5digit", decode.symbologies.upcE.addOn.addOn5Digit);
        dic.put("decode.symbologies.upcE.addOn.onlyWithAddon", decode.symbologies.upcE.addOn.onlyWithAddOn);
        dic.put("decode.symbologies.upcE.firstCharacter", decode.symbologies.upcE.firstCharacter);
        dic.put("decode.symbologies.upcE.secondCharacter", decode.symbologies.upcE.secondCharacter);

        // Length windows are written exactly as stored; unlike the multi-line slots below, a zero
        // minimum here is not replaced.
        dic.put("decode.symbologies.itf.enabled", decode.symbologies.itf.enabled);
        dic.put("decode.symbologies.itf.lengthMin", decode.symbologies.itf.lengthMin);
        dic.put("decode.symbologies.itf.lengthMax", decode.symbologies.itf.lengthMax);
        dic.put("decode.symbologies.itf.verifyCheckDigit", decode.symbologies.itf.verifyCheckDigit);

        dic.put("decode.symbologies.stf.enabled", decode.symbologies.stf.enabled);
        dic.put("decode.symbologies.stf.lengthMin", decode.symbologies.stf.lengthMin);
        dic.put("decode.symbologies.stf.lengthMax", decode.symbologies.stf.lengthMax);
        dic.put("decode.symbologies.stf.verifyCheckDigit", decode.symbologies.stf.verifyCheckDigit);
        dic.put("decode.symbologies.stf.startStopCharacter", decode.symbologies.stf.startStopCharacter);

        dic.put("decode.symbologies.codabar.enabled", decode.symbologies.codabar.enabled);
        dic.put("decode.symbologies.codabar.lengthMin", decode.symbologies.codabar.lengthMin);
        dic.put("decode.symbologies.codabar.lengthMax", decode.symbologies.codabar.lengthMax);
        dic.put("decode.symbologies.codabar.verifyCheckDigit", decode.symbologies.codabar.verifyCheckDigit);
        dic.put("decode.symbologies.codabar.startStopCharacter", decode.symbologies.codabar.startStopCharacter);

        dic.put("decode.symbologies.code39.enabled", decode.symbologies.code39.enabled);
        dic.put("decode.symbologies.code39.lengthMin", decode.symbologies.code39.lengthMin);
        dic.put("decode.symbologies.code39.lengthMax", decode.symbologies.code39.lengthMax);
        dic.put("decode.symbologies.code39.verifyCheckDigit", decode.symbologies.code39.verifyCheckDigit);

        dic.put("decode.symbologies.code93.enabled", decode.symbologies.code93.enabled);
        dic.put("decode.symbologies.code93.lengthMin", decode.symbologies.code93.lengthMin);
        dic.put("decode.symbologies.code93.lengthMax", decode.symbologies.code93.lengthMax);

        dic.put("decode.symbologies.code128.enabled", decode.symbologies.code128.enabled);
        dic.put("decode.symbologies.code128.lengthMin", decode.symbologies.code128.lengthMin);
        dic.put("decode.symbologies.code128.lengthMax", decode.symbologies.code128.lengthMax);

        dic.put("decode.symbologies.msi.enabled", decode.symbologies.msi.enabled);
        dic.put("decode.symbologies.msi.lengthMin", decode.symbologies.msi.lengthMin);
        dic.put("decode.symbologies.msi.lengthMax", decode.symbologies.msi.lengthMax);
        dic.put("decode.symbologies.msi.numberOfCheckDigitVerification", decode.symbologies.msi.numberOfCheckDigitVerification);

        dic.put("decode.symbologies.gs1DataBar.enabled", decode.symbologies.gs1DataBar.enabled);
        dic.put("decode.symbologies.gs1DataBar.stacked", decode.symbologies.gs1DataBar.stacked);

        dic.put("decode.symbologies.gs1DataBarLimited.enabled", decode.symbologies.gs1DataBarLimited.enabled);

        dic.put("decode.symbologies.gs1DataBarExpanded.enabled", decode.symbologies.gs1DataBarExpanded.enabled);
        dic.put("decode.symbologies.gs1DataBarExpanded.lengthMin", decode.symbologies.gs1DataBarExpanded.lengthMin);
        dic.put("decode.symbologies.gs1DataBarExpanded.lengthMax", decode.symbologies.gs1DataBarExpanded.lengthMax);
        dic.put("decode.symbologies.gs1DataBarExpanded.stacked", decode.symbologies.gs1DataBarExpanded.stacked);

        dic.put("decode.symbologies.gs1Composite.enabled", decode.symbologies.gs1Composite.enabled);

        dic.put("decode.symbologies.qrCode.enabled", decode.symbologies.qrCode.enabled);
        // QR and iQR split modes are written through their own enums' getId(), and each must match
        // the switch that reads it back.
        dic.put("decode.symbologies.qrCode.splitMode", decode.symbologies.qrCode.splitMode.getId());
        dic.put("decode.symbologies.qrCode.model1.enabled", decode.symbologies.qrCode.model1.enabled);
        dic.put("decode.symbologies.qrCode.model1.versionMin", decode.symbologies.qrCode.model1.versionMin);
        dic.put("decode.symbologies.qrCode.model1.versionMax", decode.symbologies.qrCode.model1.versionMax);
        dic.put("decode.symbologies.qrCode.model2.enabled", decode.symbologies.qrCode.model2.enabled);
        dic.put("decode.symbologies.qrCode.model2.versionMin", decode.symbologies.qrCode.model2.versionMin);
        dic.put("decode.symbologies.qrCode.model2.versionMax", decode.symbologies.qrCode.model2.versionMax);

        dic.put("decode.symbologies.microQr.enabled", decode.symbologies.microQr.enabled);
        dic.put("decode.symbologies.microQr.versionMin", decode.symbologies.microQr.versionMin);
        dic.put("decode.symbologies.microQr.versionMax", decode.symbologies.microQr.versionMax);

        dic.put("decode.symbologies.sqrc.enabled", decode.symbologies.sqrc.enabled);
        dic.put("decode.symbologies.sqrc.versionMin", decode.symbologies.sqrc.versionMin);
        dic.put("decode.symbologies.sqrc.versionMax", decode.symbologies.sqrc.versionMax);

        // Written under "iQrCode", matching the key convertFromMap reads.
        dic.put("decode.symbologies.iQrCode.enabled", decode.symbologies.iqrCode.enabled);
        dic.put("decode.symbologies.iQrCode.splitMode", decode.symbologies.iqrCode.splitMode.getId());
        dic.put("decode.symbologies.iQrCode.square.enabled", decode.symbologies.iqrCode.square.enabled);
        dic.put("decode.symbologies.iQrCode.square.versionMin", decode.symbologies.iqrCode.square.versionMin);
        dic.put("decode.symbologies.iQrCode.square.versionMax", decode.symbologies.iqrCode.square.versionMax);
        dic.put("decode.symbologies.iQrCode.rectangle.enabled", decode.symbologies.iqrCode.rectangle.enabled);
        dic.put("decode.symbologies.iQrCode.rectangle.versionMin", decode.symbologies.iqrCode.rectangle.versionMin);
        dic.put("decode.symbologies.iQrCode.rectangle.versionMax", decode.symbologies.iqrCode.rectangle.versionMax);

        dic.put("decode.symbologies.dataMatrix.enabled", decode.symbologies.dataMatrix.enabled);
        dic.put("decode.symbologies.dataMatrix.square.enabled", decode.symbologies.dataMatrix.square.enabled);
        dic.put("decode.symbologies.dataMatrix.square.codeNumberMin", decode.symbologies.dataMatrix.square.codeNumberMin);
        dic.put("decode.symbologies.dataMatrix.square.codeNumberMax", decode.symbologies.dataMatrix.square.codeNumberMax);
        dic.put("decode.symbologies.dataMatrix.rectangle.enabled", decode.symbologies.dataMatrix.rectangle.enabled);
        dic.put("decode.symbologies.dataMatrix.rectangle.codeNumberMin", decode.symbologies.dataMatrix.rectangle.codeNumberMin);
        dic.put("decode.symbologies.dataMatrix.rectangle.codeNumberMax", decode.symbologies.dataMatrix.rectangle.codeNumberMax);

        // These three symbologies write only their enabled flag.
        dic.put("decode.symbologies.microPdf417.enabled", decode.symbologies.microPdf417.enabled);

        dic.put("decode.symbologies.pdf417.enabled", decode.symbologies.pdf417.enabled);

        dic.put("decode.symbologies.maxiCode.enabled", decode.symbologies.maxiCode.enabled);

        dic.put("decode.symbologies.aztecCode.enabled", decode.symbologies.aztecCode.enabled);
        dic.put("decode.symbologies.aztecCode.fullRange.enabled", decode.symbologies.aztecCode.fullRange.enabled);
        dic.put("decode.symbologies.aztecCode.fullRange.layerMin", decode.symbologies.aztecCode.fullRange.layerMin);
        dic.put("decode.symbologies.aztecCode.fullRange.layerMax", decode.symbologies.aztecCode.fullRange.layerMax);
        dic.put("decode.symbologies.aztecCode.compact.enabled", decode.symbologies.aztecCode.compact.enabled);
        dic.put("decode.symbologies.aztecCode.compact.layerMin", decode.symbologies.aztecCode.compact.layerMin);
        dic.put("decode.symbologies.aztecCode.compact.layerMax", decode.symbologies.aztecCode.compact.layerMax);

        // Each multi-line slot writes its type id, three strings, a length window and the
        // check-digit flag, in the same layout convertFromMap reads.
        dic.put("decode.multiLineMode.enabled", decode.multiLineMode.enabled);
        // The slot type is dereferenced here for getId(), so a null type throws before the length
        // substitution below is reached.
        dic.put("decode.multiLineMode.1st.symbologyType", decode.multiLineMode.symbology1st.symbologyType.getId());
        dic.put("decode.multiLineMode.1st.firstCharacter", decode.multiLineMode.symbology1st.firstCharacter);
        dic.put("decode.multiLineMode.1st.secondCharacter", decode.multiLineMode.symbology1st.secondCharacter);
        dic.put("decode.multiLineMode.1st.startStopCharacter", decode.multiLineMode.symbology1st.startStopCharacter);
        // A minimum length of 0 is replaced by the symbology's default minimum
        int ln = decode.multiLineMode.symbology1st.lengthMin;
        // For example, a slot of type CODABAR with lengthMin 0 writes 4, STANDARD2OF5 writes 3,
        // and NONE or CODE128 writes 1; any nonzero value, negative ones included, passes through
        // unchanged.
        if (ln == 0) {
            switch (decode.multiLineMode.symbology1st.symbologyType) {
                case STANDARD2OF5:
                    ln = 3;
                    break;
                case INTERLEAVED2OF5:
                case CODABAR:
                    ln = 4;
                    break;
                default:
                    ln = 1;
                    break;
            }
        }
        // The field itself stays at 0; only the map receives the substituted value, so every later
        // conversion repeats the substitution.
        dic.put("decode.multiLineMode.1st.lengthMin", ln);
        // The maximum gets no such substitution, so a lengthMax of 0 is written as 0.
        dic.put("decode.multiLineMode.1st.lengthMax", decode.multiLineMode.symbology1st.lengthMax);
        dic.put("decode.multiLineMode.1st.verifyCheckDigit", decode.multiLineMode.symbology1st.verifyCheckDigit);

        dic.put("decode.multiLineMode.2nd.symbologyType", decode.multiLineMode.symbology2nd.symbologyType.getId());
        dic.put("decode.multiLineMode.2nd.firstCharacter", decode.multiLineMode.symbology2nd.firstCharacter);
        dic.put("decode.multiLineMode.2nd.secondCharacter", decode.multiLineMode.symbology2nd.secondCharacter);
        dic.put("decode.multiLineMode.2nd.startStopCharacter", decode.multiLineMode.symbology2nd.startStopCharacter);
        // ln is reloaded from the second slot before the check; without that, the first slot's
        // result would be written for this one.
        ln = decode.multiLineMode.symbology2nd.lengthMin;
        if (ln == 0) {
            switch (decode.multiLineMode.symbology2nd.symbologyType) {
                case STANDARD2OF5:
                    ln = 3;
                    break;
                case INTERLEAVED2OF5:
                case CODABAR:
                    ln = 4;
                    break;
                default:
                    ln = 1;
                    break;
            }
        }
        // The second slot's substituted minimum goes out under its own "2nd" key.
        dic.put("decode.multiLineMode.2nd.lengthMin", ln);
        dic.put("decode.multiLineMode.2nd.lengthMax", decode.multiLineMode.symbology2nd.lengthMax);
        dic.put("decode.multiLineMode.2nd.verifyCheckDigit", decode.multiLineMode.symbology2nd.verifyCheckDigit);

        dic.put("decode.multiLineMode.3rd.symbologyType", decode.multiLineMode.symbology3rd.symbologyType.getId());
        dic.put("decode.multiLineMode.3rd.firstCharacter", decode.multiLineMode.symbology3rd.firstCharacter);
        dic.put("decode.multiLineMode.3rd.secondCharacter", decode.multiLineMode.symbology3rd.secondCharacter);
        dic.put("decode.multiLineMode.3rd.startStopCharacter", decode.multiLineMode.symbology3rd.startStopCharacter);
        // The third slot repeats the same reload and zero-minimum substitution.
        ln = decode.multiLineMode.symbology3rd.lengthMin;
        if (ln == 0) {
            switch (decode.multiLineMode.symbology3rd.symbologyType) {
                case STANDARD2OF5:
                    ln = 3;
                    break;
                case INTERLEAVED2OF5:
                case CODABAR:
                    ln = 4;
                    break;
                default:
                    ln = 1;
                    break;
            }
        }
        // The third slot's substituted minimum goes out under its own "3rd" key.
        dic.put("decode.multiLineMode.3rd.lengthMin", ln);
        dic.put("decode.multiLineMode.3rd.lengthMax", decode.multiLineMode.symbology3rd.lengthMax);
        dic.put("decode.multiLineMode.3rd.verifyCheckDigit", decode.multiLineMode.symbology3rd.verifyCheckDigit);

        // Editing flags are written as Boolean values under the same keys convertFromMap reads.
        dic.put("editing.ean13.reportCheckDigit", editing.ean13.reportCheckDigit);
        dic.put("editing.upcA.reportCheckDigit", editing.upcA.reportCheckDigit);
        dic.put("editing.upcA.addLeadingZero", editing.upcA.addLeadingZero);
        dic.put("editing.ean8.reportCheckDigit", editing.ean8.reportCheckDigit);
        dic.put("editing.ean8.convertToEan13", editing.ean8.convertToEan13);
        dic.put("editing.upcE.reportCheckDigit", editing.upcE.reportCheckDigit);
        dic.put("editing.upcE.addLeadingZero", editing.upcE.addLeadingZero);
        dic.put("editing.upcE.convertToUpcA", editing.upcE.convertToUpcA);
        dic.put("editing.upcE.reportNumberSystemCharacterOfConvertedUpcA", editing.upcE.reportNumberSystemCharacterOfConvertedUpcA);
        dic.put("editing.code39.reportCheckDigit", editing.code39.reportCheckDigit);
        dic.put("editing.code39.reportStartStopCharacter", editing.code39.reportStartStopCharacter);
        dic.put("editing.codabar.reportCheckDigit", editing.codabar.reportCheckDigit);
        dic.put("editing.codabar.reportStartStopCharacter", editing.codabar.reportStartStopCharacter);
        // Written under "convertToUppercase", matching the read side rather than the field name.
        dic.put("editing.codabar.convertToUppercase", editing.codabar.convertToUpperCase);
        dic.put("editing.itf.reportCheckDigit", editing.itf.reportCheckDigit);
        dic.put("editing.stf.reportCheckDigit", editing.stf.reportCheckDigit);
        // Both SQRC key-decode enums go out through getId(), decoded back by the two switches at
        // the end of convertFromMap.
        dic.put("editing.sqrc.incorrectKeyDecode", editing.sqrc.incorrectKeyDecode.getId());
        dic.put("editing.sqrc.correctKeyDecode", editing.sqrc.correctKeyDecode.getId());
    }

    /**
     * Returns a new HashMap on each call, so callers may change it freely. When
     * Utils.isSystemApp() is false the map comes back empty rather than null and no field is read,
     * so even a settings object with null groups returns without an exception in that case.
     */
    public Map<String, Object> getMap() {
        HashMap<String, Object> dic = new HashMap<String, Object>();

        // The map given to convertToMap has no prior entries here, so the result holds exactly the
        // keys that method writes.
        if (Utils.isSystemApp()) {
            convertToMap(dic);
        }
        return dic;
    }
}
