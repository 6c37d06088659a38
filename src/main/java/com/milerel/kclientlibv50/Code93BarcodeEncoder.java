package com.milerel.kclientlibv50;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.Code93Writer;

/**
 * Draws Code93 barcodes.
 */
public class Code93BarcodeEncoder extends RasterBarcodeEncoder {
    public Code93BarcodeEncoder() {
        super(new Code93Writer(), BarcodeFormat.CODE_93);
    }

    /** Draws data into holder.bitmap, moduleSize pixels a module and height high. */
    public void encode(String data, int moduleSize, int barHeight, Object caption, BitmapHolder holder, int imageType,
            int x, int y, int rotation, int height, int checkDigit, double ratio) {
        draw(data, moduleSize, height, holder);
    }
}
