package com.milerel.kclientlibv50;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;

import android_serialport_api.SerialPort;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

public class PrinterDriver {

    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    CMyFormDlg dialog = null;
    DeviceLink printer = null;
    PdfDocument pdfDocument = null;
    String output = "";
    boolean rendering;
    boolean compactMode;
    String basePath;
    boolean aborted;
    BmpFileReader session;
    String baseDir;
    int slotCount;
    String[] lineBuffer2;
    String[] defaultRegisters;
    String tipValue;
    String exrValue;
    String serialValue;
    String numValue;
    int lineCount2;
    int[][] matrix;
    String dateFormat;
    String timeFormat;
    String decimalSeparator;
    String encoding;
    String carriageReturn;
    String barcodeText;
    String cmdTerminator;
    String deviceCode;
    int lineCount;
    String baseFileName;
    int columnCount;
    StringBuilder buffer;
    StringBuilder boldBuffer;
    StringBuilder bufferC;
    StringBuilder listBuffer;
    boolean accumulating;
    boolean captureNormal;
    boolean suppressed;
    double density;
    String prefix;
    String charset;
    int currentIndex;
    int copies;
    int pageNumber;
    double baseY;
    double currentY;
    boolean finished;
    boolean autoWidth;
    int columnNumber;
    int copies2;
    String accumulatedText;
    String lineBuffer;
    String fontName;
    double fontSize;
    double lineHeight;
    double dotsPerUnit;
    double currentY2;
    double pageHeight;
    double columnOffset;
    double pageWidth;
    double indentWidth;
    double offsetY;
    double bottomMargin;
    double bottomPad;
    double angle;
    double headerOffset;
    double extraHeight;
    boolean underline;
    boolean bold;
    boolean italic;
    boolean strike;
    int color;
    double scaleFactor;
    double blockWidth;
    boolean dryRun;
    int pageCounter;
    boolean clipped;
    double breakPoint;
    double extraY;
    double extraX;
    double bodyHeight;
    int[] fieldIds;
    String[] fieldNames;
    int[] fieldOffsets;
    String[] fieldValues;
    double[] fieldWidths;
    boolean[] boldRuns;
    boolean[] enabled;
    FieldDef[] bands;
    int bufferLength;
    int bufferCapacity;
    char[] charBuffer;
    StringHolder fieldCursor;
    StringHolder currentTag;
    int bufferCapacity2;
    int byteCount;
    byte[] byteBuffer;
    PdfRenderer pdfRenderer;
    Hashtable<String, Bitmap> bitmapCache;
    int maxRetries;
    Socket socket;
    BluetoothSocket bluetoothSocket;
    OutputStream outputStream;
    InputStream inputStream;
    BluetoothSocket bluetoothSocket2;
    OutputStream bluetoothOutputStream;
    SerialPort serialPort;
    String deviceAddress;

    public PrinterDriver(String path, boolean isKLC, DeviceLink printer, CMyFormDlg dialog)
    {
        rendering = false;
        compactMode = false;
        basePath = "";
        aborted = true;
        session = null;
        baseDir = "";
        this.slotCount = 20;
        this.lineBuffer2 = new String[100];
        defaultRegisters = new String[100];
        tipValue = "";
        exrValue = "";
        serialValue = "";
        numValue = "";
        lineCount2 = 0;
        matrix = new int[2][260];
        dateFormat = "YYYY-MM-DD";
        timeFormat = "HH:MM:SS";
        decimalSeparator = ".";
        encoding = "";
        carriageReturn = "\r";
        barcodeText = "\n";
        cmdTerminator = "\r\n";
        deviceCode = "\r\n";
        lineCount = 0;
        baseFileName = "";
        columnCount = 1;
        buffer = null;
        boldBuffer = null;
        bufferC = null;
        listBuffer = null;
        accumulating = false;
        captureNormal = false;
        suppressed = false;
        density = 0.0;
        prefix = "";
        charset = "";
        currentIndex = -1;
        copies = -1;
        pageNumber = 1;
        baseY = 0.0;
        currentY = 0.0;
        finished = true;
        autoWidth = false;
        columnNumber = 0;
        copies2 = -1;
        accumulatedText = "";
        lineBuffer = "";
        fontName = "";
        fontSize = 10.0;
        lineHeight = 10.0;
        dotsPerUnit = 8.0;
        currentY2 = 0.0;
        pageHeight = 0.0;
        columnOffset = 0.0;
        pageWidth = 0.0;
        indentWidth = 0.0;
        offsetY = 0.0;
        bottomMargin = 0.0;
        bottomPad = 0.0;
        angle = 0.0;
        headerOffset = 0.0;
        extraHeight = 0.0;
        underline = false;
        bold = false;
        italic = false;
        strike = false;
        color = 0xff000000; // Black
        scaleFactor = 8.0;
        blockWidth = 0.0;
        dryRun = false;
        pageCounter = 0;
        clipped = false;
        breakPoint = -3.0;
        extraY = 0.0;
        extraX = 0.0;
        bodyHeight = -1.0;

        fieldIds = new int[slotCount];
        fieldNames = new String[slotCount];
        fieldOffsets = new int[slotCount];
        fieldValues = new String[slotCount];
        fieldWidths = new double[slotCount];
        boldRuns = new boolean[slotCount];
        enabled = new boolean[slotCount];
        bands = new FieldDef[slotCount];

        bufferLength = 0;
        bufferCapacity = 8192;
        charBuffer = new char[8192];

        fieldCursor = new StringHolder("");
        currentTag = new StringHolder("");

        bufferCapacity2 = 8192;
        byteCount = 0;
        byteBuffer = new byte[8192];

        pdfRenderer = null;
        bitmapCache = new Hashtable<String, Bitmap>();

        maxRetries = 3;

        socket = null;
        bluetoothSocket = null;
        outputStream = null;
        inputStream = null;
        bluetoothSocket2 = null;
        bluetoothOutputStream = null;
        serialPort = null;
        basePath = path;
        aborted = isKLC;
        this.printer = printer;
        this.dialog = dialog;
        deviceAddress = "";

        for (int j = 0; j < slotCount; j++)
        {
            bands[j] = new FieldDef();
            bands[j].data = null;
            fieldOffsets[j] = -1;
            fieldWidths[j] = 0.0;
            boldRuns[j] = false;
            fieldValues[j] = "";
            fieldIds[j] = -1;
            enabled[j] = false;
            fieldNames[j] = "";
        }

        int i = 0;
        while (i < 100)
        {
            lineBuffer2[i] = "";
            defaultRegisters[i] = "";
            i++;
        }
    }

    /* Scales width and height by the same factor so that they shrink (or grow) to the target size. */
    public static void computeScale(double width, double height, double targetWidth,
                                    double targetHeight, ScaleHolder output1, ScaleHolder output2) {
        double widthScale = (width - targetWidth) / width;
        double heightScale = (height - targetHeight) / height;
        double s;
        if (targetWidth == 0.0 || (targetHeight != 0.0 && (widthScale < 0.0 ? !(heightScale < 0.0) || !(widthScale > heightScale) : !(heightScale < 0.0) && !(widthScale > heightScale)))) {
            s = heightScale;
        } else {
            s = widthScale;
        }
        output1.value = width * (1.0 - s);
        output2.value = height * (1.0 - s);
    }

    /* Prints a monochrome (1 bit per pixel) BMP file as a raster image. */
    boolean printBmpFile(String filePath)
    {
        BmpFileReader session = new BmpFileReader(1000);
        if (!session.open(filePath)) {
            logError(849, "Error opening temporary image file for printing!");
            return false;
        }
        ByteHolder byteRef = new ByteHolder((byte) 0);
        StringHolder strRef1 = new StringHolder("");
        StringHolder strRef2 = new StringHolder("");
        StringHolder bmpHeaderSize = new StringHolder("");
        StringHolder bmpWidth = new StringHolder("");
        StringHolder bmpHeight = new StringHolder("");
        int bytesRead = session.read(2, strRef1);

        if (bytesRead != 2) {
            logError(850, "Invalid BMP file format!");
            session.close();
            return false;
        }
        if (!strRef1.value.equals("BM")) {
            logError(851, "Invalid BMP file format!");
            session.close();
            return false;
        }
        bytesRead = session.read(8, strRef1);
        if (bytesRead != 8) {
            logError(852, "Invalid BMP file format!");
            session.close();
            return false;
        }
        bytesRead = session.read(4, strRef2);
        if (bytesRead != 4) {
            logError(853, "Invalid BMP file format!");
            session.close();
            return false;
        }
        bytesRead = session.read(4, bmpHeaderSize);
        if (bytesRead != 4) {
            logError(854, "Invalid BMP file format!");
            session.close();
            return false;
        }
        bytesRead = session.read(4, bmpWidth);
        if (bytesRead != 4) {
            logError(858, "Invalid BMP file format!");
            session.close();
            return false;
        }
        bytesRead = session.read(4, bmpHeight);
        if (bytesRead != 4) {
            logError(856, "Invalid BMP file format!");
            session.close();
            return false;
        }
        bytesRead = session.read(2, strRef1);
        if (bytesRead != 2) {
            logError(857, "Invalid BMP file format!");
            session.close();
            return false;
        }
        bytesRead = session.read(2, strRef1);
        if (bytesRead != 2) {
            logError(858, "Invalid BMP file format!");
            session.close();
            return false;
        }

        if (strRef1.value.equals("\u0001\u0000")) {
            int headerSize = (int) bytesToLong(bmpHeaderSize.value, 4);
            int skipCount = headerSize - 16;
            bytesRead = session.read(skipCount, strRef1);
            if (bytesRead != skipCount) {
                logError(859, "Invalid BMP file format!");
                session.close();
                return false;
            }
            bytesRead = session.read(1, strRef1);
            if (bytesRead != 1) {
                logError(860, "Invalid BMP file format!");
                session.close();
                return false;
            }
            // A black first palette entry means the bits have to be inverted
            int invertImage;
            if (strRef1.value.charAt(0) == '\0') {
                invertImage = 1;
            } else {
                invertImage = 0;
            }
            int gapCount = (int) bytesToLong(strRef2.value, 4) - 14 - headerSize - 1;
            bytesRead = session.read(gapCount, strRef1);
            if (bytesRead != gapCount) {
                logError(861, "Invalid BMP file format!");
                session.close();
                return false;
            }

            int width = (int) bytesToLong(bmpWidth.value, 4);
            int height = (int) bytesToLong(bmpHeight.value, 4);
            double bytesPerRow = Math.ceil((double) width / 8.0);
            double imageSize = (double) height * bytesPerRow;
            int paddedRowBytes = (int) Math.ceil(bytesPerRow / 4.0) * 4;
            byte[] bitMask = {-1, -2, -4, -8, -16, -32, -64, -128, 0};
            String escBef = String.valueOf('\u001b');
            int maxChunkBytes = CDadosCarregados.printerBufferSize;
            if (CDadosCarregados.printerModel == -29) {
                // Run-length compressed raster, sent in chunks of at most 248 rows
                int rowsPerChunk = 248;
                if (height > 248) {
                    int fullChunks = height / 248;
                    int remainingRows = height % 248;
                } else {
                    rowsPerChunk = height;
                }
                int row = 0;
                byte lastByte = 0;
                while (row < height) {
                    int chunkRows = Math.min(rowsPerChunk, height - row);
                    int rowBytes = (int) bytesPerRow;
                    String rowBytesChar = String.valueOf((char) rowBytes);
                    char chunkRowsChar = (char) chunkRows;
                    writeString2(escBef + "X3" + rowBytesChar + String.valueOf(chunkRowsChar));
                    String dataStr = "";
                    int widthPixelCount = 0;
                    int repeatCount = -1;
                    int mCount = 0;
                    int rowsInChunk = 0;
                    while (session.readByte(byteRef)) {
                        double column = widthPixelCount;
                        double lastColumn = bytesPerRow - 1.0;
                        if (column < lastColumn) {
                            if (invertImage != 0) {
                                byteRef.value = (byte) ~CUtil.toUnsigned(byteRef.value);
                            }
                        } else if (column == lastColumn) {
                            if (invertImage != 0) {
                                byteRef.value = (byte) ~CUtil.toUnsigned(byteRef.value);
                            }
                            byteRef.value = (byte) (CUtil.toUnsigned(byteRef.value) & CUtil.toUnsigned(bitMask[rowBytes * 8 - width]));
                        }

                        if (repeatCount == -1) {
                            dataStr = String.valueOf((char) byteRef.value);
                            lastByte = byteRef.value;
                            repeatCount = 0;
                        } else {
                            if (lastByte == byteRef.value) {
                                repeatCount++;
                                dataStr = dataStr + String.valueOf((char) byteRef.value);
                            } else {
                                if (repeatCount >= 2) {
                                    int runLength = repeatCount + 1;
                                    if (dataStr.length() > runLength) {
                                        writeString2(String.valueOf((char) (dataStr.length() + 128 - runLength))
                                                + CUtil.left(dataStr, dataStr.length() - runLength));
                                    }
                                    repeatCount += 192;
                                    writeString2(String.valueOf((char) (repeatCount + 1)) + CUtil.right(dataStr, 1));
                                    dataStr = String.valueOf((char) byteRef.value);
                                    lastByte = byteRef.value;
                                } else {
                                    dataStr = dataStr + String.valueOf((char) byteRef.value);
                                    lastByte = byteRef.value;
                                }
                                repeatCount = 0;
                            }

                            if (dataStr.length() >= 62 && repeatCount < 2 || repeatCount + 1 >= 62) {
                                if (repeatCount >= 2) {
                                    int runLength = repeatCount + 1;
                                    if (dataStr.length() > runLength) {
                                        writeString2(String.valueOf((char) (dataStr.length() + 128 - runLength))
                                                + CUtil.left(dataStr, dataStr.length() - runLength));
                                    }
                                    repeatCount += 192;
                                    writeString2(String.valueOf((char) (repeatCount + 1)) + CUtil.right(dataStr, 1));
                                } else {
                                    writeString2(String.valueOf((char) (dataStr.length() + 128)) + CUtil.left(dataStr, dataStr.length()));
                                }
                                dataStr = "";
                                repeatCount = -1;
                            }
                        }

                        mCount++;
                        widthPixelCount++;
                        if (mCount >= paddedRowBytes) {
                            if (dataStr.length() > 0) {
                                if (repeatCount >= 2) {
                                    int runLength = repeatCount + 1;
                                    if (dataStr.length() > runLength) {
                                        writeString2(String.valueOf((char) (dataStr.length() + 128 - runLength))
                                                + CUtil.left(dataStr, dataStr.length() - runLength));
                                    }
                                    repeatCount += 192;
                                    writeString2(String.valueOf((char) (repeatCount + 1)) + CUtil.right(dataStr, 1));
                                } else {
                                    writeString2(String.valueOf((char) (dataStr.length() + 128)) + CUtil.left(dataStr, dataStr.length()));
                                }
                                dataStr = "";
                                repeatCount = -1;
                            }
                            row++;
                            rowsInChunk++;
                            widthPixelCount = 0;
                            mCount = 0;
                        }

                        if (rowsInChunk >= rowsPerChunk) {
                            break;
                        }
                    }

                    writeString2(escBef + "X2" + String.valueOf(chunkRowsChar));
                }
            } else {
                // Raw raster written bottom-up into the output buffer, in chunks that fit the printer buffer
                int rowsPerChunk;
                int chunked;
                if (maxChunkBytes > 0) {
                    maxChunkBytes -= 100;
                    rowsPerChunk = (maxChunkBytes <= 0 ? 1028 : maxChunkBytes) / paddedRowBytes;
                    chunked = height > rowsPerChunk ? 1 : 0;
                } else {
                    chunked = 0;
                    rowsPerChunk = 0;
                }
                int chunkCount;
                if (chunked != 0) {
                    chunkCount = height / rowsPerChunk;
                    if (height % rowsPerChunk > 0) {
                        chunkCount++;
                    }
                } else {
                    rowsPerChunk = height;
                    chunkCount = 1;
                }
                int headerBytes = chunkCount * 8;
                ensureBufferSpace((int) ((double) headerBytes + imageSize));
                int chunkEnd;
                int imageDataEnd = chunkEnd = headerBytes + (byteCount + (int) imageSize);
                int row = 0;
                while (row < height) {
                    int chunkRows = Math.min(rowsPerChunk, height - row);
                    int chunkBytes = (int) ((double) chunkRows * bytesPerRow);
                    chunkEnd = byteCount = chunkEnd - (chunkBytes + 8);
                    String gsBef = String.valueOf('\u001d');
                    String nul = String.valueOf('\0');
                    int rowBytes = (int) bytesPerRow;
                    writeString2(gsBef + "v0" + nul + String.valueOf((char) (rowBytes % 256)) + String.valueOf((char) (rowBytes / 256))
                            + String.valueOf((char) (chunkRows % 256)) + String.valueOf((char) (chunkRows / 256)));
                    int rowStart = byteCount = byteCount + chunkBytes - rowBytes;
                    int mCount = 0;
                    int widthPixelCount = 0;
                    int rowsInChunk = 0;
                    while (session.readByte(byteRef)) {
                        double column = widthPixelCount;
                        double lastColumn = bytesPerRow - 1.0;
                        if (column < lastColumn) {
                            if (invertImage != 0) {
                                byteRef.value = (byte) ~CUtil.toUnsigned(byteRef.value);
                            }
                        } else if (column == lastColumn) {
                            if (invertImage != 0) {
                                byteRef.value = (byte) ~CUtil.toUnsigned(byteRef.value);
                            }
                            byteRef.value = (byte) (CUtil.toUnsigned(byteRef.value) & CUtil.toUnsigned(bitMask[rowBytes * 8 - width]));
                        }
                        writeByte(byteRef.value);
                        mCount++;
                        widthPixelCount++;
                        if (mCount >= paddedRowBytes) {
                            rowStart = byteCount = (int) ((double) rowStart - bytesPerRow);
                            row++;
                            rowsInChunk++;
                            mCount = 0;
                            widthPixelCount = 0;
                        }
                        if (rowsInChunk >= rowsPerChunk) {
                            break;
                        }
                    }
                }
                byteCount = imageDataEnd;
            }
            writeString2("\r");
            session.close();
            return true;

        } else {
            logError(858, "Invalid BMP file format!");
            session.close();
            return false;
        }
    }

    boolean runTemplateG(int calledFromIndex)
    {
        StringHolder str = new StringHolder("");
        String[] strs = new String[60];
        CommandSpec command2 = new CommandSpec(0);
        fieldIds[calledFromIndex] = 0;

        for (boolean result2 = executeCommand2(str, strs, command2); result2; result2 = !finished ? executeCommand2(str, strs, command2) :
                executeCommand2(str, strs, command2)) {}

        fieldIds[calledFromIndex] = -1;
        return true;
    }

    String toTwoByteString(int value)
    {
        return String.valueOf((char)(value % 256)) + String.valueOf((char)(value / 256));
    }

    boolean runTemplateH(int calledFromIndex)
    {
        StringHolder str = new StringHolder("");
        String[] strs = new String[60];
        CommandSpec command2 = new CommandSpec(0);
        fieldIds[calledFromIndex] = 0;

        for (boolean result2 = executeTemplateCommand(str, strs, command2); result2; result2 = !finished ? executeTemplateCommand(str, strs, command2) :
                executeTemplateCommand(str, strs, command2)) {}

        fieldIds[calledFromIndex] = -1;
        return true;
    }

    double computeLineSpacing()
    {
        double paddedHeight = 24.0;
        if (fontName.startsWith("1") || fontName.startsWith("b") || fontName.startsWith("B")
                || !fontName.startsWith("2") && fontName.startsWith("3")) {
            paddedHeight = 17.0;
        }

        double size = fontSize;
        if (size < 1.0) {
            fontSize = 1.0;
        } else if (size > 8.0) {
            fontSize = 1.0;
        }
        fontSize = Math.floor(fontSize);
        switch ((int)fontSize)
        {
            case 2:
                paddedHeight *= 2D;
                break;

            case 3:
                paddedHeight *= 2D;
                break;

            case 4:
                paddedHeight *= 3D;
                break;

            case 5:
                paddedHeight *= 4D;
                break;

            case 6:
                paddedHeight *= 5D;
                break;

            case 7:
                paddedHeight *= 6D;
                break;

            case 8:
                paddedHeight *= 7D;
                break;
        }

        return paddedHeight / dotsPerUnit + 1.0D;
    }

    boolean runPassE(PaintContext context, boolean isGdiPrint, boolean isFarsi)
    {
        if (density == 0.0D)
            return true;

        StringHolder commands = new StringHolder("");
        String[] params = new String[60];
        CommandSpec command3 = new CommandSpec(0);
        copies = 0;
        currentY = 0.0D;
        for (boolean result3 = runCommand(commands, params, command3, context, isGdiPrint, isFarsi, false); result3; result3 = !finished ? runCommand(commands, params, command3, context, isGdiPrint, isFarsi, false) :  runCommand(commands, params, command3, context, isGdiPrint, isFarsi, false))
        { }
        copies = -1;
        return true;
    }

    double computeFontHeight()
    {
        if (CDadosCarregados.printerModel == -4)
            return -1D;

        double charHeight = 450D;
        double height;
        if (fontName.equals("0"))
        {
            height = charHeight;
            if (fontSize == 0.0D)
                height = 9D;
            if (fontSize == 1.0D)
                height = 9D;
            if (fontSize == 2D)
                height = 18D;
            if (fontSize == 3D)
                height = 18D;
            if (fontSize == 4D)
                height = 18D;
            if (fontSize == 5D)
                height = 36D;
            if (fontSize == 6D)
                height = 36D;
            height += 8D;
        } else
        if (fontName.equals("1"))
        {
            height = 48D;
        } else
        if (fontName.equals("2"))
        {
            height = charHeight;
            if (fontSize == 0.0D)
                height = 12D;
            if (fontSize == 1.0D)
                height = 24D;
        } else
        if (fontName.equals("4"))
        {
            height = charHeight;
            if (fontSize == 0.0D)
                height = 47D;
            if (fontSize == 1.0D)
                height = 94D;
            if (fontSize == 2D)
                height = 45D;
            if (fontSize == 3D)
                height = 90D;
            if (fontSize == 4D)
                height = 180D;
            if (fontSize == 5D)
                height = 270D;
            if (fontSize == 6D)
                height = 360D;
            if (fontSize == 7D)
                height = charHeight;
        } else
        if (fontName.equals("5"))
        {
            height = charHeight;
            if (fontSize == 0.0D)
                height = 28D;
            if (fontSize == 1.0D)
                height = 52D;
            if (fontSize == 2D)
                height = 46D;
            if (fontSize == 3D)
                height = 92D;
        } else
        if (fontName.equals("6"))
        {
            height = 27D;
        } else
        if (fontName.equals("7"))
        {
            height = charHeight;
            if (fontSize == 0.0D)
                height = 24D;
            if (fontSize == 1.0D)
                height = 48D;
        } else
        {
            height = dotsPerUnit;
        }
        return height / dotsPerUnit;
    }

    boolean runPassF()
    {
        if (density == 0.0D)
            return true;
        StringHolder strRef = new StringHolder("");
        String[] commands = new String[60];
        CommandSpec SSPkt = new CommandSpec(0);
        copies = 0;
        currentY = 0.0D;

        for (boolean result2 = executeCommand(strRef, commands, SSPkt); result2; result2 = !finished ? executeCommand(strRef, commands, SSPkt)
                : executeCommand(strRef, commands, SSPkt)) {
        }

        copies = -1;
        return true;
    }

}
