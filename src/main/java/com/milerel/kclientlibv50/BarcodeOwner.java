package com.milerel.kclientlibv50;

/**
 * Whoever a BarcodeReader reads for: the control that takes a barcode read with no scan pending,
 * and the options of that input.
 */
public class BarcodeOwner {
    /** The id of the form control that gets the barcode. */
    public int inputTarget;
    public String inputOptions = "";
}
