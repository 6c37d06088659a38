/*
 * Draws an EAN-13 barcode by handing the text to the inherited raster drawing, set up with the
 * EAN-13 writer.
 */
package com.milerel.kclientlibv50;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.EAN13Writer;

/**
 * Draws EAN-13 barcodes.
 */
public class Ean13BarcodeEncoder extends RasterBarcodeEncoder {
    public Ean13BarcodeEncoder() {
        super(new EAN13Writer(), BarcodeFormat.EAN_13);
    }

    /** text: 12 digits, or 13 with the check digit. */
    public void encode(String text, int moduleSize, int barHeight, int guardExtension, Object caption, BitmapHolder holder,
            int imageType, int x, int y, int rotation, int height, int checkDigit, double resolution) {
        // Hands text, moduleSize and height to draw, which fills holder.
        draw(text, moduleSize, height, holder);
    }
}
