package com.milerel.kclientlibv50;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.pdf.PdfDocument;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PrinterDriver
{
	PdfDocument.Page page;
	CMyFormDlg fd = null;
	String errorMessages = "";
	boolean fcEnabled;
	boolean encryptedFile;
	String printerId;
	boolean showErrors;
	TempFileReader tfr;
	String[] registers;
	String[] defaultregs;
	String headerText;
	String footerText;
	String bodyText;
	String lineBreak;
	StringBuilder pfBuffer;
	boolean gbLevel;
	boolean lkLevel;
	boolean pfLevel;
	double pfSeekLimit;
	String lastElement;
	String pfContent;
	int pfLinesLeft;
	int pageCount;
	boolean continuousMode;
	String outputBuffer;
	double scaleFactor;
	double currentLine;
	double pageLength;
	double pageWidth;
	double leftMargin;
	double topMargin;
	double rightMargin;
	double bottomMargin;
	double offsetX;
	double offsetY;
	double lineSpacing;
	boolean landscape;
	boolean ptEnabled;
	double charWidth;
	String[] fieldValues;
	Socket socket;
	BluetoothSocket btSocket;
	OutputStream outStream;
	InputStream inStream;
	OutputStream spoolOutStream;
	String pageText;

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
			registers[k] = defaultregs[k];
		}
	}

	boolean connectPrinter(StringHolder errorOut)
	{
		if (CDadosCarregados.printerConnectionType == 5) {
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
			BluetoothSocket bs = CUtil.createBluetoothSocket(adapter, remoteDevice, CDadosCarregados.appContext, errorOut);
			if (bs == null) {
				errorOut.value = "Error connecting to Bluetooth device!\r\n" + errorOut.value;
				return false;
			}
			btSocket = bs;
			try {
				outStream = bs.getOutputStream();
			} catch (Exception e) {
				closeConnection();
				errorOut.value = "Error retrieving outputstream!\r\n" + e.getMessage();
				return false;
			}
			try {
				inStream = btSocket.getInputStream();
			} catch (Exception e) {
				try {
					outStream.close();
				} catch (Exception ignored) {}
				closeConnection();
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
							String part2 = CUtil.Mid(host, start2, dot2 - dot1 - 1);
							if (!part2.equals("") && CUtil.isNumeric(part2, part2.length()) && CUtil.StringToInt(part2) >= 0
									&& CUtil.StringToInt(part2) <= 255) {
								ipBytes[1] = (byte) CUtil.StringToInt(part2);
								int start3 = dot2 + 1;
								int dot3 = host.indexOf(46, start3);
								if (dot3 > 0) {
									String part3 = CUtil.Mid(host, start3, dot3 - dot2 - 1);
									if (!part3.equals("") && CUtil.isNumeric(part3, part3.length()) && CUtil.StringToInt(part3) >= 0
											&& CUtil.StringToInt(part3) <= 255) {
										ipBytes[2] = (byte) CUtil.StringToInt(part3);
										String part4 = CUtil.SubstringFrom(host, dot3 + 1);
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
				closeConnection();
				errorOut.value = "Error configuring the socket!\r\n" + e.getMessage();
				return false;
			}
			try {
				outStream = socket.getOutputStream();
			} catch (IOException e) {
				closeConnection();
				errorOut.value = "Error retrieving outputstream!\r\n" + e.getMessage();
				return false;
			}
			try {
				inStream = socket.getInputStream();
			} catch (IOException e) {
				try {
					outStream.close();
				} catch (IOException ignored) {}
				closeConnection();
				errorOut.value = "Error retrieving inputstream!\r\n" + e.getMessage();
				return false;
			}
		}
		return true;
	}

	boolean openTempFile(String fileName)
	{
		TempFileReader reader = new TempFileReader(500);
		if (reader.encrypted = encryptedFile) {
			reader.password = "xpto";
		}
		if (!reader.open(fileName)) {
			addError(697, CDadosCarregados.formatMessage(0, fileName, 1, ""));
			return false;
		}
		tfr = reader;
		gbLevel = false;
		lkLevel = false;
		pfLevel = false;
		pfSeekLimit = 0.0;
		lastElement = "";
		pfContent = "";
		String[] params = new String[60];
		StringHolder element = new StringHolder("");
		StringHolder extra = new StringHolder("");
		IntHolder paramCount = new IntHolder(0);
		while (parseElement(element, params, paramCount, extra) && !element.value.equalsIgnoreCase("EF")) {
			if (element.value.equalsIgnoreCase("FC")) {
				if (paramCount.value != 1) {
					addError(787, CDadosCarregados.formatMessage(5, "FC", -1, ""));
					reader.close();
					return false;
				}
				if (CUtil.StringToInt(params[0]) != 0) {
					fcEnabled = true;
				}
			}
			if (element.value.equalsIgnoreCase("PT")) {
				ptEnabled = true;
			}
			if (element.value.equalsIgnoreCase("PF")) {
				if (paramCount.value != 1) {
					addError(698, CDadosCarregados.formatMessage(5, "PF", -1, ""));
					reader.close();
					return false;
				}
				pfLevel = true;
				pfBuffer = new StringBuilder();
				pfSeekLimit = CUtil.StringToDouble(params[0]);
			}
			if (element.value.equalsIgnoreCase("/PF")) {
				if (paramCount.value != 0) {
					addError(699, CDadosCarregados.formatMessage(5, "/PF", -1, ""));
					reader.close();
					return false;
				}
				pfLevel = false;
				String content = pfContent = pfBuffer.toString();
				pfBuffer = null;
				if (content.equals("")) {
					reader.close();
					return true;
				}
				// Drop the trailing text up to and including the last '<'
				while (!pfContent.endsWith("<")) {
					String text = pfContent;
					pfContent = CUtil.Left(text, text.length() - 1);
				}
				String text = pfContent;
				pfContent = CUtil.Left(text, text.length() - 1);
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
		return CUtil.DoubleToString(CUtil.StringToDouble(value) * scaleFactor, 12, 3);
	}

	// Maps shorthand tags to the tags they stand for
	void translateAliases(StringHolder element, String[] params, IntHolder paramCount, StringHolder extra)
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
		if (pageLength > 0.0) {
			double seekLimit;
			int limit;
			boolean fromPf;
			if (!continuousMode && (seekLimit = pfSeekLimit) != 0.0 && pfLinesLeft < 0) {
				limit = (int) seekLimit;
				fromPf = true;
			} else {
				limit = (int) (pageLength - topMargin - bottomMargin);
				fromPf = false;
			}
			double line = this.currentLine;
			if (1 + line > limit) {
				if (fromPf) {
					this.currentLine = line + 1.0;
					outputBuffer = outputBuffer + lineBreak;
					if (leftMargin > 0.0) {
						outputBuffer = outputBuffer + CUtil.Replicate(" ", (int) leftMargin);
					}
				}
				if (!continuousMode && pfLinesLeft < 0 && !flushPage()) {
					return false;
				}
				this.currentLine = 1.0;
				pageCount++;
				outputBuffer = outputBuffer + lineBreak;
				for (int k = 0; k < (int) topMargin; k++) {
					outputBuffer = outputBuffer + " " + lineBreak;
				}
				if (leftMargin > 0.0) {
					outputBuffer = outputBuffer + CUtil.Replicate(" ", (int) leftMargin);
				}
				if (!startPage()) {
					return false;
				}
			}
		}
		this.currentLine += 1.0;
		outputBuffer = outputBuffer + lineBreak;
		if (leftMargin > 0.0) {
			outputBuffer = outputBuffer + CUtil.Replicate(" ", (int) leftMargin);
		}
		return true;
	}

	void addError(int code, String message)
	{
		if (errorMessages.equals("")) {
			String text = errorMessages = CUtil.formatErrorCode(code) + ":" + message;
			if (showErrors) {
				CUtil.showMessage(text, fd);
			}
		} else {
			errorMessages = errorMessages + "\r\n" + CUtil.formatErrorCode(code) + ":" + message;
		}
	}

	String normalizeLineBreaks(String text)
	{
		return text.replace("\r\n", "\r").replace('\n', '\r');
	}

	// Evaluates a left-to-right arithmetic expression of field numbers, registers and literals
	String evaluateExpression(DataRecord record, String expression)
	{
		double result = 0.0;
		double accumulator = 0.0;
		String pendingOp = "";
		int opPos = 0;
		boolean firstOperand = true;
		while (opPos != -1) {
			if (opPos == 0) {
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
				operand = CUtil.Mid(expression, start, opPos - start);
			} else {
				operand = CUtil.Mid(expression, start, expression.length());
			}
			double value = 1.0;
			if (firstOperand) {
				if (CUtil.Left(operand, 4).equalsIgnoreCase("[RC]")) {
					accumulator = record.recordNumber;
				} else if (operand.startsWith("[")) {
					String trimmed = CUtil.Left(operand, operand.length() - 1);
					String inner = CUtil.Right(trimmed, trimmed.length() - 1);
					if (CUtil.Left(inner, 2).equalsIgnoreCase("MM")) {
						int index = CUtil.StringToInt(CUtil.SubstringFrom(inner, 2));
						if (index >= 0 && index < 100) {
							value = CUtil.StringToDouble(registers[index]);
						}
						accumulator = value;
					} else if (CUtil.Left(inner, 3).equalsIgnoreCase("<MM")) {
						int index = CUtil.StringToInt(CUtil.extractBetween("<MM", inner, ">", false));
						if (index >= 0 && index < 100) {
							value = CUtil.StringToDouble(registers[index]);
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
							value = CUtil.StringToDouble(registers[index]);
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
						fieldValue = registers[CUtil.StringToInt(operand)];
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
				value = record.recordNumber;
			} else if (operand.startsWith("[")) {
				String trimmed = CUtil.Left(operand, operand.length() - 1);
				String inner = CUtil.Right(trimmed, trimmed.length() - 1);
				if (CUtil.Left(inner, 2).equalsIgnoreCase("MM")) {
					int index = CUtil.StringToInt(CUtil.SubstringFrom(inner, 2));
					if (index >= 0 && index < 100) {
						value = CUtil.StringToDouble(registers[index]);
					}
				} else if (CUtil.Left(inner, 3).equalsIgnoreCase("<MM")) {
					int index = CUtil.StringToInt(CUtil.extractBetween("<MM", inner, ">", false));
					if (index >= 0 && index < 100) {
						value = CUtil.StringToDouble(registers[index]);
					}
				} else if (CUtil.Left(inner, 5).equalsIgnoreCase("<RVAR")) {
					int index;
					if (CUtil.Left(inner, 6).equalsIgnoreCase("<RVAR(")) {
						index = CUtil.StringToInt(CUtil.extractBetween("<RVAR(", inner, ")>", false));
					} else {
						index = CUtil.StringToInt(CUtil.extractBetween("<RVAR", inner, ">", false));
					}
					if (index >= 0 && index < 100) {
						value = CUtil.StringToDouble(registers[index]);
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
					fieldValue = registers[CUtil.StringToInt(operand)];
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
}
