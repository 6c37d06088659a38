package com.milerel.kclientlibv50;
import android.graphics.pdf.PdfDocument;

import android_serialport_api.SerialPort;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterDriver
{
  PdfDocument.Page page;
  CMyFormDlg dialog = null;
  PdfDocument pdfDocument = null;
  String output = "";
  boolean active;
  boolean compactMode;
  boolean connected;
  BmpFileReader session;
  String[] scriptArguments;
  String[] defaultRegisters;
  String exrValue;
  String tipValue;
  String serialValue;
  String numValue;
  int currentColumn;
  String dateFormat;
  String timeFormat;
  String decimalSeparator;
  String encoding;
  String carriageReturn;
  String lineFeed;
  String deviceCode;
  int lineCount;
  String barcodeText;
  int columnCount;
  StringBuilder listBuffer;
  boolean accumulating;
  boolean captureNormal;
  boolean suppressed;
  String prefix;
  int lineMarker;
  int copies;
  int pageNumber;
  double currentY;
  double baseY;
  boolean finished;
  boolean autoWidth;
  int columnNumber;
  int remainingCopies;
  String lineBuffer;
  String fontName;
  double fontSize;
  double lineHeight;
  double dotsPerUnit;
  double lineNumber;
  double pageHeight;
  double remainingHeight;
  double pageWidth;
  double columnOffset;
  double topMargin;
  double bottomMargin;
  double footerHeight;
  double headerOffset;
  double footerOffset;
  double lastLineHeight;
  boolean underline;
  boolean bold;
  boolean italic;
  boolean dryRun;
  double breakPoint;
  double bodyHeight;
  boolean boldRuns[];
  boolean enabled[];
  FieldDef[] bands;
  char[] charBuffer;
  int charCount;
  int byteCount;
  byte[] byteBuffer;
  int maxRetries;
  InputStream inputStream;
  OutputStream outputStream;
  SerialPort serialPort;
  String deviceAddress;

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
      reader.key= "xpto";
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
    lastLineHeight=0;
    breakPoint=-3;
    bodyHeight=-1;
    lineMarker=-1;
    copies=-1;
    currentColumn=0;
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
    writeString(String.valueOf('\u001b') + "@");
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
      if(spec.count!=1)
      {
        logError(940,CDadosCarregados.formatMessage(5,"NI",-1,""));
        reader.close();
        return false;
      }
      // The count from NI is taken only while remainingCopies is negative, so the recursive call
      // for later copies does not reset it. With remainingCopies at -1 and "NI 3", the file is
      // printed 3 times (3, then 2, then 1 left). If remainingCopies is already 0 or more, NI is
      // read but ignored.
      if(remainingCopies<0) remainingCopies=CUtil.StringToInt(parameters[0]);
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
      if(spec.count!=1)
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
    headerOffset = 0;
    footerOffset = 0;
    if(instruction.value.equalsIgnoreCase("PP"))
    {
      if(spec.count!=6)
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
      columnOffset=CUtil.StringToDouble(parameters[2]);
      topMargin=CUtil.StringToDouble(parameters[3]);
      bottomMargin=CUtil.StringToDouble(parameters[4]);
      footerHeight=CUtil.StringToDouble(parameters[5]);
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
    writeString("\n");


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
    remainingCopies--;
    if(remainingCopies>0)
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
        writeString("CENTER "+ CUtil.DoubleToString((CUtil.StringToDouble(xStr)+ CUtil.StringToDouble(wStr) +columnOffset) *dotsPerUnit,12,0)+carriageReturn+lineFeed);
      }
      else if(alignment.equalsIgnoreCase("R"))
      {
        writeString("RIGHT "+ CUtil.DoubleToString((CUtil.StringToDouble(xStr)+ CUtil.StringToDouble(wStr) +columnOffset) *dotsPerUnit,12,0)+carriageReturn+lineFeed);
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
        writeString("^FO"+scaleValue(xStr)+","+ CUtil.DoubleToString((y+baseY)*dotsPerUnit,12,0)+ "^FB"+scaleValue(wStr)+",1,0,"+
            alignment + "^FD" + fittedText+"^FS");
      }
      else
      {
        writeString("TEXT "+ fontName +" "+ CUtil.DoubleToString(fontSize,12,0)+" "+
            scaleValue(xStr)+" "+scaleValue(CUtil.DoubleToString(y+baseY,12,3))+" "+fittedText+carriageReturn+lineFeed);
      }

      currentY=y+baseY;
    }
    else if(y==-1)
    {
      if(CDadosCarregados.printerType == -4)
      {
        writeString("^FO"+scaleValue(xStr)+","+ CUtil.DoubleToString(currentY*dotsPerUnit,12,0) + "^FB"+scaleValue(wStr)+",1,0,"+
            alignment + "^FD" + fittedText +"^FS");
      }
      else
      {
        writeString("TEXT "+ fontName +" "+ CUtil.DoubleToString(fontSize,12,0) + " " + scaleValue(xStr) + " " +
            scaleValue(CUtil.DoubleToString(currentY, 12, 3)) + " "+fittedText+ carriageReturn + lineFeed);
      }
    }
    else
    {
      // For example, currentY=10 with a previous line height of 3.75 places this field at 13.75.
      currentY += lastLineHeight;
      if(CDadosCarregados.printerType == -4)
      {
        writeString("^FO"+scaleValue(xStr)+","+ CUtil.DoubleToString(currentY *dotsPerUnit,12,0)+ "^FB"+scaleValue(wStr)+",1,0,"+
            alignment +"^FD"+ fittedText +"^FS");
      }
      else
      {
        writeString("TEXT "+ fontName +" "+ CUtil.DoubleToString(fontSize,12,0)+" "+
            scaleValue(xStr)+" "+scaleValue(CUtil.DoubleToString(currentY,12,3))+" "+fittedText+carriageReturn+lineFeed);
      }
    }
    if(CDadosCarregados.printerType == -3)
    {
      // Left alignment is restored so the next field is not centred or right-aligned by this one.
      if(alignment.equalsIgnoreCase("C") || alignment.equalsIgnoreCase("R")) writeString("LEFT" + carriageReturn + lineFeed);
    }
    // This is stored after writing, so the next relative field advances by this field's line
    // height and not the one before it.
    lastLineHeight=lineHeight;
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
    if(CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -1) currentWidth=text.length();
    else if(CDadosCarregados.printerType == -3) currentWidth=textWidth(text);
    else if(CDadosCarregados.printerType == -4) return text;
    else if(CDadosCarregados.printerType == -30) currentWidth= estimateTextWidth(text);
    if(currentWidth>targetWidth)
    {
      while(currentWidth>targetWidth)
      {
        text= CUtil.leftString(text,text.length()-1);
        if(CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -1) currentWidth=text.length();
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
        fileName = CUtil.resolvePath(fileName);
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
      logError(983,"Error creating PDF file!\r\n"+ CUtil.exceptionMessage(ex));
      pdfDocument=null;
      return false;
    }
  }

  /**
   * This right-aligns by prepending spaces for the character-counted types. For example, "42" at
   * width 5 becomes "   42". Types -3 and -30 are only fitted, not padded.
   */
  String padToWidth(String text,double targetWidth)
  {
    double currentWidth;

    if(targetWidth < 0)
    {
      targetWidth=0;
    }
    currentWidth=0;
    if(CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -1) currentWidth=text.length();
    else if(CDadosCarregados.printerType == -3) return fitToWidth(text,targetWidth);
    else if(CDadosCarregados.printerType == -4) return text;
    else if(CDadosCarregados.printerType == -30) return fitToWidth(text,targetWidth);
    if(currentWidth>targetWidth)
    {
      while(currentWidth>targetWidth)
      {
        text=CUtil.leftString(text,text.length()-1);
        if(CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -1) currentWidth=text.length();
      }
    }
    else if(currentWidth<targetWidth)
    {
      for(;currentWidth<targetWidth;)
      {
        text=" "+text;
        if(CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -1) currentWidth=text.length();
      }
      if(!(CDadosCarregados.printerType == -1 || CDadosCarregados.printerType == -2 || CDadosCarregados.printerType == -6 || CDadosCarregados.printerType == -22 || CDadosCarregados.printerType == -9 || CDadosCarregados.printerType == -1)) text= CUtil.rightString(text,text.length()-1);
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
    lineMarker=-1;
    copies=-1;
    currentColumn=0;
    dateFormat="YYYY-MM-DD";
    timeFormat="HH:MM:SS";
    decimalSeparator=".";
    encoding="";
    columnNumber=0;
    lineBuffer="";
    parameters=new String[60];
    instruction=new StringHolder("");
    spec=new CommandSpec(0);

    lineNumber=1;
    pageHeight=0;

    reader=new BmpFileReader(500);
    reader.compactMode=compactMode;
    if(reader.compactMode) reader.key="xpto";

    if(!reader.open(fileName))
    {
      logError(199,CDadosCarregados.formatMessage(0,fileName,1,""));
      return false;
    }
    session=reader;
    if(!executeTextCommand(instruction,parameters,spec))
    {
      logError(200,CDadosCarregados.getMessage(4));
      return false;
    }
    if(instruction.value.equalsIgnoreCase("NI"))
    {
      if(spec.count!=1)
      {
        logError(201,CDadosCarregados.formatMessage(5,"NI",-1,""));
        return false;
      }
      if(remainingCopies<0) remainingCopies=CUtil.StringToInt(parameters[0]);
      if(!executeTextCommand(instruction,parameters,spec))
      {
        logError(202,CDadosCarregados.getMessage(4));
        return false;
      }
    }

    if(instruction.value.equalsIgnoreCase("PR"))
    {
      if(!executeTextCommand(instruction,parameters,spec))
      {
        logError(203,CDadosCarregados.getMessage(4));
        return false;
      }
    }

    resetRegisters();
    headerOffset = 0;
    footerOffset = 0;
    if(instruction.value.equalsIgnoreCase("PP"))
    {
      pageWidth=CUtil.StringToDouble(parameters[0]);
      pageHeight=CUtil.StringToDouble(parameters[1]);
      columnOffset=CUtil.StringToDouble(parameters[2]);
      topMargin=CUtil.StringToDouble(parameters[3]);
      bottomMargin=CUtil.StringToDouble(parameters[4]);
      footerHeight=CUtil.StringToDouble(parameters[5]);
      remainingHeight=pageHeight;

      // Each unit of top margin adds a space and the device code. A fractional margin rounds up,
      // so 2.5 adds three.
      if(topMargin>0)
      {
        for(int i=0;i<topMargin;i++)
        {
          lineBuffer=lineBuffer+" "+deviceCode;
        }
      }
      if(columnOffset>0)
      {
        // The column offset is truncated to whole spaces, so 3.9 gives 3.
        lineBuffer=lineBuffer+CUtil.repeatString(" ",(int)columnOffset);
      }

      if(!executeTextCommand(instruction,parameters,spec))
      {
        logError(204,CDadosCarregados.getMessage(4));
        return false;
      }

    }

    while(!instruction.value.equalsIgnoreCase("EF"))
    {
      if(!finished)
      {
        if(!executeTextCommand(instruction,parameters,spec))
        {
          logError(209,CDadosCarregados.getMessage(10));
          return false;
        }
      }
      else
      {
        if(!executeTextCommand(instruction,parameters,spec))
        {
          logError(211,CDadosCarregados.getMessage(10));
          return false;
        }
      }
    }

    // Fill the rest of the page with line breaks
    if(pageHeight>0)
    {
      // Line numbers start at 1. For example, pageHeight=60, topMargin=2 and lineNumber=10 append
      // 48 device codes.
      while(lineNumber<pageHeight-topMargin)
      {
        lineBuffer=lineBuffer+deviceCode;
        lineNumber++;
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
          if (!openNetwork(errorsStr)) {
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
            CUtil.sleep(3000);
            attempt++;
            continue;
          }
          errorsStr = new StringHolder("");
          if (!openSerial(errorsStr)) {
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
          String chunkText = CUtil.midString(lineBuffer, chunk * 100, 100);

          // An empty slice means everything has been sent. The pause before closing gives the
          // device time to take the last piece.
          if (chunkText.equals("")) {
            if (CDadosCarregados.connectionType != 4 && CDadosCarregados.connectionType != 5) {
              if (printerConnection == 0) {
                // A printDelay of 0 or less falls back to 250 ms.
                if (CDadosCarregados.printDelay <= 0) CUtil.sleep(250);
                else CUtil.sleep(CDadosCarregados.printDelay);

                closeSerial();
              }
            } else {
              if (CDadosCarregados.printDelay <= 0) CUtil.sleep(250);
              else CUtil.sleep(CDadosCarregados.printDelay);

              closeNetwork();
            }
            break;
          }

          if (CDadosCarregados.connectionType == 4 || CDadosCarregados.connectionType == 5) {
            if (!sendNetwork(chunkText)) {
              logError(213, CDadosCarregados.getMessage(21));
              closeNetwork();
              reader.close();
              return false;
            }
            if (CDadosCarregados.printDelay <= 0) CUtil.sleep(250);
            else CUtil.sleep(CDadosCarregados.printDelay);
          } else if (printerConnection == 0) {
            errorsStr = new StringHolder("");
            if (!writeSerial(CUtil.stringToBytes(chunkText), 0, chunkText.length(), errorsStr)) {
              logError(603, CDadosCarregados.getMessage(21) + "\r\n" + errorsStr.value);
              reader.close();
              closeSerial();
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

    remainingCopies--;
    if(remainingCopies>0)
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
      errorState.position = 0;
      errorState.code=0;
      errorState.message="";
      errorState.details="";
      tmpVars.subProjectPrefix = deviceAddress;

      ProjectVars subProjVars = new ProjectVars(null);
      StringVariableMap subProjStr = new StringVariableMap(null);
      CDadosCarregados.loadProjectVariables(deviceAddress, subProjVars, subProjStr);
      tmpVars.variaveisProject = subProjVars.variables;
      tmpVars.variaveisStringProject = subProjStr.variables;
      text = dialog.interpreter.evaluate(template,tmpVars,1,1,null,true,false,"",null,0,scriptArguments,100);
    }

    return applyPlaceholders(text);
  }

}
