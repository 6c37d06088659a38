package com.mellerix.bhtsdk.barcode;

/**
 * One line of a multi-line read: its symbology and the rules for its data.
 */
public class MultiLineSymbology {
    public enum MultiLineSymbologyType {
        NONE(0), EAN13UPCA(1), EAN8(2), UPCE(3), INTERLEAVED2OF5(4), STANDARD2OF5(5), CODABAR(6), CODE39(7), CODE93(8), CODE128(9);

        private final int id;

        MultiLineSymbologyType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public MultiLineSymbologyType symbologyType = MultiLineSymbologyType.NONE;
    public String firstCharacter = "";
    public String secondCharacter = "";
    public String startStopCharacter = "";
    /** 0 stands for the symbology's own minimum. */
    public int lengthMin = 1;
    public int lengthMax = 99;
    public boolean verifyCheckDigit = false;
}
