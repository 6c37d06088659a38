package com.mellerix.bhtsdk.barcode;

/**
 * What a scanner is.
 */
public class BarcodeScannerInfo {
    public enum BarcodeScannerType {
        /** A laser that reads linear codes. */
        LASER,
        /** An imager that also reads two-dimensional codes. */
        IMAGER
    }
}
