package com.milerel.kclientlibv50;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.print.PrintManager;
import android_serialport_api.SerialPort;
import com.StarMicronics.jasura.JAPrinter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Turns a template or PDF into output for the configured printer type and sends it. Job state is
 * kept in fields that each call rewrites, so an instance serves one job at a time.
 * Builds printer jobs as raw bytes in byteBuffer and sends each page with sendPrintJob. The
 * per-field arrays are parallel and are indexed by slot number.
 * Rendering state shared by all passes. renderPage resets it before each pass, and the recursive
 * measuring and copy passes reuse the same object.
 * Holds the script-processing state; evaluateCondition reads and updates the finished flag that
 * the IF, IA, IO, EL and /IF instructions share.
 */
// Interprets the commands of a print form and writes them to the printer as ZPL or line-based printer commands.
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
    //main open temp file
    /**
     * Length shared by all eight per-slot arrays. growFieldArrays replaces them together so they
     * always stay the same length.
     */
    int slotCount;
    /**
     * Right-hand operands of the form [MMn], [<MMn>], [<RVAR(n)>] or [<RVARn>] read entry n of
     * this array, and only indexes from 0 to 99 are looked up.
     */
    String[] lineBuffer2;
    String[] defaultRegisters;
    String tipValue;
    String exrValue;
    String serialValue;
    String numValue;
    int lineCount2;
    // 0 while a task runs at that index, -1 when it is free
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
    int prefixIndex;
    int copies;
    int pageNumber;
    double baseY;
    double currentY;
    // Globals for script processing
    boolean finished;
    boolean autoWidth;
    int columnNumber;
    /**
     * copies2 counts the copies still to print, and each print pass takes one off.
     */
    /**
     * Copies still to print. Each print method decrements it and calls itself again while it stays
     * above zero.
     */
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
    //dots per unit
    // Result of the current IF...EL.../IF condition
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
    int charBufferSize;
    int bufferCapacity;
    char[] charBuffer;
    StringHolder fieldCursor;
    StringHolder currentTag;
    /**
     * ensureBufferCapacity keeps bufferCapacity2 equal to the length of byteBuffer. byteCount is
     * the number of bytes in use.
     */
    int bufferCapacity2;
    /**
     * This is the write position and fill count of byteBuffer, not its size. Each page starts by
     * resetting it to 0.
     */
    int byteCount;
    byte[] byteBuffer;
    PdfRenderer pdfRenderer;
    Hashtable<String, Bitmap> bitmapCache;
    /**
     * maxRetries counts the connection attempts allowed after the first.
     */
    int maxRetries;
    Socket socket;
    BluetoothSocket bluetoothSocket;
    OutputStream outputStream;
    InputStream inputStream;
    BluetoothSocket bluetoothSocket2;
    OutputStream outputStream2;
    SerialPort serialPort;
    String deviceAddress;
    String connectionType;
    String macAddress;
    String tcpAddress;
    String printerType;
    String printerName;
    int printFlags;
    StringBuilder buffer2;
    double lineSpacing;
    double startX;
    /**
     * Any printerType other than ZPL200 takes the line-command branches; TSPL200 is only singled
     * out for underline.
     */
    int ZPL200 = -4;
    int TSPL200 = -3;
    PdfDocument.Page currentPage;
    boolean jobOpen;
    boolean pdfOutput;
    PrinterState state;
    String deviceName;
    String numberFormat;
    String paperList="";
    String fileName;
    boolean headerPrinted;
    double charsPerLine;
    int unitCount;
    double barcodeHeight;
    int readOrder;
    int currentLine;
    String defaultFont;
    int printWidth;
    int printHeight;
    double defaultPageHeight;
    StringHolder responseHolder;
    boolean columnation;
    int pageNo;
    boolean active;
    String printerAddress;
    String lineDelimiter;
    String fontFile;
    String fontStyle;
    int statusCode;
    OutputStream socketOutput;
    InputStream socketInput;
    OutputStream fileOutput;
    String enc = "";
    boolean renderedFromPdf;
    String info;
    String tempDir;
    String auxText;
    String fieldText;
    StringBuilder outputBuffer;
    boolean lineFlag;
    boolean pageFlag;
    boolean fieldFlag;
    double declaredHeight;
    StringHolder resultHolder;
    boolean connected;
    String[] scriptArguments;
    double remainingHeight;
    int charCount;
    String statusText = "";
    String[] params;
    StringBuilder textBuilder;
    boolean lineStarted;
    boolean blockOpen;
    int[] slotIds;
    String[] slotNames;
    double[] slotValues;
    StringHolder tagHolder;
    int pageOption;
    boolean fcEnabled;
    String printerId;
    boolean showErrors;
    String headerText;
    String footerText;
    String bodyText;
    double rightMargin;
    double offsetX;
    boolean landscape;
    double charWidth;
    OutputStream spoolOutStream;
    String pageText;
    boolean cancelled;
    BmpFileReader fileReader;
    String[] textLines;
    int printId;
    String pageLayout;
    String lineStyle;
    double canvasX;
    double canvasY;
    String codePageName;
    String lastMessage;
    boolean pendingFlag;
    boolean countingPages;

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
        prefixIndex = -1;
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

        charBufferSize = 0;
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
        outputStream2 = null;
        serialPort = null;
        basePath = path;
        compactMode = isKLC;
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
            if (CDadosCarregados.printerType == -29) {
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
                                byteRef.value = (byte) ~CUtil.unsignedByte(byteRef.value);
                            }
                        } else if (column == lastColumn) {
                            if (invertImage != 0) {
                                byteRef.value = (byte) ~CUtil.unsignedByte(byteRef.value);
                            }
                            byteRef.value = (byte) (CUtil.unsignedByte(byteRef.value) & CUtil.unsignedByte(bitMask[rowBytes * 8 - width]));
                        }

                        if (column < bytesPerRow) {
                            // the row's padding bytes are not image data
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
                                                    + CUtil.Left(dataStr, dataStr.length() - runLength));
                                        }
                                        repeatCount += 192;
                                        writeString2(String.valueOf((char) (repeatCount + 1)) + CUtil.Right(dataStr, 1));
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
                                                    + CUtil.Left(dataStr, dataStr.length() - runLength));
                                        }
                                        repeatCount += 192;
                                        writeString2(String.valueOf((char) (repeatCount + 1)) + CUtil.Right(dataStr, 1));
                                    } else {
                                        writeString2(String.valueOf((char) (dataStr.length() + 128)) + CUtil.Left(dataStr, dataStr.length()));
                                    }
                                    dataStr = "";
                                    repeatCount = -1;
                                }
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
                                                + CUtil.Left(dataStr, dataStr.length() - runLength));
                                    }
                                    repeatCount += 192;
                                    writeString2(String.valueOf((char) (repeatCount + 1)) + CUtil.Right(dataStr, 1));
                                } else {
                                    writeString2(String.valueOf((char) (dataStr.length() + 128)) + CUtil.Left(dataStr, dataStr.length()));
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
                ensureBufferCapacity((int) ((double) headerBytes + imageSize));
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
                                byteRef.value = (byte) ~CUtil.unsignedByte(byteRef.value);
                            }
                        } else if (column == lastColumn) {
                            if (invertImage != 0) {
                                byteRef.value = (byte) ~CUtil.unsignedByte(byteRef.value);
                            }
                            byteRef.value = (byte) (CUtil.unsignedByte(byteRef.value) & CUtil.unsignedByte(bitMask[rowBytes * 8 - width]));
                        }
                        if (column < bytesPerRow) {
                            // the row's padding bytes are not image data
                            writeByte(byteRef.value);
                        }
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

        for (boolean result2 = readNextTag(str, strs, command2); result2; result2 = !finished ? readNextTag(str, strs, command2) :
                readNextTag(str, strs, command2)) {}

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
        baseY = 0.0D;
        for (boolean result3 = runCommand(commands, params, command3, context, isGdiPrint, isFarsi, false); result3; result3 = !finished ? runCommand(commands, params, command3, context, isGdiPrint, isFarsi, false) :  runCommand(commands, params, command3, context, isGdiPrint, isFarsi, false))
        { }
        copies = -1;
        return true;
    }

    double computeFontHeight()
    {
        if (CDadosCarregados.printerType == -4)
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

  /**
   * Runs one parsed command. Returns false after logging an error, and true when the command was
   * handled or ignored. measureOnly and dryRun suppress drawing only: the position bookkeeping
   * still runs, so a measuring pass advances exactly as a drawing pass does.
   */
  boolean runCommand(StringHolder command, String[] allArgsCommand, CommandSpec commandSpec, PaintContext ctx, boolean measureOnly, boolean finalPass, boolean isCommandNI_IFK) {
    StringHolder currJav2 = new StringHolder("");
    StringHolder errorMessage = new StringHolder("");

    // parseElement fills currJav2 with the element's text, which CT and DN draw and IM uses as the
    // file name. A false result stops the command.
    if (!parseElement(command, allArgsCommand, commandSpec, currJav2))
      return false;

    // /IF and EL are evaluated even while finished is false; every other command is ignored until
    // then.
    if (command.value.equalsIgnoreCase("/IF") || command.value.equalsIgnoreCase("EL"))
      return evaluateCondition(command, allArgsCommand, commandSpec);

    if (!finished)
      return true;

    // When isCommandNI_IFK is set, only NI, PR and PP may run; anything else is an error.
    if (isCommandNI_IFK && !command.value.equalsIgnoreCase("NI") &&
            !command.value.equalsIgnoreCase("PR") &&
            !command.value.equalsIgnoreCase("PP")) {
      logError(572, "Only \"NI\" or \"PR\" can be executed before the \"PP\"!");
      return false;
    }

    boolean shouldPrinterDeviceBePrinted = printer != null;
    // Output goes to the printer only when one is attached and this is not a dry run. Otherwise it
    // is drawn onto ctx.canvas with ctx.paint.
    boolean isDesktopPrintingEnabled = dryRun ? false : shouldPrinterDeviceBePrinted;

    // Text alignment flags: bit 1 = right, bit 0 = centre, otherwise left.
    if (!suppressed && !hasBoldRun()) {
      if (command.value.equalsIgnoreCase("IF") ||
          command.value.equalsIgnoreCase("IA") ||
          command.value.equalsIgnoreCase("IO")) {
        return evaluateCondition(command, allArgsCommand, commandSpec);
      } else if (command.value.equalsIgnoreCase("SQ") ||
          command.value.equalsIgnoreCase("DM") ||
          command.value.equalsIgnoreCase("HM") ||
          command.value.equalsIgnoreCase("DS") ||
          command.value.equalsIgnoreCase("TS") ||
          command.value.equalsIgnoreCase("NL") ||
          command.value.equalsIgnoreCase("MM") ||
          command.value.equalsIgnoreCase("SP") ||
          command.value.equalsIgnoreCase("CR") ||
          command.value.equalsIgnoreCase("PI")) {
        return executeCommand(command, allArgsCommand, commandSpec, currJav2);
      }
      else if (command.value.equalsIgnoreCase("EP")) {
        // commandSpec.value is checked as the argument count for every command; EP takes none.
        if (commandSpec.value != 0) {
          logError(670, CDadosCarregados.formatMessage(5, "EP", -1, ""));
          return false;
        }

        // copies is -1 only after runCommands has left its command loop. runPassE runs only then,
        // and never while autoWidth is set.
        if (!autoWidth && copies < 0) {
          if (!runPassE(ctx, measureOnly, finalPass))
            return false;
        }

        if (isDesktopPrintingEnabled) {
          if (printer.endPage(errorMessage) != 0) {
            logError(729, errorMessage.value);
            return false;
          }
        } else {
          if (!finishPage(ctx, measureOnly, finalPass, true))
            return false;
        }

        // A new page starts at the top, with baseY and currentY both 0.
        baseY = 0.0;
        currentY = 0.0;
        ++pageNumber;
        if (!runPassAndVerify(ctx, measureOnly, finalPass))
          return false;
        return true;
      }
      else if (command.value.equalsIgnoreCase("BD")) {
        if (commandSpec.value != 1) {
          logError(573, CDadosCarregados.formatMessage(5, "BD", -1, ""));
          return false;
        }
        bold = CUtil.StringToInt(allArgsCommand[0]) != 0;

        if (isDesktopPrintingEnabled) {
          if (printer.setFont(fontSize, bold, italic, underline, fontName, errorMessage) != 0) {
            logError(730, errorMessage.value);
            return false;
          }
        } else
          ctx.paint.setFakeBoldText(bold);
        return true;
      }
      else if (command.value.equalsIgnoreCase("IT")) {
        if (commandSpec.value != 1) {
          logError(574, CDadosCarregados.formatMessage(5, "IT", -1, ""));
          return false;
        }
        // italic is handed to printer.setFont by every font command.
        italic = CUtil.StringToInt(allArgsCommand[0]) != 0;

        if (isDesktopPrintingEnabled) {
          if (printer.setFont(fontSize, bold, italic, underline, fontName, errorMessage) != 0) {
            logError(731, errorMessage.value);
            return false;
          }
        } else
          ctx.paint.setTextSkewX(italic ? -0.25f : 0);
        return true;
      }
      else if (command.value.equalsIgnoreCase("UN")) {
        if (commandSpec.value != 1) {
          logError(575, CDadosCarregados.formatMessage(5, "UN", -1, ""));
          return false;
        }
        underline = CUtil.StringToInt(allArgsCommand[0]) != 0;

        if (isDesktopPrintingEnabled) {
          if (printer.setFont(fontSize, bold, italic, underline, fontName, errorMessage) != 0) {
            logError(732, errorMessage.value);
            return false;
          }
        } else
          ctx.paint.setUnderlineText(underline);
        return true;
      }
      else if (command.value.equalsIgnoreCase("ST")) {
        if (commandSpec.value != 1) {
          logError(576, CDadosCarregados.formatMessage(5, "ST", -1, ""));
          return false;
        }
        strike = CUtil.StringToInt(allArgsCommand[0]) != 0;

        if (isDesktopPrintingEnabled) {
          if (printer.setFont(fontSize, bold, italic, underline, fontName, errorMessage) != 0) {
            logError(733, errorMessage.value);
            return false;
          }
        } else
          ctx.paint.setStrikeThruText(strike);
        return true;
      }
      else if (command.value.equalsIgnoreCase("FN")) {
        if (commandSpec.value != 1) {
          logError(577, CDadosCarregados.formatMessage(5, "FN", -1, ""));
          return false;
        }
        fontName = allArgsCommand[0];

        if (isDesktopPrintingEnabled) {
          if (printer.setFont(fontSize, bold, italic, underline, fontName, errorMessage) != 0) {
            logError(734, errorMessage.value);
            return false;
          }
        } else {
          Typeface typeFace = CUtil.getTypeface(fontName, 0, deviceAddress);
          ctx.paint.setTypeface(typeFace);
        }
        return true;
      }
      else if (command.value.equalsIgnoreCase("FS")) {
        if (commandSpec.value != 1) {
          logError(578, CDadosCarregados.formatMessage(5, "FS", -1, ""));
          return false;
        }
        // The size is cut to an integer, scaled by the rounded scaleFactor and made positive, so
        // "-12" and "12" give the same size.
        fontSize = Math.abs(CUtil.scaleSize((int) CUtil.StringToDouble(allArgsCommand[0]), (int) CUtil.roundValue(scaleFactor)));

        if (isDesktopPrintingEnabled) {
          if (printer.setFont(fontSize, bold, italic, underline, fontName, errorMessage) != 0) {
            logError(735, errorMessage.value);
            return false;
          }
        } else {
          ctx.paint.setTextSize((float) fontSize);
        }
        return true;
      } else if (command.value.equalsIgnoreCase("FC")) {
        if (commandSpec.value != 1) {
          logError(579, CDadosCarregados.formatMessage(5, "FC", -1, ""));
          return false;
        }
        // The argument is read as three 3-digit decimal fields for red, green and blue. Example:
        // "255000128" gives rgb(255, 0, 128). The printer receives the original string.
        color = Color.rgb(CUtil.StringToInt(CUtil.Left(allArgsCommand[0], 3)),
            CUtil.StringToInt(CUtil.mid(allArgsCommand[0], 3, 3)), CUtil.StringToInt(CUtil.mid(allArgsCommand[0], 6, 3)));

        if (isDesktopPrintingEnabled) {
          if (printer.setColor(allArgsCommand[0], errorMessage) != 0) {
            logError(736, errorMessage.value);
            return false;
          }
        } else
          ctx.paint.setColor(color);

        rendering = true;
        return true;
      }
      else if (command.value.equalsIgnoreCase("IM")) {
        if (commandSpec.value != 5) {
          logError(580, CDadosCarregados.formatMessage(5, "IM", -1, ""));
          return false;
        }

        int w1, h1;
        Bitmap image;

        double top = CUtil.StringToDouble(allArgsCommand[1]);
        // breakPoint is -3.0 when no wrapped CM block is pending. Otherwise it holds that block's
        // starting Y. The first element whose resolved top lies below it adds extraY to baseY and
        // extraX to currentY, then clears the marker. Elements on the block's own line are not
        // moved. Every positioned command repeats this check before placing itself.
        if (breakPoint != -3.0) {
          // Top codes: 0 or more is an offset from baseY, -1 reuses currentY, and any other
          // negative places the element extraHeight below currentY.
          double x1 = (top >= 0.0) ? top + baseY : (top == -1.0) ? currentY : currentY + extraHeight;
          if (x1 > breakPoint) {
            baseY += extraY;
            currentY += extraX;
            breakPoint = -3.0;
          }
        }

        double x2 = CUtil.StringToDouble(allArgsCommand[2]);
        double y2 = CUtil.StringToDouble(allArgsCommand[3]);

        String imageType = allArgsCommand[4];

        String image1 = CUtil.fixPath(currJav2.value);
        // Relative file names resolve against baseDir.
        String imageLocation = !image1.startsWith("/") ? baseDir + "/" + image1 : image1;

        // Types 2 and 3 treat the image as optional: an empty name or a missing file draws nothing
        // and succeeds. Other types do not take this early exit.
        if (imageType.equals("2") || imageType.equals("3")) {
          if (currJav2.value.length() == 0)
            return true;
          if (!CUtil.fileExists(imageLocation))
            return true;
        }

        image = bitmapCache.get(imageLocation);
        if (image == null) {
          try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the size. Pixels are decoded only when drawing onto the
            // canvas for real; the printer path passes the file path and needs only the size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageLocation, options);

            h1 = options.outHeight;
            w1 = options.outWidth;

            if (!isDesktopPrintingEnabled && !measureOnly && !dryRun) {
              options.inMutable = true;
              options.inJustDecodeBounds = false;
              image = BitmapFactory.decodeFile(imageLocation, options);

              if (image == null)
                throw new Exception("Unable to decode image from " + imageLocation);

              // The cache holds at most 10 bitmaps keyed by full path. Once it is full, further
              // images are decoded again on every use. Only canvas-decoded bitmaps are ever
              // stored.
              if (bitmapCache.size() < 10)
                bitmapCache.put(imageLocation, image);
            }
          }
          catch (Exception e) {
            logError(581, "Unable to load image file!\r\n" + e.getMessage());
            return false;
          }
        }
        else {
          h1 = image.getHeight();
          w1 = image.getWidth();
        }

        // Types 1 and 3 with no requested size fall back to type 0, the image's own pixel size.
        if ((imageType.equals("1") || imageType.equals("3")) && x2 == 0.0 && y2 == 0.0)
          imageType = "0";

        x2 = x2 * scaleFactor;
        y2 = y2 * scaleFactor;

        if (imageType.equals("1") || imageType.equals("3")) {
          ScaleHolder javeleWidth = new ScaleHolder(x2);
          ScaleHolder javelinHeight = new ScaleHolder(y2);
          computeScale(w1, h1, x2, y2, javeleWidth, javelinHeight);
          x2 = javeleWidth.value;
          y2 = javelinHeight.value;
        }

        // A zero dimension means the image's own pixel size in that direction.
        double x3 = (x2 == 0.0) ? w1 : x2;
        double y3 = (y2 == 0.0) ? h1 : y2;

        // moveHead gets the top code as written and the height in layout units, before baseY and
        // currentY are updated below. y3 is in device units, hence the division.
        if (!moveHead(top, y3 / scaleFactor, ctx, measureOnly, finalPass))
          return false;

        // Only -1 and -2 are resolved here; any other negative top is used as given.
        if (top >= 0.0) {
          top = top + baseY;
          currentY = top;
        } else if (top == -1.0) {
          top = currentY;
        } else if (top == -2.0) {
          top = currentY + extraHeight;
          currentY = top;
        }

        if (isDesktopPrintingEnabled) {
          if (!measureOnly && !dryRun) {
            if (printer.drawImage(imageLocation, (int) (angle + CUtil.StringToInt(allArgsCommand[0]) * scaleFactor), (int) (headerOffset + top * scaleFactor), (int) x3, (int) y3, errorMessage) != 0) {
              logError(737, errorMessage.value);
              return false;
            }
          }
        }
        else {
          if (!measureOnly && !dryRun) {
            Rect src = new Rect(0, 0, w1, h1);
            Rect dst = new Rect(
                    (int) (angle + CUtil.StringToInt(allArgsCommand[0]) * scaleFactor),
                    (int) (headerOffset + scaleFactor * top),
                    (int) (angle + CUtil.StringToInt(allArgsCommand[0]) * scaleFactor + x3),
                    (int) (headerOffset + top * scaleFactor + y3));
            ctx.canvas.drawBitmap(image, src, dst, ctx.paint);
          }
        }

        // extraHeight is kept in layout units, hence the division.
        extraHeight = y3 / scaleFactor;
        rendering = true;
        return true;
      }
      else if (command.value.equalsIgnoreCase("IB")) {
        if (commandSpec.value != 14) {
          logError(689, CDadosCarregados.formatMessage(5, "IB", -1, ""));
          return false;
        }

        Bitmap bitmapImage;

        String imageFileName = translateChars(formatField(allArgsCommand[0], allArgsCommand[1], "N", "-1"));
        if (imageFileName.equals(""))
          return true;

        String tempPath = CUtil.getFolder(basePath, false) + "KPrinter_Temp";
        File file = new File(tempPath);
        file.mkdirs();

        // Each IB writes a new numbered file. lineCount is bumped per call, so files from one run
        // do not overwrite each other.
        String fileName = CUtil.fixPath(CUtil.getFolder(basePath, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.intToString(lineCount) + ".bmp");
        ++lineCount;

        int w1 = CUtil.StringToInt(allArgsCommand[2]);
        // The fourth argument is parsed here without using the result; it is read again below as
        // the x position.
        CUtil.StringToInt(allArgsCommand[3]);
        double x2 = CUtil.StringToInt(allArgsCommand[4]);
        double w2 = CUtil.StringToDouble(allArgsCommand[5]);
        double h2 = CUtil.StringToDouble(allArgsCommand[6]);

        // Flags accept only "1" or "Y", case-sensitive.
        boolean createBlankImage = allArgsCommand[7].equals("1") || allArgsCommand[7].equals("Y");
        int transparencyColor = CUtil.StringToInt(allArgsCommand[8]);
        double filterStrength1 = CUtil.StringToDouble(allArgsCommand[9]);
        int filterStrength2 = CUtil.StringToInt(allArgsCommand[10]);
        boolean filterLogo = allArgsCommand[11].equals("1") || allArgsCommand[11].equals("Y");
        int method = CUtil.StringToInt(allArgsCommand[12]);
        boolean dither_image = allArgsCommand[13].equals("1") || allArgsCommand[13].equals("Y");

        if (breakPoint != -3.0) {
          double x1 = (x2 >= 0.0) ? baseY + x2 : (x2 == -1.0) ? currentY : currentY + extraHeight;
          if (x1 > breakPoint) {
            baseY += extraY;
            currentY += extraX;
            breakPoint = -3.0;
          }
        }

        // A blank image always gets a transparency value of at least 2.
        if (transparencyColor <= 1 && createBlankImage)
          transparencyColor = 2;

        // Only right-angle rotations are accepted
        if (filterStrength2 != 90 && filterStrength2 != 180 && filterStrength2 != 270)
          filterStrength2 = 0;

        // generateImageFile returns an empty string on success and an error text otherwise. Width
        // and height are passed in device units.
        String error2 = renderToFile(fileName, imageFileName, w1, (int) (w2 * scaleFactor), (int) (h2 * scaleFactor), createBlankImage, transparencyColor, filterStrength1, filterStrength2, method, filterLogo, 1, scaleFactor);
        if (!error2.equals("")) {
          logError(690, CDadosCarregados.getMessage(23) + "\r\n" + error2);
          return false;
        }

        try {
          bitmapImage = BitmapFactory.decodeFile(fileName);
          if (bitmapImage == null) throw new Exception("Error loading image file!");
        }
        catch (Exception e) {
          logError(691, "Unable to load image file!\r\n" + e.getMessage());
          return false;
        }

        int heightInt = (int) h2;
        int widthInt = (int) w2;

        // set default sizes if not specified
        double moveHeight = (heightInt == 0) ? bitmapImage.getHeight() / scaleFactor : heightInt;

        if (!moveHead(x2, moveHeight, ctx, measureOnly, finalPass))
          return false;

        if (x2 >= 0.0) {
          x2 = x2 + baseY;
          currentY = x2;
        } else if (x2 == -1.0) {
          x2 = currentY;
        } else if (x2 == -2.0) {
          x2 = currentY + extraHeight;
          currentY = x2;
        }

        // The requested size is used only when a blank image is made; otherwise the generated
        // bitmap's size is used. The canvas path always draws at the bitmap's own size.
        int w = (widthInt != 0) && createBlankImage ? (int) (widthInt * scaleFactor) : bitmapImage.getWidth();
        int h = (heightInt != 0) && createBlankImage ? (int) (heightInt * scaleFactor) : bitmapImage.getHeight();

        if (isDesktopPrintingEnabled) {
          if (!measureOnly && !dryRun) {
            if (printer.drawImage(fileName, (int) (angle + CUtil.StringToInt(allArgsCommand[3]) * scaleFactor), (int) (headerOffset + x2 * scaleFactor), w, h, errorMessage) != 0) {
              logError(737, errorMessage.value);
              return false;
            }
          }
        }
        else {
          if (!measureOnly && !dryRun) {
            Rect src = new Rect(0, 0, bitmapImage.getWidth(), bitmapImage.getHeight());
            Rect dst = new Rect(
                    (int) (angle + CUtil.StringToInt(allArgsCommand[3]) * scaleFactor),
                    (int) (headerOffset + scaleFactor * x2),
                    (int) (angle + CUtil.StringToInt(allArgsCommand[3]) * scaleFactor + bitmapImage.getWidth()),
                    (int) (headerOffset + x2 * scaleFactor + bitmapImage.getHeight()));
            ctx.canvas.drawBitmap(bitmapImage, src, dst, ctx.paint);
          }
        }

        extraHeight = h / scaleFactor;
        return true;
      }
      else if (command.value.equalsIgnoreCase("CX")) {
        if (commandSpec.value != 5) {
          logError(583, CDadosCarregados.formatMessage(5, "CX", -1, ""));
          return false;
        }

        double x1 = CUtil.StringToDouble(allArgsCommand[1]);
        double x2 = CUtil.StringToDouble(allArgsCommand[3]);

        if (breakPoint != -3.0) {
          double x3 = (x1 >= 0.0) ? x1 + baseY : (x1 == -1.0) ? currentY : currentY + extraHeight;
          if (x3 > breakPoint) {
            baseY += extraY;
            currentY += extraX;
            breakPoint = -3.0;
          }
        }

        // With an absolute top, the fourth argument is the bottom edge, so the reserved height is
        // bottom minus top. With a relative top it is already the height.
        if (x1 >= 0.0) {
          if (!moveHead(x1, x2 - x1, ctx, measureOnly, finalPass))
            return false;
        }
        else {
          if (!moveHead(x1, x2, ctx, measureOnly, finalPass))
            return false;
        }

        // Both edges become page coordinates here. For relative tops the bottom is the top plus
        // the given height.
        if (x1 >= 0.0) {
          x1 = x1 + baseY;
          x2 += baseY;
          currentY = x1;
        } else if (x1 == -1.0) {
          x2 = currentY + x2;
          x1 = currentY;
        } else if (x1 < -1.0) {
          x1 = currentY + extraHeight;
          currentY = x1;
          x2 = x1 + x2;
        }

        CellStyle currCell = new CellStyle(angle + CUtil.StringToInt(allArgsCommand[0]) * scaleFactor, headerOffset + scaleFactor * x1,
                CUtil.StringToInt(allArgsCommand[2]) * scaleFactor + angle, scaleFactor * x2 + headerOffset);
        Rect currRec = new Rect((int) (angle + CUtil.StringToInt(allArgsCommand[0]) * scaleFactor),
                (int) (headerOffset + scaleFactor * x1),
                (int) (angle + CUtil.StringToInt(allArgsCommand[2]) * scaleFactor),
                (int) (headerOffset + scaleFactor * x2)
        );

        if (!measureOnly && !dryRun) {
          if (isDesktopPrintingEnabled) {
            if (printer.drawRectangle(currCell, errorMessage) != 0) {
              logError(739, errorMessage.value);
              return false;
            }
          }
          else {
            // Save paint style.
            Paint.Style style = ctx.paint.getStyle();

            // Anti-aliasing is turned off so one-pixel outlines stay sharp. Afterwards it is
            // always set back on, whatever it was before.
            ctx.paint.setAntiAlias(false);
            ctx.paint.setStyle(Paint.Style.STROKE);
            ctx.canvas.drawRect(currRec, ctx.paint);

            ctx.paint.setStyle(style);
            ctx.paint.setAntiAlias(true);
          }
        }

        // Thicker border: repeat the outline, inset by one pixel each time
        int timesToPrint = CUtil.StringToInt(allArgsCommand[4]) == 0 ? 1 : (int) (CUtil.StringToInt(allArgsCommand[4]) * scaleFactor);
        // Thickness 0 draws one outline; otherwise the count is thickness times scaleFactor.
        // Example: thickness 2 at scaleFactor 3 gives 6 outlines. The loop starts at 1 because the
        // first outline is already drawn, and stops early once the inset shape has no area.
        for (int x3 = 1; x3 < timesToPrint; ++x3) {
          currCell.inset(1, 1, 1, 1);
          if (currCell.height() <= 0 || currCell.width() <= 0)
            break;

          if (!measureOnly && !dryRun) {
            currRec.set(currCell.left(), currCell.top(), currCell.right(), currCell.bottom());

            if (isDesktopPrintingEnabled) {
              if (printer.drawRectangle(currCell, errorMessage) != 0) {
                logError(740, errorMessage.value);
                return false;
              }
            }
            else {
              Paint.Style style = ctx.paint.getStyle();
              ctx.paint.setAntiAlias(false);
              ctx.paint.setStyle(Paint.Style.STROKE);
              ctx.canvas.drawRect(currRec, ctx.paint);

              ctx.paint.setStyle(style);
              ctx.paint.setAntiAlias(true);
            }
          }
        }

        extraHeight = x2 - x1;
        return true;
      }
      else if (command.value.equalsIgnoreCase("CF")) {
        if (commandSpec.value != 4) {
          logError(584, CDadosCarregados.formatMessage(5, "CF", -1, ""));
          return false;
        }

        double x1 = CUtil.StringToDouble(allArgsCommand[1]);
        if (breakPoint != -3.0) {
          double x3 = (x1 >= 0.0) ? x1 + baseY : (x1 == -1.0) ? currentY : currentY + extraHeight;
          if (x3 > breakPoint) {
            baseY += extraY;
            currentY += extraX;
            breakPoint = -3.0;
          }
        }

        if (!moveHead(x1, CUtil.StringToInt(allArgsCommand[2]), ctx, measureOnly, finalPass))
          return false;

        if (x1 >= 0.0) {
          x1 = x1 + baseY;
          currentY = x1;
        } else if (x1 == -1.0) {
          x1 = currentY;
        } else if (x1 < -1.0) {
          x1 = currentY + extraHeight;
          currentY = x1;
        }
        double x2 = CUtil.StringToDouble(allArgsCommand[2]);

        // The resolved y is the centre, and the box is the centre plus or minus the radius.
        // Example: centre (50, 40), radius 10, scaleFactor 2 gives left angle+80, top
        // headerOffset+60, right angle+120, bottom headerOffset+100.
        CellStyle currCell = new CellStyle(
            angle + ((CUtil.StringToDouble(allArgsCommand[0]) - x2) * scaleFactor),
            headerOffset + (x1 - x2) * scaleFactor,
            angle + ((CUtil.StringToDouble(allArgsCommand[0]) + x2) * scaleFactor),
            headerOffset + (x1 + x2) * scaleFactor);

        RectF oval = new RectF(currCell.left(), currCell.top(), currCell.right(), currCell.bottom());

        if (!measureOnly && !dryRun) {
          if (isDesktopPrintingEnabled) {
            if (printer.drawEllipse(currCell, errorMessage) != 0) {
              logError(741, errorMessage.value);
              return false;
            }
          }
          else {
            Paint.Style style = ctx.paint.getStyle();
            ctx.paint.setStyle(Paint.Style.STROKE);
            ctx.canvas.drawOval(oval, ctx.paint);
            ctx.paint.setStyle(style);
          }
        }

        // Thicker border: repeat the outline, inset by one pixel each time
        int timesToPrint = CUtil.StringToInt(allArgsCommand[3]) == 0 ? 1 : (int) (CUtil.StringToDouble(allArgsCommand[3]) * scaleFactor);
        for (int x3 = 1; x3 < timesToPrint; ++x3) {
          currCell.inset(1, 1, 1, 1);
          if (currCell.height() <= 0 || currCell.width() <= 0)
            break;

          if (!measureOnly && !dryRun) {
            oval.set(currCell.left(), currCell.top(), currCell.right(), currCell.bottom());

            if (isDesktopPrintingEnabled) {
              if (printer.drawEllipse(currCell, errorMessage) != 0) {
                logError(741, errorMessage.value);
                return false;
              }
            }
            else {
              Paint.Style style = ctx.paint.getStyle();
              ctx.paint.setStyle(Paint.Style.STROKE);
              ctx.canvas.drawOval(oval, ctx.paint);
              ctx.paint.setStyle(style);
            }
          }
        }
        // extraHeight is the diameter.
        extraHeight = x2 * 2.0;
        return true;
      }
      else if (command.value.equalsIgnoreCase("LN")) {
        if (commandSpec.value != 5) {
          logError(585, CDadosCarregados.formatMessage(5, "LN", -1, ""));
          return false;
        }

        double x1 = CUtil.StringToDouble(allArgsCommand[1]);
        double x2 = CUtil.StringToDouble(allArgsCommand[3]);
        if (breakPoint != -3.0) {
          double x3 = (x1 >= 0.0) ? x1 + baseY : (x1 == -1.0) ? currentY : currentY + extraHeight;
          if (x3 > breakPoint) {
            baseY += extraY;
            currentY += extraX;
            breakPoint = -3.0;
          }
        }

        // A width starting with "-" moves a horizontal or vertical line by its own thickness
        boolean compressedLine = CUtil.Left(allArgsCommand[4], 1).equals("-");
        // A thickness of 0 means one device pixel, unscaled; otherwise the absolute thickness is
        // scaled. Example: "-2" at scaleFactor 3 gives 6 pixels, with the compressed flag set.
        double lineWidth = (CUtil.StringToDouble(allArgsCommand[4]) == 0.0) ? 1.0 : Math.abs(CUtil.StringToDouble(allArgsCommand[4])) * scaleFactor;

        // For absolute positions moveHead always gets the upper end and a positive span, so lines
        // drawn upward reserve the same room as downward ones.
        if (x1 >= 0.0) {
          if (x1 < x2) {
            if (!moveHead(x1, x2 - x1, ctx, measureOnly, finalPass))
              return false;
          }
          else {
            if (!moveHead(x2, x1 - x2, ctx, measureOnly, finalPass))
              return false;
          }

          x1 += baseY;
          x2 += baseY;
          currentY = x1;
        }
        else if (x1 == -1.0) {
          if (!moveHead(x1, x2, ctx, measureOnly, finalPass))
            return false;

          x2 = currentY + x2;
          x1 = currentY;
        }
        else if (x1 < -1.0) {
          if (!moveHead(x1, x2, ctx, measureOnly, finalPass))
            return false;

          x1 = currentY + extraHeight;
          currentY = x1;
          x2 = x1 + x2;
        }

        if (!measureOnly && !dryRun) {
          // In this block h and height hold the start and end x, and w and width the start and end
          // y. All are device units before the angle and headerOffset origins are added.
          int h = (int) (CUtil.StringToDouble(allArgsCommand[0]) * scaleFactor);
          int w = (int) (scaleFactor * x1);
          int height = (int) (CUtil.StringToDouble(allArgsCommand[2]) * scaleFactor);
          int width = (int) (x2 * scaleFactor);

          // The start coordinate is moved forward by the thickness rounded up to whole layout
          // units, then back by the thickness in pixels; the end coordinate is made equal to it.
          // Example: x 10, thickness 6 px, scaleFactor 4: ceil(1.5) = 2, so (10 + 2) * 4 - 6 = 42
          // instead of 40.
          if (compressedLine) {
            if (h == height) {
              h = (int) ((CUtil.StringToDouble(allArgsCommand[0])
                      + Math.ceil(lineWidth / scaleFactor)) * scaleFactor) - (int) lineWidth;
              height = h;
            }
            else if (w == width) {
              w = (int) ((x1 + Math.ceil(lineWidth / scaleFactor)) * scaleFactor) - (int) lineWidth;
              width = w;
            }
          }

          if (isDesktopPrintingEnabled) {
            if (printer.drawLine((int) (h + angle),
                    (int) (w + headerOffset),
                    (int) (angle + height),
                    (int) (headerOffset + width),
                    (int) lineWidth,
                    errorMessage) != 0) {
              logError(742, errorMessage.value);
              return false;
            }
          }
          else {
            // Canvas strokes are centred on the path, so a vertical or horizontal line is moved by
            // half its thickness to keep its edge on the given coordinate. Example: 5 px moves it
            // by 2.
            if (h == height) {
              height = (int) Math.floor(lineWidth / 2.0) + h;
              h = height;
            }
            else if (w == width) {
              w += (int) Math.floor(lineWidth / 2.0);
              width = w;
            }

            // Save paint style.
            Paint.Style style = ctx.paint.getStyle();

            ctx.paint.setAntiAlias(false);
            ctx.paint.setStyle(Paint.Style.STROKE);

            // Save paint line width.
            Paint.Cap cap = ctx.paint.getStrokeCap();
            // BUTT caps keep the stroke from running half its width past each end.
            ctx.paint.setStrokeCap(Paint.Cap.BUTT);
            float prevWidth = ctx.paint.getStrokeWidth();

            ctx.paint.setStrokeWidth((int) lineWidth);

            // Draw it.
            ctx.canvas.drawLine((float) (h + angle), (float) (w + headerOffset), (float) (angle + height), (float) (headerOffset + width), ctx.paint);

            // Restore paint width.
            ctx.paint.setStrokeWidth(prevWidth);
            ctx.paint.setStrokeCap(cap);

            // Restore paint with previous style.
            ctx.paint.setStyle(style);
            ctx.paint.setAntiAlias(true);
          }
        }

        // extraHeight is the y span; it is negative when an absolute line ends above its start.
        extraHeight = x2 - x1;
        return true;
      }
      else if (command.value.equalsIgnoreCase("CT")) {
        if (commandSpec.value != 4) {
          logError(586, CDadosCarregados.formatMessage(5, "CT", -1, ""));
          return false;
        }

        currJav2.value = translateChars(currJav2.value);

        // Between AP and /AP the text is only appended to accumulatedText; its position and
        // alignment arguments are ignored.
        if (accumulating) {
          accumulatedText = accumulatedText + currJav2.value;
          return true;
        }

        double x1 = CUtil.StringToDouble(allArgsCommand[2]);
        if (breakPoint != -3.0) {
          double x3 = (x1 >= 0.0) ? x1 + baseY : (x1 == -1.0) ? currentY : currentY + extraHeight;
          if (x3 > breakPoint) {
            baseY += extraY;
            currentY += extraX;
            breakPoint = -3.0;
          }
        }

        CellStyle currCell = new CellStyle();
        double textHeight;

        if (isDesktopPrintingEnabled) {
          CommandSpec currComm = new CommandSpec(0);
          if (printer.measureText(currJav2.value, 1056, currComm, errorMessage) != 0) {
            logError(743, errorMessage.value);
            return false;
          }
          textHeight = currComm.value / scaleFactor;
        }
        else
          textHeight = measureTextHeight(ctx, currJav2.value) / scaleFactor;

        // Each single-line text reserves 1.4 times its measured height. Example: a text height of
        // 10 reserves 14, which is also what extraHeight becomes.
        double x2 = textHeight * 1.4;

        if (!moveHead(x1, x2, ctx, measureOnly, finalPass))
          return false;

        if (x1 >= 0.0) {
          x1 = x1 + baseY;
          currentY = x1;
        } else if (x1 == -1.0) {
          x1 = currentY;
        } else {
          x1 = currentY + extraHeight;
          currentY = x1;
        }

        // Only the low two bits are read on the canvas path; printer.drawText receives the full
        // value.
        int textAlign;
        if (allArgsCommand[0].equalsIgnoreCase("R"))
          textAlign = 34;
        else if (allArgsCommand[0].equalsIgnoreCase("C"))
          textAlign = 33;
        else
          textAlign = 32;

        currCell.set(angle + CUtil.StringToDouble(allArgsCommand[1]) * scaleFactor, headerOffset + scaleFactor * x1,
            angle + (CUtil.StringToDouble(allArgsCommand[1]) + CUtil.StringToDouble(allArgsCommand[3])) * scaleFactor,
            headerOffset + (x1 + textHeight) * scaleFactor
        );

        if (!measureOnly && !dryRun) {
          if (isDesktopPrintingEnabled) {
            if (printer.drawText(currJav2.value, currCell, textAlign, errorMessage) != 0) {
              logError(744, errorMessage.value);
              return false;
            }
          }
          else {
            // The canvas path does no wrapping: the text is cut to the characters that fit the
            // cell width.
            currJav2.value = CUtil.Left(currJav2.value, ctx.paint.breakText(currJav2.value, true, currCell.width(), null));

            if ((textAlign & 2) != 0) {
              ctx.paint.setTextAlign(Paint.Align.RIGHT);
              // The baseline is set textHeight below the cell top so the glyphs sit inside the
              // cell.
              ctx.canvas.drawText(currJav2.value, currCell.right(), (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
            else if ((textAlign & 1) != 0) {
              ctx.paint.setTextAlign(Paint.Align.CENTER);
              ctx.canvas.drawText(currJav2.value, currCell.left() + currCell.width() / 2, (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
            else {
              ctx.paint.setTextAlign(Paint.Align.LEFT);
              ctx.canvas.drawText(currJav2.value, currCell.left(), (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
          }
        }

        extraHeight = x2;
        return true;
      }
      else if (command.value.equalsIgnoreCase("CA")) {
        if (commandSpec.value != 8) {
          logError(587, CDadosCarregados.formatMessage(5, "CA", -1, ""));
          return false;
        }

        String contents = translateChars(formatField(allArgsCommand[0], allArgsCommand[1], allArgsCommand[2], allArgsCommand[7]));

        if (accumulating) {
          accumulatedText = accumulatedText + contents;
          return true;
        }

        double x2 = CUtil.StringToDouble(allArgsCommand[5]);
        if (breakPoint != -3.0) {
          double x3 = (x2 >= 0.0) ? x2 + baseY : (x2 == -1.0) ? currentY : currentY + extraHeight;
          if (x3 > breakPoint) {
            baseY += extraY;
            currentY += extraX;
            breakPoint = -3.0;
          }
        }

        CellStyle currCell = new CellStyle();
        double textHeight;

        if (isDesktopPrintingEnabled) {
          CommandSpec currComm = new CommandSpec(0);
          if (printer.measureText(contents, 1056, currComm, errorMessage) != 0) {
            logError(745, errorMessage.value);
            return false;
          }
          textHeight = currComm.value / scaleFactor;
        }
        else
          textHeight = measureTextHeight(ctx, contents) / scaleFactor;

        double x1 = textHeight * 1.4;
        if (!moveHead(x2, x1, ctx, measureOnly, finalPass))
          return false;

        if (x2 >= 0.0) {
          x2 = x2 + baseY;
          currentY = x2;
        } else if (x2 == -1.0) {
          x2 = currentY;
        } else {
          x2 = currentY + extraHeight;
          currentY = x2;
        }

        int textAlign;
        if (allArgsCommand[3].equalsIgnoreCase("R"))
          textAlign = 34;
        else if (allArgsCommand[3].equalsIgnoreCase("C"))
          textAlign = 33;
        else
          textAlign = 32;

        currCell.set(angle + CUtil.StringToDouble(allArgsCommand[4]) * scaleFactor, headerOffset + scaleFactor * x2,
            angle + (CUtil.StringToDouble(allArgsCommand[4]) + CUtil.StringToDouble(allArgsCommand[6])) * scaleFactor,
            headerOffset + (x2 + textHeight) * scaleFactor
        );

        if (!measureOnly && !dryRun) {
          if (isDesktopPrintingEnabled) {
            if (printer.drawText(contents, currCell, textAlign, errorMessage) != 0) {
              logError(746, errorMessage.value);
              return false;
            }
          }
          else {
            contents = CUtil.Left(contents, ctx.paint.breakText(contents, true, currCell.width(), null));

            if ((textAlign & 2) != 0) {
              ctx.paint.setTextAlign(Paint.Align.RIGHT);
              ctx.canvas.drawText(contents, currCell.right(), (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
            else if ((textAlign & 1) != 0) {
              ctx.paint.setTextAlign(Paint.Align.CENTER);
              ctx.canvas.drawText(contents, currCell.left() + currCell.width() / 2, (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
            else {
              ctx.paint.setTextAlign(Paint.Align.LEFT);
              ctx.canvas.drawText(contents, currCell.left(), (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
          }
        }

        // An empty field keeps the previous element's extraHeight rather than this line's height.
        if (!contents.equals(""))
          extraHeight = x1;
        return true;
      }
      else if (command.value.equalsIgnoreCase("CM")) {
        if (commandSpec.value != 9) {
          logError(588, CDadosCarregados.formatMessage(5, "CM", -1, ""));
          return false;
        }
        String contents = formatField(allArgsCommand[0], allArgsCommand[1], allArgsCommand[2], allArgsCommand[7]);
        double overflow = CUtil.StringToDouble(allArgsCommand[8]);
        contents = translateChars(contents);

        if (accumulating) {
          accumulatedText = accumulatedText + contents;
          return true;
        }

        double x2 = CUtil.StringToDouble(allArgsCommand[5]);
        if (breakPoint != -3.0) {
          double x3 = (x2 >= 0.0) ? x2 + baseY : (x2 == -1.0) ? currentY : currentY + extraHeight;
          if (x3 > breakPoint) {
            baseY += extraY;
            currentY += extraX;
            breakPoint = -3.0;
          }
        }

        // Wrap mode covers any height that is not 0 or more, including one that is not a number,
        // because the test is written as !(overflow >= 0). The text takes as many lines as it
        // needs. Afterwards baseY and currentY are put back to the block's first line, so later
        // elements on that line sit beside it. The block's growth is kept in extraY and extraX for
        // the first element placed past breakPoint.
        if (!(overflow >= 0.0)) {
          // No fixed height: wrap the text over as many lines as needed
          double savedBaseY = baseY;
          int w1 = pageNumber;

          // extraY and extraX are cleared only when no block is pending. Several wrapped blocks
          // started on the same line therefore keep the largest growth among them, through the
          // Math.max calls after the loop.
          if (breakPoint == -3.0) {
            extraY = 0.0;
            extraX = 0.0;
          }

          if (x2 >= 0.0)
            breakPoint = x2 + baseY;
          else if (x2 == -1.0)
            breakPoint = currentY;
          else
            breakPoint = currentY + extraHeight;

          // The loop runs while either the last line or the text left in parsedContents is
          // non-empty, so an empty line inside the text does not end it.
          StringHolder parsedContents = new StringHolder(normalizeNewlines(contents));
          String wrapText = nextWrappedLinePx(isDesktopPrintingEnabled, ctx, parsedContents, CUtil.StringToDouble(allArgsCommand[6]));

          double savedCurrentY = 0.0;
          double totalHeight = 0.0;
          boolean firstLine = true;
          double extraXTotal = 0.0;
          double extraYTotal = 0.0;

          while (!wrapText.equals("") || !parsedContents.value.equals("")) {
            double lineY = CUtil.StringToDouble(allArgsCommand[5]);
            // From the second line on, a -1 top (same line) becomes -2 (below the previous line).
            // An absolute top stays as given, but baseY is pushed down by the previous line's
            // height so it lands one line lower. extraYTotal counts the baseY shift and
            // extraXTotal the currentY shift.
            if (!firstLine) {
              if (lineY == -1.0)
                lineY = -2.0;

              if (lineY >= 0.0) {
                baseY += extraHeight;
                extraYTotal += extraHeight;
              }

              extraXTotal += extraHeight;
            }

            CellStyle currCell = new CellStyle();
            double textHeight;
            if (isDesktopPrintingEnabled) {
              CommandSpec currComm = new CommandSpec(0);
              if (printer.measureText(wrapText, 1056, currComm, errorMessage) != 0) {
                logError(1007, errorMessage.value);
                return false;
              }
              textHeight = currComm.value / scaleFactor;
            }
            else
              textHeight = measureTextHeight(ctx, wrapText) / scaleFactor;

            double x1 = textHeight * 1.4;
            if (!moveHead(lineY, x1, ctx, measureOnly, finalPass))
              return false;

            double top;
            if (lineY >= 0.0) {
              top = lineY + baseY;
              currentY = top;
            } else if (lineY == -1.0) {
              top = currentY;
            } else {
              top = currentY + extraHeight;
              currentY = top;
            }

            // A new page (or the first line) starts a new block
            if (firstLine || w1 != pageNumber) {
              breakPoint = currentY;
              w1 = pageNumber;
              savedCurrentY = currentY;
              savedBaseY = baseY;
              totalHeight = 0.0;
              extraYTotal = 0.0;
              extraXTotal = 0.0;
            }

            int textAlign;
            if (allArgsCommand[3].equalsIgnoreCase("R"))
              textAlign = 34;
            else if (allArgsCommand[3].equalsIgnoreCase("C"))
              textAlign = 33;
            else
              textAlign = 32;

            currCell.set(angle + CUtil.StringToDouble(allArgsCommand[4]) * scaleFactor,
                headerOffset + scaleFactor * top,
                angle + (CUtil.StringToDouble(allArgsCommand[4]) + CUtil.StringToDouble(allArgsCommand[6])) * scaleFactor,
                headerOffset + (top + textHeight) * scaleFactor
            );

            if (!measureOnly && !dryRun) {
              if (isDesktopPrintingEnabled) {
                if (printer.drawText(wrapText, currCell, textAlign, errorMessage) != 0) {
                  logError(1006, errorMessage.value);
                  return false;
                }
              }
              else {
                String lineText = CUtil.Left(wrapText, ctx.paint.breakText(wrapText, true, currCell.width(), null));

                if ((textAlign & 2) != 0) {
                  ctx.paint.setTextAlign(Paint.Align.RIGHT);
                  ctx.canvas.drawText(lineText, currCell.right(), (float) (currCell.top() + scaleFactor * textHeight), ctx.paint);
                }
                else if ((textAlign & 1) != 0) {
                  ctx.paint.setTextAlign(Paint.Align.CENTER);
                  ctx.canvas.drawText(lineText, currCell.left() + currCell.width() / 2, (float) (currCell.top() + scaleFactor * textHeight), ctx.paint);
                }
                else {
                  ctx.paint.setTextAlign(Paint.Align.LEFT);
                  ctx.canvas.drawText(lineText, currCell.left(), (float) (currCell.top() + scaleFactor * textHeight), ctx.paint);
                }
              }
            }

            // During the loop extraHeight is the last line's reserved height, used to step down to
            // the next line.
            extraHeight = x1;
            wrapText = nextWrappedLinePx(isDesktopPrintingEnabled, ctx, parsedContents, CUtil.StringToDouble(allArgsCommand[6]));
            totalHeight += textHeight;
            firstLine = false;
          }

          // Skipped when no line was produced, so an empty text leaves every position untouched.
          // extraHeight becomes the sum of the raw text heights, without the 1.4 line factor.
          if (!firstLine) {
            currentY = savedCurrentY;
            baseY = savedBaseY;
            extraHeight = totalHeight;
            extraY = Math.max(extraY, extraYTotal);
            extraX = Math.max(extraX, extraXTotal);
          }
          return true;
        }

        // A height of 0 or more is a fixed box. The text is clipped to it, and extraHeight becomes
        // that height whatever the text needs.
        double x1 = overflow;

        if (!moveHead(x2, x1, ctx, measureOnly, finalPass))
          return false;

        if (x2 >= 0.0) {
          x2 = x2 + baseY;
          currentY = x2;
        } else if (x2 == -1.0) {
          x2 = currentY;
        } else {
          x2 = currentY + extraHeight;
          currentY = x2;
        }

        // Fixed-height boxes pass 16, 17 and 18 rather than 32, 33 and 34. The low two bits carry
        // the alignment in both sets.
        int textAlign;
        if (allArgsCommand[3].equalsIgnoreCase("R"))
          textAlign = 18;
        else if (allArgsCommand[3].equalsIgnoreCase("C"))
          textAlign = 17;
        else
          textAlign = 16;

        CellStyle currCell = new CellStyle();
        currCell.set(angle + CUtil.StringToDouble(allArgsCommand[4]) * scaleFactor, headerOffset + scaleFactor * x2,
            angle + (CUtil.StringToDouble(allArgsCommand[4]) + CUtil.StringToDouble(allArgsCommand[6])) * scaleFactor,
            headerOffset + x2 * scaleFactor + x1 * scaleFactor
        );

        if (!measureOnly && !dryRun) {
          if (!isDesktopPrintingEnabled) {
            // Print line by line until the text or the box height runs out
            double usedHeight = 0.0;
            // The canvas path draws one line at a time. A line ends at the first "\r\n", "\r" or
            // "\n" that falls within what fits the cell width, otherwise at the last character
            // that fits. "\r\n" is tested first so it is consumed as a single break.
            while (!contents.equals("")) {
              int numCharsToPrint = ctx.paint.breakText(contents, true, currCell.width(), null);
              String wrapText;

              // test for \r\n new line first
              int newLineAt = contents.indexOf("\r\n");
              if (newLineAt >= 0 && newLineAt < numCharsToPrint) {
                wrapText = CUtil.Left(contents, newLineAt);
                contents = CUtil.dropLeft(contents, newLineAt + 2);
              }
              else {
                // test for new line with only \r or \n
                newLineAt = contents.indexOf("\r");

                if (newLineAt >= 0 && newLineAt < numCharsToPrint) {
                  wrapText = CUtil.Left(contents, newLineAt);
                  contents = CUtil.dropLeft(contents, newLineAt + 1);
                }
                else {
                  newLineAt = contents.indexOf("\n");

                  if (newLineAt >= 0 && newLineAt < numCharsToPrint) {
                    wrapText = CUtil.Left(contents, newLineAt);
                    contents = CUtil.dropLeft(contents, newLineAt + 1);
                  }
                  else {
                    wrapText = CUtil.Left(contents, numCharsToPrint);
                    contents = CUtil.dropLeft(contents, numCharsToPrint);
                  }
                }
              }

              double textHeight = measureTextHeight(ctx, wrapText) / scaleFactor;
              double nextHeight = textHeight * 1.4 + usedHeight;
              // The line that would overflow the box height ends the drawing; it and all remaining
              // text are dropped. Example: height 30 and text height 10 give 14 per line, so the
              // second line ends at 28 and the third (42) is not drawn.
              if (nextHeight > x1)
                break;

              if ((textAlign & 2) != 0) {
                ctx.paint.setTextAlign(Paint.Align.RIGHT);
                ctx.canvas.drawText(wrapText, currCell.right(), (float) (currCell.top() + (usedHeight + textHeight) * scaleFactor), ctx.paint);
              }
              else if ((textAlign & 1) != 0) {
                ctx.paint.setTextAlign(Paint.Align.CENTER);
                ctx.canvas.drawText(wrapText, currCell.left() + currCell.width() / 2, (float) (currCell.top() + (usedHeight + textHeight) * scaleFactor), ctx.paint);
              }
              else {
                ctx.paint.setTextAlign(Paint.Align.LEFT);
                ctx.canvas.drawText(wrapText, currCell.left(), (float) (currCell.top() + (usedHeight + textHeight) * scaleFactor), ctx.paint);
              }

              usedHeight = nextHeight;
            }
          }
          else if (printer.drawText(contents, currCell, textAlign, errorMessage) != 0) {
            logError(748, errorMessage.value);
            return false;
          }
        }

        extraHeight = x1;
        return true;
      }
      else if (command.value.equalsIgnoreCase("DN")) {
        if (commandSpec.value != 5) {
          logError(589, CDadosCarregados.formatMessage(5, "DN", -1, ""));
          return false;
        }

        // DN draws only for the copy whose number matches copies2. For any other copy it does
        // nothing, even while accumulating.
        if (copies2 != CUtil.StringToInt(allArgsCommand[0]))
          return true;

        currJav2.value = translateChars(currJav2.value);

        if (accumulating) {
          accumulatedText = accumulatedText + currJav2.value;
          return true;
        }

        double x2 = CUtil.StringToDouble(allArgsCommand[3]);
        if (breakPoint != -3.0) {
          double x3 = (x2 >= 0.0) ? baseY + x2 : (x2 == -1.0) ? currentY : currentY + extraHeight;
          if (x3 > breakPoint) {
            baseY += extraY;
            currentY += extraX;
            breakPoint = -3.0;
          }
        }

        CellStyle currCell = new CellStyle();
        double textHeight;
        if (isDesktopPrintingEnabled) {
          CommandSpec currComm = new CommandSpec(0);
          if (printer.measureText(currJav2.value, 1056, currComm, errorMessage) != 0) {
            logError(749, errorMessage.value);
            return false;
          }
          textHeight = currComm.value / scaleFactor;
        }
        else {
          textHeight = measureTextHeight(ctx, currJav2.value) / scaleFactor;
        }

        double x1 = textHeight * 1.4;
        if (!moveHead(x2, x1, ctx, measureOnly, finalPass))
          return false;

        if (x2 >= 0.0) {
          x2 = baseY + x2;
          currentY = x2;
        } else if (x2 == -1.0) {
          x2 = currentY;
        } else {
          x2 = currentY + extraHeight;
          currentY = x2;
        }

        int textAlign;
        if (allArgsCommand[1].equalsIgnoreCase("R"))
          textAlign = 34;
        else if (allArgsCommand[1].equalsIgnoreCase("C"))
          textAlign = 33;
        else
          textAlign = 32;

        currCell.set(angle + CUtil.StringToDouble(allArgsCommand[2]) * scaleFactor,
            headerOffset + scaleFactor * x2,
            angle + CUtil.StringToInt(allArgsCommand[2]) * scaleFactor + CUtil.StringToInt(allArgsCommand[4]) * scaleFactor,
            headerOffset + (x2 + textHeight) * scaleFactor
        );

        if (!measureOnly && !dryRun) {
          if (isDesktopPrintingEnabled) {
            if (printer.drawText(currJav2.value, currCell, textAlign, errorMessage) != 0) {
              logError(750, errorMessage.value);
              return false;
            }
          }
          else {
            int numCharsToPrint = ctx.paint.breakText(currJav2.value, true, currCell.width(), null);
            currJav2.value = CUtil.Left(currJav2.value, numCharsToPrint);

            if ((textAlign & 2) != 0) {
              ctx.paint.setTextAlign(Paint.Align.RIGHT);
              ctx.canvas.drawText(currJav2.value, currCell.right(), (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
            else if ((textAlign & 1) != 0) {
              ctx.paint.setTextAlign(Paint.Align.CENTER);
              ctx.canvas.drawText(currJav2.value, currCell.left() + currCell.width() / 2, (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
            else {
              ctx.paint.setTextAlign(Paint.Align.LEFT);
              ctx.canvas.drawText(currJav2.value, currCell.left(), (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
          }
        }

        extraHeight = x1;
        return true;
      }
      else if (command.value.equalsIgnoreCase("AP")) {
        if (commandSpec.value != 0) {
          logError(590, CDadosCarregados.formatMessage(5, "AP", -1, ""));
          return false;
        }

        accumulatedText = "";
        accumulating = true;
        return true;
      }
      else if (command.value.equalsIgnoreCase("/AP")) {
        if (commandSpec.value != 4) {
          logError(591, CDadosCarregados.formatMessage(5, "/AP", -1, ""));
          return false;
        }

        // Ends accumulation and draws everything collected since AP as a single line, using this
        // command's alignment, x, top and width. On the canvas it is cut to the cell width.
        accumulating = false;
        double x2 = CUtil.StringToDouble(allArgsCommand[2]);
        if (breakPoint != -3.0) {
          double x3 = (x2 >= 0.0) ? baseY + x2 : (x2 == -1.0) ? currentY : currentY + extraHeight;
          if (x3 > breakPoint) {
            baseY += extraY;
            currentY += extraX;
            breakPoint = -3.0;
          }
        }

        CellStyle currCell = new CellStyle();
        double textHeight;
        if (isDesktopPrintingEnabled) {
          CommandSpec currComm = new CommandSpec(0);
          if (printer.measureText(accumulatedText, 1056, currComm, errorMessage) != 0) {
            logError(753, errorMessage.value);
            return false;
          }
          textHeight = currComm.value / scaleFactor;
        }
        else {
          textHeight = measureTextHeight(ctx, accumulatedText) / scaleFactor;
        }

        String wrapText = accumulatedText;
        double x1 = textHeight * 1.4;
        if (!moveHead(x2, x1, ctx, measureOnly, finalPass))
          return false;

        if (x2 >= 0.0) {
          x2 = baseY + x2;
          currentY = x2;
        } else if (x2 == -1.0) {
          x2 = currentY;
        } else {
          x2 = currentY + extraHeight;
          currentY = x2;
        }

        int textAlign;
        if (allArgsCommand[0].equalsIgnoreCase("R"))
          textAlign = 34;
        else if (allArgsCommand[0].equalsIgnoreCase("C"))
          textAlign = 33;
        else
          textAlign = 32;

        currCell.set(angle + CUtil.StringToDouble(allArgsCommand[1]) * scaleFactor, headerOffset + scaleFactor * x2,
            angle + (CUtil.StringToDouble(allArgsCommand[1]) + CUtil.StringToDouble(allArgsCommand[3])) * scaleFactor,
            headerOffset + (x2 + textHeight) * scaleFactor
        );

        if (!measureOnly && !dryRun) {
          if (isDesktopPrintingEnabled) {
            if (printer.drawText(wrapText, currCell, textAlign, errorMessage) != 0) {
              logError(754, errorMessage.value);
              return false;
            }
          }
          else {
            wrapText = CUtil.Left(wrapText, ctx.paint.breakText(wrapText, true, currCell.width(), null));

            if ((textAlign & 2) != 0) {
              ctx.paint.setTextAlign(Paint.Align.RIGHT);
              ctx.canvas.drawText(wrapText, currCell.right(), (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
            else if ((textAlign & 1) != 0) {
              ctx.paint.setTextAlign(Paint.Align.CENTER);
              ctx.canvas.drawText(wrapText, currCell.left() + currCell.width() / 2, (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
            else {
              ctx.paint.setTextAlign(Paint.Align.LEFT);
              ctx.canvas.drawText(wrapText, currCell.left(), (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
          }
        }

        extraHeight = x1;
        return true;
      }
      else if (command.value.equalsIgnoreCase("BR")) {
        if (commandSpec.value != 0 && commandSpec.value != 1) {
          logError(592, CDadosCarregados.formatMessage(5, "BR", -1, ""));
          return false;
        }

        // Inside AP a break becomes "\r\n" in the accumulated text and does not move the position.
        if (accumulating) {
          accumulatedText = accumulatedText + "\r\n";
          return true;
        }

        // A pending wrapped block's growth is applied here without comparing against breakPoint
        // first.
        if (breakPoint != -3.0) {
          baseY += extraY;
          currentY += extraX;
          breakPoint = -3.0;
        }

        double x1;
        // With no argument the break advances by the previous element's height; otherwise it
        // advances by the given amount.
        if (commandSpec.value == 0)
          x1 = extraHeight;
        else
          x1 = CUtil.StringToDouble(allArgsCommand[0]);

        if (!moveHead(currentY, x1, ctx, measureOnly, finalPass))
          return false;

        // extraHeight then becomes one line of "X" in the current font, so a following -2 element
        // lands one text line down. The canvas path includes the 1.4 line factor.
        currentY += x1;
        if (isDesktopPrintingEnabled) {
          CommandSpec currComm = new CommandSpec(0);
          if (printer.measureText("X", 1056, currComm, errorMessage) != 0) {
            logError(755, errorMessage.value);
            return false;
          }
          extraHeight = currComm.value;
          extraHeight = extraHeight / scaleFactor;
        }
        else
          extraHeight = measureTextHeight(ctx, "X") * 1.4 / scaleFactor;
        return true;
      }
      else if (command.value.equalsIgnoreCase("DA")) {
        if (commandSpec.value != 4) {
          logError(593, CDadosCarregados.formatMessage(5, "DA", -1, ""));
          return false;
        }

        StringHolder sysDate = new StringHolder("");
        // Date and time are read fresh on every call.
        CUtil.getDateTime(sysDate, new StringHolder(""));

        sysDate.value = CUtil.formatDate(sysDate.value, dateFormat);

        if (accumulating) {
          accumulatedText = accumulatedText + sysDate.value;
          return true;
        }

        double x1 = CUtil.StringToDouble(allArgsCommand[2]);
        if (breakPoint != -3.0) {
          double x3 = (x1 >= 0.0) ? baseY + x1 : (x1 == -1.0) ? currentY : currentY + extraHeight;
          if (x3 > breakPoint) {
            baseY += extraY;
            currentY += extraX;
            breakPoint = -3.0;
          }
        }

        CellStyle currCell = new CellStyle();
        double textHeight;

        if (isDesktopPrintingEnabled) {
          CommandSpec currComm = new CommandSpec(0);
          if (printer.measureText(sysDate.value, 1056, currComm, errorMessage) != 0) {
            logError(756, errorMessage.value);
            return false;
          }

          textHeight = currComm.value / scaleFactor;
        }
        else {
          textHeight = measureTextHeight(ctx, sysDate.value) / scaleFactor;
        }

        double x2 = textHeight * 1.4;

        if (!moveHead(x1, x2, ctx, measureOnly, finalPass))
          return false;

        if (x1 >= 0.0) {
          x1 = baseY + x1;
          currentY = x1;
        } else if (x1 == -1.0) {
          x1 = currentY;
        } else {
          x1 = currentY + extraHeight;
          currentY = x1;
        }

        int textAlign;
        if (allArgsCommand[0].equalsIgnoreCase("R"))
          textAlign = 34;
        else if (allArgsCommand[0].equalsIgnoreCase("C"))
          textAlign = 33;
        else
          textAlign = 32;

        currCell.set(
            angle + CUtil.StringToDouble(allArgsCommand[1]) * scaleFactor,
            headerOffset + scaleFactor * x1,
            angle + (CUtil.StringToDouble(allArgsCommand[1]) + CUtil.StringToDouble(allArgsCommand[3])) * scaleFactor,
            headerOffset + (x1 + textHeight) * scaleFactor
        );

        if (!measureOnly && !dryRun) {
          if (isDesktopPrintingEnabled) {
            if (printer.drawText(sysDate.value, currCell, textAlign, errorMessage) != 0) {
              logError(757, errorMessage.value);
              return false;
            }
          }
          else {
            int numCharsToPrint = ctx.paint.breakText(sysDate.value, true, currCell.width(), null);
            sysDate.value = CUtil.Left(sysDate.value, numCharsToPrint);

            if ((textAlign & 2) != 0) {
              ctx.paint.setTextAlign(Paint.Align.RIGHT);
              ctx.canvas.drawText(sysDate.value, currCell.right(), (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
            else if ((textAlign & 1) != 0) {
              ctx.paint.setTextAlign(Paint.Align.CENTER);
              ctx.canvas.drawText(sysDate.value, currCell.left() + currCell.width() / 2, (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
            else {
              ctx.paint.setTextAlign(Paint.Align.LEFT);
              ctx.canvas.drawText(sysDate.value, currCell.left(), (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
          }
        }

        extraHeight = x2;
        return true;
      }
      else if (command.value.equalsIgnoreCase("HA")) {
        if (commandSpec.value != 4) {
          logError(594, CDadosCarregados.formatMessage(5, "HA", -1, ""));
          return false;
        }

        StringHolder sysDate = new StringHolder("");
        StringHolder sysTime = new StringHolder("");
        CUtil.getDateTime(sysDate, sysTime);
        sysTime.value = CUtil.formatTime(sysTime.value, timeFormat);

        if (accumulating) {
          accumulatedText = accumulatedText + sysTime.value;
          return true;
        }

        double x1 = CUtil.StringToDouble(allArgsCommand[2]);
        if (breakPoint != -3.0) {
          double x3 = (x1 >= 0.0) ? baseY + x1 : (x1 == -1.0) ? currentY : currentY + extraHeight;
          if (x3 > breakPoint) {
            baseY += extraY;
            currentY += extraX;
            breakPoint = -3.0;
          }
        }

        CellStyle currCell = new CellStyle();
        double textHeight;

        if (isDesktopPrintingEnabled) {
          CommandSpec currComm = new CommandSpec(0);
          if (printer.measureText(sysTime.value, 1056, currComm, errorMessage) != 0) {
            logError(758, errorMessage.value);
            return false;
          }

          textHeight = currComm.value / scaleFactor;
        }
        else {
          textHeight = measureTextHeight(ctx, sysTime.value) / scaleFactor;
        }

        double x2 = textHeight * 1.4;

        if (!moveHead(x1, x2, ctx, measureOnly, finalPass))
          return false;

        if (x1 >= 0.0) {
          x1 = baseY + x1;
          currentY = x1;
        } else if (x1 == -1.0) {
          x1 = currentY;
        } else {
          x1 = currentY + extraHeight;
          currentY = x1;
        }

        int textAlign;
        if (allArgsCommand[0].equalsIgnoreCase("R"))
          textAlign = 34;
        else if (allArgsCommand[0].equalsIgnoreCase("C"))
          textAlign = 33;
        else
          textAlign = 32;

        currCell.set(
            angle + CUtil.StringToDouble(allArgsCommand[1]) * scaleFactor, headerOffset + scaleFactor * x1,
            angle + (CUtil.StringToDouble(allArgsCommand[1]) + CUtil.StringToDouble(allArgsCommand[3])) * scaleFactor,
            headerOffset + (x1 + textHeight) * scaleFactor);

        if (!measureOnly && !dryRun) {
          if (isDesktopPrintingEnabled) {
            if (printer.drawText(sysTime.value, currCell, textAlign, errorMessage) != 0) {
              logError(759, errorMessage.value);
              return false;
            }
          }
          else {
            int numCharsToPrint = ctx.paint.breakText(sysTime.value, true, currCell.width(), null);
            sysTime.value = CUtil.Left(sysTime.value, numCharsToPrint);

            if ((textAlign & 2) != 0) {
              ctx.paint.setTextAlign(Paint.Align.RIGHT);
              ctx.canvas.drawText(sysTime.value, currCell.right(), (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
            else if ((textAlign & 1) != 0) {
              ctx.paint.setTextAlign(Paint.Align.CENTER);
              ctx.canvas.drawText(sysTime.value, currCell.left() + currCell.width() / 2, (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
            else {
              ctx.paint.setTextAlign(Paint.Align.LEFT);
              ctx.canvas.drawText(sysTime.value, currCell.left(), (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
          }
        }

        extraHeight = x2;
        return true;
      }
      else if (command.value.equalsIgnoreCase("PN")) {
        if (commandSpec.value != 4) {
          logError(595, CDadosCarregados.formatMessage(5, "PN", -1, ""));
          return false;
        }
        // PN prints pageNumber, which EP increments; PT prints pageCounter instead.
        String contents = CUtil.intToString(pageNumber);

        if (accumulating) {
          accumulatedText = accumulatedText + contents;
          return true;
        }

        double x2 = CUtil.StringToDouble(allArgsCommand[2]);
        if (breakPoint != -3.0) {
          double x3 = (x2 >= 0.0) ? baseY + x2 : (x2 == -1.0) ? currentY : currentY + extraHeight;
          if (x3 > breakPoint) {
            baseY += extraY;
            currentY += extraX;
            breakPoint = -3.0;
          }
        }

        CellStyle currCell = new CellStyle();
        double textHeight;
        if (isDesktopPrintingEnabled) {
          CommandSpec currComm = new CommandSpec(0);
          if (printer.measureText(contents, 1056, currComm, errorMessage) != 0) {
            logError(760, errorMessage.value);
            return false;
          }
          textHeight = currComm.value / scaleFactor;
        }
        else
          textHeight = measureTextHeight(ctx, contents) / scaleFactor;

        double x1 = textHeight * 1.4;

        if (!moveHead(x2, x1, ctx, measureOnly, finalPass))
          return false;

        if (x2 >= 0.0) {
          x2 = baseY + x2;
          currentY = x2;
        } else if (x2 == -1.0) {
          x2 = currentY;
        } else {
          x2 = currentY + extraHeight;
          currentY = x2;
        }

        int textAlign;
        if (allArgsCommand[0].equalsIgnoreCase("R"))
          textAlign = 34;
        else if (allArgsCommand[0].equalsIgnoreCase("C"))
          textAlign = 33;
        else
          textAlign = 32;

        currCell.set(angle + CUtil.StringToDouble(allArgsCommand[1]) * scaleFactor, headerOffset + scaleFactor * x2,
            angle + (CUtil.StringToDouble(allArgsCommand[1]) + CUtil.StringToDouble(allArgsCommand[3])) * scaleFactor,
            headerOffset + (x2 + textHeight) * scaleFactor
        );

        if (!measureOnly && !dryRun) {
          if (isDesktopPrintingEnabled) {
            if (printer.drawText(contents, currCell, textAlign, errorMessage) != 0) {
              logError(761, errorMessage.value);
              return false;
            }
          }
          else {
            contents = CUtil.Left(contents, ctx.paint.breakText(contents, true, currCell.width(), null));

            if ((textAlign & 2) != 0) {
              ctx.paint.setTextAlign(Paint.Align.RIGHT);
              ctx.canvas.drawText(contents, currCell.right(), (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
            else if ((textAlign & 1) != 0) {
              ctx.paint.setTextAlign(Paint.Align.CENTER);
              ctx.canvas.drawText(contents, currCell.left() + currCell.width() / 2, (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
            else {
              ctx.paint.setTextAlign(Paint.Align.LEFT);
              ctx.canvas.drawText(contents, currCell.left(), (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
          }
        }

        extraHeight = x1;
        return true;
      }
      else if (command.value.equalsIgnoreCase("PT")) {
        if (commandSpec.value != 4) {
          logError(880, CDadosCarregados.formatMessage(5, "PT", -1, ""));
          return false;
        }
        String contents = CUtil.intToString(pageCounter);

        if (accumulating) {
          accumulatedText += contents;
          return true;
        }

        double x2 = CUtil.StringToDouble(allArgsCommand[2]);

        if (breakPoint != -3.0) {
          double x3 = (x2 >= 0.0) ? baseY + x2 : (x2 == -1.0) ? currentY : currentY + extraHeight;
          if (x3 > breakPoint) {
            baseY += extraY;
            currentY += extraX;
            breakPoint = -3.0;
          }
        }

        CellStyle currCell = new CellStyle();
        double textHeight;
        if (isDesktopPrintingEnabled) {
          CommandSpec currComm = new CommandSpec(0);
          if (printer.measureText(contents, 1056, currComm, errorMessage) != 0) {
            logError(760, errorMessage.value);
            return false;
          }
          textHeight = currComm.value / scaleFactor;
        }
        else
          textHeight = measureTextHeight(ctx, contents) / scaleFactor;

        double x1 = textHeight * 1.4;

        if (!moveHead(x2, x1, ctx, measureOnly, finalPass))
          return false;

        if (x2 >= 0.0) {
          x2 = baseY + x2;
          currentY = x2;
        } else if (x2 == -1.0) {
          x2 = currentY;
        } else {
          x2 = currentY + extraHeight;
          currentY = x2;
        }

        int textAlign;
        if (allArgsCommand[0].equalsIgnoreCase("R"))
          textAlign = 34;
        else if (allArgsCommand[0].equalsIgnoreCase("C"))
          textAlign = 33;
        else
          textAlign = 32;

        currCell.set(angle + CUtil.StringToDouble(allArgsCommand[1]) * scaleFactor, headerOffset + scaleFactor * x2,
            angle + (CUtil.StringToDouble(allArgsCommand[1]) + CUtil.StringToDouble(allArgsCommand[3])) * scaleFactor,
            headerOffset + (x2 + textHeight) * scaleFactor
        );

        if (!measureOnly && !dryRun) {
          if (isDesktopPrintingEnabled) {
            if (printer.drawText(contents, currCell, textAlign, errorMessage) != 0) {
              logError(761, errorMessage.value);
              return false;
            }
          }
          else {
            contents = CUtil.Left(contents, ctx.paint.breakText(contents, true, currCell.width(), null));

            if ((textAlign & 2) != 0) {
              ctx.paint.setTextAlign(Paint.Align.RIGHT);
              ctx.canvas.drawText(contents, currCell.right(), (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
            else if ((textAlign & 1) != 0) {
              ctx.paint.setTextAlign(Paint.Align.CENTER);
              ctx.canvas.drawText(contents, currCell.left() + currCell.width() / 2, (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
            else {
              ctx.paint.setTextAlign(Paint.Align.LEFT);
              ctx.canvas.drawText(contents, currCell.left(), (float) (currCell.top() + textHeight * scaleFactor), ctx.paint);
            }
          }
        }

        extraHeight = x1;
        return true;
      }
      else if (command.value.equalsIgnoreCase("TP")) {
        if (commandSpec.value != 0) {
          logError(596, CDadosCarregados.formatMessage(5, "TP", -1, ""));
          return false;
        }
        // TP takes no arguments and has no effect here.
        return true;
      }
    }

    // PH, PF and the PD/LP capture commands are handled whatever the suppression state.
    if (command.value.equalsIgnoreCase("PH")) {
      captureNormal = true;
      buffer = new StringBuilder();
    }
    else if (command.value.equalsIgnoreCase("/PH")) {
      captureNormal = false;
      // The text collected since PH becomes prefix.
      prefix = buffer.toString();
      buffer = null;

      // Example: "ab<cd" becomes "ab". prefix stays empty when nothing was captured.
      if (!prefix.equals("")) {
        // Drop the trailing text up to and including the last "<"
        while (!prefix.endsWith("<"))
          prefix = CUtil.Left(prefix, prefix.length() - 1);

        prefix = CUtil.Left(prefix, prefix.length() - 1);
      }
    }
    else if (command.value.equalsIgnoreCase("PF")) {
      // With autoWidth set, EP no longer calls runPassE.
      autoWidth = true;
      baseY = 0.0;
    }
    else if (command.value.equalsIgnoreCase("/PF")) {
    }
    else if (command.value.equalsIgnoreCase("PD")) {
      if (commandSpec.value != 1) {
        logError(724, CDadosCarregados.formatMessage(5, "PD", -1, ""));
        return false;
      }

      // The argument is one-based. growFieldArrays receives the zero-based slot and returns the
      // slot to use.
      int arrayPos = growFieldArrays(CUtil.StringToInt(allArgsCommand[0]) - 1);

      // A new capture buffer is started only when hasItalicRun() is false; otherwise the open one
      // keeps collecting, and nested PDs share it.
      if (!hasItalicRun())
        bufferC = new StringBuilder();

      enabled[arrayPos] = true;
      fieldNames[arrayPos] = "";

      // The slot is pushed on fieldName2 so the matching /PD closes it; PD and /PD pair in
      // last-in, first-out order.
      CUtil.pushValue(fieldCursor, CUtil.intToString(arrayPos));
    }
    else if (command.value.equalsIgnoreCase("/PD")) {
      StringHolder stackTop = new StringHolder("0");
      CUtil.popValue(fieldCursor, stackTop);
      int arrayPos = CUtil.StringToInt(stackTop.value);
      enabled[arrayPos] = false;
      // Only the outermost close takes the buffer; inner closes keep whatever the slot already
      // holds.
      if (!hasItalicRun()) {
        fieldNames[arrayPos] = (bufferC == null) ? "" : bufferC.toString();
        bufferC = null;
      }

      // Strips the slot's text from the last "<" onward, as /PH does.
      if (!fieldNames[arrayPos].equals("")) {
        while (!fieldNames[arrayPos].endsWith("<"))
          fieldNames[arrayPos] = CUtil.Left(fieldNames[arrayPos], fieldNames[arrayPos].length() - 1);

        fieldNames[arrayPos] = CUtil.Left(fieldNames[arrayPos], fieldNames[arrayPos].length() - 1);
      }
    }
    else if (command.value.equalsIgnoreCase("LP")) {
      if (commandSpec.value != 2) {
        logError(597, CDadosCarregados.formatMessage(5, "LP", -1, ""));
        return false;
      }

      // Uses the same slot scheme as PD, with the tag stack and listBuffer. The second argument is
      // stored as the slot's width.
      int arrayPos = growFieldArrays(CUtil.StringToInt(allArgsCommand[0]) - 1);

      fieldWidths[arrayPos] = CUtil.StringToDouble(allArgsCommand[1]);
      if (!hasBoldRun())
        listBuffer = new StringBuilder();

      boldRuns[arrayPos] = true;
      fieldValues[arrayPos] = "";
      CUtil.pushValue(currentTag, CUtil.intToString(arrayPos));
    }
    else if (command.value.equalsIgnoreCase("/LP")) {
      StringHolder stackTop = new StringHolder("0");
      CUtil.popValue(currentTag, stackTop);
      int arrayPos = CUtil.StringToInt(stackTop.value);

      boldRuns[arrayPos] = false;
      if (!hasBoldRun()) {
        fieldValues[arrayPos] = (listBuffer == null) ? "" : listBuffer.toString();
        listBuffer = null;
      }

      if (!fieldValues[arrayPos].equals("")) {
        // This loop also stops on an empty string, so text without any "<" ends up empty.
        while (!fieldValues[arrayPos].endsWith("<") && !fieldValues[arrayPos].equals(""))
          fieldValues[arrayPos] = CUtil.Left(fieldValues[arrayPos], fieldValues[arrayPos].length() - 1);

        fieldValues[arrayPos] = CUtil.Left(fieldValues[arrayPos], fieldValues[arrayPos].length() - 1);
        // Bands are printed only when the outermost LP closes, and printBands' result becomes this
        // command's result. An empty capture prints nothing.
        if (!hasBoldRun())
          return printBands(arrayPos, ctx, measureOnly, finalPass);
      }
    }

    return true;
  }

  boolean runCommands() {
    // A density of 0 means nothing runs and the call reports success.
    if (density == 0.0)
      return true;

    StringHolder command = new StringHolder("");
    String[] commandArgs = new String[60];
    CommandSpec commandSpec = new CommandSpec(0);

    // copies stays 0 while commands run and is set to -1 afterwards; EP checks it before calling
    // runPassE.
    copies = 0;
    baseY = 0.0;

    // executeCommand2 is called until it returns false, reusing the same command, argument and
    // spec holders each time.
    boolean lastCycle = executeCommand2(command, commandArgs, commandSpec);
    while (lastCycle)
      lastCycle = executeCommand2(command, commandArgs, commandSpec);

    copies = -1;

    // Pad the output with blank lines up to the page length
    while (currentY2 < pageHeight - offsetY) {
      // Each pass adds one deviceCode line. Example: pageHeight 66, offsetY 6 and currentY2 57 add
      // 3 lines.
      lineBuffer = lineBuffer + deviceCode;
      currentY2 += 1.0;
    }

    return true;
  }

//-----------------------------------------------------------------------------------
//
// LAYOUT PASS: runs every statement once with the layout state set.
//
//-----------------------------------------------------------------------------------

  boolean
  runLayoutPass()
  {
    // A zero density skips the layout pass entirely and still reports success.
    if (density == 0) {
      return true;
    }

    StringHolder
      tag = new StringHolder("");

    String[]
      argv = new String[60];

    CommandSpec
      spec = new CommandSpec(0);

    // layoutPassState stays 0 while statements run so that commands can tell they are in layout;
    // it must return to -1 afterwards, because EP only calls runCommands when it is negative.
    copies = 0; // layout
    baseY = 0;

    // Statements run until runStatement returns false; both arms of the ternary make the same
    // call.
    for (boolean more = executeCommand2(tag, argv, spec); more; ) {
      more = !finished ? executeCommand2(tag, argv, spec) : executeCommand2(tag, argv, spec);
    }

    copies = -1; // not in layout
    return true;
  }

  boolean
  executeCommand2(StringHolder tag, String[] argv, CommandSpec spec)
  {
    StringHolder
      value = new StringHolder("");

    if (!parseElement(tag, argv, spec, value)) {
      return false;
    }

    // Closing and else tags are evaluated before the finished and suppression checks, so they are
    // handled even where other commands are ignored.
    if (tag.value.equalsIgnoreCase("/IF") || tag.value.equalsIgnoreCase("EL")) {
      return evaluateCondition(tag, argv, spec);
    }
    // Until finished is set, every command other than /IF and EL is parsed and then ignored.
    if (!finished) {
      return true;
    }
    // While output is suppressed or any LP block is open, these content commands are skipped and
    // only the capture tags further down run.
    if (!suppressed && !hasBoldRun()) {
      if (tag.value.equalsIgnoreCase("IF") || tag.value.equalsIgnoreCase("IA") || tag.value.equalsIgnoreCase("IO")) {
        return evaluateCondition(tag, argv, spec);
      }
      else if (tag.value.equalsIgnoreCase("SQ") || tag.value.equalsIgnoreCase("DM") || tag.value.equalsIgnoreCase("HM")
          || tag.value.equalsIgnoreCase("DS") || tag.value.equalsIgnoreCase("TS") || tag.value.equalsIgnoreCase("NL")
          || tag.value.equalsIgnoreCase("MM") || tag.value.equalsIgnoreCase("SP") || tag.value.equalsIgnoreCase("CR")
          || tag.value.equalsIgnoreCase("PI")) {
        return executeCommand(tag, argv, spec, value);
      }
      else if (tag.value.equalsIgnoreCase("PP")) {
        // Reads six positional values in order: page width, page height, indent, Y offset, bottom
        // margin and bottom pad.
        pageWidth = CUtil.StringToDouble(argv[0]);
        pageHeight = CUtil.StringToDouble(argv[1]);
        indentWidth = CUtil.StringToDouble(argv[2]);
        offsetY = CUtil.StringToDouble(argv[3]);
        bottomMargin = CUtil.StringToDouble(argv[4]);
        bottomPad = CUtil.StringToDouble(argv[5]);
      }
      else if (tag.value.equalsIgnoreCase("EP")) {
        if (spec.value != 0) {
          logError(668, CDadosCarregados.formatMessage(5, "EP", -1, ""));
          return false;
        }
        // After PF has set autoWidth, EP no longer runs runCommands; outside the layout pass it
        // otherwise runs them before padding.
        if (!autoWidth) {
          if (copies < 0) {
            if (!runCommands()) {
              return false;
            }
          }
        }
        // A page height of 0 means the page is unbounded, so there is nothing to pad.
        if (pageHeight == 0) {
          return true;
        }
        // pad with blank lines up to the page height
        while (currentY2 < pageHeight) {
          currentY2++;

          lineBuffer += deviceCode;
          if (indentWidth > 0) {
            lineBuffer += (CUtil.repeatString(" ", (int) indentWidth));
          }
        }
        return true;
      }
      else if (tag.value.equalsIgnoreCase("CT")) {
        if (spec.value != 4) {
          logError(226, CDadosCarregados.formatMessage(5, "CT", -1, ""));
          return false;
        }
        // Text is translated before the accumulating check, so accumulated text is translated but
        // is only aligned and sized when /AP closes the block.
        value.value = translateChars(value.value);

        if (accumulating) {
          accumulatedText += value.value;
          return true;
        }
        // argv[0] chooses the alignment (R or C, anything else takes the default), argv[3] gives
        // the width, and an argv[2] of -2 starts a new line first.
        if (argv[0].equalsIgnoreCase("R")) {
          value.value = padToWidth(value.value, CUtil.StringToDouble(argv[3]));
        }
        else if (argv[0].equalsIgnoreCase("C")) {
          value.value = fitText(value.value, CUtil.StringToDouble(argv[3]));
        }
        else {
          value.value = fitToWidth(value.value, CUtil.StringToDouble(argv[3]));
        }
        if (CUtil.StringToDouble(argv[2]) == -2.0) {
          if (!advanceLine()) {
            return false;
          }
        }
        lineBuffer += value.value;
        return true;
      }
      else if (tag.value.equalsIgnoreCase("CA")) {
        if (spec.value != 8) {
          logError(227, CDadosCarregados.formatMessage(5, "CA", -1, ""));
          return false;
        }
        // The field is built from argv[0], argv[1], argv[2] and argv[7]; alignment is in argv[3],
        // the line flag in argv[5] and the width in argv[6].
        value.value = formatField(argv[0], argv[1], argv[2], argv[7]);
        value.value = translateChars(value.value);
        if (accumulating) {
          accumulatedText += value.value;
          return true;
        }
        if (argv[3].equalsIgnoreCase("R")) {
          value.value = padToWidth(value.value, CUtil.StringToDouble(argv[6]));
        }
        else if (argv[3].equalsIgnoreCase("C")) {
          value.value = fitText(value.value, CUtil.StringToDouble(argv[6]));
        }
        else {
          value.value = fitToWidth(value.value, CUtil.StringToDouble(argv[6]));
        }
        if (CUtil.StringToDouble(argv[5]) == -2.0) {
          if (!advanceLine()) {
            return false;
          }
        }
        lineBuffer += value.value;
        return true;
      }
      else if (tag.value.equalsIgnoreCase("CM")) {
        if (spec.value != 9) {
          logError(228, CDadosCarregados.formatMessage(5, "CM", -1, ""));
          return false;
        }
        value.value = formatField(argv[0], argv[1], argv[2], argv[7]);
        int
          maxRows = CUtil.StringToInt(argv[8]);

        String
          textValue = "";
        double
          af = CUtil.StringToDouble(argv[5]);

        value.value = translateChars(value.value);
        if (accumulating) {
          accumulatedText += value.value;
          return true;
        }

        int
          rowCount;

        boolean
          feedRow;

        // A negative row limit writes every wrapped line. Only the first line honours the -2 flag;
        // every later line starts a new line.
        if (maxRows < 0) {
          value.value = normalizeNewlines(value.value);
          textValue = nextWrappedLineChars(value, CUtil.StringToInt(argv[6]));

          feedRow = true;
          while ((textValue != "") || (value.value != "")) {
            String
              lineStr = "";

            if (argv[3].equalsIgnoreCase("R")) {
              lineStr = padToWidth(textValue, CUtil.StringToDouble(argv[6]));
            }
            else if (argv[3].equalsIgnoreCase("C")) {
              lineStr = fitText(textValue, CUtil.StringToDouble(argv[6]));
            }
            else {
              lineStr = fitToWidth(textValue, CUtil.StringToDouble(argv[6]));
            }
            if (af == -2.0 || !feedRow) {
              if (!advanceLine()) { // start a new line
                return false;
              }
            }
            lineBuffer += lineStr;
            textValue = nextWrappedLineChars(value, CUtil.StringToInt(argv[6]));
            if (feedRow) {
              feedRow = false;
            }
          }
          return true;
        }

        // At most maxRows wrapped lines are written and the rest are dropped; with maxRows 2 and
        // three wrapped lines, the third is lost. A limit of 0 writes nothing.
        rowCount = 0;
        value.value = normalizeNewlines(value.value);
        textValue = nextWrappedLineChars(value, CUtil.StringToInt(argv[6]));

        feedRow = true;
        while ((!textValue.equals("")) && (rowCount < maxRows)) {
          if (af == -2.0 || !feedRow) {
            if (!advanceLine()) { // start a new line
              return false;
            }
          }
          // aligned and sized as in the unlimited branch
          lineBuffer += argv[3].equalsIgnoreCase("R") ? padToWidth(textValue, CUtil.StringToDouble(argv[6]))
              : argv[3].equalsIgnoreCase("C") ? fitText(textValue, CUtil.StringToDouble(argv[6]))
              : fitToWidth(textValue, CUtil.StringToDouble(argv[6]));
          textValue = nextWrappedLineChars(value, CUtil.StringToInt(argv[6]));
          rowCount++;
          feedRow = false;
        }
        return true;
      }
      else if (tag.value.equalsIgnoreCase("DN")) {
        if (spec.value != 5) {
          logError(229, CDadosCarregados.formatMessage(5, "DN", -1, ""));
          return false;
        }
        // Only the DN whose index matches currentDnIndex produces output; every other index
        // succeeds without writing anything.
        if (copies2 != CUtil.StringToInt(argv[0])) {
          return true;
        }
        value.value = translateChars(value.value);
        if (accumulating) {
          accumulatedText += value.value;
          return true;
        }
        if (argv[1].equalsIgnoreCase("R")) {
          value.value = padToWidth(value.value, CUtil.StringToDouble(argv[4]));
        }
        else if (argv[1].equalsIgnoreCase("C")) {
          value.value = fitText(value.value, CUtil.StringToDouble(argv[4]));
        }
        else {
          value.value = fitToWidth(value.value, CUtil.StringToDouble(argv[4]));
        }
        if (CUtil.StringToDouble(argv[3]) == -2.0) {
          if (!advanceLine()) {
            return false;
          }
        }
        lineBuffer += value.value;
        return true;
      }
      else if (tag.value.equalsIgnoreCase("AP")) {
        if (spec.value != 0) {
          logError(243, CDadosCarregados.formatMessage(5, "AP", -1, ""));
          return false;
        }

        // AP starts a new accumulation and discards any earlier text; commands up to /AP append to
        // accumulatedText instead of the line.
        accumulatedText = "";
        accumulating = true;
        return true;
      }
      else if (tag.value.equalsIgnoreCase("/AP")) {
        if (spec.value != 4) {
          logError(244, CDadosCarregados.formatMessage(5, "/AP", -1, ""));
          return false;
        }
        // The accumulated text is aligned and sized once as a whole, then written like a single CT
        // value.
        accumulating = false;
        if (argv[0].equalsIgnoreCase("R")) {
          accumulatedText = padToWidth(accumulatedText, CUtil.StringToDouble(argv[3]));
        }
        else if (argv[0].equalsIgnoreCase("C")) {
          accumulatedText = fitText(accumulatedText, CUtil.StringToDouble(argv[3]));
        }
        else {
          accumulatedText = fitToWidth(accumulatedText, CUtil.StringToDouble(argv[3]));
        }
        String
          text = accumulatedText;

        if (CUtil.StringToDouble(argv[2]) == -2.0) {
          if (!advanceLine()) {
            return false;
          }
        }
        lineBuffer += text;
        return true;
      }
      else if (tag.value.equalsIgnoreCase("BR")) {
        if ((spec.value != 0) && (spec.value != 1)) {
          logError(245, CDadosCarregados.formatMessage(5, "BR", -1, ""));
          return false;
        }
        int
          n = 1,
          i = 0;

        // The count is truncated to an int; zero or a negative count adds no lines.
        if (spec.value == 1) {
          n = (int) CUtil.StringToDouble(argv[0]);
        }
        // Inside an AP block, line breaks become deviceCode characters in the accumulated text and
        // do not advance the page position.
        if (accumulating) {
          while (i < n) {
            accumulatedText += deviceCode;
            i++;
          }
          return true;
        }
        i = 0;
        while (i < n) {
          if (!advanceLine()) {
            return false;
          }
          i++;
        }
        return true;
      }
      else if (tag.value.equalsIgnoreCase("DA")) {
        if (spec.value != 4) {
          logError(246, CDadosCarregados.formatMessage(5, "DA", -1, ""));
          return false;
        }

        StringHolder
          d = new StringHolder("");

        StringHolder
          t = new StringHolder("");

        String
          text;

        CUtil.getDateTime(d, t);
        text = d.value;
        text = CUtil.formatDate(text, dateFormat);
        if (accumulating) {
          accumulatedText += text;
          return true;
        }
        if (argv[0].equalsIgnoreCase("R")) {
          text = padToWidth(text, CUtil.StringToDouble(argv[3]));
        }
        else if (argv[0].equalsIgnoreCase("C")) {
          text = fitText(text, CUtil.StringToDouble(argv[3]));
        }
        else {
          text = fitToWidth(text, CUtil.StringToDouble(argv[3]));
        }
        if (CUtil.StringToDouble(argv[2]) == -2.0) {
          if (!advanceLine()) {
            return false;
          }
        }
        lineBuffer += text;
        return true;
      }
      else if (tag.value.equalsIgnoreCase("HA")) {
        if (spec.value != 4) {
          logError(247, CDadosCarregados.formatMessage(5, "HA", -1, ""));
          return false;
        }
        StringHolder
          d = new StringHolder("");

        StringHolder
          t = new StringHolder("");

        String
          text;

        CUtil.getDateTime(d, t);
        text = t.value;
        text = CUtil.formatTime(text, timeFormat);
        if (accumulating) {
          accumulatedText += text;
          return true;
        }
        if (argv[0].equalsIgnoreCase("R")) {
          text = padToWidth(text, CUtil.StringToDouble(argv[3]));
        }
        else if (argv[0].equalsIgnoreCase("C")) {
          text = fitText(text, CUtil.StringToDouble(argv[3]));
        }
        else {
          text = fitToWidth(text, CUtil.StringToDouble(argv[3]));
        }
        if (CUtil.StringToDouble(argv[2]) == -2.0) {
          if (!advanceLine()) {
            return false;
          }
        }
        lineBuffer += text;
        return true;
      }
      else if (tag.value.equalsIgnoreCase("PN")) {
        if (spec.value != 4) {
          logError(248, CDadosCarregados.formatMessage(5, "PN", -1, ""));
          return false;
        }
        // PN prints pageNumber, while PT prints pageCounter.
        String
          pageText = CUtil.intToString(pageNumber);

        if (accumulating) {
          accumulatedText += pageText;
          return true;
        }
        if (argv[0].equalsIgnoreCase("R")) {
          pageText = padToWidth(pageText, CUtil.StringToDouble(argv[3]));
        }
        else if (argv[0].equalsIgnoreCase("C")) {
          pageText = fitText(pageText, CUtil.StringToDouble(argv[3]));
        }
        else {
          pageText = fitToWidth(pageText, CUtil.StringToDouble(argv[3]));
        }
        if (CUtil.StringToDouble(argv[2]) == -2.0) {
          if (!advanceLine()) {
            return false;
          }
        }
        lineBuffer += pageText;
        return true;
      }
      else if (tag.value.equalsIgnoreCase("PT")) {
        if (spec.value != 4) {
          logError(881, CDadosCarregados.formatMessage(5, "PT", -1, ""));
          return false;
        }
        String
          pageText = CUtil.intToString(pageCounter);

        if (accumulating) {
          accumulatedText += pageText;
          return true;
        }
        if (argv[0].equalsIgnoreCase("R")) {
          pageText = padToWidth(pageText, CUtil.StringToDouble(argv[3]));
        }
        else if (argv[0].equalsIgnoreCase("C")) {
          pageText = fitText(pageText, CUtil.StringToDouble(argv[3]));
        }
        else {
          pageText = fitToWidth(pageText, CUtil.StringToDouble(argv[3]));
        }
        if (CUtil.StringToDouble(argv[2]) == -2.0) {
          if (!advanceLine()) {
            return false;
          }
        }
        lineBuffer += pageText;
        return true;
      }
      else if (tag.value.equalsIgnoreCase("CO")) {
        if (spec.value != 1) {
          logError(250, CDadosCarregados.formatMessage(5, "CO", -1, ""));
          return false;
        }
        columnNumber = CUtil.StringToInt(argv[0]);
        return true;
      }
      else if (tag.value.equalsIgnoreCase("TP")) {
        if ((spec.value != 0) && (spec.value != 1)) {
          logError(251, CDadosCarregados.formatMessage(5, "TP", -1, ""));
          return false;
        }
        int
          linesLeft = 0;

        if (spec.value != 0) {
          linesLeft = CUtil.StringToInt(argv[0]);
        }

        if (pageHeight == 0) {
          return true;
        }
        // With no argument, or an argument of 0, TP pads to the page height in the same way as EP.
        if (linesLeft == 0) {
          while (currentY2 < pageHeight - linesLeft) {
            currentY2++;
            lineBuffer += deviceCode;
            if (indentWidth > 0) {
              lineBuffer += CUtil.repeatString(" ", (int) indentWidth);
            }
          }
          return true;
        }
        // advance until the given number of lines is left on the page; from a line already past
        // that nothing moves, and a target beyond the page's last line ends at the page break
        int page = pageNumber;
        while (currentY2 < pageHeight - linesLeft && pageNumber == page) {
          if (!advanceLine()) {
            return false;
          }
        }
        return true;
      }
    }

    // The capture tags below run even while output is suppressed, so their open and close tags
    // stay paired.
    if (tag.value.equalsIgnoreCase("PH")) {
      captureNormal = true;
      buffer = new StringBuilder();
      return true;
    }
    else if (tag.value.equalsIgnoreCase("/PH")) {
      captureNormal = false;
      prefix = buffer.toString();
      buffer = null;

      String
        header = prefix;

      if (header.equals("")) {
        return true;
      }

      // cut back to the last '<' and drop it
      while (!header.endsWith("<")) {
        header = CUtil.Left(header, header.length() - 1);
        prefix = header;
      }
      header = CUtil.Left(header, header.length() - 1);
      prefix = header;
      return true;
    }
    else if (tag.value.equalsIgnoreCase("PD")) {
      if (spec.value != 1) {
        logError(721, CDadosCarregados.formatMessage(5, "PD", -1, ""));
        return false;
      }
      int
        i = growFieldArrays(CUtil.StringToInt(argv[0]) - 1);

      // Only the outermost PD starts a fresh capture buffer, so nested PD blocks share one buffer.
      if (!hasItalicRun()) {
        bufferC = new StringBuilder();
      }
      enabled[i] = true;
      fieldNames[i] = "";
      // fieldCursor holds the open PD indexes as a stack; /PD pops the most recent one.
      CUtil.pushValue(fieldCursor, CUtil.intToString(i));
      return true;
    }
    else if (tag.value.equalsIgnoreCase("/PD")) {
      StringHolder
        tagId;

      int
        i;

      tagId = new StringHolder("0");

      CUtil.popValue(fieldCursor, tagId);
      i = CUtil.StringToInt(tagId.value);
      enabled[i] = false;
      // The captured text is stored only when the outermost PD closes; an inner PD keeps what it
      // already has in fieldNames.
      if (!hasItalicRun()) {
        if (bufferC == null) {
          fieldNames[i] = "";
        }
        else {
          fieldNames[i] = bufferC.toString();
        }
        bufferC = null;
      }

      String
        header = fieldNames[i];

      if (header.equals("")) {
        return true;
      }

      while (!header.endsWith("<")) {
        header = CUtil.Left(header, header.length() - 1);
        fieldNames[i] = header;
      }
      header = CUtil.Left(header, header.length() - 1);
      fieldNames[i] = header;
      return true;
    }
    else if (tag.value.equalsIgnoreCase("PF")) {
      // PF fills lines until currentY2 reaches density, then turns on autoWidth and resets baseY.
      while (currentY2 < density) {
        if (!advanceLine()) {
          return false;
        }
      }
      autoWidth = true;
      baseY = 0;
      return true;
    }
    else if (tag.value.equalsIgnoreCase("/PF")) {
      return true;
    }
    else if (tag.value.equalsIgnoreCase("LP")) {
      if (spec.value != 2) {
        logError(252, CDadosCarregados.formatMessage(5, "LP", -1, ""));
        return false;
      }
      int
        i = growFieldArrays(CUtil.StringToInt(argv[0]) - 1);

      fieldWidths[i] = CUtil.StringToDouble(argv[1]);

      // Only the outermost LP starts a fresh list buffer; the index is pushed onto currentTag so
      // that /LP closes the matching slot.
      if (!hasBoldRun()) {
        listBuffer = new StringBuilder();
      }
      boldRuns[i] = true;
      fieldValues[i] = "";
      CUtil.pushValue(currentTag, CUtil.intToString(i));
      return true;
    }
    else if (tag.value.equalsIgnoreCase("/LP")) {
      StringHolder
        tagId;

      int
        i;

      tagId = new StringHolder("0");

      CUtil.popValue(currentTag, tagId);
      i = CUtil.StringToInt(tagId.value);
      boldRuns[i] = false;
      if (!hasBoldRun()) {
        if (listBuffer == null) {
          fieldValues[i] = "";
        }
        else {
          fieldValues[i] = listBuffer.toString();
        }
        listBuffer = null;
      }

      String
        header = fieldValues[i];

      if (header.equals("")) {
        return true;
      }

      // The empty-string check stops the trim once the text is used up when it holds no '<'.
      while (!header.endsWith("<") && !header.equals("")) {
        header = CUtil.Left(header, header.length() - 1);
        fieldValues[i] = header;
      }
      header = CUtil.Left(header, header.length() - 1);
      fieldValues[i] = header;
      // The list element is printed only when the outermost LP closes; an inner LP returns true
      // without printing.
      if (!hasBoldRun()) {
        return printTextBands(i);
      }
    }
    return true;
  }

  boolean
  runPassAndVerify(PaintContext paintContext, boolean deviceCompatible, boolean faithful)
  {
    StringHolder
      tag = new StringHolder("");

    String[]
      argv = new String[60];

    CommandSpec
      spec = new CommandSpec(0);

    // passState stays 0 while commands run and is set to -1 before the slot tasks start.
    prefixIndex = 0;

    for (boolean more = runCommand(tag, argv, spec, paintContext, deviceCompatible, faithful, false); more; ) {
      more = !finished ? runCommand(tag, argv, spec, paintContext, deviceCompatible, faithful, false) : runCommand(tag, argv, spec, paintContext, deviceCompatible, faithful, false);
    }

    prefixIndex = -1;

// Then run every slot whose offset is not negative.

    for (int i = 0; i < slotCount; i++) {
      if (fieldOffsets[i] < 0) {
        continue;
      }
      if (!runTask(i, paintContext, deviceCompatible, faithful)) {
        return false;
      }
    }
    return true;
  }

	// Executes one form command; returns false on error.
	boolean readNextTag(StringHolder command, String[] args, CommandSpec spec) {

		StringHolder text = new StringHolder("");

		if (!parseElement(command, args, spec, text))
			return false;

		// /IF and EL are handled before the finished and suppression checks, so they are evaluated
		// in every state.
		if (command.value.equalsIgnoreCase("/IF") || command.value.equalsIgnoreCase("EL")) {

			return evaluateCondition(command,args,spec);

		}

		// Until finished is set, every other command is accepted and ignored.
		if (!finished) return true;

		// Once an element lies below a wrapped block (breakPoint), the block's extra offsets are applied.
		if (!suppressed && !hasBoldRun()) {
			if (command.value.equalsIgnoreCase("IF")||command.value.equalsIgnoreCase("IA") || command.value.equalsIgnoreCase("IO")) {

				return evaluateCondition(command,args,spec);

			} else if (command.value.equalsIgnoreCase("SQ") || command.value.equalsIgnoreCase("DM") || command.value.equalsIgnoreCase("HM") || command.value.equalsIgnoreCase("DS") || command.value.equalsIgnoreCase("TS") || command.value.equalsIgnoreCase("NL") || command.value.equalsIgnoreCase("MM") || command.value.equalsIgnoreCase("SP") || command.value.equalsIgnoreCase("CR") || command.value.equalsIgnoreCase("PI"))
			return executeCommand(command,args,spec,text);
			else if (command.value.equalsIgnoreCase("MD")) {
				if ( spec.value != 1) {
					logError(90, CDadosCarregados.formatMessage(5,"MD",-1,""));return false;
				}else {
					// For example, an argument of 5 writes "^MD-60^MD35". Other printer types
					// ignore this command.
					if (CDadosCarregados.printerType == ZPL200) writeString2("^MD-60^MD"+CUtil.intToString(CUtil.StringToInt(args[0]) + 30));
				}
				return true;
			}else if (command.value.equalsIgnoreCase("EP")) {
				if ( spec.value != 0) {
					logError(667, CDadosCarregados.formatMessage(5,"EP",-1,""));return false;
				}else {

					// Only when autoWidth is not set and copies is negative does this start the
					// footer pass first; failure aborts.
					if (!autoWidth && copies < 0 && !runLabelFooter()) return false;

					String ipl;
					if (CDadosCarregados.printerType == ZPL200) {
						writeString2("^XZ");
						baseY = 0;

						// A page height of 0 means a continuous label whose length follows the
						// content. For example, offsetY 0, currentY 100, lineHeight 4 and
						// dotsPerUnit 8 give ^LL833; the +1 here is in dots.
						if (pageHeight == 0.0)
							ipl = "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString((((offsetY + currentY + lineHeight) * dotsPerUnit) + 1),12,0) + "^LH" + CUtil.DoubleToString((indentWidth * dotsPerUnit),12,0) + "," + CUtil.DoubleToString((offsetY * dotsPerUnit),12,0) ;
						else
							ipl = "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString((pageHeight * dotsPerUnit),12,0) + "^LH" + CUtil.DoubleToString((indentWidth * dotsPerUnit),12,0) + "," + CUtil.DoubleToString((offsetY * dotsPerUnit),12,0) ;

					} else {

						writeString2("PRINT" + carriageReturn + barcodeText);
						baseY = offsetY;

						// Here the +1 is in units before scaling. For example, currentY 100,
						// lineHeight 4 and dotsPerUnit 8 give 840.
						if (pageHeight == 0.0)
							ipl = "! " + CUtil.DoubleToString((indentWidth * dotsPerUnit),12,3) + " 200 200 " + CUtil.DoubleToString((((currentY + lineHeight) + 1.0) * dotsPerUnit),12,3) + " 1" + carriageReturn + barcodeText;
						else
							ipl = "! " + CUtil.DoubleToString((indentWidth * dotsPerUnit),12,3) + " 200 200 " + CUtil.DoubleToString((pageHeight * dotsPerUnit),12,3) + " 1" + carriageReturn + barcodeText;

					}

					// The placeholder is filled before a new one is written. In the other order,
					// the new page's placeholder would also receive this page's header.
					replaceBytes("[PAPEL]", ipl);
					writeString2("[PAPEL]");
					currentY = 0;
					pageNumber++;

					if (!checkPassH()) return false;
				}
				return true;
			}
			else if (command.value.equalsIgnoreCase("UN")) {
				if (spec.value != 1) {
						logError(131, CDadosCarregados.formatMessage(5,"UN",-1,""));return false;
				} else {
					underline = args[0].equals("Y") || (CUtil.StringToInt(args[0]) != 0);
					// Only TSPL200 gets an underline command. Other types only record the flag.
					if (CDadosCarregados.printerType == TSPL200) {
						if (args[0].equals("Y")||args[0].equals("1"))
							writeString2("UNDERLINE ON" + carriageReturn + barcodeText);
						else
							writeString2("UNDERLINE OFF" + carriageReturn + barcodeText);

					}
				}
				return true;
			}
			else if (command.value.equalsIgnoreCase("FN")) {
				if ( spec.value != 1) {
					logError(132, CDadosCarregados.formatMessage(5,"FN",-1,""));return false;
				} else {
					fontName = args[0];

					// ZPL recomputes the font size, and the other types recompute the line height
					// used for "-2" positioning.
					if (CDadosCarregados.printerType == ZPL200) this.computeFontSize();
					else this.lineHeight = this.computeFontHeight();
				}
				return true;
			}// end elseif FN
			else if (command.value.equalsIgnoreCase("FS")) {
				if ( spec.value != 1) {
					logError(133, CDadosCarregados.formatMessage(5,"FS",-1,""));return false;
				}

				fontSize = CUtil.StringToDouble(args[0]);

				if (CDadosCarregados.printerType == ZPL200) this.computeFontSize();
				else this.lineHeight = this.computeFontHeight();
				return true;
			} // end elseif FS
			else if (command.value.equalsIgnoreCase("IM")) {
				if (spec.value != 5) {
						logError(134, CDadosCarregados.formatMessage(5,"IM",-1,""));return false;
				}

				String file = CUtil.fixPath(text.value);

				// "[LOADED]" marks an image already stored in the printer
				String temp = CUtil.Left(file,8);

				if (!temp.equalsIgnoreCase("[LOADED]")) {
					if (!file.startsWith("/")) file = baseDir + "/" + file ;
					String imageType = args[4];

					// Types 2 and 3 are optional images. An empty name or a missing file prints
					// nothing and is not an error.
					if ((imageType.equals("2")||imageType.equals("3"))&&text.value.length() == 0) return true;

					if ((imageType.equals("2") || imageType.equals("3")) && !(CUtil.fileExists(file))) return true;

					Bitmap bitmap;
					try {
						if (!CUtil.fileExists(file))
							throw new Exception("Image file not found!");
						bitmap = BitmapFactory.decodeFile(file);
						if (bitmap == null) throw new Exception("Error loading image file!");
					} catch (Exception ex) {
						logError(810, "Error opening image file for printing!\r\n" + ex.getMessage());
						return false;
					}

					double x = CUtil.StringToDouble(args[1]);
					int width = CUtil.StringToInt(args[2]);
					int height = CUtil.StringToInt(args[3]);

					// breakPoint == -3 means no wrapped block is pending. An element whose
					// resolved start lies below the pending block's start is shifted by the
					// block's growth (extraY on baseY, extraX on currentY), and the pending state
					// is then cleared, so the shift happens once.
					if (this.breakPoint != -3)
						if ((x >= 0 ? baseY + x : x == -1 ? currentY : currentY + extraHeight) > this.breakPoint) {
							this.baseY += extraY;
							this.currentY += extraX;
							this.breakPoint = -3;
						}

					// Fit-to-size types with no target size fall back to the image's native size.
					if ((imageType.equals("1") || imageType.equals("3")) && width == 0 && height == 0) imageType = "0";

					if (imageType.equals("1") || imageType.equals("3")) {
						ScaleHolder targetWidthHolder = new ScaleHolder(width);
						ScaleHolder targetHeightHolder = new ScaleHolder(height);

						computeScale(
						bitmap.getWidth() / this.dotsPerUnit,
						bitmap.getHeight() / this.dotsPerUnit,
						targetWidthHolder.value,
						targetHeightHolder.value, targetWidthHolder, targetHeightHolder);

						width = (int) ((double) targetWidthHolder.value);
						height = (int) ((double) targetHeightHolder.value);
					}

					// A zero size means the native size in units, truncated. For example, 406 px
					// at dotsPerUnit 8 gives 50.
					if (width == 0) width = (int)(((double) bitmap.getWidth() / this.dotsPerUnit));
					if (height == 0) height = (int) ((double) bitmap.getHeight() / this.dotsPerUnit);
					// Compares whole units against the exact native size, so an image that is not
					// a whole number of units is always rescaled. For example, 406 px at
					// dotsPerUnit 8 is 50.75 units, the width truncates to 50, and the bitmap is
					// scaled to 400 px.
					if (!(width == bitmap.getWidth() / this.dotsPerUnit &&
						height == bitmap.getHeight() / this.dotsPerUnit)) {

					bitmap = Bitmap.createScaledBitmap(bitmap, (int) ((double) width * this.dotsPerUnit),(int) ((double) height * this.dotsPerUnit), true);
					}

					// Finaliza a posicao caso necessario
					if (!this.prepareTextLine(x, (double) height))
							return false;

					// The position convention shared by all elements: a value of 0 or more is
					// relative to baseY, -1 reuses the current line, and any other negative value
					// starts a new line at currentY + extraHeight and moves currentY there.
					if (x >= 0)
						x = baseY + x;
					else if (x == -1)
						x = currentY;
					else {
						x = currentY + extraHeight;
						this.currentY = x;
					}

					// The element's height becomes the step that the next "-2" element moves down.
					this.extraHeight = (double) height;

					int w = bitmap.getWidth();
					int h1 = bitmap.getHeight();
					// Bytes per row round up to a whole byte. For example, 100 px gives 13 bytes
					// per row, and 100 rows give 1300 bytes, the figure sent as both byte counts
					// of ^GFB.
					int w1 = (int) (Math.ceil((double) w / 8.0));

					if (CDadosCarregados.printerType == ZPL200) {
						writeString2("^FO" + scaleValue(args[0]) + "," + scaleValue(CUtil.DoubleToString(x,12,3)) + "^GFB," + CUtil.DoubleToString((double) (h1 * w1),12,0) + "," + CUtil.DoubleToString((double) (h1 * w1),12,0) + "," + CUtil.DoubleToString((double) w1,12,0) + ",");

					} else {
						writeString2("CG " + CUtil.DoubleToString((double) w1,12,0) + " " + CUtil.intToString(h1) + " " +
											scaleValue(args[0]) + " " + scaleValue(CUtil.DoubleToString(x,12,3)) + " ");
					}

					// One bit per pixel, most significant bit first, each row padded to a whole byte
					int p = 0;
					int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
					bitmap.getPixels(pixels ,0,bitmap.getWidth(),0,0,bitmap.getWidth(),bitmap.getHeight());
					int j, k, m, b0 = 0;
					int[] masks = {128, 64, 32, 16, 8, 4, 2, 1};

					for (j = 0; j < h1; j++) {

						k = 0; b0 = 0;

						for (m = 0; m < w; m++) {
							if (CUtil.IsBlackPixel(pixels[p])) b0 = b0 | masks[k];
							p++;
							if (++k >= 8) {
								writeChar((char) b0);
								k = 0; b0 = 0;
							}
						}

						// The last partial byte of a row keeps its pixels in the high bits. For
						// example, 100 px leaves 4 pixels in the upper nibble.
						if (k != 0) writeChar((char) b0);
					}

				} else {

					double x = CUtil.StringToDouble(args[1]);
					CUtil.StringToInt(args[2]);
					int height = CUtil.StringToInt(args[3]);

					if (this.breakPoint != -3)
						if ((x >= 0 ? baseY + x : x == -1 ? currentY : currentY + extraHeight) > this.breakPoint) {
							this.baseY += extraY;
							this.currentY += extraX;
							this.breakPoint = -3;
						}

					if (!this.prepareTextLine(x, (double) height))
						return false;

					if (x >= 0)
						x = baseY + x;
					else if (x == -1)
						x = currentY;
					else {
						x = currentY + extraHeight;
						this.currentY = x;
					}

					this.extraHeight = (double) height;
					if (CDadosCarregados.printerType == ZPL200) writeString2("^FO" + scaleValue(args[0]) + "," + scaleValue(CUtil.DoubleToString(x,12,3)) + "^XG" + CUtil.dropLeft(file,8) + ",1,1");
					else writeString2("PCX " + scaleValue(args[0]) + " " + scaleValue(CUtil.DoubleToString(x,12,3)) + " !<" + CUtil.dropLeft(file,8));

				}

				// On non-ZPL printers, CG and PCX commands are ended with the line separator.
				if (CDadosCarregados.printerType != ZPL200) writeString2(carriageReturn + barcodeText);
				return true;

			} else if (command.value.equalsIgnoreCase("IB")) {

				if ( spec.value != 14) {
						logError(686, CDadosCarregados.formatMessage(5,"IB",-1,""));return false;
				}

				String value = translateChars(formatField(args[0], args[1], "N", "-1"));
				// An empty barcode value prints nothing.
				if (value.equals("")) return true;

				int barcodeType = CUtil.StringToInt(args[2]);
				int x = CUtil.StringToInt(args[3]);
				double y = CUtil.StringToDouble(args[4]);
				double width = CUtil.StringToDouble(args[5]);
				double height = CUtil.StringToDouble(args[6]);
				boolean showValue = args[7].equals("1") || args[7].equals("Y");
				int caption =  CUtil.StringToInt(args[8]);
				double barRatio = CUtil.StringToDouble(args[9]);
				int rotation = CUtil.StringToInt(args[10]);
				boolean raw = args[11].equals("1") || args[11].equals("Y");
				int grav = CUtil.StringToInt(args[12]);
				boolean newWay = args[13].equals("1") || args[13].equals("Y");

				if (this.breakPoint != -3)
					if ((y >= 0 ? baseY + y : y == -1 ? currentY : currentY + extraHeight) > this.breakPoint) {
						this.baseY += extraY;
						this.currentY += extraX;
						this.breakPoint = -3;
					}

				if (!prepareTextLine(y, height)) return false;

				double top;
				if (y >= 0)
					top = y + baseY;
				else if (y == -1)
					top = currentY;
				else {
					top = currentY + extraHeight;
					this.currentY = top;
				}

				this.extraHeight = height;

				// A native barcode command is used when available; otherwise the barcode is rendered as a bitmap
				if (newWay) {
					String barcodeCommand = buildBarcodeCommand(value, barcodeType, x, (int) top, (int) width, (int) height, showValue, caption, barRatio, rotation, raw, grav);
					// An empty command means no native form exists, so the barcode is drawn as a
					// bitmap instead.
					if (!barcodeCommand.equals("")) {
						writeString2(barcodeCommand);
						return true;
					}
				}

				new File(CUtil.getFolder(basePath,false) + "KPrinter_Temp").mkdirs();

				String tempfile =  CUtil.fixPath(CUtil.getFolder(basePath,false) + "KPrinter_Temp" + "\\KPrinter_TempFile_" + CUtil.intToString(lineCount) + ".bmp");

				// Each barcode gets its own temporary file name.
				lineCount++;

				// Any rotation other than 90, 180 or 270 is drawn unrotated.
				int angle = rotation != 90 && rotation != 180 && rotation != 270 ? 0 : rotation;

				double scale = this.dotsPerUnit;
				String xx=renderToFile(tempfile, value, barcodeType, (int) (width * scale),(int) (height * scale), showValue,caption, barRatio,angle,grav, raw, 1,scale);
				if (!xx.equals("")) {
					logError(687, CDadosCarregados.getMessage(23) + "\r\n" + xx);
					return false;
				}

				Bitmap bitmap;

				try {
					bitmap = BitmapFactory.decodeFile(tempfile);
					if (bitmap == null) throw new Exception("Error loading image file!");
				} catch (Exception ex) {
					logError(605, "Error opening image file for printing!\r\n" + ex.getMessage());
					return false;
				}

				double y2 = top - baseY; // the place taken above, relative to the band

				int width1 = (int) ((double) bitmap.getWidth() / this.dotsPerUnit);

				int height1 = (int) ((double) bitmap.getHeight() / this.dotsPerUnit);

				// Rescales to whole units, the same truncation as for IM images.
				if (width1!=0 && height1!=0) bitmap = Bitmap.createScaledBitmap(bitmap, (int) ((double) width1 * this.dotsPerUnit),(int) ((double) height1 * this.dotsPerUnit), true);
				else height1 = (int) ((double) bitmap.getHeight() / this.dotsPerUnit);

				// Finaliza a posicao caso necessario
				if (!this.prepareTextLine(y2, (double) height1))
						return false;

				if (y2 >= 0)
					y2 = baseY + y2;
				else if (y2 == -1)
					y2 = currentY;
				else {
					y2 = currentY + extraHeight;
					this.currentY = y2;
				}

				this.extraHeight = (double) height1;

				int w = bitmap.getWidth();
				int h1 = bitmap.getHeight();
				int w1 = (int) (Math.ceil((double) w / 8.0));

				if (CDadosCarregados.printerType == ZPL200) {
					writeString2("^FO" + scaleValue(args[3]) + "," + scaleValue(CUtil.DoubleToString(y2,12,3)) + "^GFB," + CUtil.DoubleToString((double)(h1 * w1),12,0) + "," + CUtil.DoubleToString((double) (h1 * w1),12,0) + "," + CUtil.DoubleToString((double) w1,12,0) + ",");

				} else {
					writeString2("CG " + CUtil.DoubleToString((double)w1,12,0) + " " + CUtil.intToString(h1) + " " + scaleValue(args[3]) + " " + scaleValue(CUtil.DoubleToString(y2,12,3)) + " ");
				}

				int p = 0;
				int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
				bitmap.getPixels(pixels ,0,bitmap.getWidth(),0,0,bitmap.getWidth(),bitmap.getHeight());
				int j, k, m, b0 = 0;
				int[] masks = {128, 64, 32, 16, 8, 4, 2, 1};

				for (j = 0; j < h1; j++) {

					k = 0; b0 = 0;

					for (m = 0; m < w; m++) {
						if (CUtil.IsBlackPixel(pixels[p])) b0 = b0 | masks[k];
						p++;
						if (++k >= 8) {
							writeChar((char) b0);
							k = 0; b0 = 0;
						}
					}

					if (k != 0) writeChar((char) b0);
				}

				if (CDadosCarregados.printerType != ZPL200) writeString2(carriageReturn + barcodeText);
				return true;

			} else if (command.value.equalsIgnoreCase("CX")) {

				if ( spec.value != 5) {
						logError(145, CDadosCarregados.formatMessage(5,"CX",-1,""));return false;
				}

				double x1 = CUtil.StringToDouble(args[0]);
				double y1 = CUtil.StringToDouble(args[1]);
				double x2 = CUtil.StringToDouble(args[2]);
				double y2 = CUtil.StringToDouble(args[3]);

				double y1local, y2local;

				if (this.breakPoint != -3)
					if ((y1 >= 0 ? baseY + y1 : y1 == -1 ? currentY : currentY + extraHeight) > this.breakPoint) {
						this.baseY += extraY;
						this.currentY += extraX;
						this.breakPoint = -3;
					}


				// For an absolute y1, y2 is an absolute bottom. Otherwise y2 is the box height.
				if (y1 >= 0) {
					if (!prepareTextLine(y1, y2 - y1)) return false;
				} else {
					if (!prepareTextLine(y1, y2)) return false;
				}

				if (y1 >= 0) {
					y1local = baseY + y1;
					y2local = baseY + y2;
					currentY = y1local;
				} else if (y1 == -1.0) {
					y1local = currentY;
					y2local = y1local + y2;
				} else {
					y1local = currentY + extraHeight;
					y2local = y1local + y2;
					currentY = y1local;
				}

				extraHeight = y2local - y1local;

				String thickness;
				// A thickness of 0 means 1 dot; other values convert units to dots.
				if (CUtil.StringToDouble(args[4]) == 0.0) thickness = "1";
				else {
					double t = CUtil.StringToDouble(args[4]);
					thickness = CUtil.DoubleToString(t * dotsPerUnit,12,0);
				}

				if (CDadosCarregados.printerType == ZPL200) writeString2("^FO" + scaleValue(args[0]) + "," + scaleValue(CUtil.DoubleToString((double)y1local,12,0)) + "^GB" + scaleValue(CUtil.DoubleToString((double)(x2 - x1),12,2)) + "," + scaleValue(CUtil.DoubleToString((double)(y2local - y1local),12,2)) + "," + thickness + "^FS");
				else writeString2("BOX " + scaleValue(args[0]) + " " + scaleValue(CUtil.DoubleToString((double)y1local,12,3)) + " " + scaleValue(args[2]) + " " + scaleValue(CUtil.DoubleToString((double)y2local,12,3)) + " " + thickness + carriageReturn + barcodeText);
				return true;

			} else if (command.value.equalsIgnoreCase("LN")) {

				if ( spec.value != 5) {
						logError(146, CDadosCarregados.formatMessage(5,"LN",-1,""));return false;
				}

				double x1 = CUtil.StringToDouble(args[0]);
				double y1 = CUtil.StringToDouble(args[1]);
				double x2 = CUtil.StringToDouble(args[2]);
				double y2 = CUtil.StringToDouble(args[3]);

				double y1_ = 0.0, y2_ = 0.0;
				int direction;
				double thickness, thickx, thicky, newx1, newy1, newx2, newy2;

				if (this.breakPoint != -3) {
									if ((y1 >= 0 ? baseY + y1 : y1 == -1 ? currentY : currentY + extraHeight) > this.breakPoint) {
										this.baseY += extraY;
										this.currentY += extraX;
										this.breakPoint = -3;
									}
				}

				// With an absolute start, y2 is also absolute and the lower end decides the space
				// reserved. With a relative start, y2 is a length from the start.
				if (y1 >= 0) {
					if (y1 < y2) {
						if (!prepareTextLine(y1, y2 - y1)) return false;
					} else {
						if (!prepareTextLine(y2, y1 - y2)) return false;
					}

					y1_ = baseY + y1;
					y2_ = baseY + y2;
					currentY = Math.min(y1_, y2_);

				} else if (y1 == -1.0) {

					if (!prepareTextLine(y1, y2)) return false;
					y1_ = currentY;
					y2_ = y1_ + y2;

				} else {

					if (!prepareTextLine(y1, y2)) return false;
					y1_ = currentY + extraHeight;
					y2_ = y1_ + y2;
					currentY = y1_;

				}

				extraHeight = Math.abs(y2_ - y1_);

				if (x2 < x1) direction = -1;
				else if (x2 == x1) direction = 0;
				else direction = 1;

				// A leading "-" moves the line inward by its thickness
				boolean fiddleit = (CUtil.Left(args[4],1).equals("-"));

				// A thickness of 0 means 1 dot. Negative values use their magnitude; the sign only
				// triggers the inward shift.
				if (CUtil.StringToDouble(args[4]) != 0.0) thickness = Math.abs(CUtil.StringToDouble(args[4])) * dotsPerUnit;
				else thickness = 1.0;

				// Coordinates are converted to dots here and written without scaleValue, unlike
				// the other elements.
				newx1 = CUtil.StringToDouble(args[0]) * dotsPerUnit;
				newy1 = y1_ * dotsPerUnit;
				newx2 = CUtil.StringToDouble(args[2]) * dotsPerUnit;
				newy2 = y2_ * dotsPerUnit;

				if (fiddleit) {
					if (newx1 == newx2) {
						thickx = thickness;
						thicky = 0;
						// For example, x 10, thickness 0.5 units and dotsPerUnit 8 give thickx 4
						// dots and newx1 = (10 + ceil(0.5)) * 8 - 4 = 84 instead of 80.
						newx1 = (CUtil.StringToDouble(args[0]) + Math.ceil(thickx / dotsPerUnit)) * dotsPerUnit - thickx;
						newx2 = newx1;
					} else if (newy1 == newy2) {
						thickx = 0;
						thicky = thickness;
						newy1 = (y1_ + Math.ceil(thicky / dotsPerUnit)) * dotsPerUnit - thicky;
						newy2 = newy1;
					}
				}

				if (CDadosCarregados.printerType == ZPL200) {

					// When the line rises, the origin is taken at the upper end (newy2) with
					// right-leaning orientation. Otherwise it starts at newy1 and leans left.
					if (y2_ < y1_)
						writeString2("^FO" + CUtil.DoubleToString((double)newx1,12,3) + "," + CUtil.DoubleToString((double)newy2,12,0) + "^GD" + CUtil.DoubleToString((double)(newx2 - newx1),12,2) + "," + CUtil.DoubleToString((double)(newy1 - newy2),12,0) + "," + CUtil.DoubleToString((double)thickness,12,0) + ",B,R^FS");
					else
						writeString2("^FO" + CUtil.DoubleToString((double)newx1,12,3) + "," + CUtil.DoubleToString((double)newy1,12,0) + "^GD" + CUtil.DoubleToString((double)(newx2 - newx1),12,2) + "," + CUtil.DoubleToString((double)(newy2 - newy1),12,0) + "," + CUtil.DoubleToString((double)thickness,12,0) + ",B,L^FS");

				} else
					writeString2("L " + CUtil.DoubleToString((double)newx1,12,3) + " " + CUtil.DoubleToString((double)newy1,12,3) + " " + CUtil.DoubleToString((double)newx2,12,3) + " " + CUtil.DoubleToString((double)newy2,12,3) + " " + CUtil.DoubleToString((double)thickness,12,0) + carriageReturn + barcodeText);
				return true;

			} else if (command.value.equalsIgnoreCase("CF")) {

				if (spec.value != 4) {
						logError(210, CDadosCarregados.formatMessage(5,"CF",-1,""));return false;
				}

				String thickness;
				double radius;
				double x, y;

				y = CUtil.StringToDouble(args[1]);

				if (this.breakPoint != -3)
					if ((y >= 0 ? baseY + y : y == -1 ? currentY : currentY + extraHeight) > this.breakPoint) {
						this.baseY += extraY;
						this.currentY += extraX;
						this.breakPoint = -3;
					}

				if (!prepareTextLine(y, CUtil.StringToDouble(args[2])))
					return false;

				if (y >= 0) {
					y = y + baseY;
					currentY = y;
				}
				else if (y == -1)
					y = currentY;
				else if (y < -1)
				{
					y = currentY + extraHeight;
					currentY = y;
				}

				extraHeight = CUtil.StringToDouble(args[2]);

				if (CUtil.StringToDouble(args[3]) == 0.0)
					thickness = "1";
				else
					thickness = CUtil.DoubleToString((double)(CUtil.StringToDouble(args[3]) * dotsPerUnit),12,0);

				// args[2] is a radius. The origin is moved up and left by it, and ^GC takes the
				// diameter in dots; for example, radius 5 at dotsPerUnit 8 gives 80.
				radius = CUtil.StringToDouble(args[2]);

				x = CUtil.StringToDouble(args[0]) - radius;
				y = y - radius;

				// Only ZPL draws the circle. Other printer types still consume the position and
				// extraHeight.
				if (CDadosCarregados.printerType == ZPL200)
					writeString2("^FO" + scaleValue(CUtil.DoubleToString((double)x,12,0)) + "," + scaleValue(CUtil.DoubleToString((double)y,12,0)) + "^GC" + CUtil.DoubleToString((double)(radius * dotsPerUnit * 2.0),12,0) + "," + thickness + ",B^FS");
				return true;

			} else if (command.value.equalsIgnoreCase("CT")) {

				if (spec.value != 4) {
						logError(151, CDadosCarregados.formatMessage(5,"CT",-1,""));return false;
				}

				text.value = translateChars(text.value);

				// While accumulating, text is appended to the pending AP text and nothing is
				// printed.
				if (accumulating) {
					accumulatedText += text.value;
					return true;
				}

				double x = CUtil.StringToDouble(args[2]);

				if (this.breakPoint != -3)
				{
					if ((x >= 0 ? baseY + x : x == -1 ? currentY : currentY + extraHeight) > this.breakPoint)
					{
						this.baseY += extraY;
						this.currentY += extraX;
						this.breakPoint = -3;
					}
				}

				return writeTextField(text.value, args[0], args[1], args[2], args[3]);

			} else if (command.value.equalsIgnoreCase("CA")) {

				if (spec.value != 8) {
						logError(152, CDadosCarregados.formatMessage(5,"CA",-1,""));return false;
				}

				String value = formatField(args[0], args[1], args[2], args[7]);
				value = translateChars(value);

				if (accumulating) {
					accumulatedText += value;
					return true;
				}

				double x = CUtil.StringToDouble(args[5]);

				if (this.breakPoint != -3)
					if ((x >= 0 ? baseY + x : x == -1 ? currentY : currentY + extraHeight) > this.breakPoint) {
						this.baseY += extraY;
						this.currentY += extraX;
						this.breakPoint = -3;
					}

				return writeTextField(value, args[3], args[4], args[5], args[6]);

			} else if (command.value.equalsIgnoreCase("CM")) {

				if (spec.value != 9) {
						logError(153, CDadosCarregados.formatMessage(5,"CM",-1,""));return false;
				}

				StringHolder originalData = new StringHolder (formatField(args[0], args[1], args[2], args[7]));

				double maxHeight = CUtil.StringToDouble(args[8]);

				originalData.value = translateChars(originalData.value);

				if (accumulating) {
					accumulatedText += originalData.value;
					return true;
				}

				double x = CUtil.StringToDouble(args[5]);

				if (this.breakPoint != -3)
					if ((x >= 0 ? baseY + x : x == -1 ? currentY : currentY + extraHeight) > this.breakPoint) {
						this.baseY += extraY;
						this.currentY += extraX;
						this.breakPoint = -3;
					}

				if (!(maxHeight >= 0)) {

					// Unlimited height: the wrapped lines form a block whose start is kept in breakPoint
					double cY = baseY;
					int cPage = pageNumber;

					// Offsets are cleared only when no block is pending, so consecutive CM blocks
					// before anything crosses breakPoint accumulate their maxima together.
					if (this.breakPoint == -3) {
						this.extraY = 0.0;
						this.extraX = 0.0;
					}

					if (x >= 0) this.breakPoint = x + this.baseY;
					else if (x == -1) this.breakPoint = this.currentY;
					else this.breakPoint = this.currentY + this.extraHeight;

					originalData.value = normalizeNewlines(originalData.value);

					String v = nextWrappedLineMeasured(originalData, (int) CUtil.StringToDouble(args[6]));

					double blockHeight = 0.0;
					double blockY = 0.0;
					boolean localOnce = true;
					double localEx = 0.0;
					double localEx1 = 0.0;

					// A line may come back empty while text remains, such as for a blank
					// paragraph, and it is still written, so blank lines keep their height.
					while (!v.equals("") || !originalData.value.equals("")){

						if (!localOnce) {
							// Every line after the first goes on a new line. Absolute positions
							// instead advance baseY by the line height, and localEx records that
							// advance for the later shift.
							if (args[5].equals("-1")) args[5] = "-2";
							if (CUtil.StringToDouble(args[5]) >= 0) {
								this.baseY += this.extraHeight;
								localEx += this.extraHeight;
							}

							localEx1 += this.extraHeight;
						}

						if (!writeTextField(v, args[3], args[4], args[5], args[6])) return false;

						// A page break restarts the block on the new page
						if (localOnce || cPage != pageNumber) {
							blockY = currentY;
							cY = baseY;
							cPage = pageNumber;
							breakPoint = blockY;
							localEx = 0.0;
							blockHeight = 0.0;
							localEx1 = 0.0;
						}

						blockHeight += this.extraHeight;
						v = nextWrappedLineMeasured(originalData, (int) CUtil.StringToDouble(args[6]));
						localOnce = false;
					}

					// Once a block is written, the position returns to its first line and
					// extraHeight becomes the whole block height, so a following "-2" element
					// lands below the block. extraY and extraX keep the largest growth seen, so
					// several unlimited CM blocks started side by side push later content below
					// the tallest one.
					if (!localOnce) {
						currentY = blockY;
						baseY = cY;
						this.extraHeight = blockHeight;
						extraY = Math.max(extraY, localEx);
						extraX = Math.max(extraX, localEx1);
					}
					return true;

				} else {

					// The bounded form writes lines only while a whole line still fits above
					// currentY + maxHeight. Lines that do not fit are dropped.
					double limit = currentY + maxHeight;
					originalData.value = normalizeNewlines(originalData.value);

					String fi = nextWrappedLineMeasured(originalData, (int) CUtil.StringToDouble(args[6]));

					String print = "";
					String ap = args[5];

					// When nothing fits or there is no text, an empty field is still written so
					// the position advances as for a single line.
					if (fi.equals("") || !(currentY + lineHeight < limit)) {
						return writeTextField("", args[3], args[4], args[5], args[6]);
					}

					while (!(fi.equals("")) && (currentY + lineHeight < limit)) {

						print = fi;

						if (!(print.equals("")))
							if (!writeTextField(print, args[3], args[4], ap, args[6])) return false;
						fi = nextWrappedLineMeasured(originalData, (int) CUtil.StringToDouble(args[6]));
						// Only the first line uses the requested position; the rest follow on new
						// lines.
						ap = "-2";
					}
					return true;

				}

			} else if (command.value.equalsIgnoreCase("BC")) {

				if ( spec.value != 9) {
						logError(154, CDadosCarregados.formatMessage(5,"BC",-1,""));return false;
				}

				String data = formatField(args[0], args[1], "N", "-1");
				double y = 0.0;

				y = CUtil.StringToDouble(args[4]);

				if (breakPoint != -3)
					if ((y >= 0 ? baseY + y : y == -1 ? currentY : currentY + extraHeight) > breakPoint) {
						baseY += extraY;
						currentY += extraX;
						breakPoint = -3;
					}

				// Work out what the y coordinate will be. -2 = on next line.
				if (y >= 0) {
					y = baseY + y;
					currentY = y;
				} else if (y == -1.0) {
					y = currentY;
				} else {
					// A "-2" position here moves down by the barcode height (args[7]) plus 1, not
					// by extraHeight, and extraHeight is left unchanged.
					y = currentY + CUtil.StringToDouble(args[7]) + 1.0;
					currentY = y;
				}

				// With "Y", the human-readable text uses the current font and is switched off
				// again right after the barcode.
				if (args[8].equals("Y")) writeString2("BT " + fontName + " " + CUtil.DoubleToString((double)fontSize,12,0) + " 1" + carriageReturn + barcodeText);
				writeString2("B " + args[2] + " " + args[5] + " " + args[6] + " " + args[7] + " " + scaleValue(args[3]) + " " + scaleValue(CUtil.DoubleToString((double)currentY,12,2)) + " " + data + carriageReturn + barcodeText);
				if (args[8].equals("Y")) writeString2("BT OFF" + carriageReturn + barcodeText);
				return true;

			} else if (command.value.equalsIgnoreCase("DN")) {

				if ( spec.value != 5) {
						logError(155, CDadosCarregados.formatMessage(5,"DN",-1,""));return false;
				}

				// Printed only on the copy whose number equals args[0].
				if (copies2 != CUtil.StringToInt(args[0])) return true;

				text.value = translateChars(text.value);

				if (accumulating) { accumulatedText += text.value;return true; }

				double x = CUtil.StringToDouble(args[3]);

				if (this.breakPoint != -3)
					if ((x >= 0 ? baseY + x : x == -1 ? currentY : currentY + extraHeight) > this.breakPoint) {
						this.baseY += extraY;
						this.currentY += extraX;
						this.breakPoint = -3;
					}

				return writeTextField(text.value, args[1], args[2], args[3], args[4]);

			} else if (command.value.equalsIgnoreCase("AP")) {

				if ( spec.value != 0) {
					logError(169, CDadosCarregados.formatMessage(5,"AP",-1,""));return false;
				}

				accumulatedText = "";
				accumulating = true;
				return true;

			} else if (command.value.equalsIgnoreCase("/AP")) {

				if ( spec.value != 4) {
					logError(170, CDadosCarregados.formatMessage(5,"/AP",-1,""));return false;
				}

				accumulating = false;

				double x = CUtil.StringToDouble(args[2]);

				if (this.breakPoint != -3)
					if ((x >= 0 ? baseY + x : x == -1 ? currentY : currentY + extraHeight) > this.breakPoint) {
						this.baseY += extraY;
						this.currentY += extraX;
						this.breakPoint = -3;
					}

				return writeTextField(accumulatedText, args[0], args[1], args[2], args[3]);

			// BR
			} else if (command.value.equalsIgnoreCase("BR")) {

				if (spec.value != 0 && spec.value != 1) {
					 logError(171, CDadosCarregados.formatMessage(5,"BR",-1,""));return false;
				}

				// Inside AP, a break becomes a CRLF in the accumulated text.
				if (accumulating) {
					accumulatedText = accumulatedText + "\r\n";
					return true;
				}

				// Unlike the other elements, a break always applies the pending block offsets
				// without comparing against breakPoint.
				if (this.breakPoint != -3) {
					this.baseY += extraY;
					this.currentY += extraX;
					this.breakPoint = -3;
				}

				double br = 0.0;

				if (spec.value == 0) br = extraHeight;
				else br = CUtil.StringToDouble(args[0]);

				// A page is broken only when a page height is set. For example, pageHeight 150,
				// bottomPad 10, currentY 135 and br 5 give 141 > 140, which breaks the page.
				if (this.pageHeight - this.bottomPad < (this.currentY + br + 1.0) && this.pageHeight != 0.0) {

					String temp2b = "";

					if (CDadosCarregados.printerType == ZPL200) {

						writeString2("^XZ");
						baseY = 0;

						temp2b = "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString((double)(this.pageHeight * this.dotsPerUnit),12,0) + "^LH" + CUtil.DoubleToString((double)(this.indentWidth * this.dotsPerUnit),12,0) + "," + CUtil.DoubleToString((double)(this.offsetY * this.dotsPerUnit),12,0);

					} else {

						writeString2("PRINT" + carriageReturn + barcodeText);
						baseY = this.offsetY;

						temp2b = "! " + CUtil.DoubleToString((double)(this.indentWidth * this.dotsPerUnit),12,3) + " 200 200 " + CUtil.DoubleToString((double)(this.pageHeight * this.dotsPerUnit),12,3) + " 1" + carriageReturn + barcodeText;

					}

					replaceBytes("[PAPEL]", temp2b);
					writeString2("[PAPEL]");
					currentY = 0;
					pageNumber++;

					if (!checkPassH()) return false;

				}

				// After a page break, br is applied from the top of the new page.
				currentY = currentY + br;
				// The next "-2" element then advances by one text line.
				extraHeight = lineHeight;
				return true;

			} else if (command.value.equalsIgnoreCase("DA")) {

				if (spec.value != 4) {
						logError(172, CDadosCarregados.formatMessage(5,"DA",-1,""));return false;
				}

				StringHolder date = new StringHolder("");
				StringHolder time = new StringHolder("");

				CUtil.getDateTime(date, time);

				date.value = CUtil.formatDate(date.value, dateFormat);

				if (accumulating) {
					accumulatedText = accumulatedText + date.value;
					return true;
				}

				double x = CUtil.StringToDouble(args[2]);

				if (this.breakPoint != -3)
					if ((x >= 0 ? baseY + x : x == -1 ? currentY : currentY + extraHeight) > this.breakPoint) {
						this.baseY += extraY;
						this.currentY += extraX;
						this.breakPoint = -3;
					}

				return writeTextField(date.value, args[0], args[1], args[2], args[3]);

			} else if (command.value.equalsIgnoreCase("HA")) {

				if (spec.value != 4) {
						logError(173, CDadosCarregados.formatMessage(5,"HA",-1,""));return false;
				}

				StringHolder date = new StringHolder("");
				StringHolder time = new StringHolder("");

				CUtil.getDateTime(date, time);

				time.value = CUtil.formatTime(time.value, timeFormat);

				if (accumulating) {
					accumulatedText = accumulatedText + time.value;
					return true;
				}

				double x = CUtil.StringToDouble(args[2]);

				if (this.breakPoint != -3)
					if ((x >= 0 ? baseY + x : x == -1 ? currentY : currentY + extraHeight) > this.breakPoint) {
						this.baseY += extraY;
						this.currentY += extraX;
						this.breakPoint = -3;
					}

				return writeTextField(time.value, args[0], args[1], args[2], args[3]);

			} else if (command.value.equalsIgnoreCase("PN")) {

				if (spec.value != 4) {
						logError(174, CDadosCarregados.formatMessage(5,"PN",-1,""));return false;
				}

				String page = CUtil.intToString(pageNumber);

				if (accumulating) {
					accumulatedText = accumulatedText + page;
					return true;
				}

				double x = CUtil.StringToDouble(args[2]);

				if (this.breakPoint != -3)
					if ((x >= 0 ? baseY + x : x == -1 ? currentY : currentY + extraHeight) > this.breakPoint) {
						this.baseY += extraY;
						this.currentY += extraX;
						this.breakPoint = -3;
					}

				return writeTextField(page, args[0], args[1], args[2], args[3]);

			} else if (command.value.equalsIgnoreCase("PT")) {

				if (spec.value != 4) {
						logError(879, CDadosCarregados.formatMessage(5,"PT",-1,""));return false;
				}

				String page = CUtil.intToString(pageCounter);

				if (accumulating) {
					accumulatedText = accumulatedText + page;
					return true;
				}

				double x = CUtil.StringToDouble(args[2]);

				if (this.breakPoint != -3)
					if ((x >= 0 ? baseY + x : x == -1 ? currentY : currentY + extraHeight) > this.breakPoint) {
						this.baseY += extraY;
						this.currentY += extraX;
						this.breakPoint = -3;
					}
				return writeTextField(page, args[0], args[1], args[2], args[3]);

			} else if (command.value.equalsIgnoreCase("TP")) {

				if (spec.value != 0) {
					logError(176, CDadosCarregados.formatMessage(5,"TP",-1,""));return false;
				}

				String ipl2;

				if (CDadosCarregados.printerType == ZPL200) {
					writeString2("^XZ");
					baseY = 0;

					if (pageHeight == 0.0)
						ipl2 = "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString((((offsetY + currentY + lineHeight) * dotsPerUnit) + 1),12,0) + "^LH" + CUtil.DoubleToString((indentWidth * dotsPerUnit),12,0) + "," + CUtil.DoubleToString((offsetY * dotsPerUnit),12,0) ;
					else
						ipl2 = "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString((pageHeight * dotsPerUnit),12,0) + "^LH" + CUtil.DoubleToString((indentWidth * dotsPerUnit),12,0) + "," + CUtil.DoubleToString((offsetY * dotsPerUnit),12,0) ;

				} else {

						writeString2("PRINT" + carriageReturn + barcodeText);
						baseY = offsetY;

						if (pageHeight == 0.0)
							ipl2 = "! " + CUtil.DoubleToString((indentWidth * dotsPerUnit),12,3) + " 200 200 " + CUtil.DoubleToString((((currentY + lineHeight) + 1.0) * dotsPerUnit),12,3) + " 1" + carriageReturn + barcodeText;
						else
							ipl2 = "! " + CUtil.DoubleToString((indentWidth * dotsPerUnit),12,3) + " 200 200 " + CUtil.DoubleToString((pageHeight * dotsPerUnit),12,3) + " 1" + carriageReturn + barcodeText;

				}

				replaceBytes("[PAPEL]", ipl2);
				writeString2("[PAPEL]");
				currentY = 0;
				pageNumber++;

				if (!checkPassH()) return false;

			}
		}

		// These commands are handled even while output is suppressed
		if (command.value.equalsIgnoreCase("PH")) {

			captureNormal = true;
			buffer = new StringBuilder();

		} else if (command.value.equalsIgnoreCase("/PH")) {

			captureNormal = false;
			String x=prefix=buffer.toString();

			buffer = null;

			if (x.equals("")) {

			} else {
				// Drop the captured text back to (and including) the last "<"
				while (!(prefix.endsWith("<"))) {
					String pref=prefix;
					prefix = CUtil.Left(pref,pref.length() - 1);
				}

				// After the loop, the "<" itself is removed. For example, "ab<cd" becomes "ab".
				String pref=prefix;
				prefix = CUtil.Left(pref,pref.length() - 1);
			}

		} else if (command.value.equalsIgnoreCase("PF")) {

			autoWidth = true;
			baseY = 0;

		} else if (command.value.equalsIgnoreCase("/PF")) {

		//PDX
		} else if (command.value.equalsIgnoreCase("PD")) {

			if (spec.value != 1) {
					logError(720, CDadosCarregados.formatMessage(5,"PD",-1,""));return false;
			}

			// The form numbers sections from 1, and the arrays are indexed from 0.
			int p = growFieldArrays(CUtil.StringToInt(args[0]) - 1);

			// hasItalicRun() is checked before this entry is marked, so a nested section shares
			// the buffer already open.
			if (!(hasItalicRun())) bufferC = new StringBuilder();
			enabled[p] = true;
			fieldNames[p] = "";

			// Open indices are kept on a stack, so closing sections pair with their openings in
			// reverse order.
			CUtil.pushValue(fieldCursor,CUtil.intToString(p));

		} else if (command.value.equalsIgnoreCase("/PD")) {

			StringHolder yy = new StringHolder("0");
			CUtil.popValue(fieldCursor,yy);

			int p = CUtil.StringToInt(yy.value);

			enabled[p] = false;
			// The captured text is stored only when hasItalicRun() is false after this entry is
			// cleared. Otherwise fieldNames[p] keeps the "" set when it was opened.
			if (!(hasItalicRun()))
			{
				if (bufferC == null) fieldNames[p] = "";
				else fieldNames[p] = bufferC.toString();
				bufferC = null;
			}

			if (fieldNames[p].equals("")) {
			} else {
				while (!(fieldNames[p].endsWith("<"))) {
					String pref= fieldNames[p]; fieldNames[p] = CUtil.Left(pref,pref.length() - 1);
				}
				String pref=fieldNames[p]; fieldNames[p] = CUtil.Left(pref,pref.length() - 1);
			}

		} else if (command.value.equalsIgnoreCase("LP")) {

			if (spec.value != 2) {
					logError(177, CDadosCarregados.formatMessage(5,"LP",-1,""));return false;
			}

			int p = growFieldArrays(CUtil.StringToInt(args[0]) - 1);
			fieldWidths[p] = CUtil.StringToDouble(args[1]);
			// hasBoldRun() is checked before this entry is marked, so nested LP sections share one
			// buffer.
			if (!(hasBoldRun())) listBuffer = new StringBuilder();
			boldRuns[p] = true;
			fieldValues[p] = "";
			CUtil.pushValue(currentTag,CUtil.intToString(p));

		} else if (command.value.equalsIgnoreCase("/LP")) {

			StringHolder yy = new StringHolder("0");
			CUtil.popValue(currentTag,yy);

			int p = CUtil.StringToInt(yy.value);

			boldRuns[p] = false;
			if (!(hasBoldRun()))
			{
				if (listBuffer == null) fieldValues[p] = "";
				else fieldValues[p] = listBuffer.toString();
				listBuffer = null;
			}

			if (fieldValues[p].equals("")) {} else {
				while (!(fieldValues[p].endsWith("<")) && !fieldValues[p].equals("")) {
					String pref=fieldValues[p]; fieldValues[p] = CUtil.Left(pref,pref.length() - 1);
				}
				// For example, "ab<cd" becomes "ab". The loop also stops if the text runs out
				// without a "<".
				String pref=fieldValues[p]; fieldValues[p] = CUtil.Left(pref,pref.length() - 1);
				// printLabelBands runs only for an outer LP with non-empty captured text.
				if (!(hasBoldRun())) return printLabelBands(p);
			}

		}

		return true;

	}

   boolean checkPassF() { //runs executeCommand until it stops, then processes every pending field slot
      boolean proceed;
      StringHolder errorText = new StringHolder("");
      String[] digits = new String[60];
      CommandSpec v1 = new CommandSpec(0);
      // prefixIndex 0 makes readNextChar serve the prefix first. Setting it to -1 afterwards hands
      // reading over to charset, the fields and the session.
      prefixIndex=0;
      proceed=executeCommand(errorText,digits,v1);
      while (proceed) {
         if (!finished) proceed= executeCommand(errorText,digits,v1);
         else proceed= executeCommand(errorText,digits,v1);
      }
      prefixIndex=-1;
      // Only slots still reading a value (offsetVars >= 0) are run. The first failure stops the
      // pass and returns false.
      for (int i1=0; i1<slotCount; i1++) {
         if (fieldOffsets[i1]>=0) {
            if (!runSimpleTask(i1)) return false;
         }
      }
      return true;
   }

   double measureTextHeight(PaintContext localDrawContext,String aLine1) { //px
      Rect v1=new Rect();
      // The fixed sample "XI1|" is measured instead of aLine, so every line gets the same height
      // whatever it holds.
      localDrawContext.paint.getTextBounds("XI1|",0,4,v1);
      return v1.height();
   }

   boolean startPage() { //extends lineBuffer, runs executeCommand2 until it stops, then processes every pending field slot
      boolean proceed;
      StringHolder errorText = new StringHolder("");
      String[] digits = new String[60];
      CommandSpec v1 = new CommandSpec(0);
      prefixIndex=0;
      for (int i=0; i<columnNumber; i++) lineBuffer+=" "+deviceCode;
      // The loop runs while i < offsetY, so a fractional offsetY rounds up: 2.5 adds three more
      // codes.
      if (offsetY >0) for (int i=0; i<offsetY; i++) lineBuffer+=" "+deviceCode;
      // The cast drops the fraction, so indentWidth 3.7 gives 3 spaces.
      if (indentWidth >0) lineBuffer+=CUtil.repeatString(" ",(int)indentWidth); //indent with spaces
      proceed=executeCommand2(errorText,digits,v1);
      while (proceed) {
         if (!finished) proceed= executeCommand2(errorText,digits,v1);
         else proceed= executeCommand2(errorText,digits,v1);
      }
      prefixIndex=-1;
      for (int i1=0; i1<slotCount; i1++) {
         if (fieldOffsets[i1]>=0) {
            if (!runTemplateG(i1)) return false;
         }
      }
      return true;
   }

   String buildBarcodeCommand(String eText1,int bc_type,int bc_x,int bc_y,int bc_width,int bc_height,boolean rotation,
                      int version,float ratio,int code_level,boolean flip,int align) {
      String ESC=String.valueOf((char)0x1b);
      String GS=String.valueOf((char)0x1d);
      String eText,eStart;
      int ch1;
      eStart=ESC+"$";
      eText="";

      // The height travels in one byte, so it is capped at 255. bc_height 10 at 8 dots per unit
      // gives 80. A result of exactly 0 is kept as 0.
      ch1=(int)(bc_height * dotsPerUnit);
      if (ch1 <0) ch1=1;
      else if (ch1 >255) ch1=255;
      eText+=GS+"h"+String.valueOf((char)ch1);

      // The module width is held to the range 1..255.
      if (version <1) ch1=1;
      else if (version >255) ch1=255;
      else ch1=version;
      eText+=GS+"w"+String.valueOf((char)ch1);

      double iStart=bc_x + indentWidth;

      // The data length is sent as a single char, so data longer than 255 chars is cut.
      if (eText1.length()>255) eText1=CUtil.Left(eText1,255);

      ch1=(int)(iStart * dotsPerUnit);
      // The ESC $ position is sent at once, before the type is checked, so it reaches the printer
      // even when an empty string is returned. Example: bc_x 10, indentWidth 2 and dotsPerUnit 8
      // give 96 dots.
      eStart+=toTwoByteString(ch1);
      writeString2(eStart);

      // Each supported type uses the GS k form that puts a length byte ahead of the data. Types 6,
      // 7, 8, 10 and unknown types give an empty string.
      if (bc_type==1) {
         eText+=GS+"k"+String.valueOf('I')+String.valueOf((char)eText1.length())+eText1;
      }
      else if (bc_type==2) {
         eText+=GS+"k"+String.valueOf('E')+String.valueOf((char)eText1.length())+eText1;
      }
      else if (bc_type==3) {
         eText+=GS+"k"+String.valueOf('H')+String.valueOf((char)eText1.length())+eText1;
      }
      else if (bc_type==4) {
         eText+=GS+"k"+String.valueOf('F')+String.valueOf((char)eText1.length())+eText1;
      }
      else if (bc_type==5) {
         eText+=GS+"k"+String.valueOf('G')+String.valueOf((char)eText1.length())+eText1;
      }
      else if (bc_type==6) {
         return "";
      }
      else if (bc_type==7 || bc_type==10) {
        return "";
      }
      else if (bc_type==8) {
         return "";
      }
      else if (bc_type==9) {
         eText+=GS+"k"+String.valueOf('C')+String.valueOf((char)eText1.length())+eText1;
      }
      else return "";
      return eText;
   }

   boolean checkPassH() { //runs executeCommand3 until it stops, then processes every pending field slot
      boolean proceed;
      StringHolder errorText = new StringHolder("");
      String[] digits = new String[60];
      CommandSpec v1 = new CommandSpec(0);
      prefixIndex=0;
      proceed=readNextTag(errorText,digits,v1);
      while (proceed) {
         if (!finished) proceed= readNextTag(errorText,digits,v1);
         else proceed= readNextTag(errorText,digits,v1);
      }
      prefixIndex=-1;
      for (int i1=0; i1<slotCount; i1++) {
         if (fieldOffsets[i1]>=0) {
            if (!runTemplateH(i1)) return false;
         }
      }
      return true;
   }

   double estimateTextWidth(String aLine) { //width in units from a fixed width per character
      //Character count*number of dots per character/Number of dots per unit*Unit Size
      double avWidth;
      // Fonts whose name starts with 1, b or B count 9 dots per char, and all others count 12.
      // Example: "ABCD" in font A at 8 dots per unit and fontSize 1 is 48/8 = 6 units.
      if (fontName.startsWith("1") || fontName.startsWith("b") || fontName.startsWith("B")) avWidth=9*aLine.length();
      else avWidth=12*aLine.length();
      return (avWidth/dotsPerUnit)*fontSize;
   }

   boolean closeConnections() {
      if (CDadosCarregados.connectionType==4 || CDadosCarregados.connectionType==5) return closeConnections2();
      // Returns false on the first close that throws. That handle stays set, and the serial port
      // after it is not closed.
      if (bluetoothSocket2!=null) { try { bluetoothSocket2.close(); } catch (Exception ignored) { return false; }  bluetoothSocket2=null; }
      if (serialPort!=null) { try { serialPort.close(); } catch (Exception ignored) { return false; }  serialPort=null; }
      return true;
   }

   /**
    * Characters are taken in a fixed order: prefix, then charset, then the lowest slot whose name
    * is being read, then the highest slot whose value is being read, and last the session. An
    * active source that runs out returns false and does not fall through to the next source.
    */
   boolean readNextChar(CharReader cr1) { //next char from prefix, suffix, field names, field values or the session; session chars are also copied to the capture buffers
      if (prefixIndex>=0) {
         if (prefixIndex>=prefix.length()) return false;
         cr1.value=prefix.charAt(prefixIndex);
         prefixIndex++;
         return true;
      }
      if (copies>=0) {
         if (copies>=charset.length()) return false;
         cr1.value=charset.charAt(copies);
         copies++;
         return true;
      }
      for (int i=0; i<slotCount; i++) {
         if (fieldIds[i]>=0) {
            if (fieldIds[i]>=fieldNames[i].length()) return false;
            cr1.value=fieldNames[i].charAt(fieldIds[i]);
            fieldIds[i]++;
            return true;
         }
      }

      for (int i=slotCount-1; i>=0; i-- ) {
         if (fieldOffsets[i]>=0) {
            if (fieldOffsets[i]>=fieldValues[i].length()) return false;
            cr1.value=fieldValues[i].charAt(fieldOffsets[i]);
            fieldOffsets[i]++;
            // A value char is copied only to the slots above this one. The copying stops after the
            // first slot with boldRuns set.
            for (int j=i+1; j<slotCount; j++) {
               if (boldRuns[j]) listBuffer.append(cr1.value);
               if (enabled[j]) bufferC.append(cr1.value);
               if (boldRuns[j]) break;
            }
            return true;
         }
      }
      boolean result = session.readChar(cr1);
      if (result) {
         if (suppressed) boldBuffer.append(cr1.value);
         if (captureNormal) buffer.append(cr1.value);
         // Session chars go to slots from 0 upward, up to and including the first slot with
         // boldRuns set.
         for (int j=0; j<slotCount; j++) {
            if (boldRuns[j]) listBuffer.append(cr1.value);
            if (enabled[j]) bufferC.append(cr1.value);
            if (boldRuns[j]) break;
         }
         return true;
      }
      else return false;
   }

   boolean openConnection(StringHolder errorText) {
      if (CDadosCarregados.connectionType==4 || CDadosCarregados.connectionType==5) return openConnection2(errorText);
      closeConnections();
      String k1= CDadosCarregados.printerAddress;
      // An address with exactly five colons is treated as a Bluetooth MAC. The colons are counted
      // before dashes become colons, so a dashed address takes the serial path.
      if (CUtil.countChar(k1,':')==5) {
         if (bluetoothSocket2!=null) { try { bluetoothSocket2.close(); } catch (Exception ignored) { }	bluetoothSocket2=null; }
         BluetoothAdapter b1= CDadosCarregados.bluetoothAdapter;
         if (b1==null) { errorText.value= "Error retrieving Bluetooth Adapter instance!"; return false; }
         if (!b1.isEnabled()) { errorText.value="Bluetooth Adapter is disabled!"; return false; }
         k1=k1.toUpperCase().replace('-',':').toUpperCase().trim();
         if (!BluetoothAdapter.checkBluetoothAddress(k1)) { errorText.value="Invalid Bluetooth MAC address!"; return false; }
         BluetoothDevice b2 = b1.getRemoteDevice(k1);
         if (b2==null) { errorText.value="Error connecting to Bluetooth device!"; return false; }
         BluetoothSocket b3 = null;
         StringHolder er1=new StringHolder("");
         b3 = CUtil.connectBluetooth(b1, b2, CDadosCarregados.bluetoothConnectMode, er1);
         if (b3==null) { errorText.value="Error connecting to Bluetooth device!\r\n"+er1.value; return false; }
         // If the stream cannot be obtained, the socket is closed and not kept, so
         // bluetoothSocket2 stays null.
         outputStream2 = null; try { outputStream2=b3.getOutputStream(); } catch (Exception ex1) { errorText.value="Port not open or not available\r\n"+ex1.getMessage(); try { b3.close(); } catch (Exception ignored) { } return false; }
         bluetoothSocket2=b3;
         return true;
      }
      // Any index outside 1..9 keeps 9600.
      int baudRate=9600;
      if (CDadosCarregados.baudRateIndex==1) baudRate=1200;
      else if (CDadosCarregados.baudRateIndex==2) baudRate=2400;
      else if (CDadosCarregados.baudRateIndex==3) baudRate=4800;
      else if (CDadosCarregados.baudRateIndex==4) baudRate=9600;
      else if (CDadosCarregados.baudRateIndex==5) baudRate=14400;
      else if (CDadosCarregados.baudRateIndex==6) baudRate=19200;
      else if (CDadosCarregados.baudRateIndex==7) baudRate=38400;
      else if (CDadosCarregados.baudRateIndex==8) baudRate=57600;
      else if (CDadosCarregados.baudRateIndex==9) baudRate=115200;
      if (k1.equals("")) k1=CUtil.serialPortPath(CUtil.StringToInt(CDadosCarregados.printerPort)); //no path given: use the one of the configured port
      try {
         serialPort=new SerialPort(new File(k1),baudRate,0);
         return true;
      }
      catch (Exception ex1) { errorText.value="Error opening port!\r\n"+ex1.getMessage(); serialPort=null; }

      return false;
   }

   String nextWrappedLinePx(boolean measured,PaintContext localDrawContext,StringHolder aLine,double width) { //returns next line that will fit within width
      if (aLine.value.equals("")) return "";
      int ix1 = aLine.value.indexOf(0x0d);
      // A CR ends the line only if the text before it fits. Otherwise wrapping goes on at spaces
      // and the CR stays inside the text.
      if (ix1>=0) {
         if (measureTextWidth(measured,localDrawContext,CUtil.Left(aLine.value,ix1))<=width) {
            String line2=CUtil.Left(aLine.value,ix1);
            aLine.value=CUtil.dropLeft(aLine.value,ix1+1);
            return line2;
         }
      }
      ix1 = aLine.value.indexOf(' ');
      if (ix1<0) { String line2 = aLine.value; aLine.value=""; return line2; }
      String line2 = CUtil.Left(aLine.value,ix1);
      aLine.value=CUtil.dropLeft(aLine.value,ix1+1);
      // A first word wider than width is returned whole here and may overflow.
      if (measureTextWidth(measured,localDrawContext,line2)>width) return line2;
      while (true) {
         ix1 = aLine.value.indexOf(' '); double len2;
         if (ix1<0) len2 = measureTextWidth(measured,localDrawContext,line2+" "+aLine.value);
         else len2 = measureTextWidth(measured,localDrawContext,line2+" "+CUtil.Left(aLine.value,ix1));
         if (len2>width) { return line2; }
         if (ix1<0) { line2 = line2+" "+aLine.value; aLine.value=""; break; }
         line2 = line2+" "+CUtil.Left(aLine.value,ix1);
         aLine.value=CUtil.dropLeft(aLine.value,ix1+1);
      }
      return line2;
   }

   boolean writeBytes(byte[] v1,int offset,int count,StringHolder errorText) {
      // Nothing to send counts as success.
      if (count <= 0) return true;
      // An open serial port is used before the Bluetooth stream.
      if (serialPort != null) {
         try {
            serialPort.getOutputStream().write(v1, offset, count);
            return true;
         } catch (Exception ex1) {
            errorText.value = "Error writing to port!\r\n" + ex1.getMessage();
            return false;
         }
      }
      if (outputStream2 == null) { errorText.value = "Port not open!"; return false; }
      try { outputStream2.write(v1,offset,count); }
      catch (Exception ex1) { errorText.value = "Error writing to port!\r\n" + ex1.getMessage(); return false; }
      return true;
   }

   String nextWrappedLine(StringHolder aLine,int width) { //returns next line that fits within width units
      if (aLine.value.equals("")) return "";
      int ix1 = aLine.value.indexOf(0x0d);
      if (ix1>=0) { if (estimateTextWidth(CUtil.Left(aLine.value,ix1))<=width) { String line2=CUtil.Left(aLine.value,ix1); aLine.value=CUtil.dropLeft(aLine.value,ix1+1); return line2; } }
      ix1 = aLine.value.indexOf(' ');
      if (ix1<0) { String line2 = fitToWidth(aLine.value,width); aLine.value=""; return line2; }
      String line2 = CUtil.Left(aLine.value,ix1); aLine.value=CUtil.dropLeft(aLine.value,ix1+1);
      // A first word wider than width is cut by fitToWidth. The rest of that word is not returned
      // on a later call, because it has already been removed from aLine.
      if (estimateTextWidth(line2)>width) { line2 = fitToWidth(line2,width);  return line2; }
      while (true) {
         ix1 = aLine.value.indexOf(' '); double len2;
         if (ix1<0) len2 = estimateTextWidth(line2+" "+aLine.value);
         else len2 = estimateTextWidth(line2+" "+CUtil.Left(aLine.value,ix1));
         if (len2>width) { return line2; }
         if (ix1<0) { line2 = line2+" "+aLine.value; aLine.value=""; break; }
         line2 = line2+" "+CUtil.Left(aLine.value,ix1);
         aLine.value=CUtil.dropLeft(aLine.value,ix1+1);
      }
      return line2;
   }

   void resetFieldRecords() {
      for (int i=0; i<slotCount; i++) {
         bands[i]=new FieldDef();
         bands[i].data=null;
         // -1 marks the name and value slots as idle, since readNextChar and the passes test for
         // >= 0.
         fieldOffsets[i]=-1;
         fieldWidths[i]=0;
         boldRuns[i]=false;
         fieldValues[i]="";
         fieldIds[i]=-1;
         enabled[i]=false;
         fieldNames[i]="";
      }
   }

   String nextWrappedLineChars(StringHolder aLine,int chars1) { //returns string with number of characters
      if (aLine.value.equals("")) return "";
      int ix1 = aLine.value.indexOf(0x0d);
      if (ix1>=0) { if (CUtil.Left(aLine.value,ix1).length()<=chars1) { String line2=CUtil.Left(aLine.value,ix1); aLine.value=CUtil.dropLeft(aLine.value,ix1+1); return line2; } }
      ix1 = aLine.value.indexOf(' ');
      if (ix1<0) { String line2 = CUtil.Left(aLine.value,chars1); aLine.value=""; return line2; }
      String line2 = CUtil.Left(aLine.value,ix1); aLine.value=CUtil.dropLeft(aLine.value,ix1+1);
      // A first word longer than chars1 is cut to chars1 chars. Example: chars1 10 on "the quick
      // brown fox" returns "the quick" and leaves "brown fox".
      if (line2.length()>chars1) { line2 =CUtil.Left(line2,chars1);  return line2; }
      while (true) {
         ix1 = aLine.value.indexOf(' '); int len2;
         if (ix1<0) len2 = (line2+" "+aLine.value).length();
         else len2 = (line2+" "+CUtil.Left(aLine.value,ix1)).length();
         if (len2>chars1) { return line2; }
         if (ix1<0) { line2 = line2+" "+aLine.value; aLine.value=""; break; }
         line2 = line2+" "+CUtil.Left(aLine.value,ix1);
         aLine.value=CUtil.dropLeft(aLine.value,ix1+1);
      }
      return line2;
   }

   void replaceBytes(String string1,String replacement1) {
      // An empty search string would match at 0 on every pass, so it is skipped.
      if (string1.equals("")) return;
      // The lengths come from the strings, not the byte arrays, so this expects one byte per char.
      // Example: replacing "AB" with "XYZ" in 5 bytes leaves byteCount at 6.
      byte[] v1 = CUtil.stringToBytes(string1); int v1len=string1.length();
      byte[] v2 = CUtil.stringToBytes(replacement1); int v2len=replacement1.length();
      int varLength;
      varLength = v2len-v1len;
      if (varLength>0) ensureBufferCapacity(varLength);
      int ix1 = CUtil.indexOfBytes(byteBuffer,byteCount,v1,v1len);
      while (ix1>=0) {
         // Each match is copied into a fresh array of bufferCapacity2 bytes, which
         // ensureBufferCapacity has already grown for a longer result.
         byte[] b2=new byte[bufferCapacity2];
         if (ix1>0) System.arraycopy(byteBuffer,0,b2,0,ix1);
         System.arraycopy(v2,0,b2,ix1,v2len);
         if ((byteCount-ix1-v1len)>0) System.arraycopy(byteBuffer,ix1+v1len,b2,ix1+v2len,byteCount-ix1-v1len);
         byteBuffer=b2;
         byteCount+=varLength;
         if (varLength>0) ensureBufferCapacity(varLength);
         // The search goes on after the replacement, which may hold the searched text itself.
         ix1 = CUtil.indexOfBytes(byteBuffer,byteCount,v1,v1len,ix1+v2len);
      }
   }

   String nextWrappedLineMeasured(StringHolder aLine,int width) { //next line fitting width, measured with textWidth for printer type -3, else in characters
      if (aLine.value.equals("")) return "";
      int ix1 = aLine.value.indexOf(0x0d);
      // Printer type -3 measures with textWidth, and every other type counts characters.
      if (ix1>=0) { if ((CDadosCarregados.printerType==-3 ? textWidth(CUtil.Left(aLine.value,ix1)) : CUtil.Left(aLine.value,ix1).length())<=width) { String line2=CUtil.Left(aLine.value,ix1); aLine.value=CUtil.dropLeft(aLine.value,ix1+1); return line2; } }
      ix1 = aLine.value.indexOf(' ');
      if (ix1<0) { String line2 = fitToWidth(aLine.value,width); aLine.value=""; return line2; }
      String line2 = CUtil.Left(aLine.value,ix1); aLine.value=CUtil.dropLeft(aLine.value,ix1+1);
      double len2=(CDadosCarregados.printerType==-3 ? textWidth(line2) : line2.length());
      if (len2>width) { line2 = fitToWidth(line2,width); return line2; }
      while (true) {
         ix1 = aLine.value.indexOf(' ');
         if (ix1<0) len2 = (CDadosCarregados.printerType==-3 ? textWidth(line2+" "+aLine.value) : (line2+" "+aLine.value).length());
         else len2 = (CDadosCarregados.printerType==-3 ? textWidth(line2+" "+CUtil.Left(aLine.value,ix1)) : (line2+" "+CUtil.Left(aLine.value,ix1)).length());
         if (len2>width) { return line2; }
         if (ix1<0) { line2 = line2+" "+aLine.value; aLine.value=""; break; }
         line2 = line2+" "+CUtil.Left(aLine.value,ix1);
         aLine.value=CUtil.dropLeft(aLine.value,ix1+1);
      }
      return line2;
   }

   String applyPlaceholders(String text) {
      text=text.replace("[<EXR>]",exrValue);
      text=text.replace("[<TIP>]",tipValue);
      // TPD is filled with the same tipValue as TIP.
      text=text.replace("[<TPD>]",tipValue);
      text=text.replace("[<SER>]",serialValue);
      text=text.replace("[<NUM>]",numValue);
      text=text.replace("[<PRINTER_TYPE>]",CUtil.intToString(CDadosCarregados.printerType));
      //numbered registers
      for (int i=0; i<100; i++) {
         // Stops once no "[<" is left. Any leftover tag keeps the loop running to 99, so
         // defaultRegisters needs at least 100 entries.
         if (text.indexOf("[<")<0) break;
         text=text.replace("[<MM"+CUtil.intToString(i)+">]",defaultRegisters[i]);
         text=text.replace("[<RVAR"+CUtil.intToString(i)+">]",defaultRegisters[i]);
         text=text.replace("[<RVAR("+CUtil.intToString(i)+")>]",defaultRegisters[i]);
      }
      return text;
   }

   double measureTextWidth(boolean measured,PaintContext localDrawContext,String aLine) {
      if (measured) {
         CommandSpec v1 = new CommandSpec(0);
         StringHolder er1 = new StringHolder("");
         // A nonzero result from the printer gives width 0, so the text is treated as fitting.
         if (printer.getTextWidth(aLine,1056,v1,er1)!=0) return 0;
         // Both paths divide by scaleFactor. 200 px with scaleFactor 2 gives 100.
         return v1.value/scaleFactor;
      }
      return localDrawContext.paint.measureText(aLine)/scaleFactor;
   }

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

    boolean finishPage(PaintContext pictureContext, boolean concatenate, boolean newPage, boolean partialRender)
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
                    pictureContext.canvas.translate((float)(indentWidth * scaleFactor), (float)(offsetY * scaleFactor));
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
                    ? fileName + "_" + CUtil.zeroPad(columnCount, 3)
                    : CUtil.Left(fileName, dotIndex) + "_" + CUtil.zeroPad(columnCount, 3) + CUtil.dropLeft(fileName, dotIndex));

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
                return false;
            }

            if(partialRender) pictureContext.canvas.drawColor(Color.WHITE);

            columnCount++;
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
    
    boolean sendPrintJob( int packetSize , int delay )
    {
        
        PowerManager            powerManager ;
        PowerManager.WakeLock   wakeLock      = null ;
        int                     length ;
        StringHolder             instruction ;
        int                     i ;
        
        // The wake lock is optional: if acquiring it throws, the job still runs without it. Every
        // return path below releases it when it is held.
        try
        {
            if ( dialog != null )
            {
                powerManager = (PowerManager) dialog.getSystemService( "power" ) ;
                if ( powerManager != null )
                {
                    // SCREEN_DIM_WAKE_LOCK keeps the CPU running with the screen dimmed during a
                    // long transfer. ON_AFTER_RELEASE restarts the screen timeout on release.
                    wakeLock = powerManager.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE , "Print" ) ;
                    wakeLock.acquire() ;
                }
            }
        }
        catch ( Exception e )
        {
        }
        
        // Each pass makes one attempt, and failure is reported only once i reaches maxRetries, so
        // there are maxRetries + 1 attempts in all. With maxRetries 2 that is three attempts and
        // two 3-second waits.
        for ( i = 0 ; ; ++i )
        {
            // Connection types 4 and 5 use openConnection2, writeBytes and closeConnections2.
            // Every other type uses the first set. The same split repeats for sending and closing
            // below.
            if ( ( CDadosCarregados.connectionType == 0x4 ) || ( CDadosCarregados.connectionType == 0x5 ) )
            {
                instruction = new StringHolder( "" ) ;
                if ( openConnection2( instruction ) )
                {
                    break ;
                }
                if ( i >= maxRetries )
                {
                    if ( wakeLock != null )
                    {
                        wakeLock.release() ;
                    }
                    logError( 195 , CDadosCarregados.getMessage( 15 ) + "\r\n" + instruction.value ) ;
                    return false ;
                }
            }
            else
            {
                instruction = new StringHolder( "" ) ;
                if ( openConnection( instruction ) )
                {
                    break ;
                }
                if ( i >= maxRetries )
                {
                    if ( wakeLock != null )
                    {
                        wakeLock.release() ;
                    }
                    logError( 601 , CDadosCarregados.getMessage( 15 ) + "\r\n" + instruction.value ) ;
                    return false ;
                }
            }
            CUtil.sleep( 3000 ) ;
        }
        
        // getMaxTransmitPacketSize exists from API 23. The socket's size can only raise
        // packetSize, never lower the caller's value.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            if ( bluetoothSocket != null )
            {
                i = bluetoothSocket.getMaxTransmitPacketSize() ;
                if ( i > packetSize )
                {
                    packetSize = i ;
                }
            }
            
            if ( bluetoothSocket2 != null )
            {
                i = bluetoothSocket2.getMaxTransmitPacketSize() ;
                if ( i > packetSize )
                {
                    packetSize = i ;
                }
            }
        }
        
        // This zero sits one past the data and is never sent, because the loop below stops before
        // byteCount. It needs byteBuffer to be longer than byteCount.
        byteBuffer[ byteCount ] = 0 ;
        
        for ( i = 0 ; i < byteCount ; i += packetSize )
        {
            length = Math.min( packetSize , byteCount - i ) ;
            
            if ( ( CDadosCarregados.connectionType == 0x4 ) || ( CDadosCarregados.connectionType == 0x5 ) )
            {
                if ( ! writeBytes( byteBuffer , i , length ) )
                {
                    if ( wakeLock != null )
                    {
                        wakeLock.release() ;
                    }
                    logError( 198 , CDadosCarregados.getMessage( 21 ) ) ;
                    closeConnections2() ;
                    return false ;
                }
            }
            else
            {
                instruction = new StringHolder( "" ) ;
                if ( ! writeBytes( byteBuffer , i , length , instruction ) )
                {
                    if ( wakeLock != null )
                    {
                        wakeLock.release() ;
                    }
                    logError( 602 , CDadosCarregados.getMessage( 21 ) + "\r\n" + instruction.value ) ;
                    closeConnections() ;
                    return false ;
                }
            }
            // A pause follows every packet. It is at least 10 ms, even when delay is zero or
            // negative.
            if ( delay > 0 )
            {
                CUtil.sleep( delay ) ;
            }
            else
            {
                CUtil.sleep( 10 ) ;
            }
        }
        
        // Waiting before closing gives the printer time to take the data. A wait time of zero or
        // less falls back to 5 seconds.
        if ( ( CDadosCarregados.connectionType == 0x4 ) || ( CDadosCarregados.connectionType == 0x5 ) )
        {
            if ( CDadosCarregados.printerWaitTime > 0 )
            {
                CUtil.sleep( CDadosCarregados.printerWaitTime ) ;
            }
            else
            {
                CUtil.sleep( 5000 ) ;
            }
            closeConnections2() ;
        }
        else
        {
            if ( CDadosCarregados.printerWaitTime > 0 )
            {
                CUtil.sleep( CDadosCarregados.printerWaitTime ) ;
            }
            else
            {
                CUtil.sleep( 5000 ) ;
            }
            closeConnections() ;
        }
        if ( wakeLock != null )
        {
            wakeLock.release() ;
        }
        return true ;
    }
    
    boolean printPdf( String pdfFileName , String exrValue , String tipValue , String serialNumber , String numValue , StringHolder fileName , boolean delayFlag , boolean keepJobFile , String documentName , String pdfFileName2 )
    {
        
        File                    file ;
        ParcelFileDescriptor    parcelFileDescriptor ;
        PdfRenderer             renderer ;
        int                     separatorIndex ;
        
        output = "" ;
        
        if ( isPdfFile( pdfFileName ) )
        {
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
            {
                logError( 1009 , "PDF rendering requires Android 21 or higher!" ) ;
                return false ;
            }
            
            try
            {
                file = new File( pdfFileName ) ;
                
                parcelFileDescriptor = ParcelFileDescriptor.open( file , ParcelFileDescriptor.MODE_READ_ONLY ) ;
                
                renderer = new PdfRenderer( parcelFileDescriptor ) ;
                
                // An empty PDF counts as success, and nothing is printed.
                if ( renderer.getPageCount() == 0 )
                {
                    renderer.close() ;
                    return true ;
                }
                
                // pdfRenderer is set only for a PDF that has pages. When it is non-null, the
                // template parse below is skipped.
                pdfRenderer = renderer ;
                
            }
            catch ( Exception e )
            {
                logError( 1010 , CUtil.exceptionText( e ) ) ;
                return false ;
            }
        }
        
        if ( ( pdfRenderer == null ) && ( ! dryRun ) )
        {
            rendering = false ;
            clipped = false ;
            pageCounter = 1 ;
            
            if ( ! openTempFile( pdfFileName ) )
            {
                return false ;
            }
            
            // A clipped template first gets a dry run of the whole job to count pages, with
            // pageCounter at 99 during that pass. dryRun makes the nested call skip this block.
            if ( clipped )
            {
                dryRun = true ;
                pageCounter = 99 ;
                
                if ( ! printPdf( pdfFileName , exrValue , tipValue , serialNumber , numValue , fileName , delayFlag , keepJobFile , documentName , pdfFileName2 ) )
                {
                    dryRun = false ;
                    return false ;
                }
                dryRun = false ;
                // The real pass starts from the pageNumber reached by the dry run, and
                // resetFieldRecords runs before it.
                pageCounter = pageNumber ;
                
                resetFieldRecords() ;
            }
        }
        
        this.exrValue = exrValue ;
        this.tipValue = tipValue ;
        this.serialValue = serialNumber ;
        this.numValue = numValue ;
        
        extraHeight = 0 ;
        breakPoint = -3 ;
        
        // baseDir is empty when the name has no '/'. Otherwise it comes from the text up to the
        // last '/'.
        separatorIndex = pdfFileName.lastIndexOf( '/' ) ;
        
        if ( separatorIndex < 0 )
        {
            baseDir = "" ;
        }
        else
        {
            baseDir = CUtil.Left( pdfFileName , separatorIndex ) ;
        }
        
        // A DeviceHandle in printer takes priority over every printerType. delayFlag or type -7
        // exports instead of printing.
        if ( printer != null )
        {
            return renderPage( pdfFileName , false , false , false , 0 , true , documentName ) ;
        }
        else if ( ( delayFlag ) || ( CDadosCarregados.printerType == -7 ) )
        {
            return exportPdf( pdfFileName , fileName , delayFlag , keepJobFile ) ;
        }
        else
        {
            switch ( CDadosCarregados.printerType )
            {
                
                case -1:
                case -21:
                    return runJob( 0 , pdfFileName , pdfFileName2 ) ;
                
                case -3:
                case -4:
                case -5:
                    return generateLabel( pdfFileName , pdfFileName2 ) ;
                
                case -11:
                case -12:
                case -13:
                case -14:
                    columnCount = 1 ;
                    StringHolder instruction1 = new StringHolder( "" ) ;
                    StringHolder instruction2 = new StringHolder( "" ) ;
                    CUtil.getDateTime( instruction1 , instruction2 ) ;
                    
                    // A name supplied by the caller wins; otherwise each image type has its own
                    // default. Placeholders are replaced either way, and both [<TIP>] and [<TPD>]
                    // receive tipValue.
                    if ( fileName != null )
                    {
                        baseFileName = fileName.value ;
                    }
                    else if ( CDadosCarregados.printerType == -11 )
                    {
                        baseFileName = "UNDEFINED.BMP" ;
                    }
                    else if ( CDadosCarregados.printerType == -12 )
                    {
                        baseFileName = "UNDEFINED.JPG" ;
                    }
                    else if ( CDadosCarregados.printerType == -13 )
                    {
                        baseFileName = "UNDEFINED.GIF" ;
                    }
                    else if ( CDadosCarregados.printerType == -14 )
                    {
                        baseFileName = "UNDEFINED.PCX" ;
                    }
                    
                    baseFileName = baseFileName.replace( "[<DATE>]" , instruction1.value ) ;
                    baseFileName = baseFileName.replace( "[<TIME>]" , instruction2.value ) ;
                    baseFileName = baseFileName.replace( "[<EXR>]" , this.exrValue ) ;
                    baseFileName = baseFileName.replace( "[<TIP>]" , this.tipValue ) ;
                    baseFileName = baseFileName.replace( "[<TPD>]" , this.tipValue ) ;
                    baseFileName = baseFileName.replace( "[<SER>]" , this.serialValue ) ;
                    baseFileName = baseFileName.replace( "[<NUM>]" , this.numValue ) ;
                    baseFileName = baseFileName.replace( "[<PRINTER_TYPE>]" , CUtil.printerTypeName( CDadosCarregados.printerType ) ) ;
                    baseFileName = CUtil.fixPath( baseFileName ) ;
                    
                    // The resolved name is written back so the caller learns which file was
                    // produced.
                    if ( fileName != null )
                    {
                        fileName.value = baseFileName ;
                    }
                    
                    return renderPage( pdfFileName , false , false , false , 0 , false , "" ) ;
                
                case -15:
                case -16:
                case -17:
                    return parseCommand( pdfFileName ) ;
                
                case -18:
                    return printDocument( pdfFileName , documentName ) ;

                case -20:
                    return printZebraBarcode( pdfFileName ) ;
                
                case -23:
                    return printPCLImage( pdfFileName ) ;
                
                case -24:
                    return printEscLineSpaced( pdfFileName ) ;

                case -25:
                case -29:
                    return printEscImage( pdfFileName ) ;
                
                case -26:
                    return printAsuraBitmaps( pdfFileName ) ;
                
                case -27:
                    return printEscPosImage( pdfFileName ) ;
                
                case -30:
                    return processJobFile( pdfFileName , pdfFileName2 ) ;
                
                case -31:
                    return printEscBitmaps( pdfFileName ) ;

                // Types without a case print nothing and still report success.
                default:
                    return true ;
            }
        }
    }
    
    /**
     * The byte count is taken from text.length(), so this relies on CUtil.toBytes giving one byte
     * per character.
     */
    boolean writeString( String text )
    {
        return writeBytes( CUtil.stringToBytes( text ) , 0 , text.length() ) ;
    }
    
    /**
     * Renders the job to numbered bitmaps under KPrinter_Temp and sends each one as its own print
     * job. Each call prints one copy and recurses while copies2 stays above zero, rendering again
     * each time. A copies2 of 0 or 1 gives one copy.
     */
    boolean printEscBitmaps( String pdfFileName )
    {
        
        columnCount = 1 ;
        
        new File( CUtil.getFolder( basePath , false ) + "KPrinter_Temp" ).mkdirs() ;
        baseFileName = CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ESC.BMP" ) ;
        if ( ! renderPage( pdfFileName , false , true , true , 8 , false , "" ) )
        {
            return false ;
        }
        
        // A dry run only renders, so pages can be counted without sending anything.
        if ( dryRun )
        {
            return true ;
        }
        
        // columnCount starts at 1, so no page is sent unless renderPage raised it. Files 001 up to
        // columnCount - 1 are sent.
        for ( int i = 1 ; i < columnCount ; ++i )
        {
            // byteCount restarts for each page, so every page goes out as a separate job.
            byteCount = 0 ;
            
            if ( ! sendBmpToPrinter( CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.zeroPad( i , 3 ) + ".BMP" ) ) )
            {
                return false ;
            }
            
            if ( ! sendPrintJob( 512 , CDadosCarregados.printerWaitTime ) )
            {
                return false ;
            }
        }
        
        --copies2 ;
        
        if ( copies2 > 0 )
        {
            return printEscBitmaps( pdfFileName ) ;
        }
        
        return true ;
    }
    
    boolean writeBytes( byte[] data , int offset , int length )
    {
        try
        {
            outputStream.write( data , offset , length ) ;
            return true ;
        }
        catch ( Exception e )
        {
            return false ;
        }
    }
    
    boolean printAsuraBitmaps( String pdfFileName )
    {
        
        JAPrinter               printer ;
        String                  bitmapFileName ;
        Bitmap                  bitmap ;
        int                     i ;
        
        columnCount = 1 ;
        
        new File( CUtil.getFolder( basePath , false ) + "KPrinter_Temp" ).mkdirs() ;
        baseFileName = CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ASURA.BMP" ) ;
        if ( ! renderPage( pdfFileName , false , true , false , 8 , false , "" ) )
        {
            return false ;
        }
        
        // A dry run only renders, so pages can be counted without sending anything.
        if ( dryRun )
        {
            return true ;
        }
        
        try
        {
            printer = new JAPrinter() ;
            printer.c() ;
            printer.j( 16 ) ;
        }
        catch ( Exception e )
        {
            logError( 863 , "Error connecting to printer!\r\n" + e.getMessage() ) ;
            return false ;
        }
        catch ( Error e )
        {
            logError( 866 , "Error connecting to printer!\r\n" + e.getMessage() ) ;
            return false ;
        }
        
        for ( i = 1 ; i < columnCount ; ++i )
        {
            bitmapFileName = CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ASURA_" + CUtil.zeroPad( i , 3 ) + ".BMP" ) ;
            
            // Every failure inside this loop calls i() with its own errors ignored, so the logged
            // message stays the first one.
            try
            {
                if ( printer.k().b )
                {
                    logError( 867 , "Error printing!\r\nNo paper detected!" ) ;
                    try
                    {
                        printer.i() ;
                    }
                    catch ( Exception e1 )
                    {
                    }
                    return false ;
                }
                if ( printer.k().a )
                {
                    logError( 868 , "Error printing!\r\nPrinter is offline!" ) ;
                    try
                    {
                        printer.i() ;
                    }
                    catch ( Exception e1 )
                    {
                    }
                    return false ;
                }
                
                // decodeFile gives null for an unreadable file. The getHeight call then throws and
                // lands in the catch below as error 864.
                bitmap = BitmapFactory.decodeFile( bitmapFileName ) ;
                
                if ( bitmap.getHeight() <= 3000 )
                {
                    printer.h( bitmap ) ;
                }
                else
                {
                    // Send tall images in strips of at most 3000 rows
                    for ( int y = 0 ; y < bitmap.getHeight() ; )
                    {
                        // A 7000-row bitmap goes out as 3000, 3000 and 1000 rows.
                        int height = Math.min( 3000 , bitmap.getHeight() - y ) ;
                        
                        printer.h( Bitmap.createBitmap( bitmap , 0 , y , bitmap.getWidth() , height ) ) ;
                        y += height ;
                    }
                }
                
                printer.d( true ) ;
                
                CUtil.sleep( 250 ) ;
                
                if ( printer.k().b )
                {
                    logError( 869 , "Error printing!\r\nNo paper detected!" ) ;
                    try
                    {
                        printer.i() ;
                    }
                    catch ( Exception e1 )
                    {
                    }
                    return false ;
                }
            }
            catch ( Exception e )
            {
                logError( 864 , "Error sending data to printer!\r\n" + e.getMessage() ) ;
                try
                {
                    printer.i() ;
                }
                catch ( Exception e1 )
                {
                }
                return false ;
            }
        }
        
        try
        {
            printer.i() ;
        }
        catch ( Exception e )
        {
            logError( 865 , "Error disconnecting from printer!\r\n" + e.getMessage() ) ;
            return false ;
        }
        
        --copies2 ;
        
        if ( copies2 > 0 )
        {
            return printAsuraBitmaps( pdfFileName ) ;
        }
        
        return true ;
    }
    
    /**
     * Picks a height in dots for the ^CF command from fontName and the requested fontSize. It then
     * stores the size actually used back into fontSize and sets lineHeight. Unknown names use base
     * height 5 and scale 1.8. C and D keep scale 1.8, and F and H keep base height 13.
     */
    void computeFontSize()
    {
        
        double dotsPerInch = dotsPerUnit * fontSize ;
        double height = 13 ;
        double scale = 1.8 ;
        
        if ( fontName.equalsIgnoreCase( "A" ) )
        {
            height = 5 ;
            scale = 1.8 ;
        }
        else if ( fontName.equalsIgnoreCase( "B" ) )
        {
            height = 17 ;
            scale = 0.647 ;
        }
        else if ( fontName.equalsIgnoreCase( "C" ) )
        {
            height = 10 ;
        }
        else if ( fontName.equalsIgnoreCase( "D" ) )
        {
            height = 10 ;
        }
        else if ( fontName.equalsIgnoreCase( "E" ) )
        {
            height = 15 ;
            scale = 1.86667 ;
        }
        else if ( fontName.equalsIgnoreCase( "F" ) )
        {
            scale = 2 ;
        }
        else if ( fontName.equalsIgnoreCase( "G" ) )
        {
            height = 40 ;
            scale = 1.5 ;
        }
        else if ( fontName.equalsIgnoreCase( "H" ) )
        {
            scale = 1.615 ;
        }
        else
        {
            height = 5 ;
        }
        
        // Round the requested size down to a multiple of the font's base height
        double newHeight = Math.floor( dotsPerInch / height ) * height ;
        
        // A request smaller than one base height rounds to 0, so the base height itself is used.
        if ( newHeight != 0 )
        {
            height = newHeight ;
        }
        
        // With dotsPerUnit 8, fontSize 3 and font A, 24 dots round down to 20. lineHeight is then
        // 1.8 * 20 / 8 * 1.1 = 4.95, and fontSize becomes 2.5.
        lineHeight = ( scale * height / dotsPerUnit ) * 1.1 ;
        
        fontSize = height / dotsPerUnit ;
        
        writeString2( "^CF" + fontName + ",," + CUtil.DoubleToString( height , 12 , 0 ) ) ;
    }
    
    /**
     * Same flow as printEscBitmaps, with each page sent as a fixed header, the bitmap from
     * printBmp and a fixed trailer.
     */
    boolean printEscPosImage( String pdfFileName )
    {
        
        String escape ;
        String bitmapFileName ;
        
        columnCount = 1 ;
        
        new File( CUtil.getFolder( basePath , false ) + "KPrinter_Temp" ).mkdirs() ;
        baseFileName = CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ESC.BMP" ) ;
        if ( ! renderPage( pdfFileName , false , true , true , 8 , false , "" ) )
        {
            return false ;
        }
        
        if ( dryRun )
        {
            return true ;
        }
        
        escape = String.valueOf( (char) 27 ) ;
        
        for ( int i = 1 ; i < columnCount ; ++i )
        {
            byteCount = 0 ;
            
            bitmapFileName = CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.zeroPad( i , 3 ) + ".BMP" ) ;
            
            // 500 bytes cover the fixed header: 350 zero bytes, then 2 + 4 + 16 command bytes,
            // then 117 more zero bytes, 489 in all. The bitmap bytes follow.
            ensureBufferCapacity( 500 ) ;
            
            Arrays.fill( byteBuffer , 0 , 350 , (byte) 0 ) ;        //  WRITE PREFIX DATA
            byteCount += 350 ;
            
            writeString2( escape + "@" ) ;
            writeString2( escape + "ia" + String.valueOf( (char) 1 ) ) ;
            writeString2( escape + "iUw"
                                  + String.valueOf( (char) 1 )
                                  + "?"
                                  + String.valueOf( (char) 3 )
                                  + "h"
                                  + String.valueOf( (char) 0 )
                                  + String.valueOf( (char) 0 )
                                  + "f"
                                  + String.valueOf( (char) 22 )
                                  + String.valueOf( (char) 0 )
                                  + "?"
                                  + String.valueOf( (char) 3 ) ) ;
            
            Arrays.fill( byteBuffer , byteCount , byteCount + 117 , (byte) 0 ) ;
            byteCount += 117 ;
            
            if ( ! printBmp( bitmapFileName ) )
            {
                return false ;
            }
            
            writeString2( String.valueOf( (char) 26 ) ) ;
            
            writeString2( escape + "@" ) ;
            
            if ( ! sendPrintJob( 512 , CDadosCarregados.printerWaitTime ) )
            {
                return false ;
            }
        }
        
        --copies2 ;
        
        if ( copies2 > 0 )
        {
            return printEscPosImage( pdfFileName ) ;
        }
        
        return true ;
    }
    
    /**
     * Builds the style byte from fontName's first character, bold (0x8), underline (0x80) and
     * fontSize. A first character of 1, b or B gives 1; 2 and 3 give themselves; anything else,
     * including an empty name, gives 0.
     */
    void applyEscStyle()
    {
        
        byte    fontCode ;
        byte    style ;
        
        if ( ( fontName.startsWith( "1" ) ) || ( fontName.startsWith( "b" ) ) || ( fontName.startsWith( "B" ) ) )
        {
            fontCode = 1 ;
        }
        else if ( fontName.startsWith( "2" ) )
        {
            fontCode = 2 ;
        }
        else if ( fontName.startsWith( "3" ) )
        {
            fontCode = 3 ;
        }
        else
        {
            fontCode = 0 ;
        }
        
        style = fontCode ;
        
        if ( bold )
        {
            style |= 0x8 ;
        }
        
        if ( underline )
        {
            style |= 0x80 ;
        }
        
        // Sizes outside 1 to 8 go back to 1, including those above 8. The clamped, floored value
        // stays in fontSize for later calls.
        if ( fontSize < 1 )
        {
            fontSize = 1 ;
        }
        else if ( fontSize > 8 )
        {
            fontSize = 1 ;
        }
        
        fontSize = Math.floor( fontSize ) ;
        
        // Size 2 is set through the style byte alone. Sizes 3 to 8 send a second command instead.
        if ( fontSize == 2 )
        {
            style |= 0x10 ;
            style |= 0x20 ;
        }
        
        String   prefix = String.valueOf( (char) 27 ) ;
        
        writeString2( prefix + "!" + String.valueOf( (char) style ) ) ;
        
        // The value repeats size - 1 in both nibbles: size 3 gives 0x22 and size 8 gives 0x77.
        if ( fontSize > 2 )
        {
            
            if ( fontSize == 3 )
            {
                style = 0x22 ;
            }
            else if ( fontSize == 4 )
            {
                style = 0x33 ;
            }
            else if ( fontSize == 5 )
            {
                style = 0x44 ;
            }
            else if ( fontSize == 6 )
            {
                style = 0x55 ;
            }
            else if ( fontSize == 7 )
            {
                style = 0x66 ;
            }
            else if ( fontSize == 8 )
            {
                style = 0x77 ;
            }
            
            writeString2( (char) 29 + "!" + String.valueOf( (char) style ) ) ;
            
        }
    }
    
    /**
     * Same flow as printEscBitmaps, with each page framed by ESC @ and added by printBmpFile.
     */
    boolean printEscImage( String pdfFileName )
    {
        
        String escape ;
        String bitmapFileName ;
        
        columnCount = 1 ;
        
        new File( CUtil.getFolder( basePath , false ) + "KPrinter_Temp" ).mkdirs() ;
        baseFileName = CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ESC.BMP" ) ;
        if ( ! renderPage( pdfFileName , false , true , true , 8 , false , "" ) )
        {
            return false ;
        }
        
        if ( dryRun )
        {
            return true ;
        }
        
        escape = String.valueOf( (char) 27 ) ;
        
        for ( int i = 1 ; i < columnCount ; ++i )
        {
            byteCount = 0 ;
            
            bitmapFileName = CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.zeroPad( i , 3 ) + ".BMP" ) ;
            
            writeString2( escape + "@" ) ;
            
            if ( ! printBmpFile( bitmapFileName ) )
            {
                return false ;
            }
            
            writeString2( escape + "@" ) ;
            
            if ( ! sendPrintJob( 512 , CDadosCarregados.printerWaitTime ) )
            {
                return false ;
            }
        }
        
        --copies2 ;
        
        if ( copies2 > 0 )
        {
            return printEscImage( pdfFileName ) ;
        }
        
        return true ;
    }
    
    /**
     * Groups the integer part in threes from the right and keeps the part from the first
     * decimalSeparator as it is. With "," and ".", "1234567.89" gives "1,234,567.89". An empty
     * thousandsSeparator returns text unchanged. An empty decimalSeparator matches at index 0, so
     * nothing is grouped.
     */
    String addThousandsSeparators( String text )
    {
        
        String   prefix ;
        String   suffix ;
        int      index ;
        String   result ;
        
        if ( encoding.equals( "" ) )
        {
            return text ;
        }
        
        index = text.indexOf( decimalSeparator ) ;
        if ( index < 0 )
        {
            prefix = text ;
            suffix = "" ;
        }
        else
        {
            prefix = CUtil.Left( text , index ) ;
            suffix = CUtil.dropLeft( text , index ) ;
        }
        
        result = "" ;
        
        while ( ! prefix.equals( "" ) )
        {
            if ( prefix.length() > 3 )
            {
                result = encoding + CUtil.Right( prefix , 3 ) + result ;
                
                prefix = CUtil.Left( prefix , prefix.length() - 3 ) ;
            }
            else
            {
                result = prefix + result ;
                
                prefix = "" ;
            }
        }
        
        // Drop a separator that ended up right after the minus sign
        if ( CUtil.Left( result , encoding.length() + 1 ).equals( "-" + encoding ) )
        {
            // A leading minus is counted as a digit, so "-123456" first becomes "-,123,456" and
            // then "-123,456" here.
            result = result.replace( "-" + encoding , "-" ) ;
        }
        
        return result + suffix ;
    }
    
    /**
     * Same flow as printEscBitmaps, with each page added by printBmpRows after a fixed leading
     * sequence and followed by ESC @.
     */
    boolean printEscLineSpaced( String pdfFileName )
    {
        
        String escape ;
        String bitmapFileName ;
        
        columnCount = 1 ;
        
        new File( CUtil.getFolder( basePath , false ) + "KPrinter_Temp" ).mkdirs() ;
        baseFileName = CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ESC.BMP" ) ;
        if ( ! renderPage( pdfFileName , false , true , true , 8 , false , "" ) )
        {
            return false ;
        }
        
        if ( dryRun )
        {
            return true ;
        }
        
        escape = String.valueOf( (char) 27 ) ;
        
        for ( int i = 1 ; i < columnCount ; ++i )
        {
            byteCount = 0 ;
            
            bitmapFileName = CUtil.fixPath( CUtil.getFolder( basePath , false ) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.zeroPad( i , 3 ) + ".BMP" ) ;
            
            writeString2( escape + "3" + String.valueOf( (char) 0 ) + (char) 13 + (char) 13 ) ;
            
            if ( ! printBmp( bitmapFileName , 0 ) )
            {
                return false ;
            }
            
            writeString2( escape + "@" ) ;
            
            if ( ! sendPrintJob( 512 , CDadosCarregados.printerWaitTime ) )
            {
                return false ;
            }
        }
        
        --copies2 ;
        
        if ( copies2 > 0 )
        {
            return printEscLineSpaced( pdfFileName ) ;
        }
        
        return true ;
    }
    
    void ensureBufferCapacity( int minCapacity )
    {
        
        int           newCapacity ;
        
        // Ten bytes past the request are always kept free, so sendPrintJob can store its zero at
        // byteBuffer[byteCount]. Capacity doubles until the need fits. For example, capacity 1024
        // with byteCount 900 and a request of 500 needs 1410, so capacity becomes 2048.
        // bufferCapacity2 must be positive, because doubling zero never ends.
        if ( byteCount + minCapacity + 10 > bufferCapacity2 )
        {
            newCapacity = bufferCapacity2 ;
            do
            {
                newCapacity = newCapacity * 2 ;
            }
            while ( byteCount + minCapacity + 10 > newCapacity ) ;
            
            byte[] newBuffer = new byte[ newCapacity ] ;
            // Only the first byteCount bytes are carried over. Anything still holding the old
            // array no longer sees new writes.
            System.arraycopy( byteBuffer , 0 , newBuffer , 0 , byteCount ) ;
            
            byteBuffer = newBuffer ;
            bufferCapacity2 = newCapacity ;
            
            System.gc() ;
        }
    }

    boolean printPCLImage(String additionalFlag) {
        new File(CUtil.getFolder(this.basePath, false) + "KPrinter_Temp").mkdirs();
        this.baseFileName = CUtil.fixPath(CUtil.getFolder(this.basePath, false) + "KPrinter_Temp\\KPrinter_PCL.PCX");
        this.columnCount = 1;
        // renderPage writes numbered images next to baseFileName. They are read back with a
        // three-digit suffix starting at 001.
        if(!renderPage(additionalFlag, false, true, true, CUtil.dpiToUnits(150.0), false, "")) {
            return false;
        }
        if(this.dryRun) {
            return true;
        }
        String esc = String.valueOf('\u001b');
        // Runs only if renderPage raised pageColumns above the 1 set earlier. Each page is a
        // separate job with its own buffer.
        for(int pageIndex = 1; pageIndex < this.columnCount; pageIndex++) {
            this.byteCount = 0;
            String sImage = CUtil.fixPath(CUtil.getFolder(this.basePath, false) + "KPrinter_Temp\\KPrinter_PCL_" + CUtil.zeroPad(pageIndex, 3) + ".PCX");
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
                try { inputStream.close(); } catch(Exception e) { }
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
                // A blank row (every pair's value 0) is sent as a one-row skip instead of raster
                // data.
                boolean blank = true;
                for(int k = 1; k < outputLength; k += 2) blank &= pixelBuffer[k] == 0;
                if(blank) {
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
            this.byteBuffer[this.byteCount] = 0;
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
            pFields[i].kind = this.bands[i].kind;
            pFields[i].label = this.bands[i].label;
            pFields[i].format = this.bands[i].format;
            pFields[i].data = this.bands[i].data;
            pFields[i].extra = this.bands[i].extra;
            pFields[i].flags = this.bands[i].flags;
            idArray[i] = this.fieldOffsets[i];
            widthArray[i] = this.fieldWidths[i];
            flagArray[i] = this.boldRuns[i];
            valueArray[i] = this.fieldValues[i];
            lengthArray[i] = this.fieldIds[i];
            enabledArray[i] = this.enabled[i];
            nameArray[i] = this.fieldNames[i];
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

        this.bands = pFields;
        this.fieldOffsets = idArray;
        this.fieldWidths = widthArray;
        this.boldRuns = flagArray;
        this.fieldValues = valueArray;
        this.fieldIds = lengthArray;
        this.enabled = enabledArray;
        this.fieldNames = nameArray;
        this.slotCount = newSize;
        System.gc();
        return count;
    }

    void writeByte(byte val) {
        // ensureBufferCapacity must run before the store, because bufferCapacity2 may already be
        // at the end of the array.
        ensureBufferCapacity(1);
        this.byteBuffer[this.byteCount] = val;
        this.byteCount ++;
    }

    boolean printZebraBarcode(String variableData) {
        new File(CUtil.getFolder(this.basePath, false) + "KPrinter_Temp").mkdirs();
        this.baseFileName = CUtil.fixPath(CUtil.getFolder(this.basePath, false) + "KPrinter_Temp\\KPrinter_ZEBRA.PCX");
        this.columnCount = 1;
        if(!renderPage(variableData, false, true, true, 8.0, false, "")) {
            return false;
        }
        if(this.dryRun) {
            return true;
        }
        int pageIndex = 1;
        while(pageIndex < this.columnCount) {
            this.byteCount = 0;
            String imagePath = CUtil.fixPath(CUtil.getFolder(this.basePath, false) + "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.zeroPad(pageIndex, 3) + ".PCX");
            // The declared size must equal the number of PCX bytes appended right after this
            // header. The file is then read straight into byteBuffer.
            writeString2("DOWNLOAD F,\"KalipsoT.PCX\"," + CUtil.LongToString(CUtil.fileSize(imagePath)) + ",");
            this.byteBuffer[this.byteCount] = 0;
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
                    bytesRead = inputStream.read(this.byteBuffer, this.byteCount, 8192);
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
                this.byteCount += bytesRead;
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
        if(this.charBufferSize + i + 10 <= this.bufferCapacity) {
            return;
        } else {
            do {
                this.bufferCapacity *= 2;
            } while(this.charBufferSize + i + 10 > this.bufferCapacity);

            char[] grownBuffer = new char[this.bufferCapacity];
            // Only the first charBufferLen characters are carried over to the new buffer.
            System.arraycopy(this.charBuffer, 0, grownBuffer, 0, this.charBufferSize);
            this.charBuffer = grownBuffer;
            return;
        }
    }

    void writeChar(char param1) {
        ensureBufferCapacity(1);
        // Only one byte is stored per char, as produced by CUtil.toByte.
        this.byteBuffer[this.byteCount] = CUtil.toByte(param1);
        ++this.byteCount;
    }

    boolean parseCommand(String variableData) {
        new File(CUtil.getFolder(this.basePath, false) + "KPrinter_Temp").mkdirs();
        // This model list must match the one in the send loop below. Listed models get PCX images
        // and every other model gets BMP.
        switch(CDadosCarregados.printerType) {

            case -17:
            case -15:
            case -5:
            case -3:
                this.baseFileName  = CUtil.fixPath(CUtil.getFolder(this.basePath, false) + "KPrinter_Temp\\KPrinter_ZEBRA.PCX");
                break;
            default:
                this.baseFileName  = CUtil.fixPath(CUtil.getFolder(this.basePath, false) + "KPrinter_Temp\\KPrinter_ZEBRA.BMP");
        }

        this.columnCount = 1;
        if(!renderPage(variableData, false, true, true, 8.0, false, "")) {
            return false;
        }
        if(this.dryRun) {
            return true;
        }
        int pageIndex = 1;
        while(pageIndex < this.columnCount) {
            this.byteCount = 0;
            String sImage;
            switch(CDadosCarregados.printerType) {
                case -17:
                case -15:
                case -5:
                case -3:
                    sImage = CUtil.fixPath(CUtil.getFolder(this.basePath, false) + "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.zeroPad(pageIndex, 3) + ".PCX");
                    switch(CDadosCarregados.printerType) {
                        case -15:
                        case -3:
                            // Page header with offset and height converted to dots through
                            // scaleFactor.
                            writeString2("! " + CUtil.DoubleToString(this.indentWidth * this.scaleFactor, 12, 0) + " 200 200 " + CUtil.DoubleToString(this.pageHeight * this.scaleFactor, 12, 0) + " 1" + this.carriageReturn + this.barcodeText);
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
                    this.byteBuffer[this.byteCount] = 0;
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
                            bytesRead = inputStream.read(this.byteBuffer, this.byteCount, 8192);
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
                            switch(CDadosCarregados.printerType) {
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
                        this.byteCount += bytesRead;
                    } while(true);
                    break;
                default:
                    sImage = CUtil.fixPath(CUtil.getFolder(this.basePath, false) + "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.zeroPad(pageIndex, 3) + ".BMP");
                    // ZPL label: ^XA opens the format, ^MUD sets units to dots, and ^LL sets the
                    // label length to pageHeight times scaleFactor. The bitmap goes between ^XA
                    // and ^XZ.
                    writeString2("^XA" + "^MNN" + "^MUD^PON" + "^LL" + CUtil.DoubleToString(this.pageHeight * this.scaleFactor, 12, 0));
                    if(!sendBmpGraphicCommand(sImage)) {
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
            return CUtil.Left(text, maxChars);
        }
        return text;

    }

    void writeString2(String s) {
        byte[] tmp = CUtil.stringToBytes(s);
        writeBytes(tmp, tmp.length);
    }

    /*
     *
     ****************************************************************************************************
     * Renders a print script (or the open PDF document) to a bitmap, a PDF document or the device link.
     *
     * \param [in] fileName       script file to render
     * \param [in] measureOnly    true to only determine the height of the content
     * \param [in] singleCopy     true to ignore the number of copies requested by the script
     * \param [in] interactive    passed on to command processing and page output
     * \param [in] requestedScale dots per millimetre, 0 for the default
     * \param [in] sendToPrinter  passed on to the renderings of further copies
     * \param [in] jobName        name of the job on the device link
     *
     * \return true on success, false on error
     *
     ****************************************************************************************************
     */

    boolean renderPage(String fileName, boolean measureOnly, boolean singleCopy, boolean interactive,
                       double requestedScale, boolean sendToPrinter, String jobName)
    {//BEGIN
        boolean useDevice = this.printer != null;

        if (dryRun)
        {
            useDevice = false;
            sendToPrinter = false;
        }

        extraHeight = 0.0;
        breakPoint = -3.0;

        String[] args = new String[60];
        StringHolder command = new StringHolder("");
        StringHolder error = new StringHolder("");
        CommandSpec argCount = new CommandSpec(0);

        // 4 dots per millimetre by default, e.g. an A4 width of 210 mm gives 840 dots.
        if (requestedScale != 0.0)
            this.scaleFactor = requestedScale;
        else
            this.scaleFactor = 4.0;

        PdfRenderer renderer = pdfRenderer;
        BmpFileReader reader;
        PdfRenderer.Page page;

        if (renderer == null)
        {
            reader = new BmpFileReader(500);
            reader.compactMode = compactMode;
            if (reader.compactMode)
            {
                reader.password = "xpto";
            }

            if (!reader.open(fileName))
            {
                logError(555, CDadosCarregados.formatMessage(0, fileName, 1, ""));
                return (false);
            }

            session = reader;

            // The header commands NI, PR and PP are read before any drawing target exists, so they
            // are only recognised in this order. Each one that matches reads the command after it.
            if (!runCommand(command, args, argCount, null, measureOnly, interactive, true))
            {
                logError(556, CDadosCarregados.getMessage(4));
                reader.close();
                return (false);
            }

            //  NI -> number of copies

            if (command.value.equalsIgnoreCase("NI"))
            {
                if (argCount.value != 1)
                {
                    logError(557, CDadosCarregados.formatMessage(5, "NI", -1, ""));
                    reader.close();
                    return (false);
                }

                // NI only takes effect while copies is negative. A caller that wants the script to
                // choose must set copies below zero. The recursive copies below then keep the
                // decremented count instead of reading NI again.
                if (copies2 < 0)
                {
                    copies2 = CUtil.StringToInt(args[0]);
                }

                if (!runCommand(command, args, argCount, null, measureOnly, interactive, true))
                {
                    logError(558, CDadosCarregados.getMessage(4));
                    reader.close();
                    return (false);
                }
            }

            //  PR -> scale

            if (command.value.equalsIgnoreCase("PR"))
            {
                if (argCount.value != 1)
                {
                    logError(599, CDadosCarregados.formatMessage(5, "PR", -1, ""));
                    reader.close();
                    return (false);
                }

                this.scaleFactor = CUtil.StringToDouble(args[0]);

                if (!runCommand(command, args, argCount, null, measureOnly, interactive, true))
                {
                    logError(559, CDadosCarregados.getMessage(4));
                    reader.close();
                    return (false);
                }
            }

            angle = 0.0;
            headerOffset = 0.0;

            //  PP -> page size and margins in millimetres

            if (command.value.equalsIgnoreCase("PP"))
            {
                if (argCount.value != 6)
                {
                    logError(560, CDadosCarregados.formatMessage(5, "PP", -1, ""));
                    reader.close();
                    return (false);
                }

                pageWidth = CUtil.StringToDouble(args[0]);
                pageHeight = CUtil.StringToDouble(args[1]);
                indentWidth = CUtil.StringToDouble(args[2]);
                offsetY = CUtil.StringToDouble(args[3]);
                bottomMargin = CUtil.StringToDouble(args[4]);
                bottomPad = CUtil.StringToDouble(args[5]);
                declaredHeight = pageHeight;
            }
            else
            {
                // Without PP the page is A4 with no margins.
                pageWidth = 210.0;
                pageHeight = 297.0;
                indentWidth = 0.0;
                offsetY = 0.0;
                bottomMargin = 0.0;
                bottomPad = 0.0;
            }

            page = null;
        }
        else if (Build.VERSION.SDK_INT >= 21)
        {
            //  Page size of the PDF document, converted from points to millimetres.

            page = renderer.openPage(0);
            // 72 / 25.4 points per millimetre, e.g. a 595 pt wide page gives about 209.9 mm.
            pageWidth = page.getWidth() / 2.834645669291339;
            pageHeight = page.getHeight() / 2.834645669291339;
            indentWidth = 0.0;
            offsetY = 0.0;
            bottomMargin = 0.0;
            bottomPad = 0.0;
            reader = null;
        }
        else
        {
            reader = null;
            page = null;
        }

        int printerType = CDadosCarregados.printerType;

        if (printerType == -23)
        {
            if (!measureOnly)
            {
                // Page and margin shrink together by 1 mm, so the content width and height stay
                // the same. Nothing changes when measuring.
                if (pageHeight > 0.0 && offsetY > 0.0)
                {
                    pageHeight -= 1.0;
                    offsetY -= 1.0;
                }

                if (pageWidth > 0.0 && indentWidth > 0.0)
                {
                    pageWidth -= 1.0;
                    indentWidth -= 1.0;
                }
            }
        }
        else if (printerType == -27)
        {
            //  Fit the page on a 72 mm or 104 mm wide paper, centering narrower pages.

            if (pageWidth <= 72.0)
            {
                if (pageWidth < 72.0)
                {
                    indentWidth += (72.0 - pageWidth) / 2.0;
                }
                pageWidth = 72.0;
            }
            else
            {
                if (pageWidth < 104.0)
                {
                    indentWidth += (104.0 - pageWidth) / 2.0;
                }
                pageWidth = 104.0;
            }
        }

        // A dry run of a page with no height stops before measuring.
        if (pageHeight == 0.0 && dryRun)
        {
            pageNumber = 1;
            reader.close();
            return (true);
        }

        //  Page of undefined height -> measure the content first.

        if (pageHeight == 0.0 && !measureOnly)
        {
            // Pages of height 0 are measured by a full recursive pass first. That pass sets
            // pageHeight at the end of this method, so the real pass below can size its bitmap or
            // page. The document is detached during the pass so nothing is drawn into it, and
            // sendToPrinter is false.
            PdfDocument savedDocument = this.pdfDocument;
            this.pdfDocument = null;
            renderPage(fileName, true, singleCopy, interactive, requestedScale, false, "");
            this.pdfDocument = savedDocument;
            // The measuring pass opened and closed its own ScriptReader, so this pass's reader
            // must be put back and rewound before the script is read again.
            session = reader;
            resetReader();
        }

        double defaultHeight = 250.0;
        defaultPageHeight = 250.0;
        pageNumber = 1;
        // The measuring pass changed these fields, so they are reset again after it.
        extraHeight = 0.0;
        breakPoint = -3.0;
        currentY = 0.0;
        finished = true;
        lineFlag = false;
        pageFlag = false;
        fieldFlag = false;
        autoWidth = false;
        prefix = "";
        baseY = 0.0;
        lineCount = 0;
        prefixIndex = -1;
        copies = -1;
        lineCount2 = 0;
        dateFormat = "YYYY-MM-DD";
        timeFormat = "HH:MM:SS";
        decimalSeparator = ".";
        encoding = "";
        strike = false;
        bold = false;
        underline = false;
        italic = false;
        fontName = "Courier New";
        fontSize = 16.0;
        // Opaque black in ARGB.
        color = -16777216;
        renderedFromPdf = false;

        PaintContext target;

        if (useDevice)
        {
            tempDir = CUtil.getFolder(basePath, false) + "KPrinter_Temp";
            new File(tempDir).mkdirs();
            // The measuring pass uses a fixed job name instead of the caller's.
            String name = measureOnly ? "K_DETERMINE_HEIGHT_K" : jobName;

            if (this.printer.startJob(name, error) != 0)
            {
                logError(727, error.value);
                if (reader != null)
                    reader.close();
                return (false);
            }

            CommandSpec pageSetup = new CommandSpec(0);
            CommandSpec resolution = new CommandSpec(0);
            CommandSpec originX = new CommandSpec(0);
            CommandSpec originY = new CommandSpec(0);

            if (this.printer.getPageSetup(pageSetup, resolution, originX, originY, error) != 0)
            {
                logError(725, error.value);
                if (reader != null)
                    reader.close();
                return (false);
            }

            // With the device link and no scale from the caller, the device resolution decides the
            // scale, replacing a PR value from the script.
            if (requestedScale == 0.0)
            {
                this.scaleFactor = CUtil.dpiToUnits(resolution.value);
            }

            // Margins are converted to dots and shifted by the device's printable origin, e.g. 5
            // mm at 8 dots per mm with origin 16 gives 24.
            angle = indentWidth * this.scaleFactor - originX.value;
            headerOffset = offsetY * this.scaleFactor - originY.value;
            target = null;
        }
        else if (this.pdfDocument == null)
        {
            Bitmap bitmap;

            try
            {
                // The bitmap holds only the content area, e.g. 210 mm wide with no margins at 4
                // dots per mm gives 840 px. While measuring, the height is 250 mm, i.e. 1000 px. A
                // size below 1 px throws and is reported.
                bitmap = Bitmap.createBitmap((int) ((pageWidth - indentWidth - bottomMargin) * this.scaleFactor),
                        (int) (((pageHeight > 0.0 ? pageHeight : defaultHeight) - offsetY - bottomPad) * this.scaleFactor),
                        Bitmap.Config.ARGB_8888);
            }
            catch (Exception e)
            {
                logError(561, CDadosCarregados.getMessage(16));
                reader.close();
                return (false);
            }

            // Measuring and dry runs leave the bitmap transparent, because nothing from them is
            // shown.
            if (!measureOnly && !dryRun)
            {
                bitmap.eraseColor(-1);
            }

            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(-16777216);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeJoin(Paint.Join.BEVEL);
            paint.setStrokeCap(Paint.Cap.SQUARE);
            target = new PaintContext();
            target.bitmap = bitmap;
            target.canvas = canvas;
            target.paint = paint;
        }
        else
        {
            // The PDF page spans the whole sheet in dots. Its canvas is shifted by the indent and
            // top margin so drawing starts at the content origin, as in the bitmap case.
            PdfDocument.PageInfo info = pageInfo = new PdfDocument.PageInfo.Builder((int) (pageWidth * this.scaleFactor),
                    (int) (pageHeight * this.scaleFactor), 1).create();
            this.page = this.pdfDocument.startPage(info);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(-16777216);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeJoin(Paint.Join.BEVEL);
            paint.setStrokeCap(Paint.Cap.SQUARE);
            target = new PaintContext();
            target.bitmap = null;
            Canvas canvas = target.canvas = this.page.getCanvas();
            canvas.translate((float) (indentWidth * this.scaleFactor), (float) (offsetY * this.scaleFactor));
            target.paint = paint;
        }

        //  Render the pages of the open PDF document.

        if (pdfRenderer != null && Build.VERSION.SDK_INT >= 21)
        {
            renderedFromPdf = true;

            if (target == null)
            {
                target = new PaintContext();
            }

            // PDF pages are rasterised at 8 px per millimetre whatever the scale, e.g. 210 mm
            // gives 1680 px, and are then stretched to the target size when drawn.
            int bitmapHeight = (int) (pageHeight * 8.0);
            int bitmapWidth = (int) (pageWidth * 8.0);
            boolean ownBitmap;

            // Only the device link and PDF document targets arrive without a bitmap. A page bitmap
            // target is rendered into directly and is not copied again.
            if (target.bitmap == null)
            {
                target.bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                ownBitmap = true;
            }
            else
            {
                ownBitmap = false;
            }

            double targetWidth = pageWidth * this.scaleFactor;
            double targetHeight = pageHeight * this.scaleFactor;

            for (int pageIndex = 0; pageIndex < pdfRenderer.getPageCount(); pageIndex++)
            {
                // The first page was opened while reading the page size. Every later page first
                // finishes the previous one.
                if (pageIndex > 0)
                {
                    if (useDevice)
                    {
                        if (this.printer.nextPage(error) != 0)
                        {
                            logError(1011, error.value);
                            pdfRenderer.close();
                            return (false);
                        }
                    }
                    else if (!finishPage(target, measureOnly, interactive, true))
                    {
                        pdfRenderer.close();
                        return (false);
                    }

                    // The PDF document target gets a fresh bitmap per page. An own bitmap is
                    // erased to opaque white so the previous page does not show through.
                    if (this.pdfDocument != null)
                    {
                        target.bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                    }
                    else if (ownBitmap)
                    {
                        target.bitmap.eraseColor(-1);
                    }

                    page = pdfRenderer.openPage(pageIndex);
                }

                //  1 = render for display, 2 = render for print

                int type = CDadosCarregados.printerType;
                int renderMode = type != -11 && type != -12 && type != -13 && type != -14 && type != -7 ? 2 : 1;
                page.render(target.bitmap, null, null, renderMode);

                if (useDevice)
                {
                    // The same temporary file is reused for every page and deleted after each one,
                    // on failure too.
                    String tempFile = tempDir + "/K_PRINT_TEMP.PNG";

                    try
                    {
                        CUtil.saveBitmap(target.bitmap, CDadosCarregados.bitmapSettings, false, tempFile, false);
                    }
                    catch (Exception e)
                    {
                        logError(1012, "Error saving temporary image for MISCommunicator!\r\n" + CUtil.exceptionText(e));
                        page.close();
                        pdfRenderer.close();
                        return (false);
                    }

                    if (this.printer.drawImage(tempFile, 0, 0, (int) targetWidth, (int) targetHeight, error) != 0)
                    {
                        logError(1013, error.value);
                        page.close();
                        pdfRenderer.close();
                        try
                        {
                            new File(tempFile).delete();
                        }
                        catch (Exception e) {}
                        return (false);
                    }

                    try
                    {
                        new File(tempFile).delete();
                    }
                    catch (Exception e) {}
                }
                else if (ownBitmap)
                {
                    target.canvas.drawBitmap(target.bitmap, new Rect(0, 0, bitmapWidth, bitmapHeight),
                            new Rect(0, 0, (int) targetWidth, (int) targetHeight), target.paint);
                }

                page.close();
            }

            pdfRenderer.close();

            if (useDevice)
            {
                if (this.printer.endJob(error) != 0)
                {
                    logError(1014, error.value);
                    return (false);
                }
            }
            else if (!finishPage(target, measureOnly, interactive, false))
            {
                return (false);
            }

            return (true);
        }

        resetRegisters();

        // processCommand is only called here when the header ended with PP. Otherwise the loop
        // starts straight away, and it ends once the command read is EF.
        if (!command.value.equalsIgnoreCase("PP") || runCommand(command, args, argCount, target, measureOnly, interactive, false))
        {
            while (!command.value.equalsIgnoreCase("EF"))
            {
                // Both branches do the same work and differ only in the error code logged.
                if (!finished)
                {
                    if (!runCommand(command, args, argCount, target, measureOnly, interactive, false))
                    {
                        logError(569, CDadosCarregados.getMessage(10));
                        reader.close();
                        return (false);
                    }
                }
                else if (!runCommand(command, args, argCount, target, measureOnly, interactive, false))
                {
                    logError(571, CDadosCarregados.getMessage(10));
                    reader.close();
                    return (false);
                }
            }

            // On a page without height the content ends at the last line plus its height.
            if (pageHeight == 0.0)
            {
                defaultPageHeight = currentY + extraHeight;
            }

            if (useDevice)
            {
                if (this.printer.endJob(error) != 0)
                {
                    logError(726, error.value);
                    reader.close();
                    return (false);
                }
            }
            else if (!finishPage(target, measureOnly, interactive, false))
            {
                reader.close();
                return (false);
            }

            reader.close();

            if (!measureOnly && !dryRun)
            {
                if (singleCopy)
                {
                    return (true);
                }

                // copies is decremented before the test, so NI 3 gives this pass plus two
                // recursive passes. A count of 0 or 1 prints once.
                if (--copies2 > 0)
                {
                    return renderPage(fileName, false, singleCopy, interactive, requestedScale, sendToPrinter, jobName);
                }

                return (true);
            }

            // Only measuring passes and dry runs get here. They leave the full page height for the
            // caller, e.g. content ending at 120 with a last line of 5 and margins 10 + 10 gives
            // 145.
            pageHeight = currentY + extraHeight + offsetY + bottomPad;
            return (true);
        }

        logError(564, CDadosCarregados.getMessage(4));
        reader.close();
        return (false);

    }//END renderPage

    /*
     *
     ****************************************************************************************************
     * Replaces the [<xxx>] tags of a SELECT or '{' expression by their values.
     *
     * \param [in,out] tag  expression to expand
     *
     * \return true if the expression was expanded, false if it holds neither SELECT nor '{'
     * or a '[' is not closed
     *
     ****************************************************************************************************
     */
    boolean expandTags(StringHolder tag)
    {//BEGIN
        String sResult;
        int i;
        int idx;
        char ch;
        String sId;
        String sNum;
        String sTag;
        String sTmp;
        String sVal;

        StringHolder t = new StringHolder("");

        //  Only expressions with SELECT or '{' are expanded

        sTag = tag.value.toUpperCase();

        // Keywords are matched on an upper-case copy, but the output is built from the original,
        // so the text keeps its case.
        if ((sTag.indexOf("SELECT") >= 0) || (sTag.indexOf('{') >= 0))
        {
            sResult = "";
            i = 0;
            sVal = "";

            while (i < tag.value.length())
            {
                ch = tag.value.charAt(i);

                if (ch == '[')
                {
                    i++;
                    sId = "";

                    // A '[' inside a tag becomes part of the tag name. Only the first ']' closes
                    // it.
                    while (i < tag.value.length())
                    {
                        ch = tag.value.charAt(i);
                        if (ch == ']')
                            break;
                        sId += String.valueOf(ch);
                        i++;
                    }

                    if (ch == ']')
                    //an unknown tag repeats the previous value
                    {
                        if (sId.equalsIgnoreCase("<DA>"))
                        {
                            t.value = "";
                            CUtil.getDateTime(t, new StringHolder(""));
                            sVal = t.value;
                        }

                        else if (sId.equalsIgnoreCase("<HA>"))
                        {
                            t.value = "";
                            CUtil.getDateTime(new StringHolder(""), t);
                            sVal = t.value;
                        }

                        else if (sId.equalsIgnoreCase("<EXR>"))
                        {
                            sVal = exrValue;
                        }

                        else if (sId.equalsIgnoreCase("<TIP>"))
                        {
                            sVal = tipValue;
                        }

                        else if (sId.equalsIgnoreCase("<TPD>"))
                        {
                            // <TPD> gives the same value as <TIP>.
                            sVal = tipValue;
                        }

                        else if (sId.equalsIgnoreCase("<SER>"))
                        {
                            sVal = serialValue;
                        }

                        else if (sId.equalsIgnoreCase("<NUM>"))
                        {
                            sVal = numValue;
                        }

                        else if (sId.equalsIgnoreCase("<PRINTER_TYPE>"))
                        {
                            sVal = CUtil.printerTypeName(CDadosCarregados.printerType);
                        }

                        else if
                        (CUtil.Left(sId, 3).equals("<MM") &&
                         CUtil.Right(sId, 1).equals(">"))
                        {
                            sTmp = CUtil.extractBetween("<MM", sId, ">", false);
                            sNum = sTmp;
                            idx = CUtil.StringToInt(sNum);

                            // Only indices 0 to 99 read lineBuffer2, anything else gives an empty
                            // value. <MM is matched case-sensitively, <RVAR is not.
                            if (idx >= 0 && idx < 100)
                                sVal = lineBuffer2[idx];
                            else
                                sVal = "";
                        }

                        else if
                        (CUtil.Left(sId, 5).equalsIgnoreCase("<RVAR") &&
                         CUtil.Right(sId, 1).equals(">"))
                        {
                            // Both <RVAR(5)> and <RVAR5> are accepted.
                            if (CUtil.Left(sId, 6).equalsIgnoreCase("<RVAR(") && CUtil.Right(sId, 2).equals(")>"))
                                sNum = CUtil.extractBetween("<RVAR(", sId, ")>", false);
                            else
                                sNum = CUtil.extractBetween("<RVAR", sId, ">", false);

                            idx = CUtil.StringToInt(sNum);

                            if (idx >= 0 && idx < 100)
                                sVal = lineBuffer2[idx];
                            else
                                sVal = "";
                        }

                        sResult += sVal;
                    }

                    else
                    {
                        return (false); //'[' without closing ']' -> abort
                    }

                    // Skips the closing ']'.
                    i++;
                }

                else
                {
                    sResult += String.valueOf(ch);
                    i++;
                }
            }

            tag.value = sResult;
            return (true);
        }

        else
        {
            return (false);
        }

    }//END expandTags

    /*
     *
     ****************************************************************************************************
     *  Appends bytes to the output byte buffer.
     *
     *  \param [in] bytes  bytes to append
     *  \param [in] len    number of bytes to append
     *
     ****************************************************************************************************
     */

    void writeBytes(byte[] bytes, int len)
    {
        // byteBuffer must hold byteCount + len bytes before the copy. Only the first len bytes of
        // the array are appended.
        ensureBufferCapacity(len);

        System.arraycopy(bytes, 0, byteBuffer, byteCount, len);

        byteCount += len;
    }

    /*
     *
     ****************************************************************************************************
     * Prints a script file using the native Android print manager.
     *
     * \param [in] fileName  name of file to print
     * \param [in] pdfV      not used
     *
     * \return true on success, false on error
     *
     ****************************************************************************************************
     */

    boolean printDocument(String fileName, String pdfV)
    {
        if (Build.VERSION.SDK_INT >= 19)
        {
            try
            {
                PrintManager pm = (PrintManager) dialog.getSystemService("print");

                if (pm == null)
                {
                    logError(985, "Error accessing PrintManager service!");
                    return (false);
                }

                this.pdfDocument = new PdfDocument();

                //  Render in points (72 per inch) per millimetre.

                if (!this.renderPage(fileName, false, false, false, 2.834645669291339, false, ""))
                {
                    this.pdfDocument = null;
                    return (false);
                }

                if (!this.dryRun)
                {
                    //  Document name is the file name without folder and extension.

                    String name = CUtil.fixPath(fileName);
                    int i = name.lastIndexOf('/');
                    // Example: "dir/report.txt" gives "report Document".
                    String docName = CUtil.beforeLast(i >= 0 ? CUtil.dropLeft(name, i + 1) : name, ".") + " Document";
                    pm.print(docName, new PrintAdapter(this.dialog, this.pdfDocument, docName), null);
                }

                // The print adapter keeps the document, so the field is cleared for later
                // renderings.
                this.pdfDocument = null;

                return (true);
            }

            catch (Exception e)
            {
                logError(986, "Error executing print job!\r\n" + CUtil.exceptionText(e));

                this.pdfDocument = null;

                return (false);
            }
        }

        logError(987, "Native printing not supported on this Android version!");
        return (false);

    }//END printDocument

    /*
     *
     ****************************************************************************************************
     * Prints a field at a lateral position with ESC sequences.
     *
     * \param [in] val      value to print
     *
     * \param [in] type     'R' = right justified, 'C' = centered, else left justified
     *
     * \param [in] lateral  lateral printing position
     *
     * \param [in] lineskip vertical position to move to; -1 stays on the current line,
     * other negative values start a new line
     *
     * \param [in] len      length of the field
     *
     * \return true
     *
     ****************************************************************************************************
     */

    boolean printField(String val, String type, String lateral, String lineskip, String len)
    {//BEGIN
        double m;
        String sValue;
        double lLeft;

        //  Offset of the text inside the field for right justified and centered values.

        if (type.equalsIgnoreCase("R"))
        {
            sValue = padToWidth(val, CUtil.StringToInt(len));
            // Offset in dots is the unused part of the field, e.g. field 10, text 6 at 8 dots per
            // unit gives 32.
            m = (CUtil.StringToDouble(len) - this.estimateTextWidth(sValue)) * this.dotsPerUnit;

            lLeft = CUtil.StringToDouble(lateral) * this.dotsPerUnit;

            // A positive offset is dropped when it would still leave the field left of position 0.
            if ((m > 0.0) && ((lLeft + m) < 0.0))
            {
                m = 0.0;
            }

        }
        else if (type.equalsIgnoreCase("C"))
        {
            sValue = fitText(val, CUtil.StringToInt(len));
            m = (CUtil.StringToDouble(len) - this.estimateTextWidth(sValue)) * this.dotsPerUnit;

            lLeft = CUtil.StringToDouble(lateral) * this.dotsPerUnit;

            if ((m > 0.0) && ((lLeft + m) < 0.0))
            {
                m = 0.0;
            }

            // Centered text gets half of the unused space on its left.
            m = m / 2.0;
        }

        else
        {
            sValue = fitToWidth(val, CUtil.StringToInt(len));
            m = 0.0;
        }

        //  Advance current line.

        String esc = String.valueOf((char) 0x1b);

        if (CUtil.StringToInt(lineskip) >= 0)
        {
            // Only forward feeds are sent. The target is the position relative to baseY, floored,
            // minus the current position.
            double feed = Math.floor((CUtil.StringToDouble(lineskip) + this.baseY) - this.currentY);

            if (feed < 0.0)
                feed = 0.0;

            if (feed > 0.0)
            {
                while (feed > 0.0)
                {
                    // ESC 3 takes a single spacing byte of at most 255 dots, so the feed is split.
                    // With 8 dots per unit each step is 31 units (248 dots), and 40 units go out
                    // as 31 then 9.
                    double dd = Math.min(Math.floor(255.0 / this.dotsPerUnit), feed);

                    //ESC 3 n sets the line spacing to n dots, then one line is fed

                    writeString2(esc + "3" + String.valueOf((char) (int) (dd * this.dotsPerUnit)) + "\n");

                    feed -= dd;
                    this.currentY += (dd);
                }

                //  Restore default line spacing

                writeString2(esc + "2");
            }
        }
        else if (CUtil.StringToInt(lineskip) != -1)
        {
            writeString2("\n");
        }//else lineskip = -1, stay on the current line

        //  ESC $ sets the absolute lateral position.

        writeString2(esc + "$" + toTwoByteString((int) ((CUtil.StringToDouble(lateral) + this.indentWidth) * this.dotsPerUnit + m)));

        writeString2(sValue);

        return (true);

    }//END printField

    /*
     *
     ****************************************************************************************************
     * Centers a value in a field of the given length.
     *
     * \param [in] value  value
     * \param [in] len    length of the field
     *
     * \return value padded with blanks on both sides or cut to the length
     *
     ****************************************************************************************************
     */

    String fitText(String value, double len)
    {//BEGIN
        double sLen = 0.0;

        // A negative length is treated as 0.
        if (len < 0.0)
            len = 0.0;

        //  Only the listed printer types count characters; some others are handled apart.

        int type = CDadosCarregados.printerType;

        if (type != -1 && type != -2 && type != -6 && type != -22 && type != -9 && type != -21)
        {
            // Types -3, -5 and -30 are only fitted, and -4 is returned as it is.
            if (type == -3 || type == -5)
                return fitToWidth(value, len);

            if (type == -4)
                return value;

            if (type == -30)
                return fitToWidth(value, len);

            // No other type is measured here, so its value is returned as it is.
            return value;
        }
        else
        {
            sLen = value.length();
        }

        if (sLen > len)
        {
            // Characters are removed from the right until the value fits.
            while (sLen > len)
            {
                value = CUtil.Left(value, value.length() - 1);

                int t = CDadosCarregados.printerType;
                if (t != -1 && t != -2 && t != -6 && t != -22 && t != -9 && t != -21)
                    continue;

                sLen = value.length();
            }
        }
        else if (sLen < len)
        {
            while (sLen < len)
            {
                // A blank is added on each side per step, so the length can pass len by one.
                value = " " + value + " ";

                int t = CDadosCarregados.printerType;
                if (t != -1 && t != -2 && t != -6 && t != -22 && t != -9 && t != -21)
                    continue;

                sLen = value.length();
            }

            //  One blank too many -> drop the trailing one, then the leading one.

            if (sLen > len)
            {
                value = CUtil.Left(value, value.length() - 1);

                int t = CDadosCarregados.printerType;
                if ((t == -1 || t == -2 || t == -6 || t == -22 || t == -9 || t == -21 ? value.length() : sLen) > len)
                {
                    value = CUtil.dropLeft(value, 1);
                }
            }
        }

        return (value);

    }

  boolean processJobFile(String fileName,String outputFileName)
  {
    boolean result;
    BmpFileReader reader;
    String parameters[];
    CommandSpec spec;
    StringHolder instruction;

    parameters=new String[60];
    reader=new BmpFileReader(500);
    reader.compactMode=compactMode;
    if(reader.compactMode) {
      reader.password= "xpto";
    }

    pageNumber=1;
    currentY=0;
    finished=true;
    accumulating=false;
    captureNormal=false;
    suppressed=false;
    autoWidth=false;
    prefix="";
    baseY=0;
    lineCount=0;
    extraHeight=0;
    breakPoint=-3;
    bodyHeight=-1;
    prefixIndex=-1;
    copies=-1;
    lineCount2=0;
    dateFormat="YYYY-MM-DD";
    timeFormat="HH:MM";
    decimalSeparator=".";
    encoding="";
    byteCount=0;
    fontName="A";
    fontSize=1;
    lineHeight=3.75;
    bold=false;
    underline=false;
    italic=false;

    instruction=new StringHolder("");
    spec=new CommandSpec(0);
    // If the file cannot be opened, nothing has been written yet, and the call fails after closing
    // the reader.
    if(!reader.open(fileName))
    {
      logError(938,CDadosCarregados.formatMessage(0,fileName,1,""));
      reader.close();
      return false;
    }
    session=reader;
    // This is written before the first job instruction is read, so it comes before everything else
    // in the output buffer.
    writeString2(String.valueOf('\u001b') + "@");
    // The header is read in a fixed order: an optional NI, then an optional PR, then an optional
    // PP. Each one that is present consumes the next instruction, so a header out of this order
    // falls through to the main loop.
    if(!executeCommand(instruction,parameters,spec))
    {
      logError(939,CDadosCarregados.getMessage(4));
      reader.close();
      return false;
    }
    if(instruction.value.equalsIgnoreCase("NI"))
    {
      if(spec.value!=1)
      {
        logError(940,CDadosCarregados.formatMessage(5,"NI",-1,""));
        reader.close();
        return false;
      }
      // The count from NI is taken only while remainingCopies is negative, so the recursive call
      // for later copies does not reset it. With remainingCopies at -1 and "NI 3", the file is
      // printed 3 times (3, then 2, then 1 left). If remainingCopies is already 0 or more, NI is
      // read but ignored.
      if(copies2<0) copies2=CUtil.StringToInt(parameters[0]);
      result=executeCommand(instruction,parameters,spec);
      if(!result)
      {
        logError(941,CDadosCarregados.getMessage(4));
        reader.close();
        return false;
      }
    }
    // The default of 8 dots per unit applies when no PR instruction is present. It is set before
    // the PR check so that PR can override it.
    dotsPerUnit=8;
    if(instruction.value.equalsIgnoreCase("PR"))
    {
      if(spec.value!=1)
      {
        logError(942,CDadosCarregados.formatMessage(5,"PR",-1,""));
        reader.close();
        return false;
      }
      dotsPerUnit=CUtil.StringToInt(parameters[0]);
      result=executeCommand(instruction,parameters,spec);
      if(!result)
      {
        logError(943,CDadosCarregados.getMessage(4));
        reader.close();
        return false;
      }
    }

    resetRegisters();
    angle = 0;
    headerOffset = 0;
    if(instruction.value.equalsIgnoreCase("PP"))
    {
      if(spec.value!=6)
      {
        logError(944,CDadosCarregados.formatMessage(5,"PP",-1,""));
        reader.close();
        return false;
      }
      if(!parameters[1].equals("0"))
      {
        String height = parameters[1];
      }

      pageWidth=CUtil.StringToDouble(parameters[0]);
      pageHeight=CUtil.StringToDouble(parameters[1]);
      indentWidth=CUtil.StringToDouble(parameters[2]);
      offsetY=CUtil.StringToDouble(parameters[3]);
      bottomMargin=CUtil.StringToDouble(parameters[4]);
      bottomPad=CUtil.StringToDouble(parameters[5]);
      // The space left on the page starts as the full height given by PP.
      remainingHeight=pageHeight;
      result=executeCommand(instruction,parameters,spec);
      if(!result)
      {
        logError(945,CDadosCarregados.getMessage(4));
        reader.close();
        return false;
      }
    }

    while(!instruction.value.equalsIgnoreCase("EF"))
    {
      if(!finished)
      {
        result=executeCommand(instruction,parameters,spec);
        if(!result)
        {
          logError(946,CDadosCarregados.getMessage(10));
          reader.close();
          return false;
        }
      }
      else
      {
        result=executeCommand(instruction,parameters,spec);
        if(!result)
        {
          logError(947,CDadosCarregados.getMessage(10));
          reader.close();
          return false;
        }
      }
    }
    // A closing newline follows the last instruction of the job.
    writeString2("\n");


    reader.close();

    // A dry run returns before any output and before the copy counter is decremented, so it never
    // repeats.
    if(dryRun)
    {
      return true;
    }


    if(!outputFileName.equals(""))
    {
      FileOutputStream s=null;
      try
      {
        s=new FileOutputStream(outputFileName);
      }
      catch(Exception ex)
      {
        logError(953,"Unable to open output file!");
        reader.close();
        return false;
      }
      CUtil.stringToBytes(lineBuffer);
      try
      {
        s.write(byteBuffer, 0, byteCount);
      }
      catch(Exception ex)
      {
        logError(954,"Unable to write to output file!");
        try
        {
          s.close();
        }
        catch(Exception ex2)
        {

        }
        reader.close();
        return false;
      }
      try
      {
        s.close();
      }
      catch(Exception ex)
      {

      }
    }


    else
    {

      // A 10 ms delay is used unless a positive printDelay is configured.
      int deviceDelay = 10;
      if (CDadosCarregados.printDelay > 0) {
        deviceDelay = CDadosCarregados.printDelay;
      }
      if(!sendPrintJob(512, deviceDelay))
      {
        return false;
      }
    }


    // The copy counter only drops after the output has been written or sent. Each further copy
    // re-reads and re-renders the whole job file through recursion.
    copies2--;
    if(copies2>0)
    {
      return processJobFile(fileName,outputFileName);
    }
    return true;
  }

  boolean writeTextField(String text, String alignment, String xStr, String yStr, String wStr)
  {
    String fittedText;
    int y;

    if(CDadosCarregados.printerType == -4)
    {
      // Type -4 fits to a fractional width. The other types use an integer width.
      fittedText=fitTextToWidth(text,CUtil.StringToDouble(wStr));
    }
    else
    {
      if(alignment.equalsIgnoreCase("R"))
        fittedText=padToWidth(text,CUtil.StringToInt(wStr));
      else if(alignment.equalsIgnoreCase("C"))
        fittedText=fitText(text,CUtil.StringToInt(wStr));
      else
        fittedText = fitToWidth(text, CUtil.StringToInt(wStr));
    }
    y=CUtil.StringToInt(yStr);
    prepareTextLine(CUtil.StringToDouble(yStr),lineHeight+1);
    if(CDadosCarregados.printerType == -3)
    {
      if(alignment.equalsIgnoreCase("C"))
      {
        // The alignment anchor is the field's right edge plus the column offset, in dots. For
        // example, x=10, w=20, offset=2 and 8 dots per unit give 256.
        writeString2("CENTER "+ CUtil.DoubleToString((CUtil.StringToDouble(xStr)+ CUtil.StringToDouble(wStr) +indentWidth) *dotsPerUnit,12,0)+carriageReturn+barcodeText);
      }
      else if(alignment.equalsIgnoreCase("R"))
      {
        writeString2("RIGHT "+ CUtil.DoubleToString((CUtil.StringToDouble(xStr)+ CUtil.StringToDouble(wStr) +indentWidth) *dotsPerUnit,12,0)+carriageReturn+barcodeText);
      }
    }
    // A y of 0 or more is an absolute position, offset by baseY. A y of -1 reuses the previous
    // line's position. Any lower y moves down by the previous line's height.
    if(y>=0)
    {
      if(CDadosCarregados.printerType == -4)
      {
        // The position is converted to dots. For example, y=5, baseY=2 and 8 dots per unit give
        // 56.
        writeString2("^FO"+scaleValue(xStr)+","+ CUtil.DoubleToString((y+baseY)*dotsPerUnit,12,0)+ "^FB"+scaleValue(wStr)+",1,0,"+
            alignment + "^FD" + fittedText+"^FS");
      }
      else
      {
        writeString2("TEXT "+ fontName +" "+ CUtil.DoubleToString(fontSize,12,0)+" "+
            scaleValue(xStr)+" "+scaleValue(CUtil.DoubleToString(y+baseY,12,3))+" "+fittedText+carriageReturn+barcodeText);
      }

      currentY=y+baseY;
    }
    else if(y==-1)
    {
      if(CDadosCarregados.printerType == -4)
      {
        writeString2("^FO"+scaleValue(xStr)+","+ CUtil.DoubleToString(currentY*dotsPerUnit,12,0) + "^FB"+scaleValue(wStr)+",1,0,"+
            alignment + "^FD" + fittedText +"^FS");
      }
      else
      {
        writeString2("TEXT "+ fontName +" "+ CUtil.DoubleToString(fontSize,12,0) + " " + scaleValue(xStr) + " " +
            scaleValue(CUtil.DoubleToString(currentY, 12, 3)) + " "+fittedText+ carriageReturn + barcodeText);
      }
    }
    else
    {
      // For example, currentY=10 with a previous line height of 3.75 places this field at 13.75.
      currentY += extraHeight;
      if(CDadosCarregados.printerType == -4)
      {
        writeString2("^FO"+scaleValue(xStr)+","+ CUtil.DoubleToString(currentY *dotsPerUnit,12,0)+ "^FB"+scaleValue(wStr)+",1,0,"+
            alignment +"^FD"+ fittedText +"^FS");
      }
      else
      {
        writeString2("TEXT "+ fontName +" "+ CUtil.DoubleToString(fontSize,12,0)+" "+
            scaleValue(xStr)+" "+scaleValue(CUtil.DoubleToString(currentY,12,3))+" "+fittedText+carriageReturn+barcodeText);
      }
    }
    if(CDadosCarregados.printerType == -3)
    {
      // Left alignment is restored so the next field is not centred or right-aligned by this one.
      if(alignment.equalsIgnoreCase("C") || alignment.equalsIgnoreCase("R")) writeString2("LEFT" + carriageReturn + barcodeText);
    }
    // This is stored after writing, so the next relative field advances by this field's line
    // height and not the one before it.
    extraHeight=lineHeight;
    return true;
  }

  /**
   * A negative width is treated as 0. Text wider than the target loses one character at a time
   * from the right. Only types -1 and -2 are padded with trailing spaces. For types with no width
   * rule, the width stays 0, so the text comes back unchanged.
   */
  String fitToWidth(String text,double targetWidth)
  {
    double currentWidth;

    if(targetWidth < 0)
    {
      targetWidth=0;
    }
    currentWidth=0;
    if(CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -21) currentWidth=text.length();
    else if(CDadosCarregados.printerType == -3) currentWidth=textWidth(text);
    else if(CDadosCarregados.printerType == -4) return text;
    else if(CDadosCarregados.printerType == -30) currentWidth= estimateTextWidth(text);
    if(currentWidth>targetWidth)
    {
      while(currentWidth>targetWidth)
      {
        text= CUtil.Left(text,text.length()-1);
        if(CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -21) currentWidth=text.length();
        else if(CDadosCarregados.printerType == -3) currentWidth=textWidth(text);
        else if(CDadosCarregados.printerType == -30) currentWidth= estimateTextWidth(text);

      }
    }
    else if(currentWidth<targetWidth)
    {
      if(CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2)
        for(;currentWidth<targetWidth ;)
        {
          text+=" ";
          if(CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2) currentWidth=text.length();
        }
    }
    return text;
  }

  boolean exportPdf(String fileName,StringHolder fileResult,boolean overwrite,boolean showError)
  {
    try
    {
      FileOutputStream fileOut;

      pdfDocument=new PdfDocument();
      // 2.834645669291339 is 72/25.4, the number of PDF points in one millimetre.
      if(!renderPage(fileName, false, false, false, 2.834645669291339,false,""))
      {
        pdfDocument=null;
        return false;
      }
      if(!dryRun)
      {
        StringHolder dateOut=new StringHolder("");
        StringHolder timeOut=new StringHolder("");
        CUtil.getDateTime(dateOut,timeOut);

        // The incoming file name is replaced by the caller's fileResult value, or by "UNDEFINED"
        // when there is none. The final resolved path is handed back through fileResult.
        fileName = fileResult != null ? fileResult.value : "UNDEFINED";

        //Create file name
        fileName= fileName
          .replace("[<DATE>]",dateOut.value)
          .replace("[<TIME>]",timeOut.value)
          .replace("[<EXR>]",exrValue)
          .replace("[<TIP>]",tipValue)
          .replace("[<TPD>]",tipValue)
          .replace("[<SER>]",serialValue)
          .replace("[<NUM>]",numValue)
          .replace("[<PRINTER_TYPE>]", CUtil.printerTypeName(CDadosCarregados.printerType));
        fileName = CUtil.toFullPath(fileName);
        if(fileResult!=null) fileResult.value=fileName;

        // Passing false truncates any existing file of the same name.
        fileOut = new FileOutputStream(fileName,false);
        pdfDocument.writeTo(fileOut);
        fileOut.close();
      }
      else
      {
        try
        {
          // In a dry run the page is closed without writing the document. A failure here is
          // ignored so the document is still closed below.
          pdfDocument.finishPage(page);
        }
        catch(Exception ex)
        {
        }
      }

      pdfDocument.close();
      pdfDocument=null;

      return true;
    }
    catch(Exception ex)
    {
      logError(983,"Error creating PDF file!\r\n"+ CUtil.exceptionText(ex));
      pdfDocument=null;
      return false;
    }
  }

  /**
   * This right-aligns by prepending spaces for the character-counted types. For example, "42" at
   * width 5 becomes "   42". Types -3, -5 and -30 are only fitted, not padded.
   */
  String padToWidth(String text,double targetWidth)
  {
    double currentWidth;

    if(targetWidth < 0)
    {
      targetWidth=0;
    }
    currentWidth=0;
    if(CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -21) currentWidth=text.length();
    else if(CDadosCarregados.printerType == -3 || CDadosCarregados.printerType == -5) return fitToWidth(text,targetWidth);
    else if(CDadosCarregados.printerType == -4) return text;
    else if(CDadosCarregados.printerType == -30) return fitToWidth(text,targetWidth);
    else return text; // no other type is measured here
    if(currentWidth>targetWidth)
    {
      while(currentWidth>targetWidth)
      {
        text=CUtil.Left(text,text.length()-1);
        if(CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -21) currentWidth=text.length();
      }
    }
    else if(currentWidth<targetWidth)
    {
      for(;currentWidth<targetWidth;)
      {
        text=" "+text;
        if(CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -21) currentWidth=text.length();
      }
      if(!(CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -21)) text= CUtil.Right(text,text.length()-1);
    }
    return text;
  }

  boolean runJob(int printerConnection,String fileName, String fileName2)
  {
    int attempt;
    BmpFileReader reader;
    String parameters[];
    CommandSpec spec;
    StringHolder instruction, errorsStr;

    pageNumber=1;
    currentY=0;
    finished=true;
    accumulating=false;
    captureNormal=false;
    suppressed=false;
    autoWidth=false;
    prefix="";
    baseY=0;
    prefixIndex=-1;
    copies=-1;
    lineCount2=0;
    dateFormat="YYYY-MM-DD";
    timeFormat="HH:MM:SS";
    decimalSeparator=".";
    encoding="";
    columnNumber=0;
    lineBuffer="";
    parameters=new String[60];
    instruction=new StringHolder("");
    spec=new CommandSpec(0);

    currentY2=1;
    pageHeight=0;

    reader=new BmpFileReader(500);
    reader.compactMode=compactMode;
    if(reader.compactMode) reader.password="xpto";

    if(!reader.open(fileName))
    {
      logError(199,CDadosCarregados.formatMessage(0,fileName,1,""));
      return false;
    }
    session=reader;
    if(!executeCommand2(instruction,parameters,spec))
    {
      logError(200,CDadosCarregados.getMessage(4));
      reader.close();
      return false;
    }
    if(instruction.value.equalsIgnoreCase("NI"))
    {
      if(spec.value!=1)
      {
        logError(201,CDadosCarregados.formatMessage(5,"NI",-1,""));
        reader.close();
        return false;
      }
      if(copies2<0) copies2=CUtil.StringToInt(parameters[0]);
      if(!executeCommand2(instruction,parameters,spec))
      {
        logError(202,CDadosCarregados.getMessage(4));
        reader.close();
        return false;
      }
    }

    if(instruction.value.equalsIgnoreCase("PR"))
    {
      if(!executeCommand2(instruction,parameters,spec))
      {
        logError(203,CDadosCarregados.getMessage(4));
        reader.close();
        return false;
      }
    }

    resetRegisters();
    angle = 0;
    headerOffset = 0;
    if(instruction.value.equalsIgnoreCase("PP"))
    {
      pageWidth=CUtil.StringToDouble(parameters[0]);
      pageHeight=CUtil.StringToDouble(parameters[1]);
      indentWidth=CUtil.StringToDouble(parameters[2]);
      offsetY=CUtil.StringToDouble(parameters[3]);
      bottomMargin=CUtil.StringToDouble(parameters[4]);
      bottomPad=CUtil.StringToDouble(parameters[5]);
      remainingHeight=pageHeight;

      // Each unit of top margin adds a space and the device code. A fractional margin rounds up,
      // so 2.5 adds three.
      if(offsetY>0)
      {
        for(int i=0;i<offsetY;i++)
        {
          lineBuffer=lineBuffer+" "+deviceCode;
        }
      }
      if(indentWidth>0)
      {
        // The column offset is truncated to whole spaces, so 3.9 gives 3.
        lineBuffer=lineBuffer+CUtil.repeatString(" ",(int)indentWidth);
      }

      if(!executeCommand2(instruction,parameters,spec))
      {
        logError(204,CDadosCarregados.getMessage(4));
        reader.close();
        return false;
      }

    }

    while(!instruction.value.equalsIgnoreCase("EF"))
    {
      if(!finished)
      {
        if(!executeCommand2(instruction,parameters,spec))
        {
          logError(209,CDadosCarregados.getMessage(10));
          reader.close();
          return false;
        }
      }
      else
      {
        if(!executeCommand2(instruction,parameters,spec))
        {
          logError(211,CDadosCarregados.getMessage(10));
          reader.close();
          return false;
        }
      }
    }

    // Fill the rest of the page with line breaks
    if(pageHeight>0)
    {
      // Line numbers start at 1. For example, pageHeight=60, topMargin=2 and lineNumber=10 append
      // 48 device codes.
      while(currentY2<pageHeight-offsetY)
      {
        lineBuffer=lineBuffer+deviceCode;
        currentY2++;
      }
    }

    for(int i=0;i<columnNumber;i++)
    {
      lineBuffer =lineBuffer + deviceCode;
    }

    // The job terminator always goes last, after all padding.
    lineBuffer= lineBuffer + CDadosCarregados.jobTerminator;

    if(dryRun)
    {
      reader.close();
      return true;
    }


    if(fileName2.equals(""))
    {
      // Network connections (types 4 and 5) get up to maxRetries+1 open attempts, 3 seconds apart,
      // before giving up.
      attempt = 0;
      while (true) {
        if (CDadosCarregados.connectionType == 4 || CDadosCarregados.connectionType == 5) {
          errorsStr = new StringHolder("");
          if (!openConnection2(errorsStr)) {
            if (attempt >= maxRetries) {
              logError(212,CDadosCarregados.getMessage(15)+"\r\n"+errorsStr.value);
              reader.close();
              return false;
            }
            CUtil.sleep(3000);
            attempt++;
            continue;
          }
        } else {
          if (printerConnection != 0) {
            if (attempt >= maxRetries) {
              logError(214, CDadosCarregados.getMessage(15));
              reader.close();
              return false;
            }
            CUtil.sleep(3000);
            attempt++;
            continue;
          }
          errorsStr = new StringHolder("");
          if (!openConnection(errorsStr)) {
            if(attempt>=maxRetries)
            {
              logError(214,CDadosCarregados.getMessage(15)+"\r\n"+errorsStr.value);
              reader.close();
              return false;
            }
            CUtil.sleep(3000);
            attempt++;
            continue;
          }
        }

        // Send the buffer in chunks of 100 characters
        for (int chunk = 0; ; chunk++) {
          // The buffer is sent in 100-character pieces. For example, 250 characters go out as 100,
          // 100 and 50. The fourth slice is empty, which ends the loop.
          String chunkText = CUtil.mid(lineBuffer, chunk * 100, 100);

          // An empty slice means everything has been sent. The pause before closing gives the
          // device time to take the last piece.
          if (chunkText.equals("")) {
            if (CDadosCarregados.connectionType != 4 && CDadosCarregados.connectionType != 5) {
              if (printerConnection == 0) {
                // A printDelay of 0 or less falls back to 250 ms.
                if (CDadosCarregados.printDelay <= 0) CUtil.sleep(250);
                else CUtil.sleep(CDadosCarregados.printDelay);

                closeConnections();
              }
            } else {
              if (CDadosCarregados.printDelay <= 0) CUtil.sleep(250);
              else CUtil.sleep(CDadosCarregados.printDelay);

              closeConnections2();
            }
            break;
          }

          if (CDadosCarregados.connectionType == 4 || CDadosCarregados.connectionType == 5) {
            if (!writeString(chunkText)) {
              logError(213, CDadosCarregados.getMessage(21));
              closeConnections2();
              reader.close();
              return false;
            }
            if (CDadosCarregados.printDelay <= 0) CUtil.sleep(250);
            else CUtil.sleep(CDadosCarregados.printDelay);
          } else if (printerConnection == 0) {
            errorsStr = new StringHolder("");
            if (!writeBytes(CUtil.stringToBytes(chunkText), 0, chunkText.length(), errorsStr)) {
              logError(603, CDadosCarregados.getMessage(21) + "\r\n" + errorsStr.value);
              reader.close();
              closeConnections();
              return false;
            }
            if (CDadosCarregados.printDelay <= 0) CUtil.sleep(250);
            else CUtil.sleep(CDadosCarregados.printDelay);
          }
        }
        break;
      }
    }
    else
    {
      FileOutputStream fileOut;
      try
      {
        fileOut=new FileOutputStream(fileName2);
      }
      catch(Exception ex)
      {
        logError(717,"Unable to open output file!");
        reader.close();
        return false;
      }

      byte[] printBuffer = CUtil.stringToBytes(lineBuffer);
      try
      {
        fileOut.write(printBuffer);
      }
      catch(Exception ex)
      {
        logError(718,"Unable to write to output file!");
        try
        {
          fileOut.close();
        }
        catch(Exception ex2)
        {

        }

        reader.close();
        return false;
      }
      try
      {
        fileOut.close();
      }
      catch(Exception ex)
      {

      }
    }
    reader.close();

    copies2--;
    if(copies2>0)
    {
      return runJob(printerConnection,fileName,fileName2);
    }

    return true;
  }

  String expandTemplate(String template)
  {
    String text;

    // Without a dialog, the template is only stripped of double quotes. With a dialog, it is
    // evaluated with the project variables loaded for deviceAddress. In both cases placeholders
    // are applied afterwards.
    if(dialog == null)
    {
      text = template.replace("\"","");
    }
    else
    {
      TempVars tmpVars = new TempVars();
      ErrorState errorState = new ErrorState();
      tmpVars.errorState=errorState;
      errorState.line = 0;
      errorState.code=0;
      errorState.text="";
      errorState.source="";
      tmpVars.subProjectPrefix = deviceAddress;

      ProjectVars subProjVars = new ProjectVars(null);
      StringVariableMap subProjStr = new StringVariableMap(null);
      CDadosCarregados.loadProjectVariables(deviceAddress, subProjVars, subProjStr);
      tmpVars.variaveisProject = subProjVars.values;
      tmpVars.variaveisStringProject = subProjStr.values;
      text = dialog.interpreter.evaluate(template,tmpVars,1,1,null,true,false,"",null,0,scriptArguments,100);
    }

    return applyPlaceholders(text);
  }

  /**
   * Generates one label program from the template file s. The program is written to fileName,
   * or sent to the printer when fileName is empty, and repeated for the number of copies.
   */
  boolean generateLabel(String s, String fileName)
  {
		StringHolder numstr;
		CommandSpec spec;

  	String[] args = new String[60];
  	int i;
  	boolean result;

  	BmpFileReader session1 = new BmpFileReader(500);
  	if (session1.compactMode = compactMode) session1.password = "xpto";
  	// Every per-label register is reset here because each copy re-enters this method with the
  	// fields left by the previous one.
  	pageNumber = 1;
	  currentY = 0.;
		finished = true;
		suppressed = false;
		lineStarted = false;
		blockOpen = false;
		autoWidth = false;
		prefix = "";
	  baseY = 0.;
		lineCount = 0;
		extraHeight = 0.;
		breakPoint = -3.0;
		prefixIndex = -1;
		copies = -1;
		lineCount2 = 0;
  	dateFormat = "YYYY-MM-DD";
  	timeFormat = "HH:MM";
		decimalSeparator = ".";
		encoding = "";

		byteCount = 0;  // capture label program

		// Default font for the printer language
		if (CDadosCarregados.printerType == -4)
		{
			fontName = "D";
			fontSize = 1.25;
			lineHeight = 2.25;
		}
		else
		{
			fontName = "0";
			fontSize = 3.0;
			lineHeight = computeFontHeight();
		}

		numstr = new StringHolder("");
		spec = new CommandSpec(0);

		// Open the pattern -----------------------------------------------------------------------

  	if (!session1.open(s))
		{
			logError(100+80, CDadosCarregados.formatMessage(0,s,1,""));
			return false;
		}

		session = session1;

		// Optional NI (number of copies) and PR (dots per millimetre) tags
		result = readNextTag(numstr,args,spec);
		if (!result)
		{
			logError(100+81, CDadosCarregados.getMessage(4));
			session1.close();
			return false;
		}
		// The setup tags are recognized only in the order NI, PR, PP, and each is optional. One
		// that appears out of that order is read by the loop below like any other tag.
		if (numstr.value.equalsIgnoreCase("NI"))
		{
			if (spec.value != 1)
			{ // NI takes exactly 1 parameter
	  		logError(100+82, CDadosCarregados.formatMessage(5,"NI",-1,""));
				session1.close();
				return false;
			}
			if (copies2 < 0)    // unless the number of copies is already set
				copies2 = CUtil.StringToInt(args[0]);

			// Pick up next artifact (even if terminating markup)
			result = readNextTag(numstr,args,spec);
			if (!result)
			{
				logError(100+83, CDadosCarregados.getMessage(4));
				session1.close();
				return false;
			}
		}
		dotsPerUnit = 8.0;  // default 8 dots per mm = 203 dpi
		if (numstr.value.equalsIgnoreCase("PR"))
		{
			if (spec.value != 1)
			{ // PR takes exactly 1 parameter
	  		logError(100+84, CDadosCarregados.formatMessage(5,"PR",-1,""));
				session1.close();
				return false;
			}
			dotsPerUnit = CUtil.StringToInt(args[0]);

			// Pick up next artifact (even if terminating markup)
			result = readNextTag(numstr,args,spec);
			if (!result)
			{
				logError(100+85, CDadosCarregados.getMessage(4));
				session1.close();
				return false;
			}
		}

		resetRegisters();

		angle = 0.;
		headerOffset = 0.;

		// Get the page dimensions from PP
		if (numstr.value.equalsIgnoreCase("PP"))
		{
			if (spec.value != 6)
			{ // PP takes exactly 6 parameters
	  		logError(100+86, CDadosCarregados.formatMessage(5,"PP",-1,""));
				session1.close();
				return false;
			}

			if (!args[1].equals("0"))
			{
				String heightText = args[1];
			}

			// PP parameters in order are width, height, left indent, top offset, bottom margin and
			// bottom pad. A height of 0 means the label has no fixed length and is never split
			// into pages.
			pageWidth = CUtil.StringToDouble(args[0]);
			pageHeight = CUtil.StringToDouble(args[1]);
			indentWidth = CUtil.StringToDouble(args[2]);
			offsetY = CUtil.StringToDouble(args[3]);
			bottomMargin = CUtil.StringToDouble(args[4]);
			bottomPad = CUtil.StringToDouble(args[5]);
			declaredHeight = pageHeight;

			// Placeholder for the page header, filled in once the label is complete
			writeString2("[PAPEL]");
			if (CDadosCarregados.printerType == -3)
			{
				// The -3 header carries no vertical offset, unlike the ^LH of -4, so positions on
				// -3 start at offsetY instead.
				baseY = offsetY;
			}
			if (CDadosCarregados.printerType == -4)
			{
				computeFontSize();
			}

			// Pick up next artifact
			result = readNextTag(numstr,args,spec);
			if (!result)
			{
				logError(100+87, CDadosCarregados.getMessage(4));
				session1.close();
				return false;
			}
		}

		// Pick up tags until EF is found
		while (!numstr.value.equalsIgnoreCase("EF"))
		{
			// While finished is false, tags are only read and skipped. Both paths read the next
			// tag and differ only in the logged code.
			if (!finished)
			{
				// Pick up next artifact (even if terminating markup)
				result = readNextTag(numstr,args,spec);
				if (!result)
				{
					logError(100+92, CDadosCarregados.getMessage(10));
					session1.close();
					return false;
				}
				continue;
			}

			// Pick up next artifact (even if terminating markup)
			result = readNextTag(numstr,args,spec);
			if (!result)
			{
				logError(100+94, CDadosCarregados.getMessage(10));
				session1.close();
				return false;
			}
		}

		// End the label program
		if (CDadosCarregados.printerType == -4)
			writeString2("^XZ");
		else
			writeString2("PRINT" + carriageReturn + barcodeText);

		// Fill in the page header now that the label height is known
		replaceBytes("[PAPEL]", CDadosCarregados.printerType == -4 ?
				((pageHeight == 0.) ?
					"^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString((offsetY+currentY+lineHeight)*dotsPerUnit+1.,12,0) +
					"^LH" + CUtil.DoubleToString(indentWidth*dotsPerUnit,12,0) + "," + CUtil.DoubleToString(offsetY*dotsPerUnit,12,0) :
					"^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight*dotsPerUnit,12,0) +
					"^LH" + CUtil.DoubleToString(indentWidth*dotsPerUnit,12,0) + "," + CUtil.DoubleToString(offsetY*dotsPerUnit,12,0)) :
				((pageHeight == 0.) ?
					"! " + CUtil.DoubleToString(indentWidth*dotsPerUnit,12,3) + " 200 200 " + CUtil.DoubleToString((currentY+lineHeight+1.0)*dotsPerUnit,12,3) + " 1" + carriageReturn + barcodeText :
					"! " + CUtil.DoubleToString(indentWidth*dotsPerUnit,12,3) + " 200 200 " + CUtil.DoubleToString(pageHeight*dotsPerUnit,12,3) + " 1" + carriageReturn + barcodeText)
			);

  	// With a PP height of 0 the header just filled sizes the label to its content. On -4, offsetY
  	// 2, currentY 40 and lineHeight 3 at 8 dots per mm give ^LL361; on -3 the same values give
  	// (40+3+1)*8 = 352 dots.
  	session1.close();

  	// A dry run returns before copies2 is decremented, so only one pass is made and nothing is
  	// saved or sent.
  	if (dryRun)
  		return true;

  	if (!fileName.equals(""))
  	{
  		// Save the label program to the file
			FileOutputStream ff;
  		try
	  	{
	  		ff = new FileOutputStream(fileName);
	  	}
	  	catch (Exception e)
	  	{
				logError(715,"Unable to open output file!");
  			session1.close();
				return false;
	  	}
	  	try
	  	{
	  		ff.write(byteBuffer,0,byteCount);
	  	}
	  	catch (Exception e2)
	  	{
				logError(716,"Unable to write to output file!");
  			try { ff.close(); } catch (Exception e3) {}
  			session1.close();
				return false;
  		}
  		try { ff.close(); } catch (Exception e4) {}
  	}
  	else
	{
			// Send the label program to the printer
			i = CDadosCarregados.sendTimeout;
			if (i <= 0)
				i = 10;  // default when no valid value is set
		if (!sendPrintJob(512,i))
			return false;
	}

  	// Each copy regenerates the whole program by recursion, so the template is reopened and parsed
  	// once per copy. On later calls copies2 is already positive, so an NI tag no longer changes
  	// it. A value of 1 or less gives a single copy.
  	copies2--;
		if (copies2 > 0)
  	{ // generate another copy
			return generateLabel(s,fileName);
	  }
  	return true;
  }

	String translateChars(String s)
	{
		int idx;

		// Apply the character replacement table to the string
		for (idx = 0; idx < lineCount2; idx++)
		{
			s = s.replace((char) matrix[0][idx],(char) matrix[1][idx]);
		}
		return s;
	}

	boolean hasItalicRun()
	{
		int j;

		for (j = 0; j < slotCount; j++)
		{
			if (enabled[j]) return true;
		}
		return false;
	}

  // Checks that an element of the given height fits at line1 (or, for -1 and -2, below the current
  // position); when it does not, the page is finished and a new one is started.
  boolean moveHead(double line1, double height, PaintContext ctx, boolean manualLf, boolean FD)
  {
		boolean oldBold;
		boolean oldItalic;
		boolean oldUnderline;
		boolean oldStrike;
		String oldFontName;
		double oldFontSize;
		int oldColor;
		int i;
		boolean rendered;
		StringHolder errmsg;

		if (pageHeight <= 0.)
			return true;   // do nothing for a page with no length

		// Height available on the page, with a small tolerance for rounding
		double titheight;
		// titheight takes bandHeight inside the condition. The page minus offsetY and bottomPad
		// replaces it when autoWidth is set, the band is zero or copies is non-negative. With
		// pageHeight 100, offsetY 5 and bottomPad 3 the limit is 92.1, so a 4-high element at
		// currentY 88 still fits.
		if (autoWidth || (titheight = density) == 0.0 || copies >= 0)
			titheight = pageHeight - offsetY - bottomPad;
		titheight += 0.1;

		// A line1 of -1 or -2 refers to the current position; any other value is an absolute
		// position measured from baseY.
		if (line1 == -1.0)
		{ // below the current position
			if (titheight >= currentY + height)
				return true;
		}
		else
		{
			if (line1 == -2.0)
			{ // below the current position plus the extra height
				if (titheight >= currentY + height + extraHeight)
					return true;
			}
			else
			{ // at the given position
				if (titheight >= line1 + baseY + height)
					return true;
			}
		}

		// The style is saved before the page is finished, since ending one page and starting the
		// next may change font and color. It is put back afterwards.
		oldBold = bold;
		oldItalic = italic;
		oldUnderline = underline;
		oldStrike = strike;
		oldFontName = fontName;
		oldFontSize = fontSize;
		oldColor = color;

		if (!autoWidth && copies < 0)
		{ // finish the current page
			if (!runPassE(ctx, manualLf, FD))
				return false;
		}

	  errmsg = new StringHolder("");
	  // In a dry run nothing is flushed or rendered, but the position reset and page count below
	  // still happen, so the layout matches a real run.
	  boolean mode = (printer != null);
	  if (dryRun)
  		mode = false;

		if (!dryRun)
		{
			if (mode)
			{ // flush the batch of printer commands
				i = printer.endPage(errmsg);
				if (i != 0)
				{
					logError(728, errmsg.value);
					return false;
				}
			}
			else
			{
				rendered = finishPage(ctx, manualLf, FD, true);
				if (!rendered)
					return false;
			}
		}

		// Position is reset before the new page starts so that its opening content is placed at
		// the top.
		baseY = 0.;
		currentY = 0.;
		pageNumber++;

		// start the new page
		if (!runPassAndVerify(ctx, manualLf, FD))
			return false;

		// restore the font that was in use before the page break
		if (bold != oldBold ||
                italic != oldItalic || underline != oldUnderline
                  || strike != oldStrike || !fontName.equals(oldFontName)
					|| fontSize != oldFontSize)
		{
			bold = oldBold;
			italic = oldItalic;
			underline = oldUnderline;
			strike = oldStrike;
			fontName = oldFontName;
			fontSize = oldFontSize;
			if (mode)
			{
				i = printer.setFont(fontSize, bold, italic, underline, fontName, errmsg);
				if (i != 0)
				{
					logError(100+688, errmsg.value);
					return false;
				}
			}
			else
			{
		    ctx.paint.setFakeBoldText(bold);
		    ctx.paint.setUnderlineText(underline);
		    ctx.paint.setStrikeThruText(strike);
		    ctx.paint.setTextSkewX(italic ? -0.25f : 0);
		    Typeface face = CUtil.getTypeface(fontName, 0, deviceAddress);
		    ctx.paint.setTypeface(face);
		    ctx.paint.setTextSize((float) (fontSize));
			}
		}

		if (color != oldColor)
		{
			color = oldColor;
			if (mode)
			{
		    // Each channel is padded to width 3, so channels 0 to 255 always give a nine-character
		    // string.
		    String color1 = CUtil.zeroPad(Color.red(color), 3) +
				CUtil.zeroPad(Color.green(color), 3) +
				CUtil.zeroPad(Color.blue(color), 3);
				i = printer.setColor(color1, errmsg);
				if (i != 0)
				{
					logError(100+689, errmsg.value);
					return false;
				}
			}
			else
			{
				ctx.paint.setColor(oldColor);
			}
		}
		return true;
  }

  boolean hasBoldRun()
  {
    int j;

    for (j = 0; j < slotCount; j++)
    {
      if (boldRuns[j]) return true;
    }
    return false;
  }

  // Label printer variant of moveHead: when the element does not fit, the current label is ended
  // and a new one is begun in the output program.
  boolean prepareTextLine(double line1, double height)
  {
		boolean oldBold;
		boolean oldItalic;
		boolean oldUnderline;
		boolean oldStrike;
		String oldFontName;
		double oldFontSize;
		int oldColor;
		String pageName;
    String cmd;

		if (pageHeight <= 0.)
			return true;   // do nothing for a page with no length

		// Height available on the page, with a small tolerance for rounding
		double titheight;
		if (autoWidth || (titheight = density) == 0.0 || copies >= 0)
			titheight = pageHeight - offsetY - bottomPad;
		titheight += 0.1;

		if (line1 == -1.0)
		{ // below the current position
			if (titheight >= currentY + height)
				return true;
		}
		else
		{
			if (line1 == -2.0)
			{ // below the current position plus the extra height
				if (titheight >= currentY + height + extraHeight)
					return true;
			}
			else
			{ // at the given position
				if (titheight >= line1 + baseY + height)
					return true;
			}
		}

		oldBold = bold;
		oldItalic = italic;
		oldUnderline = underline;
		oldStrike = strike;
		oldFontName = fontName;
		oldFontSize = fontSize;
		oldColor = color;

		if (!autoWidth && copies < 0)
		{ // finish the current page
			if (!runLabelFooter())
				return false;
		}

		if (CDadosCarregados.printerType == -4)
		{
			writeString2("^XZ");

			pageName = "[PAPEL]";

			baseY = 0.;

  			// The finished label gets a fixed-height header: pageHeight 50, indentWidth 2 and
  			// offsetY 3 at 8 dots per mm give ^LL400 and ^LH16,24.
  			cmd = "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight*dotsPerUnit,12,0)
        + "^LH" + CUtil.DoubleToString(indentWidth*dotsPerUnit,12,0) + "," + CUtil.DoubleToString(offsetY*dotsPerUnit,12,0);
			replaceBytes(pageName, cmd);
			// The new marker is written only after the old one has been replaced, so the
			// replacement fills the finished label's header and this marker waits for the next
			// page break or the end of generateLabel.
			writeString2(pageName);
		}
		else
		{
			writeString2("PRINT" + carriageReturn + barcodeText);
			// As in generateLabel, -3 content is shifted down by offsetY because its header has no
			// offset.
			baseY = offsetY;
			cmd = "! " + CUtil.DoubleToString(indentWidth*dotsPerUnit,12,3) + " 200 200 " + CUtil.DoubleToString(pageHeight*dotsPerUnit,12,3) + " 1" + carriageReturn + barcodeText;
			replaceBytes("[PAPEL]", cmd);
			writeString2("[PAPEL]");
		}

		// reset the Y-axis position
		currentY = 0.;
		pageNumber++;

		if (!checkPassH())
			return false;

		// restore the font that was in use before the page break
		if (bold != oldBold)
		{
			bold = oldBold;
		}
		if (italic != oldItalic)
		{
			italic = oldItalic;
		}
		if (underline != oldUnderline)
		{
			underline = oldUnderline;
			if (CDadosCarregados.printerType == -3)
			{
				if (underline)
					writeString2("UNDERLINE ON" + carriageReturn + barcodeText);
				else
					writeString2("UNDERLINE OFF" + carriageReturn + barcodeText);
			}
		}
		if (strike != oldStrike)
		{
			strike = oldStrike;
		}
		if (!fontName.equals(oldFontName) || fontSize != oldFontSize)
		{
			fontName = oldFontName;
			fontSize = oldFontSize;
			if (CDadosCarregados.printerType == -4)
				computeFontSize();
			else
				lineHeight = computeFontHeight();
		}

		if (color != oldColor)
		{
			color = oldColor;
		}
		return true;
  }

	/**
	 * True only when the file begins with the five bytes "%PDF-". A file that cannot be opened or
	 * is shorter gives false, and nothing past those bytes is read.
	 */
	boolean isPdfFile(String fileName)
	{
		BmpFileReader readBuf;
		ByteHolder ch;

		// Peek at the first few bytes
		readBuf = new BmpFileReader(10);
		ch = new ByteHolder((byte) 0);

		// Read the first characters
  	if (!readBuf.open(fileName)) return false;

		if (!readBuf.readByte(ch))  // want to see %
		{
			readBuf.close();
			return false;
		}
		if (ch.value != '%')
		{
			readBuf.close();
			return false;
		}

		if (!readBuf.readByte(ch))  // want to see P
		{
			readBuf.close();
			return false;
		}
		if (ch.value != 'P')
		{
			readBuf.close();
			return false;
		}

		if (!readBuf.readByte(ch))  // want to see D
		{
			readBuf.close();
			return false;
		}
		if (ch.value != 'D')
		{
			readBuf.close();
			return false;
		}

		if (!readBuf.readByte(ch))  // want to see F
		{
			readBuf.close();
			return false;
		}
		if (ch.value != 'F')
		{
			readBuf.close();
			return false;
		}

		if (!readBuf.readByte(ch))  // want to see -
		{
			readBuf.close();
			return false;
		}
		if (ch.value != '-')
		{
			readBuf.close();
			return false;
		}

		readBuf.close();
		return true;
	}

	boolean closeConnections2()
	{
		// When both sockets are already null the streams are left as they are.
		if (socket == null && bluetoothSocket == null)
		{ // already closed
			return true;
		}
		// Streams are closed before their sockets, and each step ignores its own error so one
		// failure does not stop the rest. The fields are set to null, so a second call returns at
		// once. The method always returns true.
		if (outputStream != null)
		{
			try
			{
				outputStream.flush();
				outputStream.close();
			}
			catch (Exception e)
			{
			}
			outputStream = null;
		}
		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (Exception e)
			{
			}
			inputStream = null;
		}
		if (socket != null)
		{
			try
			{
				socket.shutdownInput();
			}
			catch (Exception e)
			{
			}
			try
			{
				socket.shutdownOutput();
			}
			catch (Exception e)
			{
			}
			try
			{
				socket.close();
			}
			catch (Exception e)
			{
			}
			socket = null;
		}
		if (bluetoothSocket != null)
		{
			try
			{
				bluetoothSocket.close();
			}
			catch (Exception e)
			{
			}
			bluetoothSocket = null;
		}
		return true;
	}

	// Execute a query on the database and bind to a Page object

	String executeQuery(FieldDef page, int queryNo, String sql)
	{
		// Returns "" on success, otherwise the error text.
		DbConnection conn;

		// Close any prior use of this slot
	  if (page.data != null)
	  {
		  if (!page.open)
			  ((QueryCursor) page.data).close();

	    page.data = null;
	  }

	  conn = new DbConnection();
		if (!conn.open(deviceAddress, CUtil.intToString(queryNo), "", true))
	  {
		  return CDadosCarregados.getMessage(18);
		}

		if (!conn.Execute(sql))
		{
			conn.FreeConnection();
			return conn.error;
		}

		page.open = !conn.IsEOF();

		// data stays null when the query returns no rows. currentRow starts at -1 so that the
		// first advance lands on row 0.
		if (conn.GetRecordCount() > 0)
		{
			page.data = conn.takeResultSet();
		}
		page.rowCount = conn.GetRecordCount();
		page.columnCount = conn.GetColumnCount();
	  page.currentRow = -1;  // prior to first row

		conn.result = null;   // but retain other items

		conn.FreeConnection();
  	return "";
	}

	String copyText(int cunit, String text)
  {
    int n, j;

    String t1 = "";
    n = text.length();
    for (j = 0; j < n; j++)
    {
    	text.charAt(j);

      t1 += text.charAt(j);

    }

    return t1;
  }

  /**
   * Reads the next tag from the template: its name into s1, its parameters into s2a (count in s3)
   * and, for CT, DN, SQ and IM, the text up to the closing tag into text. Then hands the tag to
   * handleStackTag.
   */
  boolean parseElement(StringHolder s1, String[] s2a, CommandSpec s3, StringHolder text)
  {
    CharReader s = new CharReader('\0');   // current char

    // Find the next markup sequence
		if (!readNextChar(s))
       return false;
    while (s.value != '<')
    {
      if (!readNextChar(s))
      {
        return false;
      }
    }

    // Assemble the short tag name
    s1.value = "";
		// A name is two characters, or three with a leading '/'. A '>' or a space inside it fails
		// the read, and the name must be followed by '>' or a space.
		if (!readNextChar(s))
		{
			return false;
		}
		if ((s.value == '>') || (s.value == ' '))
			return false;

    s1.value = s1.value + String.valueOf(s.value);
    if (s.value == '/')
    { // closing tag
			if (!readNextChar(s))
			{
				return false;
			}
			if ((s.value == '>') || (s.value == ' '))
				return false;

			s1.value = s1.value + String.valueOf(s.value);
    }
    if (!readNextChar(s))
		{
  		return false;
  	}
		if ((s.value == '>') || (s.value == ' '))
			return false;

    s1.value = s1.value + String.valueOf(s.value);

    s3.value = 0;
		if (!readNextChar(s))
		{
      return false;
   	}
    // A tag closed right after its name goes straight to handleStackTag, so CT, DN, SQ and IM
    // collect no text unless a space follows the name.
    if (s.value == '>')
    { // tag without parameters
      handleStackTag(s1, s2a, s3, text);
      return true;
    }
    else if (s.value != ' ')
    {
      return false;
    }

    // Parameters are separated by spaces. s2a must have room for all of them; generateLabel passes
    // 60.
    while (s.value != '>')
    { // Read a parameter (if present)
    	if (!readNextChar(s))
      {
        return false;
      }
      charBufferSize = 0;
      boolean quoted;
      while (true)
      {
        if ((s.value == '>') || (s.value == ' '))
        { // end of the parameter
          quoted = false;
          break;
        }
        // Quoted text may contain spaces and '>'; the quotes themselves are not stored.
        if (s.value == '"')
        { // double-quoted parameter
        	if (!readNextChar(s))
        	{
        		return false;
        	}
          while (s.value != '"')
          {
            ensureCharCapacity(1);
            charBuffer[charBufferSize] = s.value;
            charBufferSize++;
            if (!readNextChar(s))
            {
            	return false;
            }
          }
        }
        else if (s.value == '\'')
        { // single-quoted parameter
        	if (!readNextChar(s))
        	{
        		return false;
        	}
          while (s.value != '\'')
          {
            ensureCharCapacity(1);
            charBuffer[charBufferSize] = s.value;
            charBufferSize++;
            if (!readNextChar(s))
            {
            	return false;
            }
          }
        }
        else
        {
          // Unquoted markup such as <x y> is stored whole, spaces included, so it stays one
          // parameter.
          if (s.value == '<')
          { // embedded markup is copied up to its closing bracket
            ensureCharCapacity(1);
            charBuffer[charBufferSize] = s.value;
            charBufferSize++;
          	if (!readNextChar(s))
          	{
          		return false;
          	}
            while (s.value != '>')
            {
              ensureCharCapacity(1);
              charBuffer[charBufferSize] = s.value;
              charBufferSize++;
              if (!readNextChar(s))
              {
              	return false;
              }
            }
          }
          // Advance further
          ensureCharCapacity(1);
          charBuffer[charBufferSize] = s.value;
          charBufferSize++;
        	if (!readNextChar(s))
          {
          	return false;
          }
          continue;
        }
        quoted = true;
        break;
      }
      s2a[s3.value] = String.valueOf(charBuffer,0,charBufferSize);
      // An empty unquoted piece, such as from two spaces in a row, is not counted, while "" is
      // counted as an empty parameter.
      if (quoted || !s2a[s3.value].equals(""))
 			{ // empty parameters count only when quoted
        s3.value = s3.value + 1;
      }
    }

    if (s1.value.equalsIgnoreCase("CT"))
    { // text up to the closing tag
      // The text may not contain '<'. The closing tag must be exactly </CT> in upper case,
      // although the opening name matches in any case.
      charBufferSize = 0;
      while (s.value != '<')
      {
     		if (!readNextChar(s))
       	{
      		return false;
        }
        if (s.value != '<')
        {
          ensureCharCapacity(1);
          charBuffer[charBufferSize] = s.value;
          charBufferSize++;
        }
      }
      text.value = String.valueOf(charBuffer,0,charBufferSize);

      // Scan past the </CT>
      if (!readNextChar(s))
      {
        return false;
      }
      if (s.value != '/')
        return false;
      if (!readNextChar(s))
      {
        return false;
      }
      if (s.value != 'C')
        return false;
      if (!readNextChar(s))
      {
        return false;
      }
      if (s.value != 'T')
        return false;
      if (!readNextChar(s))
      {
        return false;
      }
      if (s.value != '>')
        return false;
    }
    if (s1.value.equalsIgnoreCase("DN"))
    { // text up to the closing tag
      // Same rule as CT, ending at an upper-case </DN>.
      charBufferSize = 0;
      while (s.value != '<')
      {
     		if (!readNextChar(s))
       	{
      		return false;
        }
        if (s.value != '<')
        {
          ensureCharCapacity(1);
          charBuffer[charBufferSize] = s.value;
          charBufferSize++;
        }
      }
      text.value = String.valueOf(charBuffer,0,charBufferSize);

      // Scan past the </DN>
      if (!readNextChar(s))
      {
        return false;
      }
      if (s.value != '/')
        return false;
      if (!readNextChar(s))
      {
        return false;
      }
      if (s.value != 'D')
        return false;
      if (!readNextChar(s))
      {
        return false;
      }
      if (s.value != 'N')
        return false;
      if (!readNextChar(s))
      {
        return false;
      }
      if (s.value != '>')
        return false;
    }

    if (s1.value.equalsIgnoreCase("SQ"))
    { // text up to the closing tag; a '<' inside double quotes does not end it
      // The quote characters are kept in the text, and expansion happens only when finished is
      // true.
      boolean anyQuote = false;
      charBufferSize = 0;
      while (true)
      {
        if ((s.value == '<') && (!anyQuote))
          break;

        if (!readNextChar(s))
        {
          return false;
        }

        if ((s.value != '<') || anyQuote)
        {
					ensureCharCapacity(1);
          charBuffer[charBufferSize] = s.value;
          charBufferSize++;
        }
        if (s.value == '"')
        	anyQuote = !anyQuote;
      }
      text.value = String.valueOf(charBuffer,0,charBufferSize);
      // Scan past the </SQ>
      if (!readNextChar(s))
      {
        return false;
      }
      if (s.value != '/')
        return false;
      if (!readNextChar(s))
      {
        return false;
      }
      if (s.value != 'S')
        return false;
      if (!readNextChar(s))
      {
        return false;
      }
      if (s.value != 'Q')
        return false;
      if (!readNextChar(s))
      {
        return false;
      }
      if (s.value != '>')
        return false;

      if (finished)
      {
      	text.value = expandTemplate(text.value);
      }
    }

    if (s1.value.equalsIgnoreCase("IM"))
    {
      int count = s3.value;
      // With six parameters the first is the image text and is expanded regardless of finished:
      // <IM "t" a b c d e> gives text t and parameters a to e with count 5. Any count other than 5
      // or 6 leaves text as it was.
      if (count == 6)
      { // the first parameter is the image text; shift the others down
        text.value = expandTemplate(s2a[0]);
        s2a[0] = s2a[1];
        s2a[1] = s2a[2];
        s2a[2] = s2a[3];
        s2a[3] = s2a[4];
        s2a[4] = s2a[5];
        s3.value = 5;
      }
      else if (count == 5)
      { // the image text follows the tag; a '<' inside double quotes does not end it
        boolean anyQuote = false;
        charBufferSize = 0;
        while (true)
        {
          if ((s.value == '<') && (!anyQuote))
            break;

          if (!readNextChar(s))
          {
            return false;
          }

          if ((s.value != '<') || anyQuote)
          {
            ensureCharCapacity(1);
            charBuffer[charBufferSize] = s.value;
            charBufferSize++;
          }
          if (s.value == '"')
            anyQuote = !anyQuote;
        }
        text.value = String.valueOf(charBuffer,0,charBufferSize);
        // Scan past the </IM>
        if (!readNextChar(s))
        {
          return false;
        }
        if (s.value != '/')
          return false;
        if (!readNextChar(s))
        {
          return false;
        }
        if (s.value != 'I')
          return false;
        if (!readNextChar(s))
        {
          return false;
        }
        if (s.value != 'M')
          return false;
        if (!readNextChar(s))
        {
          return false;
        }
        if (s.value != '>')
          return false;

        if (finished)
        {
          text.value = expandTemplate(text.value);
        }
      }
    }

    handleStackTag(s1, s2a, s3, text);
    return true;
  }

	// Pads the number text with zeros until it has the requested count of decimals
	String padDecimals(String value, int decimals)
	{
		if (decimals == 0) {
			return value;
		}
		int dotPos = value.indexOf(46);
		if (dotPos < 0) {
			value = value + ".";
		} else {
			decimals -= value.length() - dotPos - 1;
		}
		for (int k = 0; k < decimals; k++) {
			value = value + "0";
		}
		return value;
	}

	void resetRegisters()
	{
		for (int k = 0; k < 100; k++) {
			lineBuffer2[k] = defaultRegisters[k];
		}
	}

	boolean openConnection2(StringHolder errorOut)
	{
		if (CDadosCarregados.connectionType == 5) {
			BluetoothAdapter adapter = CDadosCarregados.bluetoothAdapter;
			if (adapter == null) {
				errorOut.value = "Error retrieving Bluetooth Adapter instance!";
				return false;
			}
			if (!adapter.isEnabled()) {
				errorOut.value = "Bluetooth Adapter is disabled!";
				return false;
			}
			String macAddress = CDadosCarregados.printerAddress.replace('-', ':').toUpperCase().trim();
			if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
				errorOut.value = "Invalid Bluetooth MAC address!";
				return false;
			}
			BluetoothDevice remoteDevice = adapter.getRemoteDevice(macAddress);
			if (remoteDevice == null) {
				errorOut.value = "Error connecting to Bluetooth device!";
				return false;
			}
			BluetoothSocket bs = CUtil.connectBluetooth(adapter, remoteDevice, CDadosCarregados.bluetoothConnectMode, errorOut);
			if (bs == null) {
				errorOut.value = "Error connecting to Bluetooth device!\r\n" + errorOut.value;
				return false;
			}
			bluetoothSocket = bs;
			try {
				outputStream = bs.getOutputStream();
			} catch (Exception e) {
				closeConnections2();
				errorOut.value = "Error retrieving outputstream!\r\n" + e.getMessage();
				return false;
			}
			try {
				inputStream = bluetoothSocket.getInputStream();
			} catch (Exception e) {
				try {
					outputStream.close();
				} catch (Exception ignored) {}
				closeConnections2();
				errorOut.value = "Error retrieving inputstream!\r\n" + e.getMessage();
				return false;
			}
		} else {
			byte[] ipBytes = new byte[4];
			String host = CDadosCarregados.printerAddress;
			int port = CUtil.StringToInt(CDadosCarregados.printerPort);
			int dot1 = host.indexOf(46);
			boolean isIpAddress;
			// Try to read the host as a dotted IPv4 address
			parse: {
				if (dot1 > 0) {
					String part1 = CUtil.Left(host, dot1);
					if (!part1.equals("") && CUtil.isNumeric(part1, part1.length()) && CUtil.StringToInt(part1) >= 0
							&& CUtil.StringToInt(part1) <= 255) {
						ipBytes[0] = (byte) CUtil.StringToInt(part1);
						int start2 = dot1 + 1;
						int dot2 = host.indexOf(46, start2);
						if (dot2 > 0) {
							String part2 = CUtil.mid(host, start2, dot2 - dot1 - 1);
							if (!part2.equals("") && CUtil.isNumeric(part2, part2.length()) && CUtil.StringToInt(part2) >= 0
									&& CUtil.StringToInt(part2) <= 255) {
								ipBytes[1] = (byte) CUtil.StringToInt(part2);
								int start3 = dot2 + 1;
								int dot3 = host.indexOf(46, start3);
								if (dot3 > 0) {
									String part3 = CUtil.mid(host, start3, dot3 - dot2 - 1);
									if (!part3.equals("") && CUtil.isNumeric(part3, part3.length()) && CUtil.StringToInt(part3) >= 0
											&& CUtil.StringToInt(part3) <= 255) {
										ipBytes[2] = (byte) CUtil.StringToInt(part3);
										String part4 = CUtil.dropLeft(host, dot3 + 1);
										if (!part4.equals("") && CUtil.isNumeric(part4, part4.length()) && CUtil.StringToInt(part4) >= 0
												&& CUtil.StringToInt(part4) <= 255) {
											ipBytes[3] = (byte) CUtil.StringToInt(part4);
											isIpAddress = true;
											break parse;
										}
									}
								}
							}
						}
					}
				}
				isIpAddress = false;
			}
			InetSocketAddress address;
			if (isIpAddress) {
				try {
					address = new InetSocketAddress(InetAddress.getByAddress(ipBytes), port);
				} catch (Exception e) {
					errorOut.value = "Unable to connect to host!\r\n" + e.getMessage();
					return false;
				}
			} else {
				try {
					address = new InetSocketAddress(InetAddress.getByName(host), port);
				} catch (Exception e) {
					errorOut.value = "Unable to connect to host!\r\n" + e.getMessage();
					return false;
				}
			}
			Socket newSocket = socket = new Socket();
			try {
				newSocket.connect(address, 10000);
			} catch (Exception e) {
				socket = null;
				errorOut.value = "Error connecting the socket!\r\n" + e.getMessage();
				return false;
			}
			try {
				socket.setSoLinger(true, 10);
				socket.setSoTimeout(10000);
			} catch (Exception e) {
				closeConnections2();
				errorOut.value = "Error configuring the socket!\r\n" + e.getMessage();
				return false;
			}
			try {
				outputStream = socket.getOutputStream();
			} catch (IOException e) {
				closeConnections2();
				errorOut.value = "Error retrieving outputstream!\r\n" + e.getMessage();
				return false;
			}
			try {
				inputStream = socket.getInputStream();
			} catch (IOException e) {
				try {
					outputStream.close();
				} catch (IOException ignored) {}
				closeConnections2();
				errorOut.value = "Error retrieving inputstream!\r\n" + e.getMessage();
				return false;
			}
		}
		return true;
	}

	boolean openTempFile(String fileName)
	{
		BmpFileReader reader = new BmpFileReader(500);
		if (reader.compactMode = compactMode) {
			reader.password = "xpto";
		}
		if (!reader.open(fileName)) {
			logError(697, CDadosCarregados.formatMessage(0, fileName, 1, ""));
			return false;
		}
		session = reader;
		accumulating = false;
		captureNormal = false;
		suppressed = false;
		density = 0.0;
		prefix = "";
		charset = "";
		String[] params = new String[60];
		StringHolder element = new StringHolder("");
		StringHolder extra = new StringHolder("");
		CommandSpec paramCount = new CommandSpec(0);
		while (parseElement(element, params, paramCount, extra) && !element.value.equalsIgnoreCase("EF")) {
			if (element.value.equalsIgnoreCase("FC")) {
				if (paramCount.value != 1) {
					logError(787, CDadosCarregados.formatMessage(5, "FC", -1, ""));
					reader.close();
					return false;
				}
				if (CUtil.StringToInt(params[0]) != 0) {
					fcEnabled = true;
				}
			}
			if (element.value.equalsIgnoreCase("PT")) {
				clipped = true;
			}
			if (element.value.equalsIgnoreCase("PF")) {
				if (paramCount.value != 1) {
					logError(698, CDadosCarregados.formatMessage(5, "PF", -1, ""));
					reader.close();
					return false;
				}
				suppressed = true;
				boldBuffer = new StringBuilder();
				density = CUtil.StringToDouble(params[0]);
			}
			if (element.value.equalsIgnoreCase("/PF")) {
				if (paramCount.value != 0) {
					logError(699, CDadosCarregados.formatMessage(5, "/PF", -1, ""));
					reader.close();
					return false;
				}
				suppressed = false;
				String content = charset = boldBuffer.toString();
				boldBuffer = null;
				if (content.equals("")) {
					reader.close();
					return true;
				}
				// Drop the trailing text up to and including the last '<'
				while (!charset.endsWith("<")) {
					String text = charset;
					charset = CUtil.Left(text, text.length() - 1);
				}
				String text = charset;
				charset = CUtil.Left(text, text.length() - 1);
				reader.close();
				return true;
			}
		}
		reader.close();
		return true;
	}

	// Builds a number from the first characters, the first one being the lowest byte
	long bytesToLong(String value, int length)
	{
		long result = 0L;
		for (int k = 0; k < length; k++) {
			long part = value.charAt(k);
			for (long shift = 0L; shift < k; shift += 1L) {
				part *= 256L;
			}
			result += part;
		}
		return result;
	}

	String scaleValue(String value)
	{
		return CUtil.DoubleToString(CUtil.StringToDouble(value) * dotsPerUnit, 12, 3);
	}

	// Maps shorthand tags to the tags they stand for
	void handleStackTag(StringHolder element, String[] params, CommandSpec paramCount, StringHolder extra)
	{
		if (element.value.equalsIgnoreCase("S1")) {
			for (int k = paramCount.value; k > 0; k--) {
				params[k] = params[k - 1];
			}
			params[0] = "1";
			element.value = "SQ";
			int count = paramCount.value + 1;
			paramCount.value = count;
			extra.value = params[count - 1];
			paramCount.value = count - 1;
		} else if (element.value.equalsIgnoreCase("S2")) {
			for (int k = paramCount.value; k > 0; k--) {
				params[k] = params[k - 1];
			}
			params[0] = "2";
			element.value = "SQ";
			int count = paramCount.value + 1;
			paramCount.value = count;
			extra.value = params[count - 1];
			paramCount.value = count - 1;
		} else if (element.value.equalsIgnoreCase("S3")) {
			for (int k = paramCount.value; k > 0; k--) {
				params[k] = params[k - 1];
			}
			params[0] = "3";
			element.value = "SQ";
			int count = paramCount.value + 1;
			paramCount.value = count;
			extra.value = params[count - 1];
			paramCount.value = count - 1;
		} else if (element.value.equalsIgnoreCase("PD")) {
			int count = paramCount.value;
			if (count == 0) {
				params[0] = "2";
				paramCount.value = count + 1;
			}
		} else if (element.value.equalsIgnoreCase("DT")) {
			params[1] = params[0];
			params[0] = "2";
			element.value = "LP";
			paramCount.value++;
		} else if (element.value.equalsIgnoreCase("/DT")) {
			element.value = "/LP";
		} else if (element.value.equalsIgnoreCase("D2")) {
			params[1] = params[0];
			params[0] = "3";
			element.value = "LP";
			paramCount.value++;
		} else if (element.value.equalsIgnoreCase("/D2")) {
			element.value = "/LP";
		}
	}

	boolean advanceLine()
	{
		if (pageHeight > 0.0) {
			double seekLimit;
			int limit;
			boolean fromPf;
			if (!autoWidth && (seekLimit = density) != 0.0 && copies < 0) {
				limit = (int) seekLimit;
				fromPf = true;
			} else {
				limit = (int) (pageHeight - offsetY - bottomPad);
				fromPf = false;
			}
			double line = this.currentY2;
			if (1 + line > limit) {
				if (fromPf) {
					this.currentY2 = line + 1.0;
					lineBuffer = lineBuffer + deviceCode;
					if (indentWidth > 0.0) {
						lineBuffer = lineBuffer + CUtil.repeatString(" ", (int) indentWidth);
					}
				}
				if (!autoWidth && copies < 0 && !runCommands()) {
					return false;
				}
				this.currentY2 = 1.0;
				pageNumber++;
				lineBuffer = lineBuffer + deviceCode;
				for (int k = 0; k < (int) offsetY; k++) {
					lineBuffer = lineBuffer + " " + deviceCode;
				}
				if (indentWidth > 0.0) {
					lineBuffer = lineBuffer + CUtil.repeatString(" ", (int) indentWidth);
				}
				if (!startPage()) {
					return false;
				}
			}
		}
		this.currentY2 += 1.0;
		lineBuffer = lineBuffer + deviceCode;
		if (indentWidth > 0.0) {
			lineBuffer = lineBuffer + CUtil.repeatString(" ", (int) indentWidth);
		}
		return true;
	}

	void logError(int code, String message)
	{
		if (output.equals("")) {
			String text = output = CUtil.formatErrorCode(code) + ":" + message;
			if (showErrors) {
				CUtil.ShowMessage("Error", text, dialog, dialog.uiHandler);
			}
		} else {
			output = output + "\r\n" + CUtil.formatErrorCode(code) + ":" + message;
		}
	}

	String normalizeNewlines(String text)
	{
		return text.replace("\r\n", "\r").replace('\n', '\r');
	}

	// Evaluates a left-to-right arithmetic expression of field numbers, registers and literals
	String evaluateExpression(FieldDef record, String expression)
	{
		double result = 0.0;
		double accumulator = 0.0;
		String pendingOp = "";
		int opPos = 0;
		boolean firstOperand = true;
		while (opPos != -1) {
			// The first pass starts at the first character, even where the text begins with an
			// operator.
			if (firstOperand) {
				opPos = -1;
			}
			int start = opPos + 1;
			opPos = expression.indexOf(43, start);
			int minusPos = expression.indexOf(45, start);
			int timesPos = expression.indexOf(42, start);
			int dividePos = expression.indexOf(47, start);
			if (opPos == -1) {
				opPos = 100000;
			}
			if (minusPos == -1) {
				minusPos = 100000;
			}
			if (timesPos == -1) {
				timesPos = 100000;
			}
			if (dividePos == -1) {
				dividePos = 100000;
			}
			String op;
			if (opPos < minusPos && opPos < timesPos && opPos < dividePos) {
				op = "+";
			} else if (minusPos < timesPos && minusPos < dividePos) {
				opPos = minusPos;
				op = "-";
			} else if (timesPos < dividePos) {
				opPos = timesPos;
				op = "*";
			} else {
				opPos = dividePos;
				op = "/";
			}
			if (opPos == 100000) {
				opPos = -1;
			}
			String operand;
			if (opPos != -1) {
				operand = CUtil.mid(expression, start, opPos - start);
			} else {
				operand = CUtil.mid(expression, start, expression.length());
			}
			double value = 1.0;
			if (firstOperand) {
				if (CUtil.Left(operand, 4).equalsIgnoreCase("[RC]")) {
					accumulator = record != null ? record.recordNumber : 0;
				} else if (operand.startsWith("[")) {
					String trimmed = CUtil.Left(operand, operand.length() - 1);
					String inner = CUtil.Right(trimmed, trimmed.length() - 1);
					if (CUtil.Left(inner, 2).equalsIgnoreCase("MM")) {
						int index = CUtil.StringToInt(CUtil.dropLeft(inner, 2));
						if (index >= 0 && index < 100) {
							value = CUtil.StringToDouble(lineBuffer2[index]);
						}
						accumulator = value;
					} else if (CUtil.Left(inner, 3).equalsIgnoreCase("<MM")) {
						int index = CUtil.StringToInt(CUtil.extractBetween("<MM", inner, ">", false));
						if (index >= 0 && index < 100) {
							value = CUtil.StringToDouble(lineBuffer2[index]);
						}
						accumulator = value;
					} else if (!CUtil.Left(inner, 5).equalsIgnoreCase("<RVAR")) {
						accumulator = CUtil.StringToDouble(inner);
					} else {
						int index;
						if (CUtil.Left(inner, 6).equalsIgnoreCase("<RVAR(")) {
							index = CUtil.StringToInt(CUtil.extractBetween("<RVAR(", inner, ")>", false));
						} else {
							index = CUtil.StringToInt(CUtil.extractBetween("<RVAR", inner, ">", false));
						}
						if (index >= 0 && index < 100) {
							value = CUtil.StringToDouble(lineBuffer2[index]);
						}
						accumulator = value;
					}
				} else {
					String subField;
					if (operand.indexOf(46) > 0) {
						subField = CUtil.getToken(operand, 1, '.');
						operand = CUtil.getToken(operand, 0, '.');
					} else {
						subField = "";
					}
					String fieldValue;
					if (record != null) {
						fieldValue = CUtil.getFieldValue(record, CUtil.StringToInt(operand));
					} else if (CUtil.StringToInt(operand) >= 0 && CUtil.StringToInt(operand) <= 9) {
						fieldValue = lineBuffer2[CUtil.StringToInt(operand)];
					} else {
						fieldValue = "1";
					}
					if (!subField.equals("")) {
						fieldValue = CUtil.getToken(fieldValue, CUtil.StringToInt(subField), '\u0007');
					}
					accumulator = CUtil.StringToDouble(fieldValue);
				}
				result = accumulator;
				pendingOp = op;
				firstOperand = false;
				continue;
			}
			if (CUtil.Left(operand, 4).equalsIgnoreCase("[RC]")) {
				value = record != null ? record.recordNumber : 0;
			} else if (operand.startsWith("[")) {
				String trimmed = CUtil.Left(operand, operand.length() - 1);
				String inner = CUtil.Right(trimmed, trimmed.length() - 1);
				if (CUtil.Left(inner, 2).equalsIgnoreCase("MM")) {
					int index = CUtil.StringToInt(CUtil.dropLeft(inner, 2));
					if (index >= 0 && index < 100) {
						value = CUtil.StringToDouble(lineBuffer2[index]);
					}
				} else if (CUtil.Left(inner, 3).equalsIgnoreCase("<MM")) {
					int index = CUtil.StringToInt(CUtil.extractBetween("<MM", inner, ">", false));
					if (index >= 0 && index < 100) {
						value = CUtil.StringToDouble(lineBuffer2[index]);
					}
				} else if (CUtil.Left(inner, 5).equalsIgnoreCase("<RVAR")) {
					int index;
					if (CUtil.Left(inner, 6).equalsIgnoreCase("<RVAR(")) {
						index = CUtil.StringToInt(CUtil.extractBetween("<RVAR(", inner, ")>", false));
					} else {
						index = CUtil.StringToInt(CUtil.extractBetween("<RVAR", inner, ">", false));
					}
					if (index >= 0 && index < 100) {
						value = CUtil.StringToDouble(lineBuffer2[index]);
					}
				} else {
					value = CUtil.StringToDouble(inner);
				}
			} else {
				String subField;
				if (operand.indexOf(46) > 0) {
					subField = CUtil.getToken(operand, 1, '.');
					operand = CUtil.getToken(operand, 0, '.');
				} else {
					subField = "";
				}
				String fieldValue;
				if (record != null) {
					fieldValue = CUtil.getFieldValue(record, CUtil.StringToInt(operand));
				} else if (CUtil.StringToInt(operand) >= 0 && CUtil.StringToInt(operand) <= 9) {
					fieldValue = lineBuffer2[CUtil.StringToInt(operand)];
				} else {
					fieldValue = "1";
				}
				if (!subField.equals("")) {
					fieldValue = CUtil.getToken(fieldValue, CUtil.StringToInt(subField), '\u0007');
				}
				value = CUtil.StringToDouble(fieldValue);
			}
			if (pendingOp.equals("+")) {
				accumulator += value;
			} else if (pendingOp.equals("-")) {
				accumulator -= value;
			} else if (pendingOp.equals("*")) {
				accumulator *= value;
			} else if (pendingOp.equals("/")) {
				accumulator /= value;
			} else {
				accumulator = result;
			}
			result = accumulator;
			pendingOp = op;
		}
		return CUtil.DoubleToString(result, 12, 5);
	}
    
    
    // ****************************************************************************
    // * Evaluate a conditional instruction (IF, IA, IO, EL, /IF)
    // * instr     : The instruction to execute
    // * operands  : Array of parameters for the instruction
    // * commandId : Gives some info about the instruction operands
    // ****************************************************************************
    boolean evaluateCondition(StringHolder instr, String[] operands, CommandSpec commandId) {
        
        String left1;
        String right1;
        String left2;
        String right2;
        boolean aux1, aux2;
        String operand;
        
        // Returns false only when the operand count does not match the instruction, and finished
        // is then left as it was. Names are matched ignoring case.
        if (instr.value.equalsIgnoreCase("IF")) {
            
            // IF takes exactly four operands: [0] and [1] go to formatField for the left side, [2]
            // is the operator letter and [3] is the right-hand value.
            if (0x04 != commandId.value) {

                logError(19, CDadosCarregados.formatMessage(5, "IF", -1, ""));         /* "Bad command lenght for instruction<0>[1]" */
                return false;
                
            }

            // The left side is always a formatted field value; only the right side may be a
            // literal or a buffer reference.
            left1 = formatField(operands[0], operands[1], "N", "-1");          // Pre-format
            
            // A quoted literal loses its first and last character, so '12' becomes 12. Only the
            // leading quote is checked before both ends are cut.
            right1 = operands[3];
            // Strip the surrounding quotes
            if (right1.startsWith("'")) right1 = CUtil.Right(CUtil.Left(right1, right1.length()-1), CUtil.Left(right1, right1.length()-1).length() - 1);
            
            // [MMn] reads lineBuffer2[n]: "[MM5]" drops its last character to give "[MM5", then
            // its first three to give "5". An index outside 0..99 yields an empty string instead
            // of an array lookup.
            if (CUtil.Left(right1, 3).equalsIgnoreCase("[MM")) {

                right1 = CUtil.Left(right1, right1.length()-1);
                right1 = CUtil.Right(right1, right1.length()-3);

                int x = CUtil.StringToInt(right1);
                
                if (x < 0 || x >= 100)
                    right1 = "";
                else
                    right1 = lineBuffer2[x];
                
            }
            
            // [<MMn>] is handled the same way with two closing characters and four leading ones,
            // so "[<MM5>]" gives "5". These tests are not chained with else, so a value fetched by
            // an earlier test that itself starts with "[<MM" or "[<RVAR" is resolved again.
            if (CUtil.Left(right1, 4).equalsIgnoreCase("[<MM")) {
                
                right1 = CUtil.Left(right1, right1.length() - 2);
                right1 = CUtil.Right(right1, right1.length() - 4);

                int x = CUtil.StringToInt(right1);
                
                if (x < 0 || x >= 100)
                    right1 = "";
                else
                    right1 = lineBuffer2[x];
                
            }
            
            // The bracketed form trims three trailing and seven leading characters, the plain form
            // two and six, so both "[<RVAR(5)>]" and "[<RVAR5>]" give index 5.
            if (CUtil.Left(right1, 6).equalsIgnoreCase("[<RVAR")) {
                
                if (CUtil.Left(right1, 7).equalsIgnoreCase("[<RVAR(" )) {

                    right1 = CUtil.Left(right1, right1.length() - 3);
                    right1 = CUtil.Right(right1, right1.length() - 7);
                    
                } else {

                    right1 = CUtil.Left(right1, right1.length() - 2);
                    right1 = CUtil.Right(right1, right1.length() - 6);
                    
                }

                int x = CUtil.StringToInt(right1);
                
                if (x < 0 || x >= 100)
                    right1 = "";
                else
                    right1 = lineBuffer2[x];
                
            }
            
            
            // Letters A to F compare both sides as numbers (>, <, ==, >=, <=, !=), while G and H
            // compare the text exactly. Any other letter leaves finished as it was and still
            // returns true.
            operand = operands[2];
            if (operand.equalsIgnoreCase("A")) finished = CUtil.StringToDouble(left1) > CUtil.StringToDouble(right1);
            else if (operand.equalsIgnoreCase("B")) finished = CUtil.StringToDouble(left1) < CUtil.StringToDouble(right1);
            else if (operand.equalsIgnoreCase("C")) finished = CUtil.StringToDouble(left1) == CUtil.StringToDouble(right1);
            else if (operand.equalsIgnoreCase("D")) finished = CUtil.StringToDouble(left1) >= CUtil.StringToDouble(right1);
            else if (operand.equalsIgnoreCase("E")) finished = CUtil.StringToDouble(left1) <= CUtil.StringToDouble(right1);
            else if (operand.equalsIgnoreCase("F")) finished = CUtil.StringToDouble(left1) != CUtil.StringToDouble(right1);
            else if (operand.equalsIgnoreCase("G")) finished = left1.equals(right1);
            else if (operand.equalsIgnoreCase("H")) finished = !left1.equals(right1);

            return true;
            
        // IA

        } else if (instr.value.equalsIgnoreCase("IA")) {
         
        	// IA takes eight operands: [0] to [3] describe the first condition as for IF, and [4]
        	// to [7] describe the second.
        	if (0x08 != commandId.value) {
                
                /* Error 20: Bad command lenght for instruction<0>[1] */
                logError(20, CDadosCarregados.formatMessage(5, "IA", -1, ""));
                return false;
                
            }
            
            left1 = formatField(operands[0], operands[1], "N", "-1"); // "Pre-format"
            right1 = operands[3];
            if (right1.startsWith("'"))
                right1 = CUtil.Right(CUtil.Left(right1, right1.length() - 1), CUtil.Left(right1, right1.length() - 1).length() - 1);
            
            if (CUtil.Left(right1, 3).equalsIgnoreCase("[MM")) {
                
                right1 = CUtil.Left(right1, right1.length() - 1);
                right1 = CUtil.Right(right1, right1.length() - 3);
                
                int x = CUtil.StringToInt(right1);
                if (x < 0 || x >= 100)
                    right1 = "";
                else
                    right1 = lineBuffer2[x];
                
            }
            // Unlike the [MM test, this prefix and the [<RVAR prefixes below are matched
            // case-sensitively for the first IA condition, while the second condition matches them
            // ignoring case.
            if (CUtil.Left(right1, 4).equals("[<MM")) {
                
                right1 = CUtil.Left(right1, right1.length() - 2);
                right1 = CUtil.Right(right1, right1.length() - 4);
                
                int x = CUtil.StringToInt(right1);
                
                if (x < 0 || x >= 100)
                    right1 = "";
                else
                    right1 = lineBuffer2[x];
                
            }
            if (CUtil.Left(right1, 6).equals("[<RVAR")) {
                
                if (CUtil.Left(right1, 7).equals("[<RVAR(" )) {
                    
                    right1 = CUtil.Left(right1, right1.length() - 3);
                    right1 = CUtil.Right(right1, right1.length() - 7);
                    
                } else {
                    
                    right1 = CUtil.Left(right1, right1.length() - 2);
                    right1 = CUtil.Right(right1, right1.length() - 6);
                    
                }
                
                int x = CUtil.StringToInt(right1);
                
                if (x < 0 || x >= 100)
                    right1 = "";
                else
                    right1 = lineBuffer2[x];
                
            }
            
            // First condition
            if (operands[2].equalsIgnoreCase("A")) {
                
                aux1 = CUtil.StringToDouble(left1) > CUtil.StringToDouble(right1);
                
            } else if (operands[2].equalsIgnoreCase("B")) {
                
                aux1 = CUtil.StringToDouble(left1) < CUtil.StringToDouble(right1);
                
            } else if (operands[2].equalsIgnoreCase("C")) {
                
                aux1 = CUtil.StringToDouble(left1) == CUtil.StringToDouble(right1);
                
            } else if (operands[2].equalsIgnoreCase("D")) {
                
                aux1 = CUtil.StringToDouble(left1) >= CUtil.StringToDouble(right1);
                
            } else if (operands[2].equalsIgnoreCase("E")) {
                
                aux1 = CUtil.StringToDouble(left1) <= CUtil.StringToDouble(right1);
                
            } else if (operands[2].equalsIgnoreCase("F")) {
                
                aux1 = CUtil.StringToDouble(left1) != CUtil.StringToDouble(right1);
                
            } else if (operands[2].equalsIgnoreCase("G")) {
                
                aux1 = left1.equals(right1);
                
            } else if (operands[2].equalsIgnoreCase("H")) {
                
                aux1 = !left1.equals(right1);
                
            } else
                aux1 = true;
            
            // The second condition is resolved the same way as the first, from operands [4] to
            // [7].
            left2 = formatField(operands[4], operands[5], "N", "-1"); // "Pre-format"
            
            right2 = operands[7];
            if (right2.startsWith("'"))
                right2 = CUtil.Right(CUtil.Left(right2, right2.length() - 1), CUtil.Left(right2, right2.length() - 1).length() - 1);
            
            if (CUtil.Left(right2, 3).equalsIgnoreCase("[MM")) {
                
                right2 = CUtil.Left(right2, right2.length() - 1);
                right2 = CUtil.Right(right2, right2.length() - 3);
                int x = CUtil.StringToInt(right2);
                if (x < 0 || x >= 100)
                    right2 = "";
                else
                    right2 = lineBuffer2[x];
            }
            if (CUtil.Left(right2, 4).equalsIgnoreCase("[<MM")) {
                
                right2 = CUtil.Left(right2, right2.length() - 2);
                right2 = CUtil.Right(right2, right2.length() - 4);
                int x = CUtil.StringToInt(right2);
                if (x < 0 || x >= 100)
                    right2 = "";
                else
                    right2 = lineBuffer2[x];
                
            }
            if (CUtil.Left(right2, 6).equalsIgnoreCase("[<RVAR")) {
                
                if (CUtil.Left(right2, 7).equalsIgnoreCase("[<RVAR(" )) {
                    
                    right2 = CUtil.Left(right2, right2.length() - 3);
                    right2 = CUtil.Right(right2, right2.length() - 7);
                    
                } else {
                    
                    right2 = CUtil.Left(right2, right2.length() - 2);
                    right2 = CUtil.Right(right2, right2.length() - 6);
                    
                }
                
                int x = CUtil.StringToInt(right2);
                
                if (x < 0 || x >= 100)
                    right2 = "";
                else
                    right2 = lineBuffer2[x];
                
            }
            
            // Second condition
            if (operands[6].equalsIgnoreCase("A")) {
                
                aux2 = CUtil.StringToDouble(left2) > CUtil.StringToDouble(right2);

            } else if (operands[6].equalsIgnoreCase("B")) {
                
                aux2 = CUtil.StringToDouble(left2) < CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("C")) {
                
                aux2 = CUtil.StringToDouble(left2) == CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("D")) {
                
                aux2 = CUtil.StringToDouble(left2) >= CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("E")) {
                
                aux2 = CUtil.StringToDouble(left2) <= CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("F")) {
                
                aux2 = CUtil.StringToDouble(left2) != CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("G")) {
                
                aux2 = left2.equals(right2);
                
            } else if (operands[6].equalsIgnoreCase("H")) {
                
                aux2 = !left2.equals(right2);
                
            }
            else
                aux2 = true;
            
            // Both conditions are always resolved and evaluated before they are joined. An
            // unrecognised operator letter counts as true, so with one bad letter IA reduces to
            // the other condition.
            finished = aux1 && aux2;
            
            return true;
            
        // IO

        } else if (instr.value.equalsIgnoreCase("IO")) {
        	
        	// IO takes the same eight operands as IA.
        	if (0x08 != commandId.value) {
                /* Error 21: Bad command lenght for instruction<0>[1] */
                logError(21, CDadosCarregados.formatMessage(5, "IO", -1, ""));
                return false;
            }
            
            left1 = formatField(operands[0], operands[1], "N", "-1"); // "Pre-format"
            right1 = operands[3];
            if (right1.startsWith("'")) right1 = CUtil.Right(CUtil.Left(right1, right1.length() - 1), CUtil.Left(right1, right1.length() - 1).length() - 1);
            if (CUtil.Left(right1, 3).equalsIgnoreCase("[MM")) {
                
                right1 = CUtil.Left(right1, right1.length() - 1);
                right1 = CUtil.Right(right1, right1.length() - 3);

                int x = CUtil.StringToInt(right1);
                if (x < 0 || x >= 100) right1 = ""; else right1 = lineBuffer2[x];
                
            }
            // As in IA, the [<MM and [<RVAR prefixes of the first right-hand value are matched
            // case-sensitively here.
            if (CUtil.Left(right1, 4).equals("[<MM")) {
                
                right1 = CUtil.Left(right1, right1.length() - 2);
                right1 = CUtil.Right(right1, right1.length() - 4);

                int x = CUtil.StringToInt(right1);
                if (x < 0 || x >= 100) right1 = ""; else right1 = lineBuffer2[x];
                
            }
            if (CUtil.Left(right1, 6).equals("[<RVAR")) {
                
                if (CUtil.Left(right1, 7).equals("[<RVAR(" )) {
                    
                    right1 = CUtil.Left(right1, right1.length() - 3);
                    right1 = CUtil.Right(right1, right1.length() - 7);

                } else {
                    
                    right1 = CUtil.Left(right1, right1.length() - 2);
                    right1 = CUtil.Right(right1, right1.length() - 6);
                    
                }

                int x = CUtil.StringToInt(right1);
                if (x < 0 || x >= 100) right1 = ""; else right1 = lineBuffer2[x];
                
            }
            
            if (operands[2].equalsIgnoreCase("A")) {
                
                aux1 = CUtil.StringToDouble(left1) > CUtil.StringToDouble(right1);

            } else if (operands[2].equalsIgnoreCase("B")) {
                
                aux1 = CUtil.StringToDouble(left1) < CUtil.StringToDouble(right1);
                
            }
            
            else if (operands[2].equalsIgnoreCase("C")) {
                
                aux1 = CUtil.StringToDouble(left1) == CUtil.StringToDouble(right1);
                
            }
            
            else if (operands[2].equalsIgnoreCase("D")) {
                
                aux1 = CUtil.StringToDouble(left1) >= CUtil.StringToDouble(right1);
                
            }
            
            else if (operands[2].equalsIgnoreCase("E")) {
                
                aux1 = CUtil.StringToDouble(left1) <= CUtil.StringToDouble(right1);
                
            }
            
            else if (operands[2].equalsIgnoreCase("F")) {
                
                aux1 = CUtil.StringToDouble(left1) != CUtil.StringToDouble(right1);
                
            }
            
            else if (operands[2].equalsIgnoreCase("G")) {
                
                aux1 = left1.equals(right1);
                
            } else if (operands[2].equalsIgnoreCase("H")) {
                
                aux1 = !left1.equals(right1);
                
            } else
                aux1 = true;
            
            left2 = formatField(operands[4], operands[5], "N", "-1"); // "Pre-format"
            right2 = operands[7];
            if (right2.startsWith("'")) right2 = CUtil.Right(CUtil.Left(right2, right2.length() - 1), CUtil.Left(right2, right2.length() - 1).length() - 1);
            if (CUtil.Left(right2, 3).equalsIgnoreCase("[MM")) {
                right2 = CUtil.Left(right2, right2.length() - 1);
                right2 = CUtil.Right(right2, right2.length() - 3);
                int x = CUtil.StringToInt(right2);
                if (x < 0 || x >= 100) right2 = ""; else right2 = lineBuffer2[x];
                
            }
            if (CUtil.Left(right2, 4).equalsIgnoreCase("[<MM")) {
                
                right2 = CUtil.Left(right2, right2.length() - 2);
                right2 = CUtil.Right(right2, right2.length() - 4);
                int x = CUtil.StringToInt(right2);
                if (x < 0 || x >= 100) right2 = ""; else right2 = lineBuffer2[x];
                
            }
            if (CUtil.Left(right2, 6).equalsIgnoreCase("[<RVAR")) {
                
                if (CUtil.Left(right2, 7).equalsIgnoreCase("[<RVAR(" )) {
                    
                    right2 = CUtil.Left(right2, right2.length() - 3);
                    right2 = CUtil.Right(right2, right2.length() - 7);
                    
                } else {
                    
                    right2 = CUtil.Left(right2, right2.length() - 2);
                    right2 = CUtil.Right(right2, right2.length() - 6);
                    
                }
                
                int x = CUtil.StringToInt(right2);
                if (x < 0 || x >= 100) right2 = ""; else right2 = lineBuffer2[x];
                
            }
            
            if (operands[6].equalsIgnoreCase("A")) {
                
                aux2 = CUtil.StringToDouble(left2) > CUtil.StringToDouble(right2);

            } else if (operands[6].equalsIgnoreCase("B")) {
                
                aux2 = CUtil.StringToDouble(left2) < CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("C")) {
                
                aux2 = CUtil.StringToDouble(left2) == CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("D")) {
                
                aux2 = CUtil.StringToDouble(left2) >= CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("E")) {
                
                aux2 = CUtil.StringToDouble(left2) <= CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("F")) {
                
                aux2 = CUtil.StringToDouble(left2) != CUtil.StringToDouble(right2);
                
            }
            
            else if (operands[6].equalsIgnoreCase("G")) {
                
                aux2 = left2.equals(right2);
                
            } else if (operands[6].equalsIgnoreCase("H")) {
                
                aux2 = !left2.equals(right2);
                
            } else
                aux2 = true;

            // IO joins the two conditions with OR, so an unrecognised operator letter in either
            // one makes finished true.
            finished = (aux1 || aux2);
            
            return true;
            
        } else if (instr.value.equalsIgnoreCase("EL")) {
            
        	// EL and /IF take no operands.
        	if (0x00 != commandId.value) {
                /* Error 1005: Bad command lenght for instruction<0>[1] */
                logError(1005, CDadosCarregados.formatMessage(5, "EL", -1, ""));
                return false;
            }
            // EL inverts the single stored result, so the branch after it runs exactly when the
            // branch before it did not.
            finished = !finished;
            
            return true;
            
        } else if (instr.value.equalsIgnoreCase("/IF")) {
            
        	if (0x00 != commandId.value) {
                /* Error 22: Bad command lenght for instruction<0>[1] */
                logError(22, CDadosCarregados.formatMessage(5, "/IF", -1, ""));
                return false;
            }
            // /IF closes the block by resetting finished to true, whatever the earlier result was.
            finished = true;
            
            return true;
            
        }
        
        // An instruction name not handled here is accepted without changing finished.
        return true;
    
    }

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
            Code128BarcodeEncoder draw1 = new Code128BarcodeEncoder();
            draw1.encode(data, moduleSize, barHeight, null, holder, imageType, 0, 0, 0, barHeight, barcodeType == 0xB, '\u001D');
            pixelsX = draw1.getWidth();
            draw1.release();
            pixelsY = barHeight;
            linear = true;
        }
        else if( barcodeType == 2 )
        {
            Code39BarcodeEncoder draw1 = new Code39BarcodeEncoder();
            draw1.encode(data, moduleSize, barHeight, null, holder, imageType, 0, 0, 0, barHeight, -1, resolution);
            pixelsX = draw1.getWidth();
            draw1.release();
            pixelsY = barHeight;
            linear = true;
        }
        else if( barcodeType == 3 )
        {
            Code93BarcodeEncoder draw1 = new Code93BarcodeEncoder();
            draw1.encode(data, moduleSize, barHeight, null, holder, imageType, 0, 0, 0, barHeight, -1, 3.0);
            pixelsX = draw1.getWidth();
            draw1.release();
            pixelsY = barHeight;
            linear = true;
        }
        else if( barcodeType == 4 )
        {
            Interleaved2of5BarcodeEncoder draw1 = new Interleaved2of5BarcodeEncoder();
            draw1.encode(data, moduleSize, barHeight, null, holder, imageType, 0, 0, 0, barHeight, -1, resolution);
            pixelsX = draw1.getWidth();
            draw1.release();
            pixelsY = barHeight;
            linear = true;
        }
        else if( barcodeType == 5 )
        {
            CodabarBarcodeEncoder draw1 = new CodabarBarcodeEncoder();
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
            Ean13BarcodeEncoder draw1 = new Ean13BarcodeEncoder();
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
                CUtil.saveBitmap(holder.bitmap, CDadosCarregados.DEFAULT_LANGUAGE, true, filename, false);
            } else if (imageType != 2) {
                if (imageType == 3) {
                    return "Unable to save destination file image or conversion error!\r\nUnsupported file format GIF on Android!";
                }
                if (imageType == 4) {
                    CUtil.saveBitmap(holder.bitmap, CDadosCarregados.PPLC, true, filename, false);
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
        fieldOffsets[n] = 0;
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
            baseY += fieldWidths[n];
            // A band that printed less than its height on the same page still takes its full height
            if (ytotal < fieldWidths[n] && ytotal > 0 && pgNumTop == pageNumber) {
                // e.g. band height 20 and 12 used: currentY moves 8 further, so the next record
                // starts 20 below this one.
                currentY = ybot + (fieldWidths[n] - ytotal);
            }
            fieldOffsets[n] = 0;
            CUtil.advanceBand(bands[n]);
        }
        // One band height is taken back after the loop, so page_y grows by one band less than the
        // number of records printed.
        baseY -= fieldWidths[n];
        fieldOffsets[n] = -1;
        return true;
    }
    boolean sendBmpToPrinter(String bmp_file)
    {
        BmpFileReader bff = new BmpFileReader(1000);
        if (!bff.open(bmp_file)) {
            logError(991, "Error opening temporary image file for printing!");
            return false;
        }
        ByteHolder readBuf = new ByteHolder((byte) 0);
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
        // Each row is stored padded to a multiple of 4 bytes; the padding is skipped.
        int padding = (int) Math.ceil(qbmpWidth / 4.0d) * 4 - qbmpWidth;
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
                        readBuf.value = (byte) ~readBuf.value;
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
                bff.read(padding, s1);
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
        fieldOffsets[n] = 0;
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
            baseY += fieldWidths[n];
            fieldOffsets[n] = 0;
            CUtil.advanceBand(bands[n]);
        }
        baseY -= fieldWidths[n];
        fieldOffsets[n] = -1;
        return true;
    }

	boolean executeCommand(StringHolder command, String params[], CommandSpec paramCount, StringHolder argument) {
		StringHolder sqlField;


		if (command.value.equalsIgnoreCase("SQ")) {
			sqlField= new StringHolder("");
			int fieldBandIndex;

			if ((paramCount.value != 1) && (paramCount.value != 2)) {
				logError(43, CDadosCarregados.formatMessage(5, "SQ", -1, ""));
				return false;
			}

			fieldBandIndex= CUtil.StringToInt(params[0])-1;
			fieldBandIndex= growFieldArrays(fieldBandIndex);
			sqlField.value= argument.value;
			int parameterOffset= 0;
			if (paramCount.value==2)
				parameterOffset= CUtil.StringToInt(params[1]);
			if (! expandTags(sqlField)) {
				logError(44, CDadosCarregados.getMessage(7));
				return false;
			}

			String error= executeQuery(bands[fieldBandIndex], parameterOffset, sqlField.value);
			if (! error.equals("")) {
				logError(46, CDadosCarregados.getMessage(8)+"\r\n"+sqlField.value+"\r\n"+error);
				return false;
			}

			CUtil.moveFirst(bands[fieldBandIndex]);
			return true;
		}
		if (command.value.equalsIgnoreCase("DM")) {
			if (paramCount.value != 1) {
				logError(35, CDadosCarregados.formatMessage(5, "DM", -1, ""));
				return false;
			}
			dateFormat= params[0];
			return true;
		}
		if (command.value.equalsIgnoreCase("HM")) {
			if (paramCount.value != 1) {
				logError(36, CDadosCarregados.formatMessage(5, "HM", -1, ""));
				return false;
			}
			timeFormat= params[0];
			return true;
		}
		if (command.value.equalsIgnoreCase("DS")) {
			if (paramCount.value != 1) {
				logError(37, CDadosCarregados.formatMessage(5, "DS", -1, ""));
				return false;
			}
			decimalSeparator= params[0];
			return true;
		}
		if (command.value.equalsIgnoreCase("TS")) {
			if (paramCount.value != 1) {
				logError(37, CDadosCarregados.formatMessage(5, "TS", -1, ""));
				return false;
			}
			encoding= params[0];
			return true;
		}
		if (command.value.equalsIgnoreCase("NL")) {
			if (paramCount.value != 2) {
				logError(37, CDadosCarregados.formatMessage(5, "NL", -1, ""));
				return false;
			}
			char n1= (char)CUtil.StringToInt(params[0]);
			char n2= (char)CUtil.StringToInt(params[1]);
			if (n1 > 0) {
				if (n2 > 0)
					barcodeText= String.valueOf(n1) + String.valueOf(n2);
				else
					barcodeText= String.valueOf(n1);
			} else {
				if (n2 > 0)
					barcodeText= String.valueOf(n2);
				else
					barcodeText= "";
			}
			return true;
		}

        if (command.value.equalsIgnoreCase("MM")) {
            if ((paramCount.value != 3) && (paramCount.value != 5)) {
                logError(42, CDadosCarregados.formatMessage(5, "MM", -1, ""));
                return false;
            }
            int targetReg= CUtil.StringToInt(params[0]);
            if ((targetReg < 0) || (targetReg >= 100))
                return true;
            int sourceSection= CUtil.StringToInt(params[1]);
            int sourceReg= CUtil.StringToInt(params[2]);
            if (sourceSection == 0) {
                if ((sourceReg >= 0) && (sourceReg < 100))
                    lineBuffer2[targetReg]= lineBuffer2[sourceReg];
                else
                    lineBuffer2[targetReg]= "";
            } else {
                int sectionIndex= growFieldArrays(sourceSection-1);
                lineBuffer2[targetReg]= CUtil.getFieldValue(bands[sectionIndex], sourceReg);
            }
            if (paramCount.value == 5)
                lineBuffer2[targetReg]= CUtil.padString(lineBuffer2[targetReg], CUtil.StringToInt(params[3]), String.valueOf((char)CUtil.StringToInt(params[4])));
            return true;
        }
        if (command.value.equalsIgnoreCase("SP")) {
            if (paramCount.value != 1) {
                logError(61, CDadosCarregados.formatMessage(5, "SP", -1, ""));
                return false;
            }
            CUtil.sleep(CUtil.StringToInt(params[0]));
            return true;
        }
        if (command.value.equalsIgnoreCase("CR")) {
            if (paramCount.value != 2) {
                logError(34, CDadosCarregados.formatMessage(5, "CR", -1, ""));
                return false;
            }
            matrix[0][lineCount2]= CUtil.StringToInt(params[0]);
            matrix[1][lineCount2]= CUtil.StringToInt(params[1]);
            lineCount2++;
            return true;
        }
        if (command.value.equalsIgnoreCase("PI")) {
            if (paramCount.value != 1) {
                logError(936, CDadosCarregados.formatMessage(5, "PI", -1, ""));
                return false;
            }

            this.deviceAddress= params[0];
            if (!deviceAddress.equals("")) {
                if (deviceAddress.equals(CDadosCarregados.defaultPrefix))
                    deviceAddress= "";
                else
                    deviceAddress+= ".";
            }
        }
        return true;
    }

String formatField(String section, String field, String kind, String decimals)
{
	int fieldIndex=0;
	int sectionIndex=0, fieldWidth=0;

	String type= CUtil.Left(field, 1);
	if (type.equalsIgnoreCase("D") || type.equalsIgnoreCase("H") || type.equalsIgnoreCase("M") || type.equalsIgnoreCase("Y") || type.equalsIgnoreCase("A"))
		field= CUtil.dropLeft(field, 1);
	sectionIndex= CUtil.StringToInt(section);
	String tokenIndex= "";	// empty if the field has no ".n" part
	if (!kind.equalsIgnoreCase("C")) {
		if (field.indexOf('.') > 0) {
			tokenIndex= CUtil.getToken(field, 1, '.');
			field= CUtil.getToken(field, 0, '.');
		}
	}

	fieldIndex= CUtil.StringToInt(field);

	String value="";
	if (sectionIndex == 0) {
		if ((fieldIndex < 0) || (fieldIndex >= 100))
			value= "";
		else
			value= lineBuffer2[fieldIndex];
	} else {
		sectionIndex--;
		sectionIndex= growFieldArrays(sectionIndex);
		if (kind.equalsIgnoreCase("C"))
			value= evaluateExpression(bands[sectionIndex], field);
		else
			value= CUtil.getFieldValue(bands[sectionIndex], fieldIndex);
	}

	if (!tokenIndex.equals("")) {
		value= CUtil.getToken(value, CUtil.StringToInt(tokenIndex), (char)7);
	}

	fieldWidth= CUtil.StringToInt(decimals);

	if (fieldWidth >= 0) {
		fieldWidth= CUtil.StringToInt(decimals);
		double n= CUtil.round(CUtil.StringToDouble(value), fieldWidth);
		value= CUtil.DoubleToString(n, 12, fieldWidth);
		value= padDecimals(value, fieldWidth);
		value= value.replace(".", decimalSeparator);
		value= addThousandsSeparators(value);
	}

	if (type.equalsIgnoreCase("D")) {
		if (!value.equals(""))
			value= CUtil.formatDate(value, dateFormat);
	} else if (type.equalsIgnoreCase("H")) {
		if (!value.equals(""))
			value= CUtil.formatTime(value, timeFormat);
	} else if (type.equalsIgnoreCase("M")) {
		value= CUtil.Left(value, 4)+"-"+CUtil.mid(value, 4, 2);
	} else if (type.equalsIgnoreCase("Y")) {
		value= CUtil.Left(value, 4);
	} else if (type.equalsIgnoreCase("A")) {
		value= CUtil.mid(value, 0, 1)
			+ CUtil.mid(value, 10, 1)
			+ CUtil.mid(value, 20, 1)
			+ CUtil.mid(value, 30, 1);
	}

	return value;

}

boolean runTask(int taskIndex, PaintContext drawContext, boolean clip, boolean skipDeleted)
{
	StringHolder taskInstruction= new StringHolder("");
	String[] taskParams= new String[60];
	CommandSpec taskParamsParsed= new CommandSpec(0);

	fieldIds[taskIndex]= 0;

	boolean someBooleanFlag=false;
	boolean moreCommandStuff=runCommand(taskInstruction, taskParams, taskParamsParsed, drawContext, clip, skipDeleted, someBooleanFlag);
	while (true) {
		if (moreCommandStuff) {
			if (!finished)
				moreCommandStuff= runCommand(taskInstruction, taskParams, taskParamsParsed, drawContext, clip, skipDeleted, someBooleanFlag);
			else
				moreCommandStuff= runCommand(taskInstruction, taskParams, taskParamsParsed, drawContext, clip, skipDeleted, someBooleanFlag);
		} else {
			break;
		}
	}

	fieldIds[taskIndex]= -1;
	return true;
}

boolean printBmp(String fileName, double position)
	{
		int i, j, k, headerSize, dataLength, cnt, width, height, x, y, pixel, numBytes, numRefs, lineOffset, numBands, rowPos;
		boolean inverse;
		BmpFileReader fp= new BmpFileReader(1000);

		if (!fp.open(fileName)) {
			logError(823, "Error opening temporary image file for printing!"); return false;
		}

		ByteHolder ch= new ByteHolder((byte)0);
		StringHolder instr= new StringHolder(""), hdrInstr1= new StringHolder(""), hdrSize= new StringHolder("");
		StringHolder width2= new StringHolder(""), height2= new StringHolder("");

		if (fp.read(2, instr) != 2) { // signature
			logError(824, "Invalid BMP file format!"); fp.close(); return false;
		}
		if (!instr.value.equals("BM")) {
			logError(825, "Invalid BMP file format!"); fp.close(); return false;
		}
		if (fp.read(8, instr) != 8) {
			logError(826, "Invalid BMP file format!"); fp.close(); return false;
		}
		if (fp.read(4, hdrSize) != 4) { // offset of the pixel data
			logError(827, "Invalid BMP file format!"); fp.close(); return false;
		}
		if (fp.read(4, hdrInstr1) != 4) { // size of header
			logError(828, "Invalid BMP file format!"); fp.close(); return false;
		}
		if (fp.read(4, width2) != 4) {
			logError(829, "Invalid BMP file format!"); fp.close(); return false;
		}
		if (fp.read(4, height2) != 4) {
			logError(830, "Invalid BMP file format!"); fp.close(); return false;
		}
		if (fp.read(2, instr) != 2) {
			logError(831, "Invalid BMP file format!"); fp.close(); return false;
		}
		if ((fp.read(2, instr) != 2) // # of bits per pixel
			|| ! instr.value.equals(String.valueOf((char)1)+String.valueOf((char)0))) {
			logError(832, "Invalid BMP file format!"); fp.close(); return false;
		}
		headerSize= (int)bytesToLong(hdrInstr1.value, 4);
		dataLength= headerSize-16;
		if (fp.read(dataLength, instr) != dataLength) {
			logError(833, "Invalid BMP file format!"); fp.close(); return false;
		}
		// first byte of the palette: a zero means set bits are printed as blank
		if (fp.read(1, instr) != 1) {
			logError(834, "Invalid BMP file format!"); fp.close(); return false;
		}

		inverse= false;
		if (instr.value.charAt(0) == 0)
			inverse= true;

		dataLength= (int)bytesToLong(hdrSize.value, 4)-14-headerSize-1;
		if (fp.read(dataLength, instr) != dataLength) {
			logError(835, "Invalid BMP file format!"); fp.close(); return false;
		}
		width= (int)bytesToLong(width2.value, 4);
		height= (int)bytesToLong(height2.value, 4);
		cnt= (int)Math.ceil((Math.ceil((double)width/8.0))/4.0)*4; // bytes per row in file
		numBands= (int)Math.ceil((double)height/24.0);
		lineOffset= width*3+12;
		ensureBufferCapacity(numBands*lineOffset+lineOffset);
		int[][] bA= new int[3][width]; // byte array

		String s= String.valueOf((char)27);
		byteCount+= (numBands-1)*lineOffset;
		numRefs= 2;	k = 1;
		y= height%24;
		if (y > 0) {
			// the image's bottom row is dot y-1 of its partial last band
			numRefs= (y-1)/8; k= 1<<(7-(y-1)%8);
		}
		rowPos= 0;
		while (rowPos < height) {
			for (j= 0; j < width; j++) {
				bA[0][j]= 0; bA[1][j]= 0; bA[2][j]= 0;
			}
			while (true) {
				// read one row of pixels into bit k of byte row numRefs of the 24-dot band
				pixel= 0;
				numBytes= 0; // byte count
				i= 0; // byte index
				while (pixel < width) {
					fp.readByte(ch);
					numBytes++;
					j= 128;
					for (x= 0; (x < 8) && ((pixel+x) < width); x++) {
						if (inverse) {
							if ((CUtil.unsignedByte(ch.value)&j) == 0)
								bA[numRefs][i]= bA[numRefs][i] | k;
						} else {
							if ((CUtil.unsignedByte(ch.value)&j) != 0)
								bA[numRefs][i]= bA[numRefs][i] | k;
						}
						j= j>>1;	i++;
					}
					pixel+= 8;
				}
				while (numBytes < cnt) {
					fp.readByte(ch);
					numBytes++;
				}
				if (k == 128) {
					numRefs--; k= 1;
				} else {
					k= k<<1;
				}
				if (numRefs >= 0)
					continue;
				// band is full: send it
				writeString2(s+"$"+
					toTwoByteString((int)position)+
					s+"*!"+String.valueOf((char)((short)width%256)) +
						String.valueOf((char)((short)width/256)));
				for (i= 0; i < (short)width; i++) {
					writeChar((char)bA[0][i]);
					writeChar((char)bA[1][i]);
					writeChar((char)bA[2][i]);
				}
				writeString2(s+"J"+String.valueOf((char)0));
				byteCount-= lineOffset*2;
				rowPos+= (rowPos == 0 && y > 0) ? y : 24; // increment the row position
				numRefs= 2;	k= 1;
				break;
			}
		}
		byteCount+= (numBands+1)*lineOffset;

		fp.close();
		return true;
	}

boolean runSimpleTask(int taskIndex)
{
	StringHolder instr= new StringHolder("");
	String[] params= new String[60];
	CommandSpec cmdParams= new CommandSpec(0);

	fieldIds[taskIndex]= 0;

	boolean moreCommandStuff= executeCommand(instr, params, cmdParams);
	while (true) {
		if (moreCommandStuff) {
			if (!finished) moreCommandStuff= executeCommand(instr, params, cmdParams);
			else moreCommandStuff= executeCommand(instr, params, cmdParams);
		} else {
			break;
		}
	}

	fieldIds[taskIndex]= -1;
	return true;
}
    
    boolean executeCommand(StringHolder tag, String[] args, CommandSpec spec)
    {
        StringHolder dateHolder = new StringHolder("");

        if (!parseElement(tag, args, spec, dateHolder))
            return false;

        // /IF and EL are evaluated before the finished check, so they still run while finished
        // is false. IF, IA and IO are reached only when finished is set and output is not
        // suppressed.
        if (tag.value.equalsIgnoreCase("/IF") || tag.value.equalsIgnoreCase("EL"))
        {
            return evaluateCondition(tag, args, spec);
        }

        // With finished false, every other tag is accepted and ignored, including the capture tags.
        if (!finished)
            return true;

        char ctrl = 0x1B;
        String ctrlChar = String.valueOf(ctrl);

        // Output commands from here to TP run only while not suppressed and hasBoldRun() is false.
        // The capture tags after this block (PH, PF, PD, LP) are handled whenever finished is set.
        if (!suppressed && !hasBoldRun())
        {
        // ---- conditional commands ----
        if (tag.value.equalsIgnoreCase("IF") || tag.value.equalsIgnoreCase("IA") || tag.value.equalsIgnoreCase("IO"))
        {
            return evaluateCondition(tag, args, spec);
        }

        if (tag.value.equalsIgnoreCase("SQ") || tag.value.equalsIgnoreCase("DM") || tag.value.equalsIgnoreCase("HM") ||
            tag.value.equalsIgnoreCase("DS") || tag.value.equalsIgnoreCase("TS") || tag.value.equalsIgnoreCase("NL") ||
            tag.value.equalsIgnoreCase("MM") || tag.value.equalsIgnoreCase("SP") || tag.value.equalsIgnoreCase("CR") ||
            tag.value.equalsIgnoreCase("PI"))
        {
            return executeCommand(tag, args, spec, dateHolder);
        }

        // ---- EP (end of page) ----
        if (tag.value.equalsIgnoreCase("EP"))
        {
            // Every command checks its argument count against a fixed value, logs a
            // command-specific error code on mismatch and returns false.
            if (spec.value != 0) { logError(956, CDadosCarregados.formatMessage(5, "EP", -1, "")); return false; }
            // Runs runPassF before the page break only when autoWidth is off and columnOffset is
            // negative. A failure aborts the command.
            if (!autoWidth && copies < 0 && !runPassF()) { return false; }
            writeString2("\n");
            // The Y position is reset so later absolute feeds are measured from the top of the new
            // page.
            currentY = 0;
            pageNumber++;
            if (!checkPassF()) { return false; }
            return true;
        }

        // ---- BD (bold) ----
        if (tag.value.equalsIgnoreCase("BD"))
        {
            if (spec.value != 1) { logError(957, CDadosCarregados.formatMessage(5, "BD", -1, "")); return false; }
            bold = (CUtil.StringToInt(args[0]) != 0);
            // The ESC style is reapplied after every change so bold, underline, font name and size
            // are sent together.
            applyEscStyle();
            return true;
        }

        // ---- UN (underline) ----
        if (tag.value.equalsIgnoreCase("UN"))
        {
            if (spec.value != 1) { logError(958, CDadosCarregados.formatMessage(5, "UN", -1, "")); return false; }
            underline = (CUtil.StringToInt(args[0]) != 0);
            applyEscStyle();
            return true;
        }

        // ---- FN (font name) ----
        if (tag.value.equalsIgnoreCase("FN"))
        {
            if (spec.value != 1) { logError(959, CDadosCarregados.formatMessage(5, "FN", -1, "")); return false; }
            fontName = args[0];
            applyEscStyle();
            return true;
        }

        // ---- FS (font size) ----
        if (tag.value.equalsIgnoreCase("FS"))
        {
            if (spec.value != 1) { logError(960, CDadosCarregados.formatMessage(5, "FS", -1, "")); return false; }
            fontSize = CUtil.StringToDouble(args[0]);
            applyEscStyle();
            return true;
        }

        // ---- IM (image print) ----
        if (tag.value.equalsIgnoreCase("IM"))
        {
            if (spec.value != 5) { logError(961, CDadosCarregados.formatMessage(5, "IM", -1, "")); return false; }

            String fileName = CUtil.fixPath(dateHolder.value);
            String dirPath = fileName;
            if (!dirPath.startsWith("/")) { dirPath = baseDir + "/" + dirPath; }

            String mode = args[4];
            // Modes 2 and 3 treat an empty name or a missing file as nothing to print. Other modes
            // reach the open call and fail with error 810.
            if (mode.equals("2") || mode.equals("3"))
            {
                if (dateHolder.value.length() == 0) { return true; }
                if (!CUtil.fileExists(dirPath)) { return true; }
            }

            Bitmap bmp;
            try
            {
                bmp = BitmapFactory.decodeFile(dirPath);
                if (bmp == null) throw new Exception("Error loading image file!");
            }
            catch (Exception ex)
            {
                logError(810, "Error opening image file for printing!\r\n" + ex.getMessage());
                return false;
            }

            double lineFeed = CUtil.StringToDouble(args[1]);

            int imgWidth = CUtil.StringToInt(args[2]);
            int imgHeight = CUtil.StringToInt(args[3]);

            bodyHeight = imgHeight;

            // Modes 1 and 3 with no size given fall back to the native size instead of scaling.
            if ((mode.equals("1") || mode.equals("3")) && imgWidth == 0 && imgHeight == 0) { mode = "2"; }
            if (mode.equals("1") || mode.equals("3"))
            {
                // The holders start with the requested sizes and receive the values chosen by
                // computeScale.
                ScaleHolder scaleX = new ScaleHolder(imgWidth), scaleY = new ScaleHolder(imgHeight);
                computeScale(bmp.getWidth() / dotsPerUnit, bmp.getHeight() / dotsPerUnit, scaleX.value, scaleY.value, scaleX, scaleY);
                imgWidth = (int)scaleX.value; imgHeight = (int)scaleY.value;
            }
            // A zero dimension means the bitmap's native size in units. For example, 400 px at
            // dotsPerUnit 8 gives 50.
            if (imgWidth == 0) { imgWidth = (int)(bmp.getWidth() / dotsPerUnit); }
            if (imgHeight == 0) { imgHeight = (int)(bmp.getHeight() / dotsPerUnit); }
            // The bitmap is rescaled only when the target differs from its native size. Target
            // pixels are units times dotsPerUnit, so 30 units at 8 gives 240 px.
            if (imgWidth != bmp.getWidth() / dotsPerUnit || imgHeight != bmp.getHeight() / dotsPerUnit)
            {
                bmp = Bitmap.createScaledBitmap(bmp,
                        (int)(imgWidth * dotsPerUnit), (int)(imgHeight * dotsPerUnit),
                        true);
            }

            if (lineFeed >= 0)
            {
                // A non-negative lineFeed is an absolute Y. The feed only moves down from
                // currentY; a target above it feeds nothing.
                double toMove = Math.floor(lineFeed - currentY);
                if (toMove < 0) toMove = 0;
                if (toMove > 0)
                {
                    // ESC 3 line spacing takes at most 255 dots per feed
                    while (toMove > 0)
                    {
                        // Each feed is capped at the whole units that fit in 255 dots. At
                        // dotsPerUnit 8 that is floor(31.875) = 31 units, or 248 dots, so a
                        // 70-unit move becomes feeds of 31, 31 and 8.
                        double chunk = Math.min(Math.floor(255 / dotsPerUnit), toMove);
                        writeString2(ctrlChar + "3" + String.valueOf((char) (int) (chunk * dotsPerUnit)) + "\n");
                        toMove -= chunk;
                        currentY += chunk;
                    }
                    // ESC 2 restores the default line spacing after the ESC 3 feeds.
                    writeString2(ctrlChar + "2");
                }
            }
            else if (lineFeed != -1)
            {
                writeString2("\n");
            }

            // extraHeight is what a later object with a negative Y other than -1 is placed below.
            extraHeight = imgHeight;

            int w = bmp.getWidth();
            int h = bmp.getHeight();
            int rowBytes = (int)Math.ceil(w / 8.0);

            // The scaled bitmap is written to a fixed temporary BMP and printed from there instead
            // of from the source file.
            if (w != 0 && h != 0 && bmp != null)
            {
                String tmpPath = baseDir + "/K_PRINT_TEMP.BMP";
                try { CUtil.saveBitmap(bmp, CDadosCarregados.bitmapSettings, true, tmpPath, false); } catch (Exception ex) { }
                dirPath = tmpPath;
            }

            // Line spacing is set to zero around the image output and restored with ESC 2
            // afterwards. The X offset is args[0] plus indentWidth, converted from units to dots.
            writeString2(ctrlChar + "3" + String.valueOf((char)0));
            boolean ok = printBmp(dirPath, (CUtil.StringToDouble(args[0]) + indentWidth) * dotsPerUnit);
            writeString2(ctrlChar + "2");
            return ok;
        }

        // ---- IB (barcode) ----
        if (tag.value.equalsIgnoreCase("IB"))
        {
            if (spec.value != 14) { logError(962, CDadosCarregados.formatMessage(5, "IB", -1, "")); return false; }
            double lineFeed;
            String cmd, tmpPath;
            String bcText = translateChars(formatField(args[0], args[1], "N", "-1"));
            if (bcText.equals("")) { return true; }
            int imgWidth = CUtil.StringToInt(args[2]);
            int imgHeight = CUtil.StringToInt(args[3]);
            double posY = CUtil.StringToDouble(args[4]);
            double barWidth = CUtil.StringToDouble(args[5]);
            double barHeight = CUtil.StringToDouble(args[6]);
            boolean rotation = (args[7].equals("1") || args[7].equals("Y"));
            int px_per_bit = CUtil.StringToInt(args[8]);
            double height = CUtil.StringToDouble(args[9]);
            int bcRotation = CUtil.StringToInt(args[10]);
            boolean fill = (args[11].equals("1") || args[11].equals("Y"));
            int alignment = CUtil.StringToInt(args[12]);
            boolean print = (args[13].equals("1") || args[13].equals("Y"));

            bodyHeight = barHeight;
            // posY >= 0 is relative to baseY, and -1 means the current line. Any other negative
            // value places the barcode below the previous object and advances currentY there.
            if (posY >= 0) { lineFeed = posY + baseY; }
            else if (posY == -1) { lineFeed = currentY; }
            else { lineFeed = currentY + extraHeight; currentY = lineFeed; }
            extraHeight = barHeight;

            if (print)
            {
                // args[3] is the X position here and in the bitmap fallback below.
                double nextX = imgHeight;
                cmd = buildBarcodeCommand(bcText, imgWidth, (int)nextX,
                        (int)lineFeed, (int)barWidth,
                        (int)barHeight, rotation, px_per_bit,
                        (int)height,
                        bcRotation, fill, alignment);
                // A non-empty command from buildBarcodeCommand is sent as is. Otherwise the
                // barcode is rendered to a bitmap and printed as an image.
                if (cmd != "") { writeString2(cmd); return true; }
            }
            try { new File(CUtil.getFolder(basePath, false) + "KPrinter_Temp").mkdirs(); }
            catch (Exception ex) { }
            // lineCount makes each temporary barcode file name unique within the run.
            tmpPath = CUtil.fixPath(CUtil.getFolder(basePath, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.intToString(lineCount) + ".bmp");
            lineCount++;
            // Any rotation other than 90, 180 or 270 is treated as 0.
            if (bcRotation == 90 || bcRotation == 180 || bcRotation == 270) { }
            else { bcRotation = 0; }
            cmd = renderToFile(tmpPath, bcText,
                    imgWidth,
                    (int)(barWidth * dotsPerUnit),
                    (int)(barHeight * dotsPerUnit),
                    rotation,
                    px_per_bit,
                    height,
                    bcRotation,
                    alignment,
                    fill,
                    1, dotsPerUnit);
            // renderToFile returns an empty string on success and error text otherwise.
            if (!cmd.equals("")) { logError(963, CDadosCarregados.getMessage(23) + "\r\n" + cmd); return false; }
            writeString2(ctrlChar + "3" + String.valueOf((char)0));
            boolean ok = printBmp(tmpPath, (imgHeight + indentWidth) * dotsPerUnit);
            writeString2(ctrlChar + "2");
            return ok;
        }

        // ---- LN (horizontal line) ----
        if (tag.value.equalsIgnoreCase("LN"))
        {
            if (spec.value != 5) { logError(1008, CDadosCarregados.formatMessage(5, "LN", -1, "")); return false; }
            double sx = CUtil.StringToDouble(args[0]), sy = CUtil.StringToDouble(args[1]);
            double ex = CUtil.StringToDouble(args[2]), ey = CUtil.StringToDouble(args[3]);
            if (sy >= 0) { sy = baseY + sy; ey = baseY + ey; }
            else { if (sy == -1) { sy = currentY; } else { sy = currentY + extraHeight; currentY = sy; } ey = sy + ey; }
            // Only horizontal lines (equal start and end Y) are printed; any other line is
            // silently accepted.
            if (sy != ey) { return true; }
            // After the swap, sx is the right end and ex the left. From 10 to 25.5 this gives len
            // 15.5 and 16 dashes starting at X 10.
            if (!(ex < sx)) { double t = sx; sx = ex; ex = t; }
            double len = sx - ex; String ln = "";
            for (int i = 0; i < len; i++) { ln += "-"; }
            return printField(ln, "L", CUtil.DoubleToString(ex, 12, 0), args[1], CUtil.DoubleToString(len, 12, 0));
        }

        // ---- CT (literal text) ----
        if (tag.value.equalsIgnoreCase("CT"))
        {
            if (spec.value != 4) { logError(964, CDadosCarregados.formatMessage(5, "CT", -1, "")); return false; }
            dateHolder.value = translateChars(dateHolder.value);
            // While accumulating, text from CT, CA, CM, DN, DA, HA, PN, PT and BR is appended to
            // accumulatedText. It is printed as one field only at /AP.
            if (accumulating) { accumulatedText = accumulatedText + dateHolder.value; return true; }
            return printField(dateHolder.value, args[0], args[1], args[2], args[3]);
        }

        // ---- CA (field value) ----
        if (tag.value.equalsIgnoreCase("CA"))
        {
            if (spec.value != 8) { logError(965, CDadosCarregados.formatMessage(5, "CA", -1, "")); return false; }
            dateHolder.value = translateChars(formatField(args[0], args[1], args[2], args[7]));
            if (accumulating) { accumulatedText = accumulatedText + dateHolder.value; return true; }
            return printField(dateHolder.value, args[3], args[4], args[5], args[6]);
        }

        // ---- CM (field value wrapped over several lines) ----
        if (tag.value.equalsIgnoreCase("CM"))
        {
            if (spec.value != 9) { logError(966, CDadosCarregados.formatMessage(5, "CM", -1, "")); return false; }
            StringHolder memoText = new StringHolder(formatField(args[0], args[1], args[2], args[7]));
            double memoHeight = CUtil.StringToDouble(args[8]);
            memoText.value = translateChars(memoText.value);
            if (accumulating) { accumulatedText = accumulatedText + memoText.value; return true; }
            // A non-negative memoHeight limits output to lines that start above currentY plus
            // memoHeight. If not even the first line fits, an empty field is still printed at the
            // given position.
            if (memoHeight >= 0)
            {
                double limitY = currentY + memoHeight;
                memoText.value = normalizeNewlines(memoText.value);
                String line = nextWrappedLine(memoText, (int)CUtil.StringToDouble(args[6]));
                String origFlag = args[5];
                if (line.equals("") || currentY + lineHeight >= limitY) { return printField("", args[3], args[4], args[5], args[6]); }
                while (!line.equals("") && currentY + lineHeight < limitY)
                {
                    if (!line.equals("") && !printField(line, args[3], args[4], origFlag, args[6])) { return false; }
                    line = nextWrappedLine(memoText, (int)CUtil.StringToDouble(args[6]));
                    // Lines after the first use Y flag -2 so each one is placed below the previous
                    // line.
                    origFlag = "-2";
                }
                return true;
            }
            memoText.value = normalizeNewlines(memoText.value);
            String line = nextWrappedLine(memoText, (int)CUtil.StringToDouble(args[6]));
            boolean fFirst = true;
            while (!line.equals("") || !memoText.value.equals(""))
            {
                if (fFirst) { fFirst = false; }
                else { if (args[5].equals("-1")) { args[5] = "-2"; } if (CUtil.StringToDouble(args[5]) >= 0) { baseY += computeLineSpacing(); } }
                if (!printField(line, args[3], args[4], args[5], args[6])) { return false; }
                line = nextWrappedLine(memoText, (int)CUtil.StringToDouble(args[6]));
            }
            return true;
        }

        // ---- DN (text printed only on the given copy number) ----
        if (tag.value.equalsIgnoreCase("DN"))
        {
            if (spec.value != 5) { logError(967, CDadosCarregados.formatMessage(5, "DN", -1, "")); return false; }
            // Printed only when the current copy number copies2 matches args[0].
            if (copies2 != CUtil.StringToInt(args[0])) { return true; }
            dateHolder.value = translateChars(dateHolder.value);
            if (accumulating) { accumulatedText = accumulatedText + dateHolder.value; return true; }
            return printField(dateHolder.value, args[1], args[2], args[3], args[4]);
        }

        // ---- AP (accumulate print) ----
        if (tag.value.equalsIgnoreCase("AP"))
        {
            if (spec.value != 0) { logError(971, CDadosCarregados.formatMessage(5, "AP", -1, "")); return false; }
            accumulatedText = ""; accumulating = true; return true;
        }

        // ---- /AP ----
        if (tag.value.equalsIgnoreCase("/AP"))
        {
            if (spec.value != 4) { logError(972, CDadosCarregados.formatMessage(5, "/AP", -1, "")); return false; }
            accumulating = false;
            return printField(accumulatedText, args[0], args[1], args[2], args[3]);
        }

        // ---- BR (blank rows) ----
        if (tag.value.equalsIgnoreCase("BR"))
        {
            if (spec.value != 0 && spec.value != 1) { logError(973, CDadosCarregados.formatMessage(5, "BR", -1, "")); return false; }
            int nRows = (spec.value == 1) ? (int)CUtil.StringToDouble(args[0]) : 1;
            double lf = bodyHeight;
            // If the previous IM or IB height equals the requested row count, this BR is skipped
            // once. For example, an image 20 high followed by BR 20 feeds nothing. The marker is
            // cleared to -1 either way, so only the first BR after an object can be absorbed.
            if (lf >= 0) { if (nRows == (int)lf) { bodyHeight = -1; return true; } bodyHeight = -1; }
            if (accumulating)
            {
                for (int i = 0; i < nRows; i++) { accumulatedText = accumulatedText + "\n"; }
                return true;
            }
            // BR without an argument emits a single newline. With one, it feeds that many units in
            // steps of at most 255 dots.
            if (spec.value == 0) { writeString2("\n"); }
            else
            {
                double toMove = nRows;
                if (toMove < 0) toMove = 0;
                if (toMove > 0)
                {
                    while (toMove > 0)
                    {
                        double chunk = Math.min(Math.floor(255 / dotsPerUnit), toMove);
                        writeString2(ctrlChar + "3" + String.valueOf((char) (int) (chunk * dotsPerUnit)) + "\n");
                        toMove -= chunk; currentY += chunk;
                    }
                    writeString2(ctrlChar + "2");
                }
            }
            return true;
        }

        // ---- DA (current date) ----
        if (tag.value.equalsIgnoreCase("DA"))
        {
            if (spec.value != 4) { logError(974, CDadosCarregados.formatMessage(5, "DA", -1, "")); return false; }
            StringHolder dateStr = new StringHolder("");
            CUtil.getDateTime(dateStr, new StringHolder(""));
            dateStr.value = CUtil.formatDate(dateStr.value, dateFormat);
            if (accumulating) { accumulatedText = accumulatedText + dateStr.value; return true; }
            return printField(dateStr.value, args[0], args[1], args[2], args[3]);
        }

        // ---- HA (current time) ----
        if (tag.value.equalsIgnoreCase("HA"))
        {
            if (spec.value != 4) { logError(975, CDadosCarregados.formatMessage(5, "HA", -1, "")); return false; }
            StringHolder tmpH = new StringHolder(""), timeStr = new StringHolder("");
            CUtil.getDateTime(tmpH, timeStr);
            timeStr.value = CUtil.formatTime(timeStr.value, timeFormat);
            if (accumulating) { accumulatedText = accumulatedText + timeStr.value; return true; }
            return printField(timeStr.value, args[0], args[1], args[2], args[3]);
        }

        // ---- PN (page number) ----
        if (tag.value.equalsIgnoreCase("PN"))
        {
            if (spec.value != 4) { logError(976, CDadosCarregados.formatMessage(5, "PN", -1, "")); return false; }
            String pnStr = CUtil.intToString(pageNumber);
            if (accumulating) { accumulatedText = accumulatedText + pnStr; return true; }
            return printField(pnStr, args[0], args[1], args[2], args[3]);
        }

        // ---- PT (page counter) ----
        if (tag.value.equalsIgnoreCase("PT"))
        {
            if (spec.value != 4) { logError(977, CDadosCarregados.formatMessage(5, "PT", -1, "")); return false; }
            String ptStr = CUtil.intToString(pageCounter);
            if (accumulating) { accumulatedText = accumulatedText + ptStr; return true; }
            return printField(ptStr, args[0], args[1], args[2], args[3]);
        }

        // ---- NC (raw output) ----
        if (tag.value.equalsIgnoreCase("NC"))
        {
            if (spec.value != 0) { logError(978, CDadosCarregados.formatMessage(5, "NC", -1, "")); return false; }
            writeString2(dateHolder.value);
            return true;
        }

        // ---- TP (new page) ----
        if (tag.value.equalsIgnoreCase("TP"))
        {
            if (spec.value != 0) { logError(980, CDadosCarregados.formatMessage(5, "TP", -1, "")); return false; }
            writeString2("\n");
            currentY = 0;
            pageNumber++;
            return checkPassF() ? true : false;
        }
        }

        // ---- PH (page header capture) ----
        if (tag.value.equalsIgnoreCase("PH"))
        {
            // While captureNormal is set, output is collected in buffer instead of being printed.
            captureNormal = true;
            buffer = new StringBuilder();
            return true;
        }

        if (tag.value.equalsIgnoreCase("/PH"))
        {
            captureNormal = false;
            prefix = buffer.toString();
            buffer = null;
            if (prefix.equals("")) { return true; }
            // drop the captured closing tag
            while (!prefix.endsWith("<")) { prefix = CUtil.Left(prefix, prefix.length() - 1); }
            prefix = CUtil.Left(prefix, prefix.length() - 1);
            return true;
        }

        // ---- PF ----
        if (tag.value.equalsIgnoreCase("PF"))
        {
            autoWidth = true; baseY = 0; return true;
        }

        if (tag.value.equalsIgnoreCase("/PF"))
        {
            return true;
        }

        // ---- PD (captured block) ----
        if (tag.value.equalsIgnoreCase("PD"))
        {
            if (spec.value != 1) { logError(981, CDadosCarregados.formatMessage(5, "PD", -1, "")); return false; }
            // The block number is 1-based. The index is pushed on fieldCursor and popped at /PD,
            // so nested blocks close in reverse order.
            int idx = growFieldArrays(CUtil.StringToInt(args[0]) - 1);
            // A new capture buffer is started only when no other block capture is open, so nested
            // blocks share the outer buffer.
            if (!hasItalicRun()) { bufferC = new StringBuilder(); }
            enabled[idx] = true;
            fieldNames[idx] = "";
            CUtil.pushValue(fieldCursor, CUtil.intToString(idx));
            return true;
        }

        if (tag.value.equalsIgnoreCase("/PD"))
        {
            StringHolder di = new StringHolder("0");
            CUtil.popValue(fieldCursor, di);
            int detailIdx = CUtil.StringToInt(di.value);

            enabled[detailIdx] = false;
            if (!hasItalicRun())
            {
                if (bufferC == null) { fieldNames[detailIdx] = ""; }
                else { fieldNames[detailIdx] = bufferC.toString(); }
                bufferC = null;
            }

            if (fieldNames[detailIdx].equals("")) { return true; }

            while (!fieldNames[detailIdx].endsWith("<")) fieldNames[detailIdx] = CUtil.Left(fieldNames[detailIdx], fieldNames[detailIdx].length() - 1);
            fieldNames[detailIdx] = CUtil.Left(fieldNames[detailIdx], fieldNames[detailIdx].length() - 1);
            return true;
        }

        // ---- LP (captured list block) ----
        if (tag.value.equalsIgnoreCase("LP"))
        {
            if (spec.value != 2) { logError(177, CDadosCarregados.formatMessage(5, "LP", -1, "")); return false; }
            int idx = growFieldArrays(CUtil.StringToInt(args[0]) - 1);
            fieldWidths[idx] = CUtil.StringToDouble(args[1]);
            // As with PD, the list buffer is created only by the outermost LP, and its index is
            // stacked on currentTag.
            if (!hasBoldRun()) { listBuffer = new StringBuilder(); }
            boldRuns[idx] = true;
            fieldValues[idx] = "";
            CUtil.pushValue(currentTag, CUtil.intToString(idx));
            return true;
        }

        if (tag.value.equalsIgnoreCase("/LP"))
        {
            StringHolder li = new StringHolder("0");
            CUtil.popValue(currentTag, li);
            int listIdx = CUtil.StringToInt(li.value);

            boldRuns[listIdx] = false;
            if (!hasBoldRun())
            {
                if (listBuffer == null) { fieldValues[listIdx] = ""; }
                else { fieldValues[listIdx] = listBuffer.toString(); }
                listBuffer = null;
            }

            if (fieldValues[listIdx].equals("")) { return true; }

            while (!fieldValues[listIdx].endsWith("<") && !fieldValues[listIdx].equals("")) { fieldValues[listIdx] = CUtil.Left(fieldValues[listIdx], fieldValues[listIdx].length() - 1); }
            fieldValues[listIdx] = CUtil.Left(fieldValues[listIdx], fieldValues[listIdx].length() - 1);
            // An inner /LP only stores its text. Bands are printed once the outermost list closes.
            if (hasBoldRun()) { return true; }
            return printBandsPlain(listIdx);
        }

        // Unrecognised tags are accepted without output.
        return true;
    }

    /**
     * Prints each record of LP band n, as printBandsPlain does through executeCommand: a label
     * job's through readNextTag, a text job's through executeCommand2.
     */
    private boolean printBandRecords(int n, boolean label) {
        StringHolder command = new StringHolder("");
        String[] args = new String[60];
        CommandSpec count = new CommandSpec(0);
        fieldOffsets[n] = 0;
        while (!bands[n].atEnd) {
            while (label ? readNextTag(command, args, count) : executeCommand2(command, args, count)) {
                // the band's commands until its text ends
            }
            baseY += fieldWidths[n];
            fieldOffsets[n] = 0;
            CUtil.advanceBand(bands[n]);
        }
        baseY -= fieldWidths[n];
        fieldOffsets[n] = -1;
        return true;
    }

    /** The LP band of a label job. */
    boolean printLabelBands(int n) {
        return printBandRecords(n, true);
    }

    /** The LP band of a text job. */
    boolean printTextBands(int n) {
        return printBandRecords(n, false);
    }

    /** The footer pass of a label job, as runPassF is for ESC/POS: it replays the PF text. */
    boolean runLabelFooter() {
        if (density == 0.0) {
            return true;
        }
        StringHolder command = new StringHolder("");
        String[] args = new String[60];
        CommandSpec count = new CommandSpec(0);
        copies = 0;
        currentY = 0.0;
        baseY = 0.0;
        while (readNextTag(command, args, count)) {
            // the footer's commands until its text ends
        }
        copies = -1;
        return true;
    }

    /** A CPCL label's text width in units: each character half as wide as the font is high. */
    double textWidth(String text) {
        return text.length() * computeFontHeight() / 2;
    }

    /** Reads the job from its start again. */
    void resetReader() {
        session.rewind();
        charBufferSize = 0;
    }

    /**
     * Sends a BMP in raster mode, top row first: each row is a raster graphics transfer, "g", 0,
     * the row's byte count, then its bytes (a set bit for a black dot).
     */
    boolean printBmp(String fileName) {
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        if (bitmap == null) {
            logError(823, "Error opening temporary image file for printing!");
            return false;
        }
        int rowBytes = (bitmap.getWidth() + 7) / 8;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            writeString2("g" + String.valueOf((char) 0) + String.valueOf((char) rowBytes));
            for (int x = 0; x < rowBytes * 8; x += 8) {
                int b = 0;
                for (int bit = 0; bit < 8 && x + bit < bitmap.getWidth(); bit++) {
                    if (CUtil.IsBlackPixel(bitmap.getPixel(x + bit, y))) b |= 128 >> bit;
                }
                writeChar((char) b);
            }
        }
        return true;
    }
}
