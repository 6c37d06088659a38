package com.milerel.kclientlibv50;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.CodaBarWriter;

/**
 * Draws Codabar barcodes.
 */
public class CodabarBarcodeEncoder extends RasterBarcodeEncoder {
    public CodabarBarcodeEncoder() {
        super(new CodaBarWriter(), BarcodeFormat.CODABAR);
    }

    /** Draws data into holder.bitmap, moduleSize pixels a module and height high. */
    public void encode(String data, int moduleSize, int barHeight, Object caption, BitmapHolder holder, int imageType,
            int x, int y, int rotation, int height, int checkDigit, double ratio) {
        draw(data, moduleSize, height, holder);
    }
}
