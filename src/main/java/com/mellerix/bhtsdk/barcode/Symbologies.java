/*
 * Groups every symbology's options under one object of public mutable fields, built from a small
 * hierarchy. Enabled holds the on/off flag, and Ean, Linear, Versions, CodeNumbers and Layers add
 * leading characters, length limits or size limits. Composite groups such as QrCode, IqrCode,
 * DataMatrix and AztecCode hold sub-ranges that carry their own flags. The defaults put every
 * minimum and maximum inside the ranges that DecodeSettings.checkValidity enforces, so a new
 * object passes that check.
 */
package com.mellerix.bhtsdk.barcode;

/**
 * The symbologies the scanner reads, each with whether it is enabled and its own rules.
 */
public class Symbologies {
    /**
     * The ids differ between the two split modes: for QR, BATCH_EDIT is id 2 and NON_EDIT is 3,
     * while for iQR, NON_EDIT is 2. A QR id therefore cannot be reused as an iQR id.
     */
    public enum SplitModeQr {
        DISABLED(0), EDIT(1), BATCH_EDIT(2), NON_EDIT(3);

        private final int id;

        SplitModeQr(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum SplitModeIqr {
        DISABLED(0), EDIT(1), NON_EDIT(2);

        private final int id;

        SplitModeIqr(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * The constructors here and in the subclasses are package-private, so only this package
     * creates groups, although their fields stay publicly writable.
     */
    public static class Enabled {
        public boolean enabled;

        Enabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static class AddOn extends Enabled {
        public boolean addOn2Digit = true;
        public boolean addOn5Digit = true;
        public boolean onlyWithAddOn = false;

        /**
         * Add-on reading starts disabled, while both add-on length flags start true.
         */
        AddOn() {
            super(false);
        }
    }

    /** EAN and UPC: optional add-on digits and the two leading characters to read. */
    public static class Ean extends Enabled {
        public AddOn addOn = new AddOn();
        public String firstCharacter = "";
        public String secondCharacter = "";

        /**
         * EAN and UPC groups start enabled, unlike the linear ones.
         */
        Ean() {
            super(true);
        }
    }

    /** A linear symbology with a data length between lengthMin and lengthMax characters. */
    public static class Linear extends Enabled {
        public int lengthMin;
        public int lengthMax = 99;
        public boolean verifyCheckDigit = false;
        public String startStopCharacter = "";

        /**
         * Only lengthMin varies by symbology; lengthMax is always 99, the top of the 1 to 99 range
         * that DecodeSettings checks.
         */
        Linear(int lengthMin) {
            super(false);
            this.lengthMin = lengthMin;
        }
    }

    /**
     * MSI extends Linear, so DecodeSettings also range-checks its length in the linear loop. Its
     * check-digit count must be 1 or 2.
     */
    public static class Msi extends Linear {
        public int numberOfCheckDigitVerification = 1;

        Msi() {
            super(1);
        }
    }

    /**
     * GS1 DataBar Expanded uses this type, with a minimum length of 1.
     */
    public static class Stacked extends Linear {
        public boolean stacked = false;

        Stacked() {
            super(1);
        }
    }

    /** A two-dimensional symbology's versions (or code numbers, or layers) from min to max. */
    public static class Versions extends Enabled {
        public int versionMin = 1;
        public int versionMax;

        /**
         * versionMin always starts at 1, and each caller passes the top of the range checkValidity
         * allows, so a new group covers every version.
         */
        Versions(boolean enabled, int versionMax) {
            super(enabled);
            this.versionMax = versionMax;
        }
    }

    public static class QrCode extends Enabled {
        public SplitModeQr splitMode = SplitModeQr.DISABLED;
        /**
         * The two QR models have separate version caps, 22 and 40, matching checkValidity.
         */
        public Versions model1 = new Versions(true, 22);
        public Versions model2 = new Versions(true, 40);

        QrCode() {
            super(true);
        }
    }

    public static class IqrCode extends Enabled {
        public SplitModeIqr splitMode = SplitModeIqr.DISABLED;
        public Versions square = new Versions(true, 61);
        public Versions rectangle = new Versions(true, 15);

        /**
         * iQR starts disabled while its square and rectangle groups start enabled; their flags are
         * separate from the outer one.
         */
        IqrCode() {
            super(false);
        }
    }

    public static class CodeNumbers extends Enabled {
        public int codeNumberMin = 1;
        public int codeNumberMax;

        /**
         * Created enabled, with codeNumberMin at 1 and the maximum given by the caller: 24 for
         * square, 6 for rectangle.
         */
        CodeNumbers(int codeNumberMax) {
            super(true);
            this.codeNumberMax = codeNumberMax;
        }
    }

    public static class DataMatrix extends Enabled {
        public CodeNumbers square = new CodeNumbers(24);
        public CodeNumbers rectangle = new CodeNumbers(6);

        DataMatrix() {
            super(false);
        }
    }

    public static class Layers extends Enabled {
        public int layerMin = 1;
        public int layerMax;

        /**
         * Created enabled, with layerMin at 1 and the maximum given by the caller: 32 for full
         * range, 4 for compact.
         */
        Layers(int layerMax) {
            super(true);
            this.layerMax = layerMax;
        }
    }

    public static class AztecCode extends Enabled {
        public Layers fullRange = new Layers(32);
        public Layers compact = new Layers(4);

        AztecCode() {
            super(false);
        }
    }

    public static class Gs1DataBar extends Enabled {
        /**
         * This stacked flag is separate from the one on gs1DataBarExpanded.
         */
        public boolean stacked = false;

        Gs1DataBar() {
            super(false);
        }
    }

    public Ean ean13UpcA = new Ean();
    public Ean ean8 = new Ean();
    public Ean upcE = new Ean();
    /**
     * The linear minimum lengths differ: ITF and Codabar start at 4, STF at 3, and the rest at 1.
     */
    public Linear itf = new Linear(4);
    public Linear stf = new Linear(3);
    public Linear codabar = new Linear(4);
    public Linear code39 = new Linear(1);
    public Linear code93 = new Linear(1);
    public Linear code128 = new Linear(1);
    public Msi msi = new Msi();
    public Gs1DataBar gs1DataBar = new Gs1DataBar();
    public Enabled gs1DataBarLimited = new Enabled(false);
    public Stacked gs1DataBarExpanded = new Stacked();
    public Enabled gs1Composite = new Enabled(false);
    public QrCode qrCode = new QrCode();
    public Versions microQr = new Versions(true, 4);
    /**
     * SQRC is the only Versions field created disabled.
     */
    public Versions sqrc = new Versions(false, 40);
    public IqrCode iqrCode = new IqrCode();
    public DataMatrix dataMatrix = new DataMatrix();
    public Enabled microPdf417 = new Enabled(false);
    public Enabled pdf417 = new Enabled(false);
    public Enabled maxiCode = new Enabled(false);
    public AztecCode aztecCode = new AztecCode();
}
