package com.milerel.kclientlibv50;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class PrinterDriver {
  PdfDocument.Page page;
  CMyFormDlg dialog = null;
  DeviceLink printer = null;
  PdfDocument pdfDocument = null;
  String output = "";
  boolean rendering;
  boolean aborted;
  String basePath;
  boolean compactMode;
  String baseDir;
  String connectionType;
  String macAddress;
  int columnCount;
  int[][] columnTable;
  String dateFormat;
  String timeFormat;
  String tcpAddress;
  String printerType;
  String printerName;
  String encoding;
  String deviceCode;
  int lineCount;
  String carriageReturn;
  int printFlags;
  StringBuilder buffer;
  StringBuilder buffer2;
  StringBuilder bufferC;
  StringBuilder listBuffer;
  boolean accumulating;
  boolean captureNormal;
  boolean suppressed;
  double density;
  String prefix;
  String cmdTerminator;
  int copies;
  int pageNumber;
  double currentY;
  double baseY;
  boolean finished;
  boolean autoWidth;
  int copies2;
  String lineBuffer;
  String accumulatedText;
  String fontName;
  double fontSize;
  double currentY2;
  double pageHeight;
  double pageWidth;
  double bottomMargin;
  double offsetY;
  double lineSpacing;
  double angle;
  double headerOffset;
  double extraHeight;
  boolean underline;
  boolean bold;
  boolean italic;
  boolean strike;
  int color;
  double scaleFactor;
  double startX;
  boolean dryRun;
  int pageCounter;
  double breakPoint;
  double extraY;
  double extraX;
  double bodyHeight;
  String[] fieldName;
  String[] fieldValue;
  double[] fieldWidth;
  boolean[] lpFlag;
  boolean[] fieldBold;
  Instruction fieldName2;
  Instruction tag;
  Hashtable<String, Bitmap> bitmapCache;
  BluetoothSocket bluetoothSocket;
  OutputStream outputStream;
  InputStream inputStream;
  String deviceAddress;

  /**
   * Runs one parsed command. Returns false after logging an error, and true when the command was
   * handled or ignored. measureOnly and dryRun suppress drawing only: the position bookkeeping
   * still runs, so a measuring pass advances exactly as a drawing pass does.
   */
  boolean runCommand(Instruction command, String[] allArgsCommand, CommandSpec commandSpec, PaintContext ctx, boolean measureOnly, boolean finalPass, boolean isCommandNI_IFK) {
    Instruction currJav2 = new Instruction("");
    Instruction errorMessage = new Instruction("");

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
          logError(670, CDadosCarregados.getErrorMessage(5, "EP", -1, ""));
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
          if (!renderPageToImage(ctx, measureOnly, finalPass, true))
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
          logError(573, CDadosCarregados.getErrorMessage(5, "BD", -1, ""));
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
          logError(574, CDadosCarregados.getErrorMessage(5, "IT", -1, ""));
          return false;
        }
        // italic is handed to printer.setFont by every font command.
        italic = CUtil.StringToInt(allArgsCommand[0]) != 0;

        if (isDesktopPrintingEnabled) {
          if (printer.setFont(fontSize, bold, italic, underline, fontName, errorMessage) != 0) {
            logError(731, errorMessage.value);
            return false;
          }
        }
        return true;
      }
      else if (command.value.equalsIgnoreCase("UN")) {
        if (commandSpec.value != 1) {
          logError(575, CDadosCarregados.getErrorMessage(5, "UN", -1, ""));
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
          logError(576, CDadosCarregados.getErrorMessage(5, "ST", -1, ""));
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
          logError(577, CDadosCarregados.getErrorMessage(5, "FN", -1, ""));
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
          logError(578, CDadosCarregados.getErrorMessage(5, "FS", -1, ""));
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
          logError(579, CDadosCarregados.getErrorMessage(5, "FC", -1, ""));
          return false;
        }
        // The argument is read as three 3-digit decimal fields for red, green and blue. Example:
        // "255000128" gives rgb(255, 0, 128). The printer receives the original string.
        color = Color.rgb(CUtil.StringToInt(CUtil.left(allArgsCommand[0], 3)),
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
          logError(580, CDadosCarregados.getErrorMessage(5, "IM", -1, ""));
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

        String image1 = CUtil.normalizePath(currJav2.value);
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
          logError(689, CDadosCarregados.getErrorMessage(5, "IB", -1, ""));
          return false;
        }

        Bitmap bitmapImage;

        String imageFileName = processText(getFieldText(allArgsCommand[0], allArgsCommand[1], "N", "-1"));
        if (imageFileName.equals(""))
          return true;

        String tempPath = CUtil.getDirectory(basePath, false) + "KPrinter_Temp";
        File file = new File(tempPath);
        file.mkdirs();

        // Each IB writes a new numbered file. lineCount is bumped per call, so files from one run
        // do not overwrite each other.
        String fileName = CUtil.normalizePath(CUtil.getDirectory(basePath, false) + "KPrinter_Temp\\KPrinter_TempFile_" + CUtil.IntToString(lineCount) + ".bmp");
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
        String error2 = generateImageFile(fileName, imageFileName, w1, (int) (w2 * scaleFactor), (int) (h2 * scaleFactor), createBlankImage, transparencyColor, filterStrength1, filterStrength2, method, filterLogo, 1, scaleFactor);
        if (!error2.equals("")) {
          logError(690, CDadosCarregados.getMessage(23) + "\r\n" + error2);
          return false;
        }

        try {
          bitmapImage = BitmapFactory.decodeStream(new FileInputStream(fileName));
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
          logError(583, CDadosCarregados.getErrorMessage(5, "CX", -1, ""));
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
          logError(584, CDadosCarregados.getErrorMessage(5, "CF", -1, ""));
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
          logError(585, CDadosCarregados.getErrorMessage(5, "LN", -1, ""));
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
        boolean compressedLine = CUtil.left(allArgsCommand[4], 1).equals("-");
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
          logError(586, CDadosCarregados.getErrorMessage(5, "CT", -1, ""));
          return false;
        }

        currJav2.value = processText(currJav2.value);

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
            currJav2.value = CUtil.left(currJav2.value, ctx.paint.breakText(currJav2.value, true, currCell.width(), null));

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
          logError(587, CDadosCarregados.getErrorMessage(5, "CA", -1, ""));
          return false;
        }

        String contents = processText(getFieldText(allArgsCommand[0], allArgsCommand[1], allArgsCommand[2], allArgsCommand[7]));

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
            contents = CUtil.left(contents, ctx.paint.breakText(contents, true, currCell.width(), null));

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
          logError(588, CDadosCarregados.getErrorMessage(5, "CM", -1, ""));
          return false;
        }
        String contents = getFieldText(allArgsCommand[0], allArgsCommand[1], allArgsCommand[2], allArgsCommand[7]);
        double overflow = CUtil.StringToDouble(allArgsCommand[8]);
        contents = processText(contents);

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
          Instruction parsedContents = new Instruction(prepareMultilineText(contents));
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
                String lineText = CUtil.left(wrapText, ctx.paint.breakText(wrapText, true, currCell.width(), null));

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
                wrapText = CUtil.left(contents, newLineAt);
                contents = CUtil.substringFrom(contents, newLineAt + 2);
              }
              else {
                // test for new line with only \r or \n
                newLineAt = contents.indexOf("\r");

                if (newLineAt >= 0 && newLineAt < numCharsToPrint) {
                  wrapText = CUtil.left(contents, newLineAt);
                  contents = CUtil.substringFrom(contents, newLineAt + 1);
                }
                else {
                  newLineAt = contents.indexOf("\n");

                  if (newLineAt >= 0 && newLineAt < numCharsToPrint) {
                    wrapText = CUtil.left(contents, newLineAt);
                    contents = CUtil.substringFrom(contents, newLineAt + 1);
                  }
                  else {
                    wrapText = CUtil.left(contents, numCharsToPrint);
                    contents = CUtil.substringFrom(contents, numCharsToPrint);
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
          logError(589, CDadosCarregados.getErrorMessage(5, "DN", -1, ""));
          return false;
        }

        // DN draws only for the copy whose number matches copies2. For any other copy it does
        // nothing, even while accumulating.
        if (copies2 != CUtil.StringToInt(allArgsCommand[0]))
          return true;

        currJav2.value = processText(currJav2.value);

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
            currJav2.value = CUtil.left(currJav2.value, numCharsToPrint);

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
          logError(590, CDadosCarregados.getErrorMessage(5, "AP", -1, ""));
          return false;
        }

        accumulatedText = "";
        accumulating = true;
        return true;
      }
      else if (command.value.equalsIgnoreCase("/AP")) {
        if (commandSpec.value != 4) {
          logError(591, CDadosCarregados.getErrorMessage(5, "/AP", -1, ""));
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
            wrapText = CUtil.left(wrapText, ctx.paint.breakText(wrapText, true, currCell.width(), null));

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
          logError(592, CDadosCarregados.getErrorMessage(5, "BR", -1, ""));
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
          logError(593, CDadosCarregados.getErrorMessage(5, "DA", -1, ""));
          return false;
        }

        Instruction sysDate = new Instruction("");
        // Date and time are read fresh on every call.
        CUtil.getDateTime(sysDate, new Instruction(""));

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
            sysDate.value = CUtil.left(sysDate.value, numCharsToPrint);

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
          logError(594, CDadosCarregados.getErrorMessage(5, "HA", -1, ""));
          return false;
        }

        Instruction sysDate = new Instruction("");
        Instruction sysTime = new Instruction("");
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
            sysTime.value = CUtil.left(sysTime.value, numCharsToPrint);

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
          logError(595, CDadosCarregados.getErrorMessage(5, "PN", -1, ""));
          return false;
        }
        // PN prints pageNumber, which EP increments; PT prints pageCounter instead.
        String contents = CUtil.IntToString(pageNumber);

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
            contents = CUtil.left(contents, ctx.paint.breakText(contents, true, currCell.width(), null));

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
          logError(880, CDadosCarregados.getErrorMessage(5, "PT", -1, ""));
          return false;
        }
        String contents = CUtil.IntToString(pageCounter);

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
            contents = CUtil.left(contents, ctx.paint.breakText(contents, true, currCell.width(), null));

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
          logError(596, CDadosCarregados.getErrorMessage(5, "TP", -1, ""));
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
          prefix = CUtil.left(prefix, prefix.length() - 1);

        prefix = CUtil.left(prefix, prefix.length() - 1);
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
        logError(724, CDadosCarregados.getErrorMessage(5, "PD", -1, ""));
        return false;
      }

      // The argument is one-based. growFieldArrays receives the zero-based slot and returns the
      // slot to use.
      int arrayPos = growFieldArrays(CUtil.StringToInt(allArgsCommand[0]) - 1);

      // A new capture buffer is started only when hasItalicRun() is false; otherwise the open one
      // keeps collecting, and nested PDs share it.
      if (!hasItalicRun())
        bufferC = new StringBuilder();

      fieldBold[arrayPos] = true;
      fieldName[arrayPos] = "";

      // The slot is pushed on fieldName2 so the matching /PD closes it; PD and /PD pair in
      // last-in, first-out order.
      CUtil.pushStack(fieldName2, CUtil.IntToString(arrayPos));
    }
    else if (command.value.equalsIgnoreCase("/PD")) {
      Instruction stackTop = new Instruction("0");
      CUtil.popStack(fieldName2, stackTop);
      int arrayPos = CUtil.StringToInt(stackTop.value);
      fieldBold[arrayPos] = false;
      // Only the outermost close takes the buffer; inner closes keep whatever the slot already
      // holds.
      if (!hasItalicRun()) {
        fieldName[arrayPos] = (bufferC == null) ? "" : bufferC.toString();
        bufferC = null;
      }

      // Strips the slot's text from the last "<" onward, as /PH does.
      if (!fieldName[arrayPos].equals("")) {
        while (!fieldName[arrayPos].endsWith("<"))
          fieldName[arrayPos] = CUtil.left(fieldName[arrayPos], fieldName[arrayPos].length() - 1);

        fieldName[arrayPos] = CUtil.left(fieldName[arrayPos], fieldName[arrayPos].length() - 1);
      }
    }
    else if (command.value.equalsIgnoreCase("LP")) {
      if (commandSpec.value != 2) {
        logError(597, CDadosCarregados.getErrorMessage(5, "LP", -1, ""));
        return false;
      }

      // Uses the same slot scheme as PD, with the tag stack and listBuffer. The second argument is
      // stored as the slot's width.
      int arrayPos = growFieldArrays(CUtil.StringToInt(allArgsCommand[0]) - 1);

      fieldWidth[arrayPos] = CUtil.StringToDouble(allArgsCommand[1]);
      if (!hasBoldRun())
        listBuffer = new StringBuilder();

      lpFlag[arrayPos] = true;
      fieldValue[arrayPos] = "";
      CUtil.pushStack(tag, CUtil.IntToString(arrayPos));
    }
    else if (command.value.equalsIgnoreCase("/LP")) {
      Instruction stackTop = new Instruction("0");
      CUtil.popStack(tag, stackTop);
      int arrayPos = CUtil.StringToInt(stackTop.value);

      lpFlag[arrayPos] = false;
      if (!hasBoldRun()) {
        fieldValue[arrayPos] = (listBuffer == null) ? "" : listBuffer.toString();
        listBuffer = null;
      }

      if (!fieldValue[arrayPos].equals("")) {
        // This loop also stops on an empty string, so text without any "<" ends up empty.
        while (!fieldValue[arrayPos].endsWith("<") && !fieldValue[arrayPos].equals(""))
          fieldValue[arrayPos] = CUtil.left(fieldValue[arrayPos], fieldValue[arrayPos].length() - 1);

        fieldValue[arrayPos] = CUtil.left(fieldValue[arrayPos], fieldValue[arrayPos].length() - 1);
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

    Instruction command = new Instruction("");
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
}
