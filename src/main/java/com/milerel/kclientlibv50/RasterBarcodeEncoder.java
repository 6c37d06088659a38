package com.milerel.kclientlibv50;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Collections;

/**
 * Draws a linear barcode as a bitmap through a zxing writer: each module moduleSize pixels wide,
 * the bars the given height.
 */
public abstract class RasterBarcodeEncoder {
    private final Writer writer;
    private final BarcodeFormat format;
    private int width;

    RasterBarcodeEncoder(Writer writer, BarcodeFormat format) {
        this.writer = writer;
        this.format = format;
    }

    /** Draws data into holder.bitmap; IllegalArgumentException for data the symbology can't hold. */
    void draw(String data, int moduleSize, int height, BitmapHolder holder) {
        BitMatrix modules;
        try {
            modules = writer.encode(data, format, 0, 1, Collections.singletonMap(EncodeHintType.MARGIN, 0));
        } catch (WriterException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        int module = Math.max(1, moduleSize);
        width = modules.getWidth() * module;
        int[] row = new int[width];
        for (int x = 0; x < width; x++) {
            row[x] = modules.get(x / module, 0) ? Color.BLACK : Color.WHITE;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.setPixels(row, 0, width, 0, y, width, 1);
        }
        holder.bitmap = bitmap;
    }

    /** The drawn barcode's width in pixels. */
    public int getWidth() {
        return width;
    }

    public void release() {
    }
}
