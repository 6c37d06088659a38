package com.milerel.kclientlibv50;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.print.PrintManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Rendering state shared by all passes. renderPage resets it before each pass, and the recursive
 * measuring and copy passes reuse the same object.
 */
public class PrinterDriver
{//public class PrinterDriver

    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page pdfPage;
    CMyFormDlg formDialog = null;
    DeviceLink deviceLink = null;
    PdfDocument pdfDocument = null;
    String enc = "";
    boolean renderedFromPdf;
    boolean encryptedInput;
    String info;
    ScriptReader scriptReader;
    String tempDir;
    String[] lineBuffer2;
    String[] lineBuffer;
    String exrValue;
    String tipValue;
    String serialValue;
    String numValue;
    int counter;
    int[][] table;
    String dateFormat;
    String timeFormat;
    String decimalSeparator;
    String groupSeparator;
    String auxText;
    int lineCount;
    String fieldText;
    StringBuilder outputBuffer;
    boolean lineFlag;
    boolean pageFlag;
    boolean fieldFlag;
    String pendingText;
    int lastRow;
    int lastColumn;
    int pageNumber;
    double currentY;
    double baseY;
    boolean atPageStart;
    boolean pageStarted;
    int copies;
    String currentFont;
    double currentSize;
    double dotsPerUnit;
    double pageHeight;
    double originalPageHeight;
    double pageWidth;
    double indentWidth;
    double marginTop;
    double marginRight;
    double marginBottom;
    double offsetX;
    double offsetY;
    double lastLineHeight;
    boolean currentBold;
    boolean currentItalic;
    boolean currentUnderline;
    boolean currentStrike;
    int currentColor;
    double scale;
    double contentHeight;
    boolean dryRun;
    double prevLineY;
    int statusCode;
    StringHolder resultHolder;
    int byteCount;
    byte[] byteBuffer;
    PdfRenderer pdfRenderer;
    Socket socket;
    InputStream inputStream;
    BluetoothSocket bluetoothSocket;
    OutputStream outputStream;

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
        boolean useDevice = this.deviceLink != null;

        if (dryRun)
        {
            useDevice = false;
            sendToPrinter = false;
        }

        lastLineHeight = 0.0;
        prevLineY = -3.0;

        String[] args = new String[60];
        StringHolder command = new StringHolder("");
        StringHolder error = new StringHolder("");
        IntHolder argCount = new IntHolder(0);

        // 4 dots per millimetre by default, e.g. an A4 width of 210 mm gives 840 dots.
        if (requestedScale != 0.0)
            this.scale = requestedScale;
        else
            this.scale = 4.0;

        PdfRenderer renderer = pdfRenderer;
        ScriptReader reader;
        PdfRenderer.Page page;

        if (renderer == null)
        {
            reader = new ScriptReader(500);
            reader.encrypted = encryptedInput;
            if (reader.encrypted)
            {
                reader.password = "xpto";
            }

            if (!reader.open(fileName))
            {
                logError(555, CDadosCarregados.formatMessage(0, fileName, 1, ""));
                return (false);
            }

            scriptReader = reader;

            // The header commands NI, PR and PP are read before any drawing target exists, so they
            // are only recognised in this order. Each one that matches reads the command after it.
            if (!processCommand(command, args, argCount, null, measureOnly, interactive, true))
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
                if (copies < 0)
                {
                    copies = CUtil.StringToInt(args[0]);
                }

                if (!processCommand(command, args, argCount, null, measureOnly, interactive, true))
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

                this.scale = CUtil.StringToDouble(args[0]);

                if (!processCommand(command, args, argCount, null, measureOnly, interactive, true))
                {
                    logError(559, CDadosCarregados.getMessage(4));
                    reader.close();
                    return (false);
                }
            }

            offsetX = 0.0;
            offsetY = 0.0;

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
                marginTop = CUtil.StringToDouble(args[3]);
                marginRight = CUtil.StringToDouble(args[4]);
                marginBottom = CUtil.StringToDouble(args[5]);
                originalPageHeight = pageHeight;
            }
            else
            {
                // Without PP the page is A4 with no margins.
                pageWidth = 210.0;
                pageHeight = 297.0;
                indentWidth = 0.0;
                marginTop = 0.0;
                marginRight = 0.0;
                marginBottom = 0.0;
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
            marginTop = 0.0;
            marginRight = 0.0;
            marginBottom = 0.0;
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
                if (pageHeight > 0.0 && marginTop > 0.0)
                {
                    pageHeight -= 1.0;
                    marginTop -= 1.0;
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
            scriptReader = reader;
            resetReader();
        }

        double defaultHeight = 250.0;
        contentHeight = 250.0;
        pageNumber = 1;
        // The measuring pass changed these fields, so they are reset again after it.
        lastLineHeight = 0.0;
        prevLineY = -3.0;
        currentY = 0.0;
        atPageStart = true;
        lineFlag = false;
        pageFlag = false;
        fieldFlag = false;
        pageStarted = false;
        pendingText = "";
        baseY = 0.0;
        lineCount = 0;
        lastRow = -1;
        lastColumn = -1;
        counter = 0;
        dateFormat = "YYYY-MM-DD";
        timeFormat = "HH:MM:SS";
        decimalSeparator = ".";
        groupSeparator = "";
        currentStrike = false;
        currentBold = false;
        currentUnderline = false;
        currentItalic = false;
        currentFont = "Courier New";
        currentSize = 16.0;
        // Opaque black in ARGB.
        currentColor = -16777216;
        renderedFromPdf = false;

        DrawTarget target;

        if (useDevice)
        {
            // The measuring pass uses a fixed job name instead of the caller's.
            String name = measureOnly ? "K_DETERMINE_HEIGHT_K" : jobName;

            if (this.deviceLink.startJob(name, error) != 0)
            {
                logError(727, error.value);
                if (reader != null)
                    reader.close();
                return (false);
            }

            IntHolder pageSetup = new IntHolder(0);
            IntHolder resolution = new IntHolder(0);
            IntHolder originX = new IntHolder(0);
            IntHolder originY = new IntHolder(0);

            if (this.deviceLink.getPageSetup(pageSetup, resolution, originX, originY, error) != 0)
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
                this.scale = CUtil.resolutionToScale(resolution.value);
            }

            // Margins are converted to dots and shifted by the device's printable origin, e.g. 5
            // mm at 8 dots per mm with origin 16 gives 24.
            offsetX = indentWidth * this.scale - originX.value;
            offsetY = marginTop * this.scale - originY.value;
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
                bitmap = Bitmap.createBitmap((int) ((pageWidth - indentWidth - marginRight) * this.scale),
                        (int) (((pageHeight > 0.0 ? pageHeight : defaultHeight) - marginTop - marginBottom) * this.scale),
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
            target = new DrawTarget();
            target.bitmap = bitmap;
            target.canvas = canvas;
            target.paint = paint;
        }
        else
        {
            // The PDF page spans the whole sheet in dots. Its canvas is shifted by the indent and
            // top margin so drawing starts at the content origin, as in the bitmap case.
            PdfDocument.PageInfo info = pageInfo = new PdfDocument.PageInfo.Builder((int) (pageWidth * this.scale),
                    (int) (pageHeight * this.scale), 1).create();
            this.pdfPage = this.pdfDocument.startPage(info);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(-16777216);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeJoin(Paint.Join.BEVEL);
            paint.setStrokeCap(Paint.Cap.SQUARE);
            target = new DrawTarget();
            target.bitmap = null;
            Canvas canvas = target.canvas = this.pdfPage.getCanvas();
            canvas.translate((float) (indentWidth * this.scale), (float) (marginTop * this.scale));
            target.paint = paint;
        }

        //  Render the pages of the open PDF document.

        if (pdfRenderer != null && Build.VERSION.SDK_INT >= 21)
        {
            renderedFromPdf = true;

            if (target == null)
            {
                target = new DrawTarget();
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

            double targetWidth = pageWidth * this.scale;
            double targetHeight = pageHeight * this.scale;

            for (int pageIndex = 0; pageIndex < pdfRenderer.getPageCount(); pageIndex++)
            {
                // The first page was opened while reading the page size. Every later page first
                // finishes the previous one.
                if (pageIndex > 0)
                {
                    if (useDevice)
                    {
                        if (this.deviceLink.nextPage(error) != 0)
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
                        CUtil.saveBitmap(target.bitmap, CDadosCarregados.imageFormat, false, tempFile, false);
                    }
                    catch (Exception e)
                    {
                        logError(1012, "Error saving temporary image for MISCommunicator!\r\n" + CUtil.exceptionText(e));
                        page.close();
                        pdfRenderer.close();
                        return (false);
                    }

                    if (this.deviceLink.printImage(tempFile, 0, 0, (int) targetWidth, (int) targetHeight, error) != 0)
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
                if (this.deviceLink.endJob(error) != 0)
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

        beginRender();

        // processCommand is only called here when the header ended with PP. Otherwise the loop
        // starts straight away, and it ends once the command read is EF.
        if (!command.value.equalsIgnoreCase("PP") || processCommand(command, args, argCount, target, measureOnly, interactive, false))
        {
            while (!command.value.equalsIgnoreCase("EF"))
            {
                // Both branches do the same work and differ only in the error code logged.
                if (!atPageStart)
                {
                    if (!processCommand(command, args, argCount, target, measureOnly, interactive, false))
                    {
                        logError(569, CDadosCarregados.getMessage(10));
                        reader.close();
                        return (false);
                    }
                }
                else if (!processCommand(command, args, argCount, target, measureOnly, interactive, false))
                {
                    logError(571, CDadosCarregados.getMessage(10));
                    reader.close();
                    return (false);
                }
            }

            // On a page without height the content ends at the last line plus its height.
            if (pageHeight == 0.0)
            {
                contentHeight = currentY + lastLineHeight;
            }

            if (useDevice)
            {
                if (this.deviceLink.endJob(error) != 0)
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
                if (--copies > 0)
                {
                    return renderPage(fileName, false, singleCopy, interactive, requestedScale, sendToPrinter, jobName);
                }

                return (true);
            }

            // Only measuring passes and dry runs get here. They leave the full page height for the
            // caller, e.g. content ending at 120 with a last line of 5 and margins 10 + 10 gives
            // 145.
            pageHeight = currentY + lastLineHeight + marginTop + marginBottom;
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
                        (CUtil.left(sId, 3).equals("<MM") &&
                         CUtil.right(sId, 1).equals(">"))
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
                        (CUtil.left(sId, 5).equalsIgnoreCase("<RVAR") &&
                         CUtil.right(sId, 1).equals(">"))
                        {
                            // Both <RVAR(5)> and <RVAR5> are accepted.
                            if (CUtil.left(sId, 6).equalsIgnoreCase("<RVAR(") && CUtil.right(sId, 2).equals(")>"))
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
                PrintManager pm = (PrintManager) formDialog.getSystemService("print");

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

                    String name = CUtil.normalizePath(fileName);
                    int i = name.lastIndexOf('/');
                    // Example: "dir/report.txt" gives "report Document".
                    String docName = CUtil.beforeLast(i >= 0 ? CUtil.substringFrom(name, i + 1) : name, ".") + " Document";
                    pm.print(docName, new PrintAdapter(this.formDialog, this.pdfDocument, docName), null);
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
            sValue = fwPadRJ(val, CUtil.StringToInt(len));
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
            sValue = fwPadLJ(val, CUtil.StringToInt(len));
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

                    writeString2(esc + "3" + toTwoByteString((int) (dd * this.dotsPerUnit)) + "\n");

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

        if (type != -1 && type != -2 && type != -6 && type != -22 && type != -9 && type != -1)
        {
            // Types -3 and -30 are padded on the left instead, and -4 is returned as it is.
            if (type == -3)
                return fwPadLJ(value, len);

            if (type == -4)
                return value;

            if (type == -30)
                return fwPadLJ(value, len);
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
                value = CUtil.left(value, value.length() - 1);

                int t = CDadosCarregados.printerType;
                if (t != -1 && t != -2 && t != -6 && t != -22 && t != -9 && t != -1)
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
                if (t != -1 && t != -2 && t != -6 && t != -22 && t != -9 && t != -1)
                    continue;

                sLen = value.length();
            }

            //  One blank too many -> drop the trailing one, then the leading one.

            if (sLen > len)
            {
                value = CUtil.left(value, value.length() - 1);

                int t = CDadosCarregados.printerType;
                if ((t == -1 || t == -2 || t == -6 || t == -22 || t == -9 || t == -1 ? value.length() : sLen) > len)
                {
                    value = CUtil.substringFrom(value, 1);
                }
            }
        }

        return (value);

    }//END fitText

}//END OF CLASS WRAPPER
