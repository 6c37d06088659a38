package com.milerel.kclientlibv50;

import android.bluetooth.BluetoothSocket;
import android.graphics.pdf.PdfDocument;
import java.io.OutputStream;
import java.net.Socket;

public class PrinterDriver {
	int[] fieldIds= null; // 0 while a task runs at that index, -1 when it is free
	int[][] matrix= null;
	DeviceHandle printer= null;
	String basePath, deviceCode, tipValue, serialValue;
	String baseFileName;
	double pageWidth=0, offsetY=0, blockWidth=0;
	int maxRetries=0, byteCount=0, lineCount=0, lineCount2=0, pageCounter=0;
	boolean dryRun= false, finished=false;
	String barcodeText;
	String dateFormat, timeFormat, decimalSeparator, encoding;
	String[] lineBuffer2= null, defaultRegisters= null;
	Page[] bands= null;
	PdfDocument pdfDocument= null;
	BluetoothSocket bluetoothSocket= null;
	OutputStream outputStream= null;
	Socket socket= null;
	BluetoothSocket bluetoothSocket2= null;

	String deviceAddress;

	boolean executeCommand(Instruction command, String params[], CommandParams paramCount, Instruction argument) {
		Instruction sqlField;


		if (command.text.equalsIgnoreCase("SQ")) {
			sqlField= new Instruction("");
			int fieldBandIndex;

			if ((paramCount.value != 1) && (paramCount.value != 2)) {
				logError(43, CDadosCarregados.formatMessage(5, "SQ", -1, ""));
				return false;
			}

			fieldBandIndex= CUtil.StringToInt(params[0])-1;
			fieldBandIndex= growFieldArrays(fieldBandIndex);
			sqlField.text= argument.text;
			int parameterOffset= 0;
			if (paramCount.value==2)
				parameterOffset= CUtil.StringToInt(params[1]);
			if (! expandTags(sqlField)) {
				logError(44, CDadosCarregados.getMessage(7));
				return false;
			}

			String error= executeQuery(bands[fieldBandIndex], parameterOffset, sqlField.text);
			if (! error.equals("")) {
				logError(46, CDadosCarregados.getMessage(8)+"\r\n"+sqlField.text+"\r\n"+error);
				return false;
			}

			CUtil.moveFirst(bands[fieldBandIndex]);
			return true;
		}
		if (command.text.equalsIgnoreCase("DM")) {
			if (paramCount.value != 1) {
				logError(35, CDadosCarregados.formatMessage(5, "DM", -1, ""));
				return false;
			}
			dateFormat= params[0];
			return true;
		}
		if (command.text.equalsIgnoreCase("HM")) {
			if (paramCount.value != 1) {
				logError(36, CDadosCarregados.formatMessage(5, "HM", -1, ""));
				return false;
			}
			timeFormat= params[0];
			return true;
		}
		if (command.text.equalsIgnoreCase("DS")) {
			if (paramCount.value != 1) {
				logError(37, CDadosCarregados.formatMessage(5, "DS", -1, ""));
				return false;
			}
			decimalSeparator= params[0];
			return true;
		}
		if (command.text.equalsIgnoreCase("TS")) {
			if (paramCount.value != 1) {
				logError(37, CDadosCarregados.formatMessage(5, "TS", -1, ""));
				return false;
			}
			encoding= params[0];
			return true;
		}
		if (command.text.equalsIgnoreCase("NL")) {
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

        if (command.text.equalsIgnoreCase("MM")) {
            if ((paramCount.value != 3) && (paramCount.value != 5)) {
                logError(42, CDadosCarregados.formatMessage(5, "MM", -1, ""));
                return false;
            }
            int targetReg= CUtil.StringToInt(params[0]);
            if ((targetReg < 0) || (targetReg >= 100))
                return true;
            lineBuffer2[targetReg]= "";
            int sourceSection= CUtil.StringToInt(params[1]);
            int sourceReg= CUtil.StringToInt(params[2]);
            if (sourceSection == 0) {
                if ((sourceReg >= 0) && (sourceReg < 100))
                    lineBuffer2[targetReg]= lineBuffer2[sourceReg];
            } else {
                int sectionIndex= growFieldArrays(sourceSection-1);
                lineBuffer2[targetReg]= CUtil.getFieldValue(bands[sectionIndex], sourceReg);
            }
            if (paramCount.value == 5)
                lineBuffer2[targetReg]= CUtil.padString(lineBuffer2[targetReg], CUtil.StringToInt(params[3]), String.valueOf((char)CUtil.StringToInt(params[4])));
            return true;
        }
        if (command.text.equalsIgnoreCase("SP")) {
            if (paramCount.value != 1) {
                logError(61, CDadosCarregados.formatMessage(5, "SP", -1, ""));
                return false;
            }
            CUtil.sleep(CUtil.StringToInt(params[0]));
            return true;
        }
        if (command.text.equalsIgnoreCase("CR")) {
            if (paramCount.value != 2) {
                logError(34, CDadosCarregados.formatMessage(5, "CR", -1, ""));
                return false;
            }
            matrix[0][lineCount2]= CUtil.StringToInt(params[0]);
            matrix[1][lineCount2]= CUtil.StringToInt(params[1]);
            lineCount2++;
            return true;
        }
        if (command.text.equalsIgnoreCase("PI")) {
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

	String type= CUtil.left(field, 1);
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
			value= buildCommand(bands[sectionIndex], field);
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
		value= CUtil.left(value, 4)+"-"+CUtil.mid(value, 4, 2);
	} else if (type.equalsIgnoreCase("Y")) {
		value= CUtil.left(value, 4);
	} else if (type.equalsIgnoreCase("A")) {
		value= CUtil.mid(value, 0, 1)
			+ CUtil.mid(value, 10, 1)
			+ CUtil.mid(value, 20, 1)
			+ CUtil.mid(value, 30, 1);
	}

	return value;

}

boolean runTask(int taskIndex, DrawContext drawContext, boolean clip, boolean skipDeleted)
{
	Instruction taskInstruction= new Instruction("");
	String[] taskParams= new String[60];
	CommandParams taskParamsParsed= new CommandParams(0);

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
		TempFileReader fp= new TempFileReader(1000);

		if (!fp.open(fileName)) {
			logError(823, "Error opening temporary image file for printing!"); return false;
		}

		ByteHolder2 ch= new ByteHolder2((byte)0);
		Instruction instr= new Instruction(""), hdrInstr1= new Instruction(""), hdrSize= new Instruction("");
		Instruction width2= new Instruction(""), height2= new Instruction("");

		if (fp.read(2, instr) != 2) { // signature
			logError(824, "Invalid BMP file format!"); fp.close(); return false;
		}
		if (!instr.text.equals("BM")) {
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
			|| ! instr.text.equals(String.valueOf((char)1)+String.valueOf((char)0))) {
			logError(832, "Invalid BMP file format!"); fp.close(); return false;
		}
		headerSize= (int)bytesToLong(hdrInstr1.text, 4);
		dataLength= headerSize-16;
		if (fp.read(dataLength, instr) != dataLength) {
			logError(833, "Invalid BMP file format!"); fp.close(); return false;
		}
		// first byte of the palette: a zero means set bits are printed as blank
		if (fp.read(1, instr) != 1) {
			logError(834, "Invalid BMP file format!"); fp.close(); return false;
		}

		inverse= false;
		if (instr.text.charAt(0) == 0)
			inverse= true;

		dataLength= (int)bytesToLong(hdrSize.text, 4)-14-headerSize-1;
		if (fp.read(dataLength, instr) != dataLength) {
			logError(835, "Invalid BMP file format!"); fp.close(); return false;
		}
		width= (int)bytesToLong(width2.text, 4);
		height= (int)bytesToLong(height2.text, 4);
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
			numRefs= 2-y/8; k= 1<<(y%8);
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
				if ((numRefs >= 0) && (((2-numRefs)*8+rowPos) <= height))
					continue;
				// band is full or the image ends here: send it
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
				rowPos+= 24; // increment the row position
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
	Instruction instr= new Instruction("");
	String[] params= new String[60];
	CommandParams cmdParams= new CommandParams(0);

	fieldIds[taskIndex]= 0;

	boolean moreCommandStuff= runSimpleCommand(instr, params, cmdParams);
	while (true) {
		if (moreCommandStuff) {
			if (!finished) moreCommandStuff= runSimpleCommand(instr, params, cmdParams);
			else moreCommandStuff= runSimpleCommand(instr, params, cmdParams);
		} else {
			break;
		}
	}

	fieldIds[taskIndex]= -1;
	return true;
}


}
