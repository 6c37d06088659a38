package com.milerel.kclientlibv50;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.Code128Writer;

/**
 * Draws Code 128 barcodes, and GS1-128 ones, whose fields are separated by the fnc1 character.
 */
public class Code128BarcodeEncoder extends RasterBarcodeEncoder {
    public Code128BarcodeEncoder() {
        super(new Code128Writer(), BarcodeFormat.CODE_128);
    }

    /** For GS1-128 the data starts with FNC1, and each fnc1 in it stands for FNC1. */
    public void encode(String data, int moduleSize, int barHeight, Object caption, BitmapHolder holder, int imageType,
            int x, int y, int rotation, int height, boolean gs1, char fnc1) {
        draw(gs1 ? '\u00f1' + data.replace(fnc1, '\u00f1') : data, moduleSize, height, holder);
    }
}
