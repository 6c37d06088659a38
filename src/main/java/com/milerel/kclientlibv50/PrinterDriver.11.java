package com.milerel.kclientlibv50;
import android.bluetooth.BluetoothSocket;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class PrinterDriver
{
  CMyFormDlg form = null;
  PrintClient printer = null;
  PdfDocument pdfDoc = null;
  String statusText = "";
  boolean rendering;
  boolean compactMode;
  String deviceCode;
  boolean jobOpen;
  BmpFileReader session;
  int slotCount;
  String[] params;
  String exrValue;
  String tipValue;
  int lineCount2;
  int[][] matrix;
  String dateFormat;
  String timeFormat;
  String decimalSeparator;
  String encoding;
  String carriageReturn;
  String barcodeText;
  String prefix;
  int lineCount;
  StringBuilder textBuilder;
  boolean suppressed;
  boolean lineStarted;
  boolean blockOpen;
  double bandHeight;
  String buffer;
  int sectionIndex;
  int copies;
  int pageNumber;
  double currentY;
  double baseY;
  boolean finished;
  boolean autoWidth;
  int copies2;
  String fontName;
  double fontSize;
  double lineHeight;
  double dotsPerUnit;
  double pageHeight;
  double declaredHeight;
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
  boolean dryRun;
  double extraY;
  double density;
  int[] slotIds;
  String[] slotNames;
  double[] slotValues;
  boolean[] boldRuns;
  boolean[] enabled;
  int charBufferSize;
  int charLimit;
  char[] charBuffer;
  StringHolder tagHolder;
  int pageOption;
  int byteCount;
  byte[] byteBuffer;
  PdfRenderer pdf;
  Socket netSocket;
  BluetoothSocket bluetoothSocket;
  OutputStream outputStream;
  InputStream inputStream;
  String deviceAddress;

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
  	if (session1.compressed = compactMode) session1.label = "xpto";
  	// Every per-label register is reset here because each copy re-enters this method with the
  	// fields left by the previous one.
  	pageNumber = 1;
	  currentY = 0.;
		finished = true;
		suppressed = false;
		lineStarted = false;
		blockOpen = false;
		autoWidth = false;
		buffer = "";
	  baseY = 0.;
		lineCount = 0;
		extraHeight = 0.;
		extraY = -3.0;
		sectionIndex = -1;
		copies = -1;
		lineCount2 = 0;
  	dateFormat = "YYYY-MM-DD";
  	timeFormat = "HH:MM";
		decimalSeparator = ".";
		encoding = "";

		byteCount = 0;  // capture label program

		// Default font for the printer language
		if (CDadosCarregados.printerModel == -4)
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
			if (spec.count != 1)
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
			if (spec.count != 1)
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
			if (spec.count != 6)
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
			if (CDadosCarregados.printerModel == -3)
			{
				// The -3 header carries no vertical offset, unlike the ^LH of -4, so positions on
				// -3 start at offsetY instead.
				baseY = offsetY;
			}
			if (CDadosCarregados.printerModel == -4)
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
		if (CDadosCarregados.printerModel == -4)
			writeString2("^XZ");
		else
			writeString2("PRINT" + carriageReturn + barcodeText);

		// Fill in the page header now that the label height is known
		replaceBytes("[PAPEL]", CDadosCarregados.printerModel == -4 ?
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
		if (autoWidth || (titheight = bandHeight) == 0.0 || copies >= 0)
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
				i = printer.flushPage(errmsg);
				if (i != 0)
				{
					logError(728, errmsg.value);
					return false;
				}
			}
			else
			{
				rendered = renderPageToImage(ctx, manualLf, FD, true);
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
		    ctx.canvas.setFakeBoldText(bold);
		    ctx.canvas.setUnderlineText(underline);
		    ctx.canvas.setStrikeThruText(strike);
		    Typeface face = CUtil.GetTypeface(fontName, 0, deviceAddress);
		    ctx.canvas.setTypeface(face);
		    ctx.canvas.setTextSize((float) (fontSize));
			}
		}

		if (color != oldColor)
		{
			color = oldColor;
			if (mode)
			{
		    // Each channel is padded to width 3, so channels 0 to 255 always give a nine-character
		    // string.
		    String color1 = CUtil.PadNumber(Color.red(color), 3) +
				CUtil.PadNumber(Color.green(color), 3) +
				CUtil.PadNumber(Color.blue(color), 3);
				i = printer.setColor(color1, errmsg);
				if (i != 0)
				{
					logError(100+689, errmsg.value);
					return false;
				}
			}
			else
			{
				ctx.canvas.setColor(oldColor);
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
		if (autoWidth || (titheight = bandHeight) == 0.0 || copies >= 0)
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
			if (!checkPassH())
				return false;
		}

		if (CDadosCarregados.printerModel == -4)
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

		if (!computeFontHeightCheck())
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
			if (CDadosCarregados.printerModel == -3)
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
			if (CDadosCarregados.printerModel == -4)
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
		ByteHolder2 ch;

		// Peek at the first few bytes
		readBuf = new BmpFileReader(10);
		ch = new ByteHolder2((byte) 0);

		// Read the first characters
  	if (!readBuf.openFile(fileName)) return false;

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
		if (netSocket == null && bluetoothSocket == null)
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
		if (netSocket != null)
		{
			try
			{
				netSocket.shutdownInput();
			}
			catch (Exception e)
			{
			}
			try
			{
				netSocket.shutdownOutput();
			}
			catch (Exception e)
			{
			}
			try
			{
				netSocket.close();
			}
			catch (Exception e)
			{
			}
			netSocket = null;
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

	String executeQuery(Page page, int queryNo, String sql)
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
		if (!conn.connect(deviceAddress, CUtil.IntToString(queryNo), "", true))
	  {
		  return CDadosCarregados.getMessage(18);
		}

		if (!conn.Execute(sql))
		{
			return conn.errorMessage;
		}

		page.open = !conn.atEnd;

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
    CharHolder s = new CharHolder('\0');   // current char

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

    s3.count = 0;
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
      s2a[s3.count] = String.valueOf(charBuffer,0,charBufferSize);
      // An empty unquoted piece, such as from two spaces in a row, is not counted, while "" is
      // counted as an empty parameter.
      if (quoted || !s2a[s3.count].equals(""))
 			{ // empty parameters count only when quoted
        s3.count = s3.count + 1;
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
      int count = s3.count;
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
        s3.count = 5;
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

}
