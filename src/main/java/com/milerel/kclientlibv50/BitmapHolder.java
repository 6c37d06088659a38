package com.milerel.kclientlibv50;

import android.graphics.Bitmap;

/**
 * A bitmap handed back by a barcode encoder.
 */
public class BitmapHolder {
    public Bitmap bitmap;

    public BitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
