package com.milerel.kclientlibv50;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import android_serialport_api.SerialPort;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Renders barcodes to image files and sends bands and 1-bit bitmaps to the printer; bandStatus,
 * fieldWidths and bands are indexed by band number.
 */
public class PrinterDriver {
    PdfDocument.Page page;
    CMyFormDlg dialog = null;
    DeviceLink printer = null;
    PdfDocument pdfDocument = null;
    String basePath;
    boolean cancelled;
    BmpFileReader fileReader;
    String[] textLines;
    String deviceAddress;
    String encoding;
    String baseFileName;
    String accumulatedText;
    int printId;
    String pageLayout;
    int lineCount;
    String lineStyle;
    int pageNumber;
    double currentY;
    double page_y;
    boolean finished;
    String statusText;
    double canvasX;
    double canvasY;
    boolean italic;
    boolean underline;
    int[] bandStatus;
    double[] fieldWidths;
    PrintBand[] bands;
    InputStream inputStream;
    SerialPort serialPort;
    String printerName;

    /**
     * Returns an empty string on success and an error message otherwise; the image is written to
     * filename in the format chosen by imageType.
     */
    String renderToFile(String filename, String data, int barcodeType, int width, int height, boolean recursiveScaling, int moduleSize, double resolution, int rotation, int format, boolean maintainAspectRatio, int imageType, double scale)
    {
        // For a quarter turn the barcode is drawn with swapped dimensions and rotated afterwards
        int barHeight;
        if( rotation != 90 && rotation != 270 )
        {
            barHeight = height;
        }
        else
        {
            barHeight = width;
            width = height;
        }
        BitmapHolder holder = new BitmapHolder(null);
        int pixelsX = 0;
        int pixelsY = 0;
        // Linear barcodes are stretched to the target size, 2D barcodes keep their aspect ratio
        boolean linear = false;
        boolean twoDimensional = false;
        if( barcodeType == 1 || barcodeType == 0xB )
        {
            RasterBarcodeEncoderE draw1 = new RasterBarcodeEncoderE();
            draw1.encode(data, moduleSize, barHeight, null, holder, imageType, 0, 0, 0, barHeight, barcodeType == 0xB, '\u001D');
            pixelsX = draw1.getWidth();
            draw1.release();
            pixelsY = barHeight;
            linear = true;
        }
        else if( barcodeType == 2 )
        {
            RasterBarcodeEncoderA draw1 = new RasterBarcodeEncoderA();
            draw1.encode(data, moduleSize, barHeight, null, holder, imageType, 0, 0, 0, barHeight, -1, resolution);
            pixelsX = draw1.getWidth();
            draw1.release();
            pixelsY = barHeight;
            linear = true;
        }
        else if( barcodeType == 3 )
        {
            RasterBarcodeEncoderD draw1 = new RasterBarcodeEncoderD();
            draw1.encode(data, moduleSize, barHeight, null, holder, imageType, 0, 0, 0, barHeight, -1, 3.0);
            pixelsX = draw1.getWidth();
            draw1.release();
            pixelsY = barHeight;
            linear = true;
        }
        else if( barcodeType == 4 )
        {
            RasterBarcodeEncoderC draw1 = new RasterBarcodeEncoderC();
            draw1.encode(data, moduleSize, barHeight, null, holder, imageType, 0, 0, 0, barHeight, -1, resolution);
            pixelsX = draw1.getWidth();
            draw1.release();
            pixelsY = barHeight;
            linear = true;
        }
        else if( barcodeType == 5 )
        {
            RasterBarcodeEncoderB draw1 = new RasterBarcodeEncoderB();
            draw1.encode(data, moduleSize, barHeight, null, holder, imageType, 0, 0, 0, barHeight, -1, resolution);
            pixelsX = draw1.getWidth();
            draw1.release();
            pixelsY = barHeight;
            linear = true;
        }
        else if( barcodeType == 6 )
        {
            BarcodeFormat gcBarcodeType = BarcodeFormat.PDF_417;
            PDF417Writer writer = new PDF417Writer();
            try
            {
                // The first encode, at size 0, gives the symbol's natural size; the second asks
                // for that size times moduleSize, so each module becomes moduleSize pixels.
                BitMatrix bitMap = writer.encode(data, gcBarcodeType, 0, 0, null);
                bitMap = writer.encode(data, gcBarcodeType, bitMap.getWidth() * moduleSize, bitMap.getHeight() * moduleSize, null);
                int widthx = bitMap.getWidth();
                int heightx = bitMap.getHeight();
                int[] pixels = new int[widthx * heightx];
                for( int y = 0; y < heightx; y++ )
                {
                    int offset = y * widthx;
                    for( int x = 0; x < widthx; x++ )
                    {
                        pixels[ offset + x ] = bitMap.get(x,y) ? 0xFF000000 : 0xFFFFFFFF;
                    }
                }
                Bitmap image = Bitmap.createBitmap(widthx, heightx, Bitmap.Config.ARGB_8888);
                image.setPixels(pixels, 0, widthx, 0, 0, widthx, heightx);
                pixelsX = widthx + 0;
                pixelsY = heightx + 0;
                try
                {
                    // If creating or drawing the bitmap throws, holder.bitmap can stay null, and
                    // the method then returns "Image was not generated!" below.
                    holder.bitmap = Bitmap.createBitmap( pixelsX, pixelsY, Bitmap.Config.ARGB_8888);
                    holder.bitmap.eraseColor((int)0xFFFFFFFF);
                    new Canvas(holder.bitmap).drawBitmap(image, new Rect(0,0,widthx,heightx), new Rect(0,0,pixelsX,pixelsY), null);
                }
                catch( Exception ex2 )
                {
                }
            }
            catch( Exception ex2 )
            {
                // With the encode failed, holder.bitmap is still null and the check after the
                // branches reports it.
                pixelsX = pixelsY = 0;
            }
        }
        else if( barcodeType == 7 || barcodeType == 0xa )
        {
            BarcodeFormat gcBarcodeType = BarcodeFormat.DATA_MATRIX;
            DataMatrixWriter writer = new DataMatrixWriter();
            try
            {
                Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                if( barcodeType == 0xa )
                {
                    hints.put( EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_RECTANGLE);
                }
                else
                {
                    hints.put( EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
                }
                BitMatrix bitMap =  writer.encode(data, gcBarcodeType, 0, 0, hints);
                int widthx = bitMap.getWidth();
                int heightx = bitMap.getHeight();
                int[] pixels = new int[widthx * heightx];
                for( int y = 0; y < heightx; y++ )
                {
                    int offset = y * widthx;
                    for( int x = 0; x < widthx; x++ )
                    {
                        pixels[ offset + x ] = bitMap.get(x,y) ? 0xFF000000 : 0xFFFFFFFF;
                    }
                }
                Bitmap image = Bitmap.createBitmap(widthx, heightx, Bitmap.Config.ARGB_8888);
                image.setPixels(pixels, 0, widthx, 0, 0, widthx, heightx);
                // DataMatrix is encoded once at natural size and enlarged by drawing onto a larger
                // bitmap; e.g. an 18 by 18 symbol with moduleSize 4 becomes 72 by 72.
                pixelsX = widthx*moduleSize + 0;
                pixelsY = heightx*moduleSize + 0;
                try
                {
                    holder.bitmap = Bitmap.createBitmap(pixelsX, pixelsY, Bitmap.Config.ARGB_8888);
                    holder.bitmap.eraseColor((int) 0xFFFFFFFF);
                    new Canvas(holder.bitmap).drawBitmap(image, new Rect(0,0,widthx,heightx), new Rect(0,0,pixelsX,pixelsY), null);
                }
                catch( Exception ex2 )
                {
                }
            }
            catch( Exception ex2 )
            {
                pixelsX = pixelsY = 0;
            }
            twoDimensional = true;
        }
        else if( barcodeType == 8 )
        {
            BarcodeFormat gcBarcodeType = BarcodeFormat.QR_CODE;
            QRCodeWriter writer = new QRCodeWriter();
            try
            {
                BitMatrix bitMap =  writer.encode(data, gcBarcodeType, 0, 0, null);
                bitMap =  writer.encode(data, gcBarcodeType, bitMap.getWidth() * moduleSize, bitMap.getHeight() * moduleSize, null);
                int widthx = bitMap.getWidth();
                int heightx = bitMap.getHeight();
                int[] pixels = new int[widthx * heightx];
                for( int y = 0; y < heightx; y++ )
                {
                    int offset = y * widthx;
                    for( int x = 0; x < widthx; x++ )
                    {
                        pixels[ offset + x ] = bitMap.get(x,y) ? 0xFF000000 : 0xFFFFFFFF;
                    }
                }
                Bitmap image = Bitmap.createBitmap(widthx, heightx, Bitmap.Config.ARGB_8888);
                image.setPixels(pixels, 0, widthx, 0, 0, widthx, heightx);
                pixelsX = widthx + 0;
                pixelsY = heightx + 0;
                try
                {
                    holder.bitmap = Bitmap.createBitmap(pixelsX, pixelsY, Bitmap.Config.ARGB_8888);
                    holder.bitmap.eraseColor((int)0xFFFFFFFF);
                    new Canvas(holder.bitmap).drawBitmap(image, new Rect(0,0,widthx,heightx), new Rect(0,0,pixelsX,pixelsY), null);
                }
                catch( Exception ex2 )
                {
                }
            }
            catch( Exception ex2 )
            {
                pixelsX = pixelsY = 0;
            }
            twoDimensional = true;
        }
        else if( barcodeType == 9 )
        {
            String text = CUtil.formatBarcodeText(data,3+9);
            RasterBarcodeEncoderF draw1 = new RasterBarcodeEncoderF();
            draw1.encode(text, moduleSize, barHeight, 0, null, holder, imageType, 0, 0, 0, barHeight, -1, resolution);
            pixelsX = draw1.getWidth();
            draw1.release();
            pixelsY = barHeight;
            linear = true;
        }
        else if( barcodeType == -1001 )
        {
            // e.g. scale 1.5 gives ceil(3.75) = 4.
            int layoutSize = (int)Math.ceil(2.5 * scale);
            byte[] QR = NativeQRencode.QREncode( CUtil.prepareQrData(data), 0, 1, layoutSize, width, 9);

            if( QR != null && QR.length > 0 )
            {
                // The result is read as one byte per module of a square symbol, so the side is the
                // root of the length; e.g. 441 bytes give 21 by 21, and a nonzero byte is a dark
                // module.
                int size = (int)Math.sqrt(QR.length);
                int[] pixels = new int[size * size];
                for( int i = 0; i < QR.length; i++ )
                {
                    pixels[i] = 0 != QR[i] ? 0xff000000 : 0xffffffff;
                }
                holder.bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                holder.bitmap.setPixels(pixels, 0, size, 0, 0, size, size);

                pixelsX = pixelsY = size;
                twoDimensional = true;
            }
            else
            {
                return "Error generating QRCode";
            }
        }
        else
        {
            return "Invalid barcode type or barcode type not supported in current printer engine!";
        }
        Bitmap bitmapx = holder.bitmap;
        if (bitmapx == null) {
            return "Image was not generated!";
        }
        if (linear) {
            if (recursiveScaling && width > 0) {
                holder.bitmap = Bitmap.createScaledBitmap(bitmapx, width, barHeight, false);
            }
        } else if (twoDimensional) {
            if (width > 0 && barHeight > 0) {
                // One factor for both axes keeps modules square; e.g. 25 by 25 into 100 by 80 uses
                // min(4, 3.2) = 3.2 and gives 80 by 80.
                double factor = ((double) width) / ((double) pixelsX);
                double factor2 = ((double) barHeight) / ((double) pixelsY);
                if (!(factor < factor2)) {
                    factor = factor2;
                }
                holder.bitmap = Bitmap.createScaledBitmap(holder.bitmap, (int) (((double) pixelsX) * factor), (int) (((double) pixelsY) * factor), false);
            }
        } else {
            // PDF417 lands here because it is neither linear nor twoDimensional: its height is
            // always forced to barHeight, and its width is set to the target only when
            // recursiveScaling is on.
            holder.bitmap = Bitmap.createScaledBitmap(holder.bitmap, !recursiveScaling ? pixelsX : width, barHeight, false);
        }
        if (rotation != 0) {
            Matrix matrix2 = new Matrix();
            // createBitmap with a rotation matrix sizes the result to the rotated bounds, so a
            // quarter turn swaps width and height back to what the caller asked for.
            matrix2.postRotate((float) rotation);
            Bitmap unrotated = holder.bitmap;
            holder.bitmap = Bitmap.createBitmap(unrotated, 0, 0, unrotated.getWidth(), holder.bitmap.getHeight(), matrix2, false);
        }
        try {
            if (imageType == 1) {
                CUtil.writeBitmapFile(holder.bitmap, filename, true, false);
            } else if (imageType != 2) {
                if (imageType == 3) {
                    return "Unable to save destination file image or conversion error!\r\nUnsupported file format GIF on Android!";
                }
                if (imageType == 4) {
                    CUtil.exportBitmap(holder.bitmap, filename);
                } else if (imageType == 5) {
                    File file = new File(filename);
                    file.createNewFile();
                    FileOutputStream out = new FileOutputStream(file);
                    holder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                }
            } else {
                File file2 = new File(filename);
                file2.createNewFile();
                FileOutputStream out2 = new FileOutputStream(file2);
                holder.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out2);
                out2.flush();
                out2.close();
            }
            return "";
        } catch (Exception ex3) {
            return "Unable to save destination file image or conversion error!\r\n" + ex3.getMessage();
        } catch (OutOfMemoryError oom) {
            return "Unable to save destination file image or conversion error!\r\nOut of memory!\r\n" + oom.getMessage();
        }
    }
    /**
     * Prints every record of band n, running commands until runCommand returns false;
     * bandStatus[n] is 0 while the band runs and -1 once it is done. Always returns true.
     */
    boolean printBands(int n, PaintContext session, boolean advanceMainLine, boolean lastBand)
    {
        StringHolder res = new StringHolder("");
        // The result, argument array and command spec are shared by every command of the band.
        String[] data = new String[60];
        CommandSpec cs = new CommandSpec(0);
        bandStatus[n] = 0;
        while( !bands[n].atEnd )
        {
            if( fieldWidths[n] > 0 )
            {
                moveHead(-2, fieldWidths[n], session, advanceMainLine, lastBand);
            }
            // The top position and page are kept so the space this record used can be measured
            // afterwards.
            double ytop = currentY;
            int pgNumTop = pageNumber;
            boolean b = runCommand(res, data, cs, session, advanceMainLine, lastBand, false);
            while( b )
            {
                if (!finished) {
                    b = runCommand(res, data, cs, session, advanceMainLine, lastBand, false);
                } else {
                    b = runCommand(res, data, cs, session, advanceMainLine, lastBand, false);
                }
            }
            double ybot = currentY;
            double ytotal = ybot - ytop;
            page_y += fieldWidths[n];
            // A band that printed less than its height on the same page still takes its full height
            if (ytotal < fieldWidths[n] && ytotal > 0 && pgNumTop == pageNumber) {
                // e.g. band height 20 and 12 used: currentY moves 8 further, so the next record
                // starts 20 below this one.
                currentY = ybot + (fieldWidths[n] - ytotal);
            }
            bandStatus[n] = 0;
            CUtil.advanceBand(bands[n]);
        }
        // One band height is taken back after the loop, so page_y grows by one band less than the
        // number of records printed.
        page_y -= fieldWidths[n];
        bandStatus[n] = -1;
        return true;
    }
    boolean sendBmpToPrinter(String bmp_file)
    {
        BmpFileReader bff = new BmpFileReader(1000);
        if (!bff.open(bmp_file)) {
            logError(991, "Error opening temporary image file for printing!");
            return false;
        }
        ByteHolder2 readBuf = new ByteHolder2((byte) 0);
        StringHolder s1 = new StringHolder("");
        StringHolder bmpOffS = new StringHolder("");
        StringHolder bmpHeaderSizeS = new StringHolder("");
        StringHolder bmpWidthS = new StringHolder("");
        StringHolder bmpHeightS = new StringHolder("");

        // Each failed read logs its own error code, so the log shows which header field was short
        // or wrong.
        if (bff.read(2, s1) != 2) {
            logError(992, "Invalid BMP file format!");
            bff.close();
            return false;
        }
        if (!s1.value.equals("BM")) {
            logError(993, "Invalid BMP file format!");
            bff.close();
            return false;
        }
        // Skips the file size and reserved fields.
        if (bff.read(8, s1) != 8) {
            logError(994, "Invalid BMP file format!");
            bff.close();
            return false;
        }
        if (bff.read(4, bmpOffS) != 4) {
            logError(995, "Invalid BMP file format!");
            bff.close();
            return false;
        }
        if (bff.read(4, bmpHeaderSizeS) != 4) {
            logError(996, "Invalid BMP file format!");
            bff.close();
            return false;
        }
        if (bff.read(4, bmpWidthS) != 4) {
            logError(997, "Invalid BMP file format!");
            bff.close();
            return false;
        }
        if (bff.read(4, bmpHeightS) != 4) {
            logError(998, "Invalid BMP file format!");
            bff.close();
            return false;
        }
        // Skips the planes field.
        if (bff.read(2, s1) != 2) {
            logError(999, "Invalid BMP file format!");
            bff.close();
            return false;
        }
        // Only 1 bit per pixel images are accepted
        if (bff.read(2, s1) != 2 || !s1.value.equals(String.valueOf((char) 1) + String.valueOf((char) 0))) {
            logError(1000, "Invalid BMP file format!");
            bff.close();
            return false;
        }
        int bmpHeaderSize = (int) bytesToLong(bmpHeaderSizeS.value, 4);
        // The header size counts its own 4 bytes plus width, height, planes and bit count, which
        // make the 16 bytes already read; a 40 byte header leaves 24 bytes to skip.
        int s1CutLen = bmpHeaderSize - 16;
        if (bff.read(s1CutLen, s1) != s1CutLen) {
            logError(1001, "Invalid BMP file format!");
            bff.close();
            return false;
        }
        if (bff.read(1, s1) != 1) {
            logError(1002, "Invalid BMP file format!");
            bff.close();
            return false;
        }
        // A zero first palette byte means the pixel bits have to be inverted
        boolean negative = false;
        if (s1.value.charAt(0) == 0) {
            negative = true;
        }
        // Skips the rest of the palette up to the pixel data; with offset 62 and a 40 byte header
        // that is 62 - 14 - 40 - 1 = 7 bytes.
        int s1CutLen2 = ((int) bytesToLong(bmpOffS.value, 4)) - 14 - bmpHeaderSize - 1;
        if (bff.read(s1CutLen2, s1) != s1CutLen2) {
            logError(1003, "Invalid BMP file format!");
            bff.close();
            return false;
        }
        int bmpWidth = (int) bytesToLong(bmpWidthS.value, 4);
        int bmpHeight = (int) bytesToLong(bmpHeightS.value, 4);
        double bytesForOneLine = (double) bmpWidth;
        // Bytes per row at one bit per pixel, rounded up: 384 pixels give 48 and 385 give 49.
        int qbmpWidth = (int) Math.ceil(bytesForOneLine / 8.0d);
        Math.ceil(qbmpWidth / 4.0d);
        String vescmd = String.valueOf((char) 27);
        byte[] literal = new byte[128];
        boolean endOfFile = false;
        byte b1 = 0;
        // Rows go out in blocks of up to 255, run-length compressed into literal and repeat runs
        while (bmpHeight > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(vescmd);
            sb.append("v");
            // The row count and the byte width each go out as a single character, so the count is
            // capped at 255, the same limit as the do loop below.
            sb.append(String.valueOf((char) (bmpHeight > 255 ? 255 : bmpHeight)));
            sb.append(String.valueOf((char) qbmpWidth));
            writeString2(sb.toString());
            int repeats = 0;
            int literalBytes = 0;
            int rows = 0;
            boolean first = true;
            do {
                // Run state is not reset between rows, so a run can carry over from one row into
                // the next within the same block of up to 255 rows.
                for (int i = 0; i < qbmpWidth; i++) {
                    if (!bff.readByte(readBuf)) {
                        endOfFile = true;
                        break;
                    }
                    if (negative) {
                        // Inverted bytes also have their bit order reversed before the complement.
                        readBuf.value = (byte) (~CUtil.reverseBits(readBuf.value));
                    }
                    if (first) {
                        b1 = readBuf.value;
                        literal[0] = b1;
                        first = false;
                        repeats = 0;
                        literalBytes = 1;
                    } else if (readBuf.value == b1) {
                        if (literalBytes > 1) {
                            literalBytes--;
                            // A byte equal to the previous one ends the literal run one byte
                            // early, because that previous byte now opens a repeat run; e.g. A B B
                            // sends header 0 with A, then header 255 with B.
                            writeString2(String.valueOf((char) (literalBytes - 1)));
                            writeBytes(literal, literalBytes);
                        }
                        repeats++;
                        if (repeats >= 128) {
                            // Repeat runs go out as 256 minus the extra copies, followed by the
                            // byte, so two equal bytes give 255 and three give 254; read as a
                            // signed byte, the header is minus the extra count.
                            writeString2(String.valueOf((char) (256 - repeats)));
                            writeByte(readBuf.value);
                            first = true;
                            repeats = 0;
                        }
                        literalBytes = 0;
                    } else {
                        if (repeats > 0) {
                            writeString2(String.valueOf((char) (256 - repeats)));
                            writeByte(b1);
                            repeats = 0;
                        }
                        literal[literalBytes] = readBuf.value;
                        literalBytes++;
                        if (literalBytes >= 128) {
                            // Literal runs go out as count minus one, followed by the bytes, so
                            // the header stays in 0 to 127 and a full buffer of 128 gives 127.
                            writeString2(String.valueOf((char) (literalBytes - 1)));
                            writeBytes(literal, literalBytes);
                            first = true;
                            literalBytes = 0;
                        }
                        b1 = readBuf.value;
                    }
                }
                rows++;
            } while (rows < 255 && !endOfFile);
            // Any run still open at the end of the block is sent here, before the next ESC v
            // header starts a new block.
            if (repeats > 0) {
                writeString2(String.valueOf((char) (256 - repeats)));
                writeByte(b1);
            }
            if (literalBytes > 0) {
                writeString2(String.valueOf((char) (literalBytes - 1)));
                writeBytes(literal, literalBytes);
            }
            if (endOfFile) {
                break;
            }
            bmpHeight -= rows;
        }
        bff.close();
        return true;
    }
    /**
     * The same record loop as printBands, but through executeCommand, with no head movement and no
     * padding of short records.
     */
    boolean printBandsPlain(int n)
    {
        StringHolder res = new StringHolder("");
        String[] data = new String[60];
        CommandSpec cs = new CommandSpec(0);
        bandStatus[n] = 0;
        while( !bands[n].atEnd )
        {
            boolean b = executeCommand(res, data, cs);
            while( b )
            {
                if (!finished) {
                    b = executeCommand(res, data, cs);
                } else {
                    b = executeCommand(res, data, cs);
                }
            }
            page_y += fieldWidths[n];
            bandStatus[n] = 0;
            CUtil.advanceBand(bands[n]);
        }
        page_y -= fieldWidths[n];
        bandStatus[n] = -1;
        return true;
    }
}
