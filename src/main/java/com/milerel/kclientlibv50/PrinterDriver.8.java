package com.milerel.kclientlibv50;
import android.bluetooth.BluetoothSocket;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Builds printer jobs as raw bytes in byteBuffer and sends each page with sendPrintJob. The
 * per-field arrays are parallel and are indexed by slot number.
 */
public class PrinterDriver {
    PdfDocument.Page page;
    CMyFormDlg dialog = null;
    DeviceLink printer = null;
    PdfDocument pdfDocument = null;
    boolean active;
    String basePath;
    /**
     * Length shared by all eight per-slot arrays. growFieldArrays replaces them together so they
     * always stay the same length.
     */
    int slotCount;
    String printerName;
    String printerAddress;
    String carriageReturn;
    String barcodeText;
    String cmdTerminator;
    String lineDelimiter;
    String baseFileName;
    int pageColumns;
    int copies;
    /**
     * Copies still to print. Each print method decrements it and calls itself again while it stays
     * above zero.
     */
    int copies2;
    String fontFile;
    String fontStyle;
    String fontName;
    double fontSize;
    double dotsPerUnit;
    double pageHeight;
    double columnOffset;
    double pageWidth;
    double horizontalOffset;
    double scaleFactor;
    boolean dryRunMode;
    double lineHeight;
    int[] segmentHeights;
    String[] fieldIds;
    int[] segmentIds;
    String[] fieldValues;
    double[] fieldWidths;
    boolean[] fieldBoldFlags;
    boolean[] sectionVisible;
    FieldDef[] fields;
    int charBufferLen;
    int charBufferSize;
    char[] pendingLine;
    int statusCode;
    /**
     * This is the write position and fill count of byteBuffer, not its size. Each page starts by
     * resetting it to 0.
     */
    int bufferCapacity2;
    byte[] byteBuffer;
    Socket socket;
    BluetoothSocket bluetoothSocket;
    OutputStream socketOutput;
    InputStream socketInput;
    OutputStream fileOutput;

    boolean printPCLImage(String additionalFlag) {
        new File(CUtil.folderPath(this.basePath, false) + "KPrinter_Temp").mkdirs();
        this.baseFileName = CUtil.convertPath(CUtil.folderPath(this.basePath, false) + "KPrinter_Temp\\KPrinter_PCL.PCX");
        this.pageColumns = 1;
        // renderPage writes numbered images next to baseFileName. They are read back with a
        // three-digit suffix starting at 001.
        if(!renderPage(additionalFlag, false, true, true, CUtil.dpiToUnits(150.0), false, "")) {
            return false;
        }
        if(this.dryRunMode) {
            return true;
        }
        String esc = String.valueOf('\u001b');
        // Runs only if renderPage raised pageColumns above the 1 set earlier. Each page is a
        // separate job with its own buffer.
        for(int pageIndex = 1; pageIndex < this.pageColumns; pageIndex++) {
            this.bufferCapacity2 = 0;
            String sImage = CUtil.convertPath(CUtil.folderPath(this.basePath, false) + "KPrinter_Temp\\KPrinter_PCL_" + CUtil.padLeftZeros(pageIndex, 3) + ".PCX");
            long fileSize = CUtil.fileSize(sImage);
            FileInputStream inputStream;
            try {
                inputStream = new FileInputStream(sImage);
            } catch(Exception e) {
                logError(813, "Error opening image file for printing!");
                return false;
            }
            byte[] buffer128 = new byte[128];
            int bytesRead;
            try {
                bytesRead = inputStream.read(buffer128, 0, 128);
            } catch(Exception e) {
                logError(814, "Error reading image file header for printing!\r\n" + e.getMessage());
                return false;
            }
            if(bytesRead != 128) {
                logError(817, "Error reading image file header for printing!");
                return false;
            }
            // PCX header: width, height and bytes per scanline
            int plane = CUtil.unsignedByte(buffer128[9]) * 256 + CUtil.unsignedByte(buffer128[8]) + 1;
            int row = CUtil.unsignedByte(buffer128[11]) * 256 + CUtil.unsignedByte(buffer128[10]) + 1;
            int numcol = CUtil.unsignedByte(buffer128[67]) * 256 + CUtil.unsignedByte(buffer128[66]);
            // PCL job prologue. Esc E resets the printer, the following commands zero orientation,
            // offsets and margins, and the cursor goes to the page origin before raster setup.
            writeString2(esc + "E");
            writeString2(esc + "&l0O");
            writeString2(esc + "&l0U");
            writeString2(esc + "&l0Z");
            writeString2(esc + "&a0L");
            writeString2(esc + "&a0M");
            writeString2(esc + "&l0E");
            writeString2(esc + "&a0H");
            writeString2(esc + "&a0V");
            writeString2(esc + "*r0F");
            // Raster resolution must stay at 150 dpi to match the CUtil.dpiToUnits(150.0) the page
            // was rendered at. Otherwise the printed size changes.
            writeString2(esc + "*t150R");
            // Raster height and width are taken from the PCX header. Esc*r1A then starts raster
            // graphics at the cursor.
            writeString2(esc + "*r" + CUtil.LongToString(row) + "T");
            writeString2(esc + "*r" + CUtil.LongToString(plane) + "S");
            writeString2(esc + "*r1A");
            writeString2(esc + "*r1U");
            // Sized for one two-byte (count, value) pair per scanline byte.
            byte[] pixelBuffer = new byte[numcol * 2];
            byte[] b = new byte[1];
            try {
                bytesRead = inputStream.read(b, 0, 1);
            } catch(Exception e) {
                logError(815, "Error reading image file for printing!\r\n" + e.getMessage());
                return false;
            }
            if(bytesRead != 1) {
                logError(818, "Error reading image file for printing!");
                return false;
            }
            // This counts file bytes consumed. It starts at 128 because the header has already
            // been read. b always holds the next unprocessed byte, read one ahead, so the 1-byte
            // read above must happen before this loop.
            int pixelsConsumed = 128;
            while(pixelsConsumed < fileSize) {
                int chunkLen = 0;
                int outputLength = 0;
                int pixelsOut = 0;
                int trimmedLen = 0;
                while(chunkLen < numcol && pixelsConsumed < fileSize) {
                    byte byteVal = b[0];
                    // A byte with both top bits set is a PCX run marker. Any other byte is a
                    // single literal scanline byte.
                    if((CUtil.unsignedByte(byteVal) & 0xc0) != 0 && (CUtil.unsignedByte(byteVal) & 0xc0) == 192) {
                        if((CUtil.unsignedByte(byteVal) & 0xc0) == 192) {
                            // run-length byte: the low 6 bits hold the repeat count
                            byte runCount = CUtil.toByte((char) (CUtil.unsignedByte(byteVal) & 0x3f));
                            // chunkLen counts scanline bytes, so a run advances it by its full
                            // repeat count.
                            chunkLen += CUtil.unsignedByte(runCount);
                            pixelsConsumed++;
                            try {
                                inputStream.read(b, 0, 1);
                            } catch(Exception e) {
                            }
                            // Pixel bytes are bit-inverted before output. Literal bytes are
                            // inverted too, so both paths keep the same polarity.
                            byte pixelVal = CUtil.toByte((char) ~CUtil.unsignedByte(b[0]));
                            pixelsConsumed++;
                            try {
                                inputStream.read(b, 0, 1);
                            } catch(Exception e) {
                            }
                            // trimmedLen counts pixels so far in this row. plane is the image
                            // width, and anything past it is scanline padding to drop.
                            trimmedLen += CUtil.unsignedByte(runCount) * 8;
                            int excessBytes;
                            if(trimmedLen > plane) {
                                // This is the number of whole or partial bytes in the run that lie
                                // past the width. Example: plane 100 and a 14-byte run give
                                // trimmedLen 112, so excess is ceil(12/8) = 2.
                                excessBytes = (int) Math.ceil((double) (trimmedLen - plane) / 8.0);
                            } else {
                                excessBytes = 0;
                            }
                            // Output uses (count - 1, value) pairs, the PCL mode-1 run form.
                            // Continuing the example, the pair (11, v) emits 12 bytes, which is 96
                            // pixels.
                            if(excessBytes < CUtil.unsignedByte(runCount)) {
                                pixelBuffer[pixelsOut] = CUtil.toByte((char) (CUtil.unsignedByte(runCount) - 1 - excessBytes));
                                pixelsOut++;
                                pixelBuffer[pixelsOut] = pixelVal;
                                pixelsOut++;
                                outputLength += 2;
                            }
                            // The byte that straddles the width goes out as its own single pair
                            // with the overhanging bits cleared. In the example, 12 % 8 = 4 and
                            // mask 240 keeps the remaining 4 pixels, giving 100 in total.
                            if(trimmedLen > plane) {
                                pixelBuffer[pixelsOut] = 0;
                                int maskIndex = pixelsOut + 1;
                                pixelBuffer[maskIndex] = pixelVal;
                                // Each mask keeps the leftmost 8 - excessBits pixels. For example,
                                // 3 excess bits use mask 248.
                                int excessBits = (trimmedLen - plane) % 8;
                                if(excessBits == 1) {
                                    pixelBuffer[maskIndex] = CUtil.toByte((char) (CUtil.unsignedByte(pixelBuffer[maskIndex]) & 254));
                                } else if(excessBits == 2) {
                                    pixelBuffer[maskIndex] = CUtil.toByte((char) (CUtil.unsignedByte(pixelBuffer[maskIndex]) & 252));
                                } else if(excessBits == 3) {
                                    pixelBuffer[maskIndex] = CUtil.toByte((char) (CUtil.unsignedByte(pixelBuffer[maskIndex]) & 248));
                                } else if(excessBits == 4) {
                                    pixelBuffer[maskIndex] = CUtil.toByte((char) (CUtil.unsignedByte(pixelBuffer[maskIndex]) & 240));
                                } else if(excessBits == 5) {
                                    pixelBuffer[maskIndex] = CUtil.toByte((char) (CUtil.unsignedByte(pixelBuffer[maskIndex]) & 224));
                                } else if(excessBits == 6) {
                                    pixelBuffer[maskIndex] = CUtil.toByte((char) (CUtil.unsignedByte(pixelBuffer[maskIndex]) & 192));
                                } else {
                                    if(excessBits != 7) {
                                        continue;
                                    }
                                    pixelBuffer[maskIndex] = CUtil.toByte((char) (CUtil.unsignedByte(pixelBuffer[maskIndex]) & 128));
                                }
                                pixelsOut += 2;
                                outputLength += 2;
                            }
                        }
                    } else {
                        // A literal byte is sent as the pair (0, value), which means one
                        // occurrence.
                        byte pixelVal = CUtil.toByte((char) ~CUtil.unsignedByte(byteVal));
                        pixelBuffer[pixelsOut] = 0;
                        int maskIndex = pixelsOut + 1;
                        pixelBuffer[maskIndex] = pixelVal;
                        pixelsConsumed++;
                        try {
                            inputStream.read(b, 0, 1);
                        } catch(Exception e) {
                        }
                        chunkLen++;
                        trimmedLen += 8;
                        // Only the byte that crosses the width is masked. Here the excess is at
                        // most 8 because trimmedLen grows by 8 per byte.
                        if(trimmedLen > plane) {
                            int excessBits = trimmedLen - plane;
                            if(excessBits == 1) {
                                pixelBuffer[maskIndex] = CUtil.toByte((char) (CUtil.unsignedByte(pixelBuffer[maskIndex]) & 254));
                            } else if(excessBits == 2) {
                                pixelBuffer[maskIndex] = CUtil.toByte((char) (CUtil.unsignedByte(pixelBuffer[maskIndex]) & 252));
                            } else if(excessBits == 3) {
                                pixelBuffer[maskIndex] = CUtil.toByte((char) (CUtil.unsignedByte(pixelBuffer[maskIndex]) & 248));
                            } else if(excessBits == 4) {
                                pixelBuffer[maskIndex] = CUtil.toByte((char) (CUtil.unsignedByte(pixelBuffer[maskIndex]) & 240));
                            } else if(excessBits == 5) {
                                pixelBuffer[maskIndex] = CUtil.toByte((char) (CUtil.unsignedByte(pixelBuffer[maskIndex]) & 224));
                            } else if(excessBits == 6) {
                                pixelBuffer[maskIndex] = CUtil.toByte((char) (CUtil.unsignedByte(pixelBuffer[maskIndex]) & 192));
                            } else {
                                if(excessBits != 7) {
                                    continue;
                                }
                                pixelBuffer[maskIndex] = CUtil.toByte((char) (CUtil.unsignedByte(pixelBuffer[maskIndex]) & 128));
                            }
                        }
                        pixelsOut += 2;
                        outputLength += 2;
                    }
                }
                // A row whose first pair is (49, 0) is sent as a one-row skip instead of raster
                // data.
                if(pixelBuffer[0] == 49 && pixelBuffer[1] == 0) {
                    writeString2(esc + "*b1Y");
                } else {
                    writeString2(esc + "*b1m" + CUtil.LongToString(outputLength) + "W");
                    for(int k = 0; k < outputLength; k++) {
                        writeByte(pixelBuffer[k]);
                    }
                }
            }
            try {
                inputStream.close();
            } catch(Exception e) {
            }
            // End raster graphics and reset the printer, so the next page or job starts clean.
            writeString2(esc + "*rC");
            writeString2(esc + "E");
            // Zero byte after the last byte of the job. It is not counted in bufferCapacity2.
            this.byteBuffer[this.bufferCapacity2] = 0;
            if(!sendPrintJob(512, CDadosCarregados.printerTimeout)) {
                return false;
            }
        }
        // Pre-decrement means a copies2 of 1 or less prints once. Each further copy re-renders
        // every page.
        if(--this.copies2 > 0) {
            return printPCLImage(additionalFlag);
        }
        return true;
    }

    int growFieldArrays(int count) {
        // Negative counts return 0 without touching the arrays. Counts above 99 are clamped to 99.
        if(count < 0) {
            return 0;
        }
        if(count > 99) {
            count = 99;
        }
        // If the arrays already have room for index count, nothing is reallocated.
        if(count < this.slotCount) {
            return count;
        }

        // The new size is count + 1 so that index count itself is valid.
        int newSize = count + 1;
        FieldDef[] pFields = new FieldDef[newSize];
        int[] idArray = new int[newSize];
        double[] widthArray = new double[newSize];
        boolean[] flagArray = new boolean[newSize];
        String[] valueArray = new String[newSize];
        int[] lengthArray = new int[newSize];
        boolean[] enabledArray = new boolean[newSize];
        String[] nameArray = new String[newSize];

        int i = 0;
        while(i < this.slotCount) {
            // Existing entries are copied into new FieldDef objects field by field. Their member
            // values are carried over, not rebuilt.
            pFields[i] = new FieldDef();
            pFields[i].kind = this.fields[i].kind;
            pFields[i].label = this.fields[i].label;
            pFields[i].format = this.fields[i].format;
            pFields[i].data = this.fields[i].data;
            pFields[i].extra = this.fields[i].extra;
            pFields[i].flags = this.fields[i].flags;
            idArray[i] = this.segmentIds[i];
            widthArray[i] = this.fieldWidths[i];
            flagArray[i] = this.fieldBoldFlags[i];
            valueArray[i] = this.fieldValues[i];
            lengthArray[i] = this.segmentHeights[i];
            enabledArray[i] = this.sectionVisible[i];
            nameArray[i] = this.fieldIds[i];
            ++i;
        }
        int j = this.slotCount;
        while(j < newSize) {
            pFields[j] = new FieldDef();
            pFields[j].data = null;
            // New slots start empty, with -1 for ids and heights, "" for strings and false for
            // flags.
            idArray[j] = -1;
            widthArray[j] = 0.0;
            flagArray[j] = false;
            valueArray[j] = "";
            lengthArray[j] = -1;
            enabledArray[j] = false;
            nameArray[j] = "";
            ++j;
        }

        this.fields = pFields;
        this.segmentIds = idArray;
        this.fieldWidths = widthArray;
        this.fieldBoldFlags = flagArray;
        this.fieldValues = valueArray;
        this.segmentHeights = lengthArray;
        this.sectionVisible = enabledArray;
        this.fieldIds = nameArray;
        this.slotCount = newSize;
        System.gc();
        return count;
    }

    void writeByte(byte val) {
        // ensureBufferCapacity must run before the store, because bufferCapacity2 may already be
        // at the end of the array.
        ensureBufferCapacity(1);
        this.byteBuffer[this.bufferCapacity2] = val;
        this.bufferCapacity2 ++;
    }

    boolean printZebraBarcode(String variableData) {
        new File(CUtil.folderPath(this.basePath, false) + "KPrinter_Temp").mkdirs();
        this.baseFileName = CUtil.convertPath(CUtil.folderPath(this.basePath, false) + "KPrinter_Temp\\KPrinter_ZEBRA.PCX");
        this.pageColumns = 1;
        if(!renderPage(variableData, false, true, true, 8.0, false, "")) {
            return false;
        }
        if(this.dryRunMode) {
            return true;
        }
        int pageIndex = 1;
        while(pageIndex < this.pageColumns) {
            this.bufferCapacity2 = 0;
            String imagePath = CUtil.convertPath(CUtil.folderPath(this.basePath, false) + "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.padLeftZeros(pageIndex, 3) + ".PCX");
            // The declared size must equal the number of PCX bytes appended right after this
            // header. The file is then read straight into byteBuffer.
            writeString2("DOWNLOAD F,\"KalipsoT.PCX\"," + CUtil.LongToString(CUtil.fileSize(imagePath)) + ",");
            this.byteBuffer[this.bufferCapacity2] = 0;
            InputStream inputStream;
            try {
                inputStream = new FileInputStream(imagePath);
            } catch(Exception e1) {
                logError(259, "Error opening image file for printing!\r\n" + e1.getMessage());
                return false;
            }
            do {
                // Reserve 8192 bytes so the read can write directly into byteBuffer at the current
                // position. Only bytesRead is added to the length.
                ensureBufferCapacity(8192);
                int bytesRead;
                try {
                    bytesRead = inputStream.read(this.byteBuffer, this.bufferCapacity2, 8192);
                } catch(Exception e2) {
                    logError(260, "Error reading image file for printing!");
                    try {
                        inputStream.close();
                    } catch(Exception e) {
                    }
                    return false;
                }
                if(bytesRead <= 0) {
                    try {
                        inputStream.close();
                    } catch(Exception e2) {
                    }
                    // The page size is sent in mm, rounded to whole numbers. GAP 0,0 is sent only
                    // when columnOffset is 0.
                    writeString2("SIZE " + CUtil.DoubleToString(this.pageWidth, 12, 0) + " mm," + CUtil.DoubleToString(this.pageHeight, 12, 0) + " mm" + this.cmdTerminator);
                    if(this.columnOffset == 0.0) {
                        writeString2("GAP 0,0" + this.cmdTerminator);
                    }
                    writeString2("CLS" + this.cmdTerminator);
                    writeString2("PUTPCX 0,0,\"KalipsoT.PCX\"" + this.cmdTerminator);
                    writeString2("PRINT 1,1" + this.cmdTerminator);
                    if (!sendPrintJob(512, CDadosCarregados.printerTimeout)) {
                        return false;
                    }
                    ++pageIndex;
                    break;
                }
                this.bufferCapacity2 += bytesRead;
            } while(true);
        }
        if(--this.copies2 > 0) {
            return printZebraBarcode(variableData);
        }
        return true;
    }

    void ensureCharCapacity(int i) {
        // Keeps 10 characters of headroom beyond the request. The size doubles until it fits; for
        // example, length 60 plus 5 with size 64 grows to 128. charBufferSize must be positive,
        // since doubling 0 never grows.
        if(this.charBufferLen + i + 10 <= this.charBufferSize) {
            return;
        } else {
            do {
                this.charBufferSize *= 2;
            } while(this.charBufferLen + i + 10 > this.charBufferSize);

            char[] grownBuffer = new char[this.charBufferSize];
            // Only the first charBufferLen characters are carried over to the new buffer.
            System.arraycopy(this.pendingLine, 0, grownBuffer, 0, this.charBufferLen);
            this.pendingLine = grownBuffer;
            return;
        }
    }

    void writeChar(char param1) {
        ensureBufferCapacity(1);
        // Only one byte is stored per char, as produced by CUtil.toByte.
        this.byteBuffer[this.bufferCapacity2] = CUtil.toByte(param1);
        ++this.bufferCapacity2;
    }

    boolean parseCommand(String variableData) {
        new File(CUtil.folderPath(this.basePath, false) + "KPrinter_Temp").mkdirs();
        // This model list must match the one in the send loop below. Listed models get PCX images
        // and every other model gets BMP.
        switch(CDadosCarregados.printerModel) {

            case -17:
            case -15:
            case -5:
            case -3:
                this.baseFileName  = CUtil.convertPath(CUtil.folderPath(this.basePath, false) + "KPrinter_Temp\\KPrinter_ZEBRA.PCX");
                break;
            default:
                this.baseFileName  = CUtil.convertPath(CUtil.folderPath(this.basePath, false) + "KPrinter_Temp\\KPrinter_ZEBRA.BMP");
        }

        this.pageColumns = 1;
        if(!renderPage(variableData, false, true, true, 8.0, false, "")) {
            return false;
        }
        if(this.dryRunMode) {
            return true;
        }
        int pageIndex = 1;
        while(pageIndex < this.pageColumns) {
            this.bufferCapacity2 = 0;
            String sImage;
            switch(CDadosCarregados.printerModel) {
                case -17:
                case -15:
                case -5:
                case -3:
                    sImage = CUtil.convertPath(CUtil.folderPath(this.basePath, false) + "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.padLeftZeros(pageIndex, 3) + ".PCX");
                    switch(CDadosCarregados.printerModel) {
                        case -15:
                        case -3:
                            // Page header with offset and height converted to dots through
                            // scaleFactor.
                            writeString2("! " + CUtil.DoubleToString(this.horizontalOffset * this.scaleFactor, 12, 0) + " 200 200 " + CUtil.DoubleToString(this.pageHeight * this.scaleFactor, 12, 0) + " 1" + this.carriageReturn + this.barcodeText);
                            writeString2("PCX 0 0" + this.carriageReturn + this.barcodeText);
                            break;
                        default:
                            writeString2(this.barcodeText + "N" + this.barcodeText);
                            writeString2("GK" + "\"MIS_TEMP\"" + this.barcodeText);
                            writeString2("GK" + "\"MIS_TEMP\"" + this.barcodeText);
                            // GM declares the byte count of the stored image, so it must match the
                            // file bytes appended next.
                            writeString2("GM" + "\"MIS_TEMP\"" + CUtil.LongToString(CUtil.fileSize(sImage)) + this.barcodeText);
                            break;
                    }

                    // Zero byte after the text header. It is not counted, and the image bytes
                    // overwrite it.
                    this.byteBuffer[this.bufferCapacity2] = 0;
                    InputStream inputStream;
                    try {
                        inputStream = new FileInputStream(sImage);
                    } catch(Exception e1) {
                        logError(259, "Error opening image file for printing!" + e1.getMessage());
                        return false;
                    }
                    do {
                        ensureBufferCapacity(8192);
                        int bytesRead;
                        try {
                            bytesRead = inputStream.read(this.byteBuffer, this.bufferCapacity2, 8192);
                        } catch(Exception e) {
                            logError(811, "Error reading image file for printing!");
                            try {
                                inputStream.close();
                            } catch(Exception e2) {
                            }
                            return false;
                        }
                        if(bytesRead <= 0) {
                            try {
                                inputStream.close();
                            } catch(Exception e) {
                            }
                            switch(CDadosCarregados.printerModel) {
                                case -15:
                                case -3:
                                    writeString2("PRINT" + this.carriageReturn + this.barcodeText);
                                    break;
                                default:
                                    writeString2("q" + CUtil.DoubleToString(this.pageWidth * this.scaleFactor, 12, 0) + this.barcodeText);
                                    writeString2("Q1,0" + this.barcodeText);
                                    writeString2("R0,0" + this.barcodeText);
                                    writeString2("GG0,0,\"MIS_TEMP\"" + this.barcodeText);
                                    writeString2("P1" + this.barcodeText);
                                    writeString2("GK" + "\"MIS_TEMP\"" + this.barcodeText);
                                    writeString2("GK" + "\"MIS_TEMP\"" + this.barcodeText);
                                    break;
                            }
                            break;
                        }
                        this.bufferCapacity2 += bytesRead;
                    } while(true);
                    break;
                default:
                    sImage = CUtil.convertPath(CUtil.folderPath(this.basePath, false) + "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.padLeftZeros(pageIndex, 3) + ".BMP");
                    // ZPL label: ^XA opens the format, ^MUD sets units to dots, and ^LL sets the
                    // label length to pageHeight times scaleFactor. The bitmap goes between ^XA
                    // and ^XZ.
                    writeString2("^XA" + "^MNN" + "^MUD^PON" + "^LL" + CUtil.DoubleToString(this.pageHeight * this.scaleFactor, 12, 0));
                    if(!writeBitmap(sImage)) {
                        return false;
                    }
                    writeString2("^XZ");
                    break;
            }
            if(!sendPrintJob(512, CDadosCarregados.printerTimeout)) {
                return false;
            }
            ++pageIndex;
        }
        if(--this.copies2 > 0) {
            return parseCommand(variableData);
        }
        return true;
    }

    String fitTextToWidth(String text, double maxWidth) {
        double charWidth;
        // Character width in page units. For size 0 a fixed dot width per font letter is divided
        // by dotsPerUnit. Otherwise fontSize is converted to dots, spacing dots are added, and the
        // result is converted back. Example: font A, size 0, 8 dots per unit gives 0.75.
        if(this.fontName.equalsIgnoreCase("A")) {
            if(this.fontSize == 0) {
                charWidth = 6.0 / ((float) this.dotsPerUnit);
            } else {
                charWidth = this.fontSize * ((double) this.dotsPerUnit);
                charWidth = (charWidth + 1.0) / ((double) ((float) this.dotsPerUnit));
            }
        } else if(this.fontName.equalsIgnoreCase("B")) {
            if(this.fontSize == 0) {
                charWidth = 9.0 / ((float) this.dotsPerUnit);
            } else {
                charWidth = ((this.fontSize * this.dotsPerUnit) + 2.0) / ((double) ((float) this.dotsPerUnit));
            }
        } else if(this.fontName.equalsIgnoreCase("C")) {
            if(this.fontSize == 0) {
                charWidth = 12.0 / ((double) ((float) this.dotsPerUnit));
            } else {
                charWidth = ((this.fontSize * this.dotsPerUnit) + 2.0) / ((double) ((float) this.dotsPerUnit));
            }
        } else if(this.fontName.equalsIgnoreCase("D")) {
            if(this.fontSize == 0) {
                charWidth = 12.0 / ((double) ((float) this.dotsPerUnit));
            } else {
                charWidth = ((this.fontSize * this.dotsPerUnit) + 2.0) / ((double) ((float) this.dotsPerUnit));
            }
        } else if(this.fontName.equalsIgnoreCase("E")) {
            if(this.fontSize == 0) {
                charWidth = 20.0 / ((float) this.dotsPerUnit);
            } else {
                charWidth = ((this.fontSize * this.dotsPerUnit) + 5.0) / ((double) ((float) this.dotsPerUnit));
            }
        } else if(this.fontName.equalsIgnoreCase("F")) {
            if(this.fontSize == 0) {
                charWidth = 16.0 / ((float) this.dotsPerUnit);
            } else {
                charWidth = ((this.fontSize * this.dotsPerUnit) + 3.0) / ((double) ((float) this.dotsPerUnit));
            }
        } else if(this.fontName.equalsIgnoreCase("G")) {
            if(this.fontSize == 0) {
                charWidth = 48.0 / ((float) this.dotsPerUnit);
            } else {
                charWidth = ((this.fontSize * this.dotsPerUnit) + 8.0) / ((double) ((float) this.dotsPerUnit));
            }
        } else if(this.fontName.equalsIgnoreCase("H")) {
            if(this.fontSize == 0) {
                charWidth = 19.0 / ((float) this.dotsPerUnit);
            } else {
                charWidth = ((this.fontSize * this.dotsPerUnit) + 6.0) / ((double) ((float) this.dotsPerUnit));
            }
        } else {
            // An unknown font name counts one page unit per character.
            charWidth = 1.0;
        }

        // One character of margin is subtracted. Example: maxWidth 30 with width 0.75 allows
        // floor(40) - 1 = 39 characters.
        int maxChars = (int) Math.floor(maxWidth / charWidth) - 1;
        if(text.length() > maxChars) {
            return CUtil.leftChars(text, maxChars);
        }
        return text;

    }

    void writeString2(String s) {
        byte[] tmp = CUtil.stringToBytes(s);
        writeBytes(tmp, tmp.length);
    }
}
