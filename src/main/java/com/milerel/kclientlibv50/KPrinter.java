package com.milerel.kclientlibv50;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class KPrinter
{
    PdfDocument.Page page;
	CMyFormDlg dialog = null;
    PdfDocument pdfDocument = null;
    String output = "";
    boolean compactMode;
    boolean finished;
    String workDir;
    String baseDir;
    String barcodeText;
    String printerName;
    String dateFormat;
    String timeFormat;
    String printerAddress;
    String codePageName;
    String headerText;
    String footerText;
	int lineCount;
    String lastMessage;
    StringBuilder buffer;
    StringBuilder bufferC;
    StringBuilder listBuffer;
    boolean accumulating;
    boolean captureNormal;
    boolean suppressed;
    String prefix;
    int columnOffset;
    int pageNumber;
    double currentY;
    double baseY;
	boolean rendering;
    boolean autoWidth;
    int copies2;
    String accumulatedText;
    String fontName;
    double fontSize;
    double bodyHeight;
    double dotsPerUnit;
    double pageWidth;
    double bottomMargin;
    double indentWidth;
    double extraX;
    double extraHeight;
    boolean underline;
    boolean bold;
    boolean pendingFlag;
    double blockWidth;
    boolean countingPages;
    int pageCounter;
    double pageHeight;
    double lastObjectHeight;
    String[] fieldNames;
    int[] fieldOffsets;
    String[] fieldValues;
    double[] fieldWidths;
    boolean[] boldRuns;
    boolean[] enabled;
    Instruction fieldCursor;
    Instruction currentTag;
    Hashtable<String,Bitmap> bitmapCache;
    BluetoothSocket bluetoothSocket;
    OutputStream outputStream;
    
    boolean executeCommand(Instruction tag, String[] args, CommandSpec spec)
    {
        Instruction dateHolder = new Instruction("");

        if (!parseElement(tag, args, spec, dateHolder))
            return false;

        // /IF and EL are evaluated before the rendering check, so they still run while rendering
        // is off. IF, IA and IO are reached only when rendering is on and output is not
        // suppressed.
        if (tag.text.equalsIgnoreCase("/IF") || tag.text.equalsIgnoreCase("EL"))
        {
            return evaluateCondition(tag, args, spec);
        }

        // With rendering off, every other tag is accepted and ignored, including the capture tags.
        if (!rendering)
            return true;

        char ctrl = 0x1B;
        String ctrlChar = String.valueOf(ctrl);

        // Output commands from here to TP run only while not suppressed and hasBoldRun() is false.
        // The capture tags after this block (PH, PF, PD, LP) are handled whenever rendering is on.
        if (!suppressed && !hasBoldRun())
        {
        // ---- conditional commands ----
        if (tag.text.equalsIgnoreCase("IF") || tag.text.equalsIgnoreCase("IA") || tag.text.equalsIgnoreCase("IO"))
        {
            return evaluateCondition(tag, args, spec);
        }

        if (tag.text.equalsIgnoreCase("SQ") || tag.text.equalsIgnoreCase("DM") || tag.text.equalsIgnoreCase("HM") ||
            tag.text.equalsIgnoreCase("DS") || tag.text.equalsIgnoreCase("TS") || tag.text.equalsIgnoreCase("NL") ||
            tag.text.equalsIgnoreCase("MM") || tag.text.equalsIgnoreCase("SP") || tag.text.equalsIgnoreCase("CR") ||
            tag.text.equalsIgnoreCase("PI"))
        {
            return executeDataCommand(tag, args, spec, dateHolder);
        }

        // ---- EP (end of page) ----
        if (tag.text.equalsIgnoreCase("EP"))
        {
            // Every command checks its argument count against a fixed value, logs a
            // command-specific error code on mismatch and returns false.
            if (spec.count != 0) { logError(956, CDadosCarregados.formatMessage(5, "EP", -1, "")); return false; }
            // Runs runPassF before the page break only when autoWidth is off and columnOffset is
            // negative. A failure aborts the command.
            if (!autoWidth && columnOffset < 0 && !runPassF()) { return false; }
            writeString2("\n");
            // The Y position is reset so later absolute feeds are measured from the top of the new
            // page.
            currentY = 0;
            pageNumber++;
            if (!checkPassF()) { return false; }
            return true;
        }

        // ---- BD (bold) ----
        if (tag.text.equalsIgnoreCase("BD"))
        {
            if (spec.count != 1) { logError(957, CDadosCarregados.formatMessage(5, "BD", -1, "")); return false; }
            bold = (CUtil.StringToInt(args[0]) != 0);
            // The ESC style is reapplied after every change so bold, underline, font name and size
            // are sent together.
            applyEscStyle();
            return true;
        }

        // ---- UN (underline) ----
        if (tag.text.equalsIgnoreCase("UN"))
        {
            if (spec.count != 1) { logError(958, CDadosCarregados.formatMessage(5, "UN", -1, "")); return false; }
            underline = (CUtil.StringToInt(args[0]) != 0);
            applyEscStyle();
            return true;
        }

        // ---- FN (font name) ----
        if (tag.text.equalsIgnoreCase("FN"))
        {
            if (spec.count != 1) { logError(959, CDadosCarregados.formatMessage(5, "FN", -1, "")); return false; }
            fontName = args[0];
            applyEscStyle();
            return true;
        }

        // ---- FS (font size) ----
        if (tag.text.equalsIgnoreCase("FS"))
        {
            if (spec.count != 1) { logError(960, CDadosCarregados.formatMessage(5, "FS", -1, "")); return false; }
            fontSize = CUtil.StringToDouble(args[0]);
            applyEscStyle();
            return true;
        }

        // ---- IM (image print) ----
        if (tag.text.equalsIgnoreCase("IM"))
        {
            if (spec.count != 5) { logError(961, CDadosCarregados.formatMessage(5, "IM", -1, "")); return false; }

            String fileName = CUtil.normalizePath(dateHolder.text);
            String dirPath = fileName;
            if (!dirPath.startsWith("/")) { dirPath = baseDir + "/" + dirPath; }

            String mode = args[4];
            // Modes 2 and 3 treat an empty name or a missing file as nothing to print. Other modes
            // reach the open call and fail with error 810.
            if (mode.equals("2") || mode.equals("3"))
            {
                if (dateHolder.text.length() == 0) { return true; }
                if (!CUtil.fileExists(dirPath)) { return true; }
            }

            Bitmap bmp;
            try
            {
                bmp = BitmapFactory.decodeStream(new FileInputStream(dirPath));
            }
            catch (Exception ex)
            {
                logError(810, "Error opening image file for printing!\r\n" + ex.getMessage());
                return false;
            }

            double lineFeed = CUtil.StringToDouble(args[1]);

            int imgWidth = CUtil.StringToInt(args[2]);
            int imgHeight = CUtil.StringToInt(args[3]);

            lastObjectHeight = imgHeight;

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
                        writeString2(ctrlChar + "3" + toTwoByteString((int)(chunk * dotsPerUnit)) + "\n");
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
        if (tag.text.equalsIgnoreCase("IB"))
        {
            if (spec.count != 14) { logError(962, CDadosCarregados.formatMessage(5, "IB", -1, "")); return false; }
            double lineFeed;
            String cmd, tmpPath;
            String bcText = translateChars(readFieldValue(args[0], args[1], "N", "-1"));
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

            lastObjectHeight = barHeight;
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
                nextX += indentWidth;
                cmd = buildBarcodeCommand(bcText, imgWidth, (int)nextX,
                        (int)lineFeed, (int)barWidth,
                        (int)barHeight, rotation, px_per_bit,
                        (int)height,
                        bcRotation, fill, alignment);
                // A non-empty command from buildBarcodeCommand is sent as is. Otherwise the
                // barcode is rendered to a bitmap and printed as an image.
                if (cmd != "") { writeString2(cmd); return true; }
            }
            try { new File(CUtil.withTrailingSeparator(workDir, false) + "KPrinter_Temp").mkdirs(); }
            catch (Exception ex) { }
            // lineCount makes each temporary barcode file name unique within the run.
            tmpPath = CUtil.normalizePath(CUtil.withTrailingSeparator(workDir, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.intToString(lineCount) + ".bmp");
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
        if (tag.text.equalsIgnoreCase("LN"))
        {
            if (spec.count != 5) { logError(1008, CDadosCarregados.formatMessage(5, "LN", -1, "")); return false; }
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
        if (tag.text.equalsIgnoreCase("CT"))
        {
            if (spec.count != 4) { logError(964, CDadosCarregados.formatMessage(5, "CT", -1, "")); return false; }
            dateHolder.text = translateChars(dateHolder.text);
            // While accumulating, text from CT, CA, CM, DN, DA, HA, PN, PT and BR is appended to
            // accumulatedText. It is printed as one field only at /AP.
            if (accumulating) { accumulatedText = accumulatedText + dateHolder.text; return true; }
            return printField(dateHolder.text, args[0], args[1], args[2], args[3]);
        }

        // ---- CA (field value) ----
        if (tag.text.equalsIgnoreCase("CA"))
        {
            if (spec.count != 8) { logError(965, CDadosCarregados.formatMessage(5, "CA", -1, "")); return false; }
            dateHolder.text = translateChars(readFieldValue(args[0], args[1], args[2], args[7]));
            if (accumulating) { accumulatedText = accumulatedText + dateHolder.text; return true; }
            return printField(dateHolder.text, args[3], args[4], args[5], args[6]);
        }

        // ---- CM (field value wrapped over several lines) ----
        if (tag.text.equalsIgnoreCase("CM"))
        {
            if (spec.count != 9) { logError(966, CDadosCarregados.formatMessage(5, "CM", -1, "")); return false; }
            Instruction memoText = new Instruction(readFieldValue(args[0], args[1], args[2], args[7]));
            double memoHeight = CUtil.StringToDouble(args[8]);
            memoText.text = translateChars(memoText.text);
            if (accumulating) { accumulatedText = accumulatedText + memoText.text; return true; }
            // A non-negative memoHeight limits output to lines that start above currentY plus
            // memoHeight. If not even the first line fits, an empty field is still printed at the
            // given position.
            if (memoHeight >= 0)
            {
                double limitY = currentY + memoHeight;
                memoText.text = normalizeNewlines(memoText.text);
                String line = nextWrappedLine(memoText, (int)CUtil.StringToDouble(args[6]));
                String origFlag = args[5];
                if (line.equals("") || currentY + bodyHeight >= limitY) { return printField("", args[3], args[4], args[5], args[6]); }
                while (!line.equals("") && currentY + bodyHeight < limitY)
                {
                    if (!line.equals("") && !printField(line, args[3], args[4], origFlag, args[6])) { return false; }
                    line = nextWrappedLine(memoText, (int)CUtil.StringToDouble(args[6]));
                    // Lines after the first use Y flag -2 so each one is placed below the previous
                    // line.
                    origFlag = "-2";
                }
                return true;
            }
            memoText.text = normalizeNewlines(memoText.text);
            String line = nextWrappedLine(memoText, (int)CUtil.StringToDouble(args[6]));
            boolean fFirst = true;
            while (!line.equals("") || !memoText.text.equals(""))
            {
                if (fFirst) { fFirst = false; }
                else { if (args[5].equals("-1")) { args[5] = "-2"; } if (CUtil.StringToDouble(args[5]) >= 0) { baseY += computeLineSpacing(); } }
                if (!printField(line, args[3], args[4], args[5], args[6])) { return false; }
                line = nextWrappedLine(memoText, (int)CUtil.StringToDouble(args[6]));
            }
            return true;
        }

        // ---- DN (text printed only on the given copy number) ----
        if (tag.text.equalsIgnoreCase("DN"))
        {
            if (spec.count != 5) { logError(967, CDadosCarregados.formatMessage(5, "DN", -1, "")); return false; }
            // Printed only when the current copy number copies2 matches args[0].
            if (copies2 != CUtil.StringToInt(args[0])) { return true; }
            dateHolder.text = translateChars(dateHolder.text);
            if (accumulating) { accumulatedText = accumulatedText + dateHolder.text; return true; }
            return printField(dateHolder.text, args[1], args[2], args[3], args[4]);
        }

        // ---- AP (accumulate print) ----
        if (tag.text.equalsIgnoreCase("AP"))
        {
            if (spec.count != 0) { logError(971, CDadosCarregados.formatMessage(5, "AP", -1, "")); return false; }
            accumulatedText = ""; accumulating = true; return true;
        }

        // ---- /AP ----
        if (tag.text.equalsIgnoreCase("/AP"))
        {
            if (spec.count != 4) { logError(972, CDadosCarregados.formatMessage(5, "/AP", -1, "")); return false; }
            accumulating = false;
            return printField(accumulatedText, args[0], args[1], args[2], args[3]);
        }

        // ---- BR (blank rows) ----
        if (tag.text.equalsIgnoreCase("BR"))
        {
            if (spec.count != 0 && spec.count != 1) { logError(973, CDadosCarregados.formatMessage(5, "BR", -1, "")); return false; }
            int nRows = (spec.count == 1) ? (int)CUtil.StringToDouble(args[0]) : 1;
            double lf = lastObjectHeight;
            // If the previous IM or IB height equals the requested row count, this BR is skipped
            // once. For example, an image 20 high followed by BR 20 feeds nothing. The marker is
            // cleared to -1 either way, so only the first BR after an object can be absorbed.
            if (lf >= 0) { if (nRows == (int)lf) { lastObjectHeight = -1; return true; } lastObjectHeight = -1; }
            if (accumulating)
            {
                for (int i = 0; i < nRows; i++) { accumulatedText = accumulatedText + "\n"; }
                return true;
            }
            // BR without an argument emits a single newline. With one, it feeds that many units in
            // steps of at most 255 dots.
            if (spec.count == 0) { writeString2("\n"); }
            else
            {
                double toMove = nRows;
                if (toMove < 0) toMove = 0;
                if (toMove > 0)
                {
                    while (toMove > 0)
                    {
                        double chunk = Math.min(Math.floor(255 / dotsPerUnit), toMove);
                        writeString2(ctrlChar + "3" + toTwoByteString((int)(chunk * dotsPerUnit)) + "\n");
                        toMove -= chunk; currentY += chunk;
                    }
                    writeString2(ctrlChar + "2");
                }
            }
            return true;
        }

        // ---- DA (current date) ----
        if (tag.text.equalsIgnoreCase("DA"))
        {
            if (spec.count != 4) { logError(974, CDadosCarregados.formatMessage(5, "DA", -1, "")); return false; }
            Instruction dateStr = new Instruction("");
            CUtil.getDateTime(dateStr, new Instruction(""));
            dateStr.text = CUtil.formatDate(dateStr.text, dateFormat);
            if (accumulating) { accumulatedText = accumulatedText + dateStr.text; return true; }
            return printField(dateStr.text, args[0], args[1], args[2], args[3]);
        }

        // ---- HA (current time) ----
        if (tag.text.equalsIgnoreCase("HA"))
        {
            if (spec.count != 4) { logError(975, CDadosCarregados.formatMessage(5, "HA", -1, "")); return false; }
            Instruction tmpH = new Instruction(""), timeStr = new Instruction("");
            CUtil.getDateTime(tmpH, timeStr);
            timeStr.text = CUtil.formatTime(timeStr.text, timeFormat);
            if (accumulating) { accumulatedText = accumulatedText + timeStr.text; return true; }
            return printField(timeStr.text, args[0], args[1], args[2], args[3]);
        }

        // ---- PN (page number) ----
        if (tag.text.equalsIgnoreCase("PN"))
        {
            if (spec.count != 4) { logError(976, CDadosCarregados.formatMessage(5, "PN", -1, "")); return false; }
            String pnStr = CUtil.intToString(pageNumber);
            if (accumulating) { accumulatedText = accumulatedText + pnStr; return true; }
            return printField(pnStr, args[0], args[1], args[2], args[3]);
        }

        // ---- PT (page counter) ----
        if (tag.text.equalsIgnoreCase("PT"))
        {
            if (spec.count != 4) { logError(977, CDadosCarregados.formatMessage(5, "PT", -1, "")); return false; }
            String ptStr = CUtil.intToString(pageCounter);
            if (accumulating) { accumulatedText = accumulatedText + ptStr; return true; }
            return printField(ptStr, args[0], args[1], args[2], args[3]);
        }

        // ---- NC (raw output) ----
        if (tag.text.equalsIgnoreCase("NC"))
        {
            if (spec.count != 0) { logError(978, CDadosCarregados.formatMessage(5, "NC", -1, "")); return false; }
            writeString2(dateHolder.text);
            return true;
        }

        // ---- TP (new page) ----
        if (tag.text.equalsIgnoreCase("TP"))
        {
            if (spec.count != 0) { logError(980, CDadosCarregados.formatMessage(5, "TP", -1, "")); return false; }
            writeString2("\n");
            currentY = 0;
            pageNumber++;
            return checkPassF() ? true : false;
        }
        }

        // ---- PH (page header capture) ----
        if (tag.text.equalsIgnoreCase("PH"))
        {
            // While captureNormal is set, output is collected in buffer instead of being printed.
            captureNormal = true;
            buffer = new StringBuilder();
            return true;
        }

        if (tag.text.equalsIgnoreCase("/PH"))
        {
            captureNormal = false;
            prefix = buffer.toString();
            buffer = null;
            if (prefix.equals("")) { return true; }
            // drop the captured closing tag
            while (!prefix.endsWith("<")) { prefix = CUtil.left(prefix, prefix.length() - 1); }
            prefix = CUtil.left(prefix, prefix.length() - 1);
            return true;
        }

        // ---- PF ----
        if (tag.text.equalsIgnoreCase("PF"))
        {
            autoWidth = true; baseY = 0; return true;
        }

        if (tag.text.equalsIgnoreCase("/PF"))
        {
            return true;
        }

        // ---- PD (captured block) ----
        if (tag.text.equalsIgnoreCase("PD"))
        {
            if (spec.count != 1) { logError(981, CDadosCarregados.formatMessage(5, "PD", -1, "")); return false; }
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

        if (tag.text.equalsIgnoreCase("/PD"))
        {
            Instruction di = new Instruction("0");
            CUtil.popValue(fieldCursor, di);
            int detailIdx = CUtil.StringToInt(di.text);

            enabled[detailIdx] = false;
            if (!hasItalicRun())
            {
                if (bufferC == null) { fieldNames[detailIdx] = ""; }
                else { fieldNames[detailIdx] = bufferC.toString(); }
                bufferC = null;
            }

            if (fieldNames[detailIdx].equals("")) { return true; }

            while (!fieldNames[detailIdx].endsWith("<")) fieldNames[detailIdx] = CUtil.left(fieldNames[detailIdx], fieldNames[detailIdx].length() - 1);
            fieldNames[detailIdx] = CUtil.left(fieldNames[detailIdx], fieldNames[detailIdx].length() - 1);
            return true;
        }

        // ---- LP (captured list block) ----
        if (tag.text.equalsIgnoreCase("LP"))
        {
            if (spec.count != 2) { logError(177, CDadosCarregados.formatMessage(5, "LP", -1, "")); return false; }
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

        if (tag.text.equalsIgnoreCase("/LP"))
        {
            Instruction li = new Instruction("0");
            CUtil.popValue(currentTag, li);
            int listIdx = CUtil.StringToInt(li.text);

            boldRuns[listIdx] = false;
            if (!hasBoldRun())
            {
                if (listBuffer == null) { fieldValues[listIdx] = ""; }
                else { fieldValues[listIdx] = listBuffer.toString(); }
                listBuffer = null;
            }

            if (fieldValues[listIdx].equals("")) { return true; }

            while (!fieldValues[listIdx].endsWith("<") && !fieldValues[listIdx].equals("")) { fieldValues[listIdx] = CUtil.left(fieldValues[listIdx], fieldValues[listIdx].length() - 1); }
            fieldValues[listIdx] = CUtil.left(fieldValues[listIdx], fieldValues[listIdx].length() - 1);
            // An inner /LP only stores its text. Bands are printed once the outermost list closes.
            if (hasBoldRun()) { return true; }
            return printBandsPlain(listIdx);
        }

        // Unrecognised tags are accepted without output.
        return true;
    }
}
