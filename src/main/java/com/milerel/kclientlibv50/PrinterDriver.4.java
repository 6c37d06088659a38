package com.milerel.kclientlibv50;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

// Interprets the commands of a print form and writes them to the printer as ZPL or line-based printer commands.
public class PrinterDriver {

	/**
	 * Any printerType other than ZPL200 takes the line-command branches; TSPL200 is only singled
	 * out for underline.
	 */
	private static final int ZPL200 = -4;
	private static final int TSPL200 = -3;

	PdfDocument.Page currentPage;
	CMyFormDlg dialog = null;
	PdfDocument pdfDocument = null;
	String output = "";
	boolean jobOpen;
	boolean pdfOutput;
	String basePath;
	PrinterState state;
	String baseDir;
	String deviceCode;
	String deviceName;
	String dateFormat;
	String timeFormat;
	String numberFormat;
	String decimalSeparator;
	String lineSeparator;
	String barcodeText;
	String encoding;
	int lineCount;
	StringBuilder buffer;
	StringBuilder bufferC;
	StringBuilder listBuffer;
	boolean accumulating;
	boolean captureNormal;
	boolean suppressed;
	String prefix;
	int copies;
	int pageNumber;
	double currentY;
	double baseY;
	boolean finished;
	boolean autoWidth;
	int copies2;
	String accumulatedText;
	String fontName;
	double fontSize;
	double lineHeight;
	double dotsPerUnit;
	double pageHeight;
	double pageWidth;
	double bottomMargin;
	double indentWidth;
	double offsetY;
	double headerOffset;
	double bottomPad;
	double blockWidth;
	double extraHeight;
	boolean underline;
	boolean compactMode;
	double scaleFactor;
	double columnOffset;
	boolean dryRun;
	int pageCounter;
	double breakPoint;
	double extraY;
	double extraX;
	int[] fieldIds;
	String[] fieldNames;
	String[] fieldValues;
	double[] fieldWidths;
	boolean[] boldRuns;
	boolean[] enabled;
	int bufferCapacity;
	StringHolder fieldCursor;
	StringHolder currentTag;
	PdfRenderer pdfRenderer;
	BluetoothSocket bluetoothSocket;
	OutputStream outputStream;
	SerialPort serialPort;

	// Executes one form command; returns false on error.
	boolean dispatchCommand(StringHolder command, String[] args, CommandSpec spec) {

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
				if ( spec.count != 1) {
					logError(90, CDadosCarregados.formatMessage(5,"MD",-1,""));return false;
				}else {
					// For example, an argument of 5 writes "^MD-60^MD35". Other printer types
					// ignore this command.
					if (CDadosCarregados.printerType == ZPL200) writeString2("^MD-60^MD"+CUtil.IntToString(CUtil.StringToInt(args[0]) + 30));
				}
				return true;
			}else if (command.value.equalsIgnoreCase("EP")) {
				if ( spec.count != 0) {
					logError(667, CDadosCarregados.formatMessage(5,"EP",-1,""));return false;
				}else {

					// Only when autoWidth is not set and copies is negative does this start the
					// job first; failure aborts.
					if (!autoWidth && copies < 0 && !initializeJob()) return false;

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

						writeString2("PRINT" + lineSeparator + barcodeText);
						baseY = offsetY;

						// Here the +1 is in units before scaling. For example, currentY 100,
						// lineHeight 4 and dotsPerUnit 8 give 840.
						if (pageHeight == 0.0)
							ipl = "! " + CUtil.DoubleToString((indentWidth * dotsPerUnit),12,3) + " 200 200 " + CUtil.DoubleToString((((currentY + lineHeight) + 1.0) * dotsPerUnit),12,3) + " 1" + lineSeparator + barcodeText;
						else
							ipl = "! " + CUtil.DoubleToString((indentWidth * dotsPerUnit),12,3) + " 200 200 " + CUtil.DoubleToString((pageHeight * dotsPerUnit),12,3) + " 1" + lineSeparator + barcodeText;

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
				if (spec.count != 1) {
						logError(131, CDadosCarregados.formatMessage(5,"UN",-1,""));return false;
				} else {
					underline = (CUtil.StringToInt(args[0]) != 0);
					// Only TSPL200 gets an underline command. Other types only record the flag.
					if (CDadosCarregados.printerType == TSPL200) {
						if (args[0].equals("Y")||args[0].equals("1"))
							writeString2("UNDERLINE ON" + lineSeparator + barcodeText);
						else
							writeString2("UNDERLINE OFF" + lineSeparator + barcodeText);

					}
				}
				return true;
			}
			else if (command.value.equalsIgnoreCase("FN")) {
				if ( spec.count != 1) {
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
				if ( spec.count != 1) {
					logError(133, CDadosCarregados.formatMessage(5,"FS",-1,""));return false;
				}

				fontSize = CUtil.StringToDouble(args[0]);

				if (CDadosCarregados.printerType == ZPL200) this.computeFontSize();
				else this.lineHeight = this.computeFontHeight();
				return true;
			} // end elseif FS
			else if (command.value.equalsIgnoreCase("IM")) {
				if (spec.count != 5) {
						logError(134, CDadosCarregados.formatMessage(5,"IM",-1,""));return false;
				}

				String file = CUtil.FixPath(text.value);

				// "[LOADED]" marks an image already stored in the printer
				String temp = CUtil.Left(file,8);

				if (!temp.equalsIgnoreCase("[LOADED]")) {
					if (!file.startsWith("/")) file = baseDir + "/" + file ;
					String imageType = args[4];

					// Types 2 and 3 are optional images. An empty name or a missing file prints
					// nothing and is not an error.
					if ((imageType.equals("2")||imageType.equals("3"))&&text.value.length() == 0) return true;

					if ((imageType.equals("2") || imageType.equals("3")) && !(CUtil.FileExists(file))) return true;

					Bitmap bitmap;
					try {
						if (!CUtil.FileExists(file))
							throw new Exception("Image file not found!");
						bitmap = BitmapFactory.decodeStream(new FileInputStream(file));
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
						writeString2("CG " + CUtil.DoubleToString((double) w1,12,0) + " " + CUtil.IntToString(h1) + " " +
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
					if (CDadosCarregados.printerType == ZPL200) writeString2("^FO" + scaleValue(args[0]) + "," + scaleValue(CUtil.DoubleToString(x,12,3)) + "^XG" + CUtil.Mid(file,8) + ",1,1");
					else writeString2("PCX " + scaleValue(args[0]) + " " + scaleValue(CUtil.DoubleToString(x,12,3)) + " !<" + CUtil.Mid(file,8));

				}

				// On non-ZPL printers, CG and PCX commands are ended with the line separator.
				if (CDadosCarregados.printerType != ZPL200) writeString2(lineSeparator + barcodeText);
				return true;

			} else if (command.value.equalsIgnoreCase("IB")) {

				if ( spec.count != 14) {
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

				new File(CUtil.GetDirectory(basePath,false) + "KPrinter_Temp").mkdirs();

				String tempfile =  CUtil.FixPath(CUtil.GetDirectory(basePath,false) + "KPrinter_Temp" + "\\KPrinter_TempFile_" + CUtil.IntToString(lineCount) + ".bmp");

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
					bitmap = BitmapFactory.decodeStream(new FileInputStream(tempfile));
				} catch (Exception ex) {
					logError(605, "Error opening image file for printing!\r\n" + ex.getMessage());
					return false;
				}

				double y2 = CUtil.StringToDouble(args[4]);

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
					writeString2("CG " + CUtil.DoubleToString((double)w1,12,0) + " " + CUtil.IntToString(h1) + " " + scaleValue(args[3]) + " " + scaleValue(CUtil.DoubleToString(y2,12,3)) + " ");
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

				if (CDadosCarregados.printerType != ZPL200) writeString2(lineSeparator + barcodeText);
				return true;

			} else if (command.value.equalsIgnoreCase("CX")) {

				if ( spec.count != 5) {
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
				// A thickness of 0 means 1 dot. ZPL takes the value as given, while the other
				// types convert units to dots.
				if (CUtil.StringToDouble(args[4]) == 0.0) thickness = "1";
				else if (CDadosCarregados.printerType == ZPL200) thickness = args[4];
				else {
					double t = CUtil.StringToDouble(args[4]);
					thickness = CUtil.DoubleToString(t * dotsPerUnit,12,0);
				}

				if (CDadosCarregados.printerType == ZPL200) writeString2("^FO" + scaleValue(args[0]) + "," + scaleValue(CUtil.DoubleToString((double)y1local,12,0)) + "^GB" + scaleValue(CUtil.DoubleToString((double)(x2 - x1),12,2)) + "," + scaleValue(CUtil.DoubleToString((double)(y2local - y1local),12,2)) + "," + thickness + "^FS");
				else writeString2("BOX " + scaleValue(args[0]) + " " + scaleValue(CUtil.DoubleToString((double)y1local,12,3)) + " " + scaleValue(args[2]) + " " + scaleValue(CUtil.DoubleToString((double)y2local,12,3)) + " " + thickness + lineSeparator + barcodeText);
				return true;

			} else if (command.value.equalsIgnoreCase("LN")) {

				if ( spec.count != 5) {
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
					writeString2("L " + CUtil.DoubleToString((double)newx1,12,3) + " " + CUtil.DoubleToString((double)newy1,12,3) + " " + CUtil.DoubleToString((double)newx2,12,3) + " " + CUtil.DoubleToString((double)newy2,12,3) + " " + CUtil.DoubleToString((double)thickness,12,0) + lineSeparator + barcodeText);
				return true;

			} else if (command.value.equalsIgnoreCase("CF")) {

				if (spec.count != 4) {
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

				if (CUtil.StringToDouble(args[4]) == 0.0)
					thickness = "1";
				else
					thickness = CUtil.DoubleToString((double)(CUtil.StringToDouble(args[4]) * dotsPerUnit),12,0);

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

				if (spec.count != 4) {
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

				if (spec.count != 8) {
						logError(152, CDadosCarregados.formatMessage(5,"CA",-1,""));return false;
				}

				String value = formatField(args[0], args[1], args[2], args[7]);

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

				if (spec.count != 9) {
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

				if ( spec.count != 9) {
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
				if (args[8].equals("Y")) writeString2("BT " + fontName + " " + CUtil.DoubleToString((double)fontSize,12,0) + " 1" + lineSeparator + barcodeText);
				writeString2("B " + args[2] + " " + args[5] + " " + args[6] + " " + args[7] + " " + scaleValue(args[3]) + " " + scaleValue(CUtil.DoubleToString((double)currentY,12,2)) + " " + data + lineSeparator + barcodeText);
				if (args[8].equals("Y")) writeString2("BT OFF" + lineSeparator + barcodeText);
				return true;

			} else if (command.value.equalsIgnoreCase("DN")) {

				if ( spec.count != 5) {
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

				if ( spec.count != 0) {
					logError(169, CDadosCarregados.formatMessage(5,"AP",-1,""));return false;
				}

				accumulatedText = "";
				accumulating = true;
				return true;

			} else if (command.value.equalsIgnoreCase("/AP")) {

				if ( spec.count != 4) {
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

				if (spec.count != 0 && spec.count != 1) {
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

				if (spec.count == 0) br = extraHeight;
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

						writeString2("PRINT" + lineSeparator + barcodeText);
						baseY = this.offsetY;

						temp2b = "! " + CUtil.DoubleToString((double)(this.indentWidth * this.dotsPerUnit),12,3) + " 200 200 " + CUtil.DoubleToString((double)(this.pageHeight * this.dotsPerUnit),12,3) + " 1" + lineSeparator + barcodeText;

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

				if (spec.count != 4) {
						logError(172, CDadosCarregados.formatMessage(5,"DA",-1,""));return false;
				}

				StringHolder date = new StringHolder("");
				StringHolder time = new StringHolder("");

				CUtil.GetDateTime(date, time);

				date.value = CUtil.FormatDate(date.value, dateFormat);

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

				if (spec.count != 4) {
						logError(173, CDadosCarregados.formatMessage(5,"HA",-1,""));return false;
				}

				StringHolder date = new StringHolder("");
				StringHolder time = new StringHolder("");

				CUtil.GetDateTime(date, time);

				time.value = CUtil.FormatTime(time.value, timeFormat);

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

				if (spec.count != 4) {
						logError(174, CDadosCarregados.formatMessage(5,"PN",-1,""));return false;
				}

				String page = CUtil.IntToString(pageNumber);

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

				if (spec.count != 4) {
						logError(879, CDadosCarregados.formatMessage(5,"PT",-1,""));return false;
				}

				String page = CUtil.IntToString(pageCounter);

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

				if (spec.count != 0) {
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

						writeString2("PRINT" + lineSeparator + barcodeText);
						baseY = offsetY;

						if (pageHeight == 0.0)
							ipl2 = "! " + CUtil.DoubleToString((indentWidth * dotsPerUnit),12,3) + " 200 200 " + CUtil.DoubleToString((((currentY + lineHeight) + 1.0) * dotsPerUnit),12,3) + " 1" + lineSeparator + barcodeText;
						else
							ipl2 = "! " + CUtil.DoubleToString((indentWidth * dotsPerUnit),12,3) + " 200 200 " + CUtil.DoubleToString((pageHeight * dotsPerUnit),12,3) + " 1" + lineSeparator + barcodeText;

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

			if (spec.count != 1) {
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
			CUtil.PushValue(fieldCursor,CUtil.IntToString(p));

		} else if (command.value.equalsIgnoreCase("/PD")) {

			StringHolder yy = new StringHolder("0");
			CUtil.PopValue(fieldCursor,yy);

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

			if (spec.count != 2) {
					logError(177, CDadosCarregados.formatMessage(5,"LP",-1,""));return false;
			}

			int p = growFieldArrays(CUtil.StringToInt(args[0]) - 1);
			fieldWidths[p] = CUtil.StringToDouble(args[1]);
			// hasBoldRun() is checked before this entry is marked, so nested LP sections share one
			// buffer.
			if (!(hasBoldRun())) listBuffer = new StringBuilder();
			boldRuns[p] = true;
			fieldValues[p] = "";
			CUtil.PushValue(currentTag,CUtil.IntToString(p));

		} else if (command.value.equalsIgnoreCase("/LP")) {

			StringHolder yy = new StringHolder("0");
			CUtil.PopValue(currentTag,yy);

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
				// runTaskAlt runs only for an outer LP with non-empty captured text.
				if (!(hasBoldRun())) return runTaskAlt(p);
			}

		}

		return true;

	}
}
