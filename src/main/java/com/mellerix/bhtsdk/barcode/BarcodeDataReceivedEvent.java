package com.mellerix.bhtsdk.barcode;

import java.util.Collections;
import java.util.List;

/**
 * The barcodes that one read gave.
 */
public class BarcodeDataReceivedEvent {
    public static class BarcodeData {
        private final String data;
        private final String symbologyDenso;

        public BarcodeData(String data, String symbologyDenso) {
            this.data = data;
            this.symbologyDenso = symbologyDenso;
        }

        public String getData() {
            return data;
        }

        /** The symbology's one-letter identifier: "A" EAN-13/UPC-A, "Q" QR code and so on. */
        public String getSymbologyDenso() {
            return symbologyDenso;
        }
    }

    private final List<BarcodeData> barcodeData;

    public BarcodeDataReceivedEvent(List<BarcodeData> barcodeData) {
        this.barcodeData = Collections.unmodifiableList(barcodeData);
    }

    public List<BarcodeData> getBarcodeData() {
        return barcodeData;
    }
}
