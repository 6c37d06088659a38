package com.milerel.kclientlibv50;
import android.bluetooth.BluetoothSocket;
import android.graphics.pdf.PdfDocument;
import java.io.OutputStream;

public class PrinterDriver
{
  PdfDocument.Page
    page;

  CMyFormDlg
    dialog = null;

  String
    output = "";

  boolean
    compactMode,
    underline;

  String
    basePath;

  int
    slotCount;

  String
    encoding;

  int
    columnCount;

  String
    dateFormat,
    timeFormat,
    decimalSeparator,
    tipValue,
    deviceCode;

  int
    lineCount,
    lineCount2;

  StringBuilder
    buffer,
    bufferC,
    listBuffer;

  boolean
    accumulating,
    captureNormal,
    suppressed;

  double
    density;

  String
    prefix;

  int
    passState,
    layoutPassState,
    pageNumber;

  double
    baseY;

  boolean
    finished,
    autoWidth;

  int
    columnNumber,
    currentDnIndex;

  String
    lineBuffer,
    accumulatedText;

  double
    currentY2,
    pageHeight,
    bodyHeight,
    pageWidth,
    indentWidth,
    offsetY,
    bottomMargin,
    bottomPad,
    extraHeight;

  boolean
    bold,
    rendering;

  int
    color;

  double
    columnOffset;

  boolean
    dryRun;

  int
    pageCounter;

  double
    blockWidth;

  int[]
    fieldIds;

  String[]
    fieldNames;

  int[]
    fieldOffsets;

  String[]
    fieldValues;

  double[]
    fieldWidths;

  boolean[]
    boldRuns,
    enabled;

  StringHolder
    fieldCursor,
    currentTag;

  BluetoothSocket
    bluetoothSocket;

  OutputStream
    outputStream;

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
    layoutPassState = 0; // layout
    baseY = 0;

    // Statements run until runStatement returns false; both arms of the ternary make the same
    // call.
    for (boolean more = runStatement(tag, argv, spec); more; ) {
      more = !finished ? runStatement(tag, argv, spec) : runStatement(tag, argv, spec);
    }

    layoutPassState = -1; // not in layout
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
        return executeSpecialCommand(tag, argv, spec, value);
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
        if (spec.argCount != 0) {
          logError(668, CDadosCarregados.getMessage(5, "EP", -1, ""));
          return false;
        }
        // After PF has set autoWidth, EP no longer runs runCommands; outside the layout pass it
        // otherwise runs them before padding.
        if (!autoWidth) {
          if (layoutPassState < 0) {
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
        if (spec.argCount != 4) {
          logError(226, CDadosCarregados.getMessage(5, "CT", -1, ""));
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
        if (spec.argCount != 8) {
          logError(227, CDadosCarregados.getMessage(5, "CA", -1, ""));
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
        if (spec.argCount != 9) {
          logError(228, CDadosCarregados.getMessage(5, "CM", -1, ""));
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
          lineBuffer += textValue;
          textValue = nextWrappedLineChars(value, CUtil.StringToInt(argv[6]));
          rowCount++;
          feedRow = false;
        }
        return true;
      }
      else if (tag.value.equalsIgnoreCase("DN")) {
        if (spec.argCount != 5) {
          logError(229, CDadosCarregados.getMessage(5, "DN", -1, ""));
          return false;
        }
        // Only the DN whose index matches currentDnIndex produces output; every other index
        // succeeds without writing anything.
        if (currentDnIndex != CUtil.StringToInt(argv[0])) {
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
        if (spec.argCount != 0) {
          logError(243, CDadosCarregados.getMessage(5, "AP", -1, ""));
          return false;
        }

        // AP starts a new accumulation and discards any earlier text; commands up to /AP append to
        // accumulatedText instead of the line.
        accumulatedText = "";
        accumulating = true;
        return true;
      }
      else if (tag.value.equalsIgnoreCase("/AP")) {
        if (spec.argCount != 4) {
          logError(244, CDadosCarregados.getMessage(5, "/AP", -1, ""));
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
        if ((spec.argCount != 0) && (spec.argCount != 1)) {
          logError(245, CDadosCarregados.getMessage(5, "BR", -1, ""));
          return false;
        }
        int
          n = 1,
          i = 0;

        // The count is truncated to an int; zero or a negative count adds no lines.
        if (spec.argCount == 1) {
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
        if (spec.argCount != 4) {
          logError(246, CDadosCarregados.getMessage(5, "DA", -1, ""));
          return false;
        }

        StringHolder
          d = new StringHolder("");

        StringHolder
          t = new StringHolder("");

        String
          text;

        CUtil.getCurrentDateTime(d, t);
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
        if (spec.argCount != 4) {
          logError(247, CDadosCarregados.getMessage(5, "HA", -1, ""));
          return false;
        }
        StringHolder
          d = new StringHolder("");

        StringHolder
          t = new StringHolder("");

        String
          text;

        CUtil.getCurrentDateTime(d, t);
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
        if (spec.argCount != 4) {
          logError(248, CDadosCarregados.getMessage(5, "PN", -1, ""));
          return false;
        }
        // PN prints pageNumber, while PT prints pageCounter.
        String
          pageText = CUtil.IntToString(pageNumber);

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
        if (spec.argCount != 4) {
          logError(881, CDadosCarregados.getMessage(5, "PT", -1, ""));
          return false;
        }
        String
          pageText = CUtil.IntToString(pageCounter);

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
        if (spec.argCount != 1) {
          logError(250, CDadosCarregados.getMessage(5, "CO", -1, ""));
          return false;
        }
        columnNumber = CUtil.StringToInt(argv[0]);
        return true;
      }
      else if (tag.value.equalsIgnoreCase("TP")) {
        if ((spec.argCount != 0) && (spec.argCount != 1)) {
          logError(251, CDadosCarregados.getMessage(5, "TP", -1, ""));
          return false;
        }
        int
          linesLeft = 0;

        if (spec.argCount != 0) {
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
        // advance until the given number of lines is left on the page
        while (currentY2 != pageHeight - linesLeft) {
          advanceLine();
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
        header = CUtil.leftString(header, header.length() - 1);
        prefix = header;
      }
      header = CUtil.leftString(header, header.length() - 1);
      prefix = header;
      return true;
    }
    else if (tag.value.equalsIgnoreCase("PD")) {
      if (spec.argCount != 1) {
        logError(721, CDadosCarregados.getMessage(5, "PD", -1, ""));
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
      CUtil.pushValue(fieldCursor, CUtil.IntToString(i));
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
        header = CUtil.leftString(header, header.length() - 1);
        fieldNames[i] = header;
      }
      header = CUtil.leftString(header, header.length() - 1);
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
      if (spec.argCount != 2) {
        logError(252, CDadosCarregados.getMessage(5, "LP", -1, ""));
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
      CUtil.pushValue(currentTag, CUtil.IntToString(i));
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
        header = CUtil.leftString(header, header.length() - 1);
        fieldValues[i] = header;
      }
      header = CUtil.leftString(header, header.length() - 1);
      fieldValues[i] = header;
      // The list element is printed only when the outermost LP closes; an inner LP returns true
      // without printing.
      if (!hasBoldRun()) {
        return printListElement(i);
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
    passState = 0;

    for (boolean more = runCommand(tag, argv, spec, paintContext, deviceCompatible, faithful, false); more; ) {
      more = !finished ? runCommand(tag, argv, spec, paintContext, deviceCompatible, faithful, false) : runCommand(tag, argv, spec, paintContext, deviceCompatible, faithful, false);
    }

    passState = -1;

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
}
