package com.milerel.kclientlibv50;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Encodes QR codes through zxing's encoder.
 */
public class NativeQRencode {

    /**
     * The QR code of data (UTF-8) at error correction level 0..3 (L, M, Q, H), in the smallest
     * version that fits (version, layoutSize, width and mask are not used): one byte a module, row
     * by row, nonzero for a dark one; null when the data don't fit.
     */
    public static byte[] QREncode(byte[] data, int version, int level, int layoutSize, int width, int mask) {
        try {
            ErrorCorrectionLevel[] levels = {ErrorCorrectionLevel.L, ErrorCorrectionLevel.M, ErrorCorrectionLevel.Q, ErrorCorrectionLevel.H};
            ByteMatrix matrix = Encoder.encode(new String(data, StandardCharsets.UTF_8), levels[Math.max(0, Math.min(3, level))],
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8")).getMatrix();
            byte[] modules = new byte[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    modules[y * matrix.getWidth() + x] = matrix.get(x, y);
                }
            }
            return modules;
        } catch (WriterException e) {
            return null;
        }
    }
}
