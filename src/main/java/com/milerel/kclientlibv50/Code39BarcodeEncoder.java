package com.milerel.kclientlibv50;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.Code39Writer;

/**
 * Draws Code39 barcodes.
 */
public class Code39BarcodeEncoder extends RasterBarcodeEncoder {
    public Code39BarcodeEncoder() {
        super(new Code39Writer(), BarcodeFormat.CODE_39);
    }

    /** Draws data into holder.bitmap, moduleSize pixels a module and height high. */
    public void encode(String data, int moduleSize, int barHeight, Object caption, BitmapHolder holder, int imageType,
            int x, int y, int rotation, int height, int checkDigit, double ratio) {
        draw(data, moduleSize, height, holder);
    }
}
