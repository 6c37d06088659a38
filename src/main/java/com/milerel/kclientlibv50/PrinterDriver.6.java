package com.milerel.kclientlibv50;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfDocument;

import android_serialport_api.SerialPort;
import java.io.OutputStream;
import java.net.Socket;

public class PrinterDriver {
    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    CMyFormDlg dialog = null;
    DeviceLink printer = null;
    PdfDocument pdfDocument = null;
    boolean rendering;
    String deviceAddress;
    int currentLine;
    String[] defaultRegisters;
    String defaultFont;
    int lineCount;
    String carriageReturn;
    String barcodeText;
    String baseFileName;
    int copies;
    int printWidth;
    int printHeight;
    double dotsPerUnit;
    double pageHeight;
    double pageWidth;
    double indentWidth;
    double offsetY;
    double bottomMargin;
    double bottomPad;
    double scaleFactor;
    double defaultPageHeight;
    boolean dryRun;
    StringHolder responseHolder;
    int byteCount;
    Socket socket;
    OutputStream outputStream;
    OutputStream outputStream2;
    SerialPort serialPort;
    String tipValue;

    boolean sendBmpGraphicCommand(String filePath)
    {
        int nTotal;

        BmpFileReader read = new BmpFileReader(1000);

        if(!read.open(filePath))
        {
            logError(819, "Error opening temporary image file for printing!");
            return false;
        }

        final int NUM_HEADER_BYTES_TO_IGNORE_WHEN_READING_DIB_HEADER = 14;

        ByteHolder buffer = new ByteHolder((byte) 0);
        StringHolder temp = new StringHolder("");
        StringHolder dataOffset = new StringHolder("");
        StringHolder headerSize = new StringHolder("");
        StringHolder imageWidth = new StringHolder("");
        StringHolder imageHeight = new StringHolder("");

        // Check for the magic number
        if (read.read(2, temp) != 2)
        {
            logError(135, "Invalid BMP file format!");
            read.close();
            return false;
        }

        if (!temp.value.equals("BM"))
        {
            logError(136, "Invalid BMP file format!");
            read.close();
            return false;
        }

        // Skip the file size and the reserved fields
        if (read.read(8, temp) != 8)
        {
            logError(137, "Invalid BMP file format!");
            read.close();
            return false;
        }

        // Read the offset of the pixel data
        if (read.read(4, dataOffset) != 4)
        {
            logError(138, "Invalid BMP file format!");
            read.close();
            return false;
        }

        // Read header size
        if (read.read(4, headerSize) != 4)
        {
            logError(139, "Invalid BMP file format!");
            read.close();
            return false;
        }

        // Read image width
        if (read.read(4, imageWidth) != 4)
        {
            logError(140, "Invalid BMP file format!");
            read.close();
            return false;
        }

        // Read image height
        if (read.read(4, imageHeight) != 4)
        {
            logError(141, "Invalid BMP file format!");
            read.close();
            return false;
        }

        // Skip the number of color planes
        if (read.read(2, temp) != 2)
        {
            logError(142, "Invalid BMP file format!");
            read.close();
            return false;
        }

        // Read number of bits per pixel, just check for 1 bit-per-pixel, that is used for black and white only
        if (read.read(2, temp) != 2 || !temp.value.equals(String.valueOf('\u0001') + String.valueOf('\0')))
        {
            logError(143, "Invalid BMP file format!");
            read.close();
            return false;
        }

        // === Here comes the header-version dependent portion ======================================
        int nTempInternal;
        int nPixelIsBlack;
        int nBytesPerImageRow;

        nTempInternal = (int)bytesToLong(headerSize.value, 4);

        // Skip the rest of the DIB header
        nTotal = nTempInternal - 16;
        if (read.read(nTotal, temp) != nTotal)
        {
            logError(144, "Invalid BMP file format!");
            read.close();
            return false;
        }

        // The first byte of the color table tells whether color 0 is black
        if (read.read(1, temp) != 1)
        {
            logError(143, "Invalid BMP file format!");
            read.close();
            return false;
        }

        if (temp.value.charAt(0) == '\0')
            nPixelIsBlack = 1;
        else
            nPixelIsBlack = 0;

        // Skip to the start of the pixel data
        nTotal = (int)bytesToLong(dataOffset.value, 4) - NUM_HEADER_BYTES_TO_IGNORE_WHEN_READING_DIB_HEADER - nTempInternal - 1;

        if (read.read(nTotal, temp) != nTotal)
        {
            logError(144, "Invalid BMP file format!");
            read.close();
            return false;
        }

        int nImageWidth = (int)bytesToLong(imageWidth.value, 4);
        int nImageHeight = (int)bytesToLong(imageHeight.value, 4);

        // Calculate number of bytes in a raw unpacked image == (Width+7)/8
        double dblWidth = (double)nImageWidth;
        double dblBytesPerImageRow = Math.ceil(dblWidth / 8);

        double dblHeight = (double)nImageHeight;
        double dblBytesInImage = dblBytesPerImageRow * dblHeight;

        // Round up each raw row to the next full DWORD (4Bytes)
        nBytesPerImageRow = (int)Math.ceil(dblBytesPerImageRow / (double)4) * 4;

        byte[] MASK = {(byte) 0xff, (byte) 0xfe, (byte) 0xfc, (byte) 0xf8, (byte) 0xf0, (byte) 0xe0, (byte) 0xc0, (byte) 0x80, (byte) 0x00};

        writeString2("^GFB," + CUtil.DoubleToString(dblBytesInImage, 12, 0) + "," + CUtil.DoubleToString(dblBytesInImage, 12, 0) + "," + CUtil.DoubleToString(dblBytesPerImageRow, 12, 0) + ",");
        this.ensureBufferCapacity((int)dblBytesInImage);

        // Rows are stored bottom-up, so the first row read is written last
        int nEndPosition = (int)(byteCount + dblBytesInImage);
        int nRowPosition = (int)(nEndPosition - dblBytesPerImageRow);
        byteCount = nRowPosition;

        int nByteCount = 0;

        while (read.readByte(buffer))
        {
            nByteCount++;

            if (nByteCount <= dblBytesPerImageRow - 1)
            {
                if (nPixelIsBlack == 1)
                    buffer.value = (byte) (~CUtil.unsignedByte(buffer.value));

                writeByte(buffer.value);
            }
            else if (nByteCount == dblBytesPerImageRow)
            {
                if (nPixelIsBlack == 1)
                    buffer.value = (byte) (~CUtil.unsignedByte(buffer.value));

                buffer.value = (byte) (CUtil.unsignedByte(buffer.value) & CUtil.unsignedByte(MASK[8 * (int)dblBytesPerImageRow - nImageWidth]));

                writeByte(buffer.value);
            }

            // Each row is padded to a multiple of 4 bytes; the next row goes one row higher
            if (nByteCount >= nBytesPerImageRow)
            {
                nByteCount = 0;
                nRowPosition = (int)(nRowPosition - dblBytesPerImageRow);
                byteCount = nRowPosition;
            }
        }

        byteCount = nEndPosition;
        read.close();
        return true;

    }

    boolean renderPageToImage(PaintContext pictureContext, boolean concatenate, boolean newPage, boolean partialRender)
    {
        int nPrinterLanguage;
        boolean creating;
        String fileName;

        if(!concatenate && !dryRun)
        {
            if (pdfDocument != null)
            {
                pdfDocument.finishPage(page);

                if(partialRender)
                {
                    page = pdfDocument.startPage(pageInfo);
                    pictureContext.canvas = page.getCanvas();
                    pictureContext.canvas.translate((float)(indentWidth * scaleFactor), (float)(bottomMargin * scaleFactor));
                }

                return true;
            }

            if(CDadosCarregados.printerType == -11) nPrinterLanguage = CDadosCarregados.DEFAULT_LANGUAGE;
            else if(CDadosCarregados.printerType == -12) nPrinterLanguage = CDadosCarregados.PPLA;
            else if(CDadosCarregados.printerType == -13) nPrinterLanguage = CDadosCarregados.PPLB;
            else if(CDadosCarregados.printerType == -14) nPrinterLanguage = CDadosCarregados.PPLC;
            else if (CDadosCarregados.printerType == -6) nPrinterLanguage = CDadosCarregados.DEFAULT_LANGUAGE;
            else if (CDadosCarregados.printerType == -7) nPrinterLanguage = CDadosCarregados.PPLD;
            else if(CDadosCarregados.printerType == -3 || CDadosCarregados.printerType == -15) nPrinterLanguage = CDadosCarregados.PPLC;
            else if(CDadosCarregados.printerType == -4 || CDadosCarregados.printerType == -16) nPrinterLanguage = CDadosCarregados.DEFAULT_LANGUAGE;
            else if(CDadosCarregados.printerType == -5 || CDadosCarregados.printerType == -17) nPrinterLanguage = CDadosCarregados.PPLC;
            else if(CDadosCarregados.printerType == -1) nPrinterLanguage = CDadosCarregados.DEFAULT_LANGUAGE;
            else if(CDadosCarregados.printerType == -20) nPrinterLanguage = CDadosCarregados.PPLC;
            else if(CDadosCarregados.printerType == -22) nPrinterLanguage = CDadosCarregados.DEFAULT_LANGUAGE;
            else if(CDadosCarregados.printerType == -23) nPrinterLanguage = CDadosCarregados.PPLC;
            else if(CDadosCarregados.printerType == -24) nPrinterLanguage = CDadosCarregados.DEFAULT_LANGUAGE;
            else if(CDadosCarregados.printerType == -25) nPrinterLanguage = CDadosCarregados.DEFAULT_LANGUAGE;
            else if(CDadosCarregados.printerType == -26) nPrinterLanguage = CDadosCarregados.DEFAULT_LANGUAGE;
            else if(CDadosCarregados.printerType == -27) nPrinterLanguage = CDadosCarregados.DEFAULT_LANGUAGE;
            else if(CDadosCarregados.printerType == -29) nPrinterLanguage = CDadosCarregados.DEFAULT_LANGUAGE;
            else if(CDadosCarregados.printerType == -31) nPrinterLanguage = CDadosCarregados.DEFAULT_LANGUAGE;
            else nPrinterLanguage = CDadosCarregados.DEFAULT_LANGUAGE;

            creating = (newPage || !rendering);

            if (nPrinterLanguage != CDadosCarregados.PPLA && nPrinterLanguage != CDadosCarregados.PPLB && nPrinterLanguage != CDadosCarregados.PPLC)
            {
                int otherLanguage = CDadosCarregados.PPLD;
            }

            // Each page goes to its own numbered file
            fileName = baseFileName;
            int dotIndex = fileName.lastIndexOf('.');
            fileName = CUtil.toFullPath(dotIndex < 0
                    ? fileName + "_" + CUtil.zeroPad(copies, 3)
                    : CUtil.left(fileName, dotIndex) + "_" + CUtil.zeroPad(copies, 3) + CUtil.substringFrom(fileName, dotIndex));

            if(CDadosCarregados.printerType == -6 && pageWidth > (72 * scaleFactor)) pageWidth = 72 * scaleFactor;

            int height = (int) (((pageHeight > 0.0 ? pageHeight : defaultPageHeight) - offsetY - bottomPad) * scaleFactor);

            try
            {
                Bitmap shiftedBitmap = pictureContext.bitmap;

                if(this.indentWidth > 0.0 || this.offsetY > 0.0 || this.bottomMargin > 0.0 || this.bottomPad > 0.0)
                {
                    Bitmap expandedBitmap = Bitmap.createBitmap((int) (pageWidth * scaleFactor), (int) (height + this.offsetY * scaleFactor + this.bottomPad * scaleFactor), Bitmap.Config.ARGB_8888);
                    expandedBitmap.eraseColor(Color.WHITE);
                    int[] pixels = new int[pictureContext.bitmap.getWidth() * pictureContext.bitmap.getHeight()];
                    pictureContext.bitmap.getPixels(pixels, 0, pictureContext.bitmap.getWidth(), 0, 0, pictureContext.bitmap.getWidth(), pictureContext.bitmap.getHeight());
                    expandedBitmap.setPixels(pixels, 0, pictureContext.bitmap.getWidth(), (int)(this.indentWidth * scaleFactor), (int)(this.offsetY * scaleFactor), pictureContext.bitmap.getWidth(), pictureContext.bitmap.getHeight());
                    shiftedBitmap = expandedBitmap;
                }

                // Rotate pages wider than high for printer type -23
                if(CDadosCarregados.printerType == -23 && pageWidth > 0.0 && pageHeight > 0.0 && pageWidth > pageHeight)
                {
                    String result;
                    try
                    {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);
                        shiftedBitmap = Bitmap.createBitmap(shiftedBitmap, 0, 0, shiftedBitmap.getWidth(), shiftedBitmap.getHeight(), matrix, true);
                        result = "";
                    }
                    catch(Exception err)
                    {
                        result = err.getMessage();
                    }
                    catch(OutOfMemoryError err)
                    {
                        result = err.getMessage();
                    }

                    if(!result.equals(""))
                    {
                        logError(862, "Error rotating image to landscape!\r\n" + result);
                        return false;
                    }
                }

                CUtil.saveBitmap(shiftedBitmap, nPrinterLanguage, creating, fileName, (CDadosCarregados.printerType == -29 || CDadosCarregados.printerType == -31));
            }
            catch(Exception err)
            {
                logError(696, "Error creating image from memory!\r\n" + err.getMessage());
                return false;
            }
            catch(OutOfMemoryError err)
            {
                logError(846, "Error creating image from memory!\r\nOut of memory!\r\n" + err.getMessage());
            }

            if(partialRender) pictureContext.canvas.drawColor(Color.WHITE);

            copies++;
        }

        return true;
    }

    String buildBarcodeCommand(
            String data,
            int type,
            int barcodeLeft,
            int barcodeTop,
            int barcodeWidth,
            int barcodeHeight,
            boolean notUsed,
            int moduleWidth,
            double barcodeRatio,
            int barcodeRotation,
            boolean displayText,
            int correctionLevel)
    {
        String command;
        String encodedData = data;

        if (CDadosCarregados.printerType == -4)
        {
            String rotation = "B";

            if(barcodeRotation == 90) rotation = "R";
            else if(barcodeRotation == 180) rotation = "I";
            else if(barcodeRotation != 270) rotation = "N";

            String barcodeCommand;

            //lock field origin command
            StringBuilder sharedPrefix = new StringBuilder();
            sharedPrefix.append("^FO");

            double adjustedLeft = (double)barcodeLeft;
            sharedPrefix.append(CUtil.intToString((int)(adjustedLeft * dotsPerUnit)));

            sharedPrefix.append(",");

            double adjustedTop = (double)barcodeTop;
            sharedPrefix.append(CUtil.intToString((int)(adjustedTop * dotsPerUnit)));

            if (barcodeRatio < 2.0) barcodeRatio = 2.0;
            else if (barcodeRatio > 3.0) barcodeRatio = 3.0;

            if (type == 1)      //Code128
            {
                StringBuilder barcodeSettings = new StringBuilder();
                barcodeSettings.append(CUtil.intToString(moduleWidth));
                barcodeSettings.append(",");
                barcodeSettings.append(CUtil.intToString((int)(barcodeRatio)));
                barcodeSettings.append(",");
                barcodeSettings.append(CUtil.intToString((int)(barcodeHeight * dotsPerUnit)));

                StringBuilder c128Command = new StringBuilder();
                c128Command.append("^BC");
                c128Command.append(rotation);
                c128Command.append(",");
                c128Command.append(CUtil.intToString((int)(barcodeHeight * dotsPerUnit)));
                c128Command.append(",N,N,");
                c128Command.append(displayText ? "Y" : "N");
                c128Command.append(",A");

                barcodeCommand = sharedPrefix + "^BY" + barcodeSettings + c128Command;
            }
            else if (type == 2) //Code39
            {
                encodedData = copyText(type, data);

                StringBuilder barcodeSettings = new StringBuilder();
                barcodeSettings.append(CUtil.intToString(moduleWidth));
                barcodeSettings.append(",");
                barcodeSettings.append(CUtil.intToString((int)(barcodeRatio)));
                barcodeSettings.append(",");
                barcodeSettings.append(CUtil.intToString((int)(barcodeHeight * dotsPerUnit)));

                StringBuilder c39Command = new StringBuilder();
                c39Command.append("^B3");
                c39Command.append(rotation);
                c39Command.append(",");
                c39Command.append(displayText ? "Y" : "N");
                c39Command.append(",");
                c39Command.append(CUtil.intToString((int)(barcodeHeight * dotsPerUnit)));
                c39Command.append(",N,N");

                barcodeCommand = sharedPrefix + "^BY" + barcodeSettings + c39Command;
            }
            else if (type == 3)         //Code93
            {
                encodedData = copyText(type, data);

                StringBuilder barcodeSettings = new StringBuilder();
                barcodeSettings.append(CUtil.intToString(moduleWidth));
                barcodeSettings.append(",");
                barcodeSettings.append(CUtil.intToString((int)(barcodeRatio)));
                barcodeSettings.append(",");
                barcodeSettings.append(CUtil.intToString((int)(barcodeHeight * dotsPerUnit)));

                StringBuilder c93Command = new StringBuilder();
                c93Command.append("^BA");
                c93Command.append(rotation);
                c93Command.append(",");
                c93Command.append(CUtil.intToString((int)(barcodeHeight * dotsPerUnit)));
                c93Command.append(",N,N,");
                c93Command.append(displayText ? "Y" : "N");

                barcodeCommand = sharedPrefix + "^BY" + barcodeSettings + c93Command;
            }
            else if (type == 4)     //i25
            {
                StringBuilder barcodeSettings = new StringBuilder();
                barcodeSettings.append(CUtil.intToString(moduleWidth));
                barcodeSettings.append(",");
                barcodeSettings.append(CUtil.intToString((int)(barcodeRatio)));
                barcodeSettings.append(",");
                barcodeSettings.append(CUtil.intToString((int)(barcodeHeight * dotsPerUnit)));

                StringBuilder b2Command = new StringBuilder();
                b2Command.append("^B2");
                b2Command.append(rotation);
                b2Command.append(",");
                b2Command.append(CUtil.intToString((int)(barcodeHeight * dotsPerUnit)));
                b2Command.append(",N,N,");
                b2Command.append(displayText ? "Y" : "N");

                barcodeCommand = sharedPrefix + "^BY" + barcodeSettings + b2Command;
            }
            else if (type == 5)     //Codabar
            {
                StringBuilder barcodeSettings = new StringBuilder();
                barcodeSettings.append(CUtil.intToString(moduleWidth));
                barcodeSettings.append(",");
                barcodeSettings.append(CUtil.intToString((int)(barcodeRatio)));
                barcodeSettings.append(",");
                barcodeSettings.append(CUtil.intToString((int)(barcodeHeight * dotsPerUnit)));

                StringBuilder cabCommand = new StringBuilder();
                cabCommand.append("^BK");
                cabCommand.append(rotation);
                cabCommand.append(",");
                cabCommand.append(displayText ? "Y" : "N");
                cabCommand.append(",");
                cabCommand.append(CUtil.intToString((int)(barcodeHeight * dotsPerUnit)));
                cabCommand.append(",N,N");

                barcodeCommand = sharedPrefix + "^BY" + barcodeSettings + cabCommand;
            }
            else if (type == 6)                                 //PDF417
            {
                int levelDocument;
                if (correctionLevel < 0)
                    levelDocument = 4;
                else if (correctionLevel > 8)
                    levelDocument = 8;
                else
                    levelDocument = correctionLevel;

                StringBuilder barcodeSettings = new StringBuilder();
                barcodeSettings.append(CUtil.intToString(moduleWidth));
                barcodeSettings.append(",");
                barcodeSettings.append(CUtil.intToString((int)(barcodeRatio)));
                barcodeSettings.append(",");
                barcodeSettings.append(CUtil.intToString((int)(barcodeHeight * dotsPerUnit)));

                StringBuilder b7Command = new StringBuilder();
                b7Command.append("^B7");
                b7Command.append(rotation);
                b7Command.append(",,");
                b7Command.append(CUtil.intToString(levelDocument));
                b7Command.append(",,,");

                barcodeCommand = sharedPrefix + "^BY" + barcodeSettings + b7Command;
            }
            else if (type == 7)                 //Data Matrix
            {
                StringBuilder barcodeSettings = new StringBuilder();
                barcodeSettings.append(CUtil.intToString(moduleWidth));
                barcodeSettings.append(",");
                barcodeSettings.append(CUtil.intToString((int)(barcodeRatio)));
                barcodeSettings.append(",");
                barcodeSettings.append(CUtil.intToString((int)(barcodeHeight * dotsPerUnit)));

                StringBuilder bXCommand = new StringBuilder();
                bXCommand.append("^BX");
                bXCommand.append(rotation);
                bXCommand.append(",");
                bXCommand.append(CUtil.intToString(moduleWidth));
                bXCommand.append(",200,,,,");

                barcodeCommand = sharedPrefix + "^BY" + barcodeSettings + bXCommand;
            }
            else if (type == 8)           //QR Code
            {
                String errorCorrectionVerbose = "M";
                if (correctionLevel == 0)
                    errorCorrectionVerbose = "L";
                else if (correctionLevel == 2)
                    errorCorrectionVerbose = "Q";
                else if (correctionLevel == 3)
                    errorCorrectionVerbose = "H";

                barcodeCommand = sharedPrefix + "^BQ,2," + CUtil.intToString(moduleWidth);
                encodedData = errorCorrectionVerbose + "A," + data;
            }
            else if (type == 9)                 //EAN13
            {
                encodedData = copyText(type, data);

                StringBuilder barcodeSettings = new StringBuilder();
                barcodeSettings.append(CUtil.intToString(moduleWidth));
                barcodeSettings.append(",");
                barcodeSettings.append(CUtil.intToString((int)(barcodeRatio)));
                barcodeSettings.append(",");
                barcodeSettings.append(CUtil.intToString((int)(barcodeHeight * dotsPerUnit)));

                StringBuilder eanCommand = new StringBuilder();
                eanCommand.append("^BE");
                eanCommand.append(rotation);
                eanCommand.append(",");
                eanCommand.append(CUtil.intToString((int)(barcodeHeight * dotsPerUnit)));
                eanCommand.append(",N,N");

                barcodeCommand = sharedPrefix + "^BY" + barcodeSettings + eanCommand;
            }
            else
            {
                return "";
            }

            command = barcodeCommand + "^FD" + encodedData + "^FS";
        }

        else
        {
            if(type == 1 || type == 2 || type == 3 || type == 4 || type == 5 || type == 9)
            {
                String symbology;
                if(type == 1) symbology = "128";                                    // c128
                else if(type == 2) symbology = displayText ? "F39C" : "F39";        // c39
                else if(type == 3) symbology = "93";                                // c93
                else if(type == 4) symbology = "I2OF5";                             // i25
                else if(type == 5)                                                  // Codabar
                {
                    symbology = displayText ? "CODABAR16" : "CODABAR";
                    if(!data.startsWith("A") && !data.startsWith("B") && !data.startsWith("C") && !data.startsWith("D"))
                        encodedData = "A" + data;
                    if(!encodedData.endsWith("A") && !encodedData.endsWith("B") && !encodedData.endsWith("C") && !encodedData.endsWith("D"))
                        encodedData += "B";
                }
                else symbology = (type == 9) ? "EAN13" : "128";                     // EAN13

                String ratio;
                if(barcodeRatio == 1.5) ratio = "0";
                else if(barcodeRatio == 2.0) ratio = "1";
                else if(barcodeRatio == 2.5) ratio = "2";
                else if(barcodeRatio == 3.0) ratio = "3";
                else if(barcodeRatio == 3.5) ratio = "4";
                else if(barcodeRatio >= 2.0 && barcodeRatio <= 3.0) ratio = CUtil.intToString((int)(barcodeRatio * 10));
                else ratio = "3";

                StringBuilder barCodeCommand = new StringBuilder();
                barCodeCommand.append("B ");
                barCodeCommand.append(symbology);
                barCodeCommand.append(" ");
                barCodeCommand.append(CUtil.intToString(moduleWidth));
                barCodeCommand.append(" ");
                barCodeCommand.append(ratio);
                barCodeCommand.append(" ");

                double adjustedBarcodeHeight = (double)barcodeHeight;
                barCodeCommand.append(CUtil.intToString((int)(adjustedBarcodeHeight * dotsPerUnit)));
                barCodeCommand.append(" ");

                double adjustedBarcodeLeft = (double)barcodeLeft;
                barCodeCommand.append(CUtil.intToString((int)(adjustedBarcodeLeft * dotsPerUnit)));
                barCodeCommand.append(" ");

                double adjustedBarcodeTop = (double)barcodeTop;
                barCodeCommand.append(CUtil.intToString((int)(adjustedBarcodeTop * dotsPerUnit)));
                barCodeCommand.append(" ");
                barCodeCommand.append(encodedData);

                command = barCodeCommand.toString();

                if(barcodeRotation == 90 || barcodeRotation == 270)
                {
                    command = "V" + command;		// V prints vertically
                }
            }
            else if(type == 6)                                                                  // PDF417
            {
                int levelDocument;

                String text = "";

                text += "B PDF-417 ";
                double adjustedBarcodeLeft = (double)barcodeLeft;
                text += CUtil.intToString((int)(adjustedBarcodeLeft * dotsPerUnit)) + " "; // a
                double adjustedBarcodeTop = (double)barcodeTop;
                text += CUtil.intToString((int)(adjustedBarcodeTop * dotsPerUnit)) + " ";  // b
                text += CUtil.intToString(moduleWidth) + " ";                  // c
                text += CUtil.intToString(moduleWidth) + " ";                  // d
                text += "3" + " ";                                             // e

                if(correctionLevel < 0) levelDocument = 4;
                else if(correctionLevel > 8) levelDocument = 8;
                else levelDocument = correctionLevel;
                text += CUtil.intToString(levelDocument) + " ";                // f
                text += carriageReturn + barcodeText + data + carriageReturn + barcodeText + "ENDPDF";

                if(barcodeRotation == 90 || barcodeRotation == 270)
                {
                    text = "V" + text;		// V prints vertically
                }

                command = text;

            }
            else if(type == 8)                                                                  // QRCode
            {
                String correctionlevel = "M";
                if(correctionLevel == 0) correctionlevel = "L";
                else if(correctionLevel == 2) correctionlevel = "Q";
                else if(correctionLevel == 3) correctionlevel = "H";

                String text = "";
                text += "B QR ";

                double adjustedBarcodeLeft = (double)barcodeLeft;
                text += CUtil.intToString((int)(adjustedBarcodeLeft * dotsPerUnit)) + " ";   // a
                double adjustedBarcodeTop = (double)barcodeTop;
                text += CUtil.intToString((int)(adjustedBarcodeTop * dotsPerUnit)) + " ";    // b
                text += "2" + " ";                                              // X
                text += CUtil.intToString(moduleWidth) + " ";                   // Y
                text += carriageReturn + barcodeText + correctionlevel + "A," + data + carriageReturn + barcodeText + "ENDQR";

                if(barcodeRotation == 90 || barcodeRotation == 270)
                {
                    text = "V" + text;		// V prints vertically
                }

                command = text;
            }
            else
            {
                command = "";
            }

            if (!command.equals(""))
                command += carriageReturn + barcodeText;

        }

        return command;
    }
}
