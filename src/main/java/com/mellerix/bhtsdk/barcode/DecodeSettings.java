/*
 * Holds the decoder options as public mutable fields with defaults, together with two
 * package-private checks. requireNonNull rejects a null object or a null top-level field.
 * checkValidity reads the values inside symbologies and multiLineMode and throws
 * IllegalArgumentException at the first one outside its inclusive range. It reads those two fields
 * without checking them itself, so it relies on them being non-null, which requireNonNull
 * verifies. The symbology rules live in the Symbologies object, and the three multi-line slots
 * live in MultiLineMode.
 */
package com.mellerix.bhtsdk.barcode;

import java.util.Objects;

/**
 * How the scanner decodes: which symbologies, how hard it tries, and the multi-line mode.
 */
public class DecodeSettings {
    /**
     * getId reports the declared ids, which here match the declaration order.
     */
    public enum InvertMode {
        DISABLED(0), AUTO(1), INVERSION_ONLY(2);

        private final int id;

        InvertMode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum PointScanMode {
        DISABLED(0), ENABLED(1);

        private final int id;

        PointScanMode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum ReverseMode {
        DISABLED(0), ENABLED(1);

        private final int id;

        ReverseMode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Each slot starts as its own MultiLineSymbology with type NONE and lengths 1 to 99, values
     * that pass checkValidity.
     */
    public static class MultiLineMode {
        public boolean enabled = false;
        public MultiLineSymbology symbology1st = new MultiLineSymbology();
        public MultiLineSymbology symbology2nd = new MultiLineSymbology();
        public MultiLineSymbology symbology3rd = new MultiLineSymbology();
    }

    /** Milliseconds before the same barcode is reported again. */
    public int sameBarcodeIntervalTime = 10;
    /** 1 (fast) to 9 (thorough). */
    public int decodeLevel = 4;
    /**
     * All three modes start at DISABLED, their id-0 constant.
     */
    public InvertMode invertMode = InvertMode.DISABLED;
    public PointScanMode pointScanMode = PointScanMode.DISABLED;
    public ReverseMode reverseMode = ReverseMode.DISABLED;
    public Symbologies symbologies = new Symbologies();
    public MultiLineMode multiLineMode = new MultiLineMode();

    /**
     * Checks only the top-level references, not the objects nested inside symbologies or
     * multiLineMode. It returns settings unchanged so that the check can wrap an assignment.
     */
    static DecodeSettings requireNonNull(DecodeSettings settings) {
        Objects.requireNonNull(settings, "decode must not be null.");
        Objects.requireNonNull(settings.invertMode, "decode.invertMode must not be null.");
        Objects.requireNonNull(settings.pointScanMode, "decode.pointScanMode must not be null.");
        Objects.requireNonNull(settings.reverseMode, "decode.reverseMode must not be null.");
        Objects.requireNonNull(settings.symbologies, "decode.symbologies must not be null.");
        Objects.requireNonNull(settings.multiLineMode, "decode.multiLineMode must not be null.");
        return settings;
    }

    /**
     * Both bounds are inclusive. For decodeLevel 10 with limits 1 to 9, the message reads
     * "decodeLevel must be from 1 to 9, not 10.".
     */
    private static void check(String name, int value, int min, int max) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(name + " must be from " + min + " to " + max + ", not " + value + ".");
        }
    }

    /**
     * Checks each end against min and max before comparing the two ends, so an out-of-range end is
     * reported before a reversed pair. For example, 5 and 3 within 1 to 99 give "length minimum 5
     * is above its maximum 3.". Equal ends pass.
     */
    private static void checkRange(String name, int low, int high, int min, int max) {
        check(name + " minimum", low, min, max);
        check(name + " maximum", high, min, max);
        if (low > high) {
            throw new IllegalArgumentException(name + " minimum " + low + " is above its maximum " + high + ".");
        }
    }

    /**
     * Throws IllegalArgumentException for a value out of its range, or a minimum above its
     * maximum. The ranges are the same for every scanner type.
     */
    void checkValidity(BarcodeScannerInfo.BarcodeScannerType type) {
        Symbologies s = symbologies;
        check("sameBarcodeIntervalTime", sameBarcodeIntervalTime, 0, 255);
        check("decodeLevel", decodeLevel, 1, 9);
        // All eight linear symbologies share the name "length" in messages, so the message does
        // not say which one failed. MSI and GS1 DataBar Expanded are included here through their
        // Linear base.
        for (Symbologies.Linear linear : new Symbologies.Linear[]{s.itf, s.stf, s.codabar, s.code39, s.code93, s.code128, s.msi, s.gs1DataBarExpanded}) {
            checkRange("length", linear.lengthMin, linear.lengthMax, 1, 99);
        }
        // MSI verifies one or two check digits; any other count is rejected.
        check("msi.numberOfCheckDigitVerification", s.msi.numberOfCheckDigitVerification, 1, 2);
        checkRange("qrCode.model1 version", s.qrCode.model1.versionMin, s.qrCode.model1.versionMax, 1, 22);
        checkRange("qrCode.model2 version", s.qrCode.model2.versionMin, s.qrCode.model2.versionMax, 1, 40);
        checkRange("microQr version", s.microQr.versionMin, s.microQr.versionMax, 1, 4);
        checkRange("sqrc version", s.sqrc.versionMin, s.sqrc.versionMax, 1, 40);
        checkRange("iqrCode.square version", s.iqrCode.square.versionMin, s.iqrCode.square.versionMax, 1, 61);
        checkRange("iqrCode.rectangle version", s.iqrCode.rectangle.versionMin, s.iqrCode.rectangle.versionMax, 1, 15);
        checkRange("dataMatrix.square code number", s.dataMatrix.square.codeNumberMin, s.dataMatrix.square.codeNumberMax, 1, 24);
        checkRange("dataMatrix.rectangle code number", s.dataMatrix.rectangle.codeNumberMin, s.dataMatrix.rectangle.codeNumberMax, 1, 6);
        checkRange("aztecCode.fullRange layer", s.aztecCode.fullRange.layerMin, s.aztecCode.fullRange.layerMax, 1, 32);
        checkRange("aztecCode.compact layer", s.aztecCode.compact.layerMin, s.aztecCode.compact.layerMax, 1, 4);
        // A multi-line minimum of 0 stands for the symbology's own minimum.
        for (MultiLineSymbology line : new MultiLineSymbology[]{multiLineMode.symbology1st, multiLineMode.symbology2nd, multiLineMode.symbology3rd}) {
            // The type is checked here and not in requireNonNull, so a null type fails with
            // NullPointerException rather than IllegalArgumentException.
            Objects.requireNonNull(line.symbologyType, "decode.multiLineMode symbologyType must not be null.");
            checkRange("multi-line length", line.lengthMin, line.lengthMax, 0, 99);
        }
    }
}
