package com.milerel.kclientlibv50;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.ITFWriter;

/**
 * Draws Interleaved 2 of 5 barcodes.
 */
public class Interleaved2of5BarcodeEncoder extends RasterBarcodeEncoder {
    public Interleaved2of5BarcodeEncoder() {
        super(new ITFWriter(), BarcodeFormat.ITF);
    }

    /** Draws data into holder.bitmap, moduleSize pixels a module and height high. */
    public void encode(String data, int moduleSize, int barHeight, Object caption, BitmapHolder holder, int imageType,
            int x, int y, int rotation, int height, int checkDigit, double ratio) {
        draw(data, moduleSize, height, holder);
    }
}
