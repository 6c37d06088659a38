/*
 * Holds each symbology's editing options as public mutable fields, with defaults set by their
 * initializers. Callers change the fields in place and pass the whole object to requireNonNull,
 * which rejects a null object, a null group or a null SQRC decode choice. Check-digit reporting
 * comes from CheckDigit: the UPC-A, EAN-8, UPC-E, Code 39 and Codabar groups extend it, while
 * EAN-13, ITF and STF use it alone.
 */
package com.mellerix.bhtsdk.barcode;

import java.util.Objects;

/**
 * How read data are edited before they are reported, for each symbology.
 */
public class DataEditingSettings {
    /**
     * Each constant carries an explicit id, so getId keeps its value if the constants are
     * reordered.
     */
    public enum IncorrectKeyDecode {
        NONE(0), ONLY_PUBLIC_DATA(1);

        private final int id;

        IncorrectKeyDecode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum CorrectKeyDecode {
        PUBLIC_AND_PRIVATE_DATA(0), ONLY_PRIVATE_DATA(1);

        private final int id;

        CorrectKeyDecode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public static class CheckDigit {
        public boolean reportCheckDigit = true;
    }

    public static class UpcA extends CheckDigit {
        public boolean addLeadingZero = true;
    }

    public static class Ean8 extends CheckDigit {
        public boolean convertToEan13 = false;
    }

    public static class UpcE extends CheckDigit {
        public boolean addLeadingZero = false;
        public boolean convertToUpcA = false;
        public boolean reportNumberSystemCharacterOfConvertedUpcA = true;
    }

    public static class Code39 extends CheckDigit {
        public boolean reportStartStopCharacter = false;
    }

    public static class Codabar extends CheckDigit {
        public boolean reportStartStopCharacter = true;
        public boolean convertToUpperCase = false;
    }

    public static class Sqrc {
        /**
         * Both SQRC decode choices start at their id-0 constant.
         */
        public IncorrectKeyDecode incorrectKeyDecode = IncorrectKeyDecode.NONE;
        public CorrectKeyDecode correctKeyDecode = CorrectKeyDecode.PUBLIC_AND_PRIVATE_DATA;
    }

    /**
     * Each group starts as a fresh instance, so two settings objects share a group only if a
     * caller assigns the same one to both.
     */
    public CheckDigit ean13 = new CheckDigit();
    public UpcA upcA = new UpcA();
    public Ean8 ean8 = new Ean8();
    public UpcE upcE = new UpcE();
    public Code39 code39 = new Code39();
    public Codabar codabar = new Codabar();
    public CheckDigit itf = new CheckDigit();
    public CheckDigit stf = new CheckDigit();
    public Sqrc sqrc = new Sqrc();

    /**
     * Throws NullPointerException if settings, any of its nine groups, or either SQRC enum value
     * is null. It returns the same object, so the check can wrap an assignment.
     */
    static DataEditingSettings requireNonNull(DataEditingSettings settings) {
        Objects.requireNonNull(settings, "editing must not be null.");
        for (Object group : new Object[]{settings.ean13, settings.upcA, settings.ean8, settings.upcE, settings.code39, settings.codabar,
                settings.itf, settings.stf, settings.sqrc, settings.sqrc.incorrectKeyDecode, settings.sqrc.correctKeyDecode}) {
            Objects.requireNonNull(group, "editing settings must not be null.");
        }
        return settings;
    }
}
