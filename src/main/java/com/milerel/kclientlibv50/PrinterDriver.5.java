package com.milerel.kclientlibv50;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;

public class PrinterDriver
{
   PdfDocument.Page page;
   DeviceHandle printer = null;
   PdfDocument pdfDocument = null;
   String paperList="";
   String fileName;
   TempFileReader session; //main open temp file
   int slotCount;
   String[] defaultRegisters;
   String[] lineBuffer2;
   String exrValue;
   String tipValue;
   String serialValue;
   String numValue;
   int pageCounter;
   String baseFileName;
   String timeFormat;
   String basePath;
   String deviceCode;
   String barcodeText;
   int lineCount;
   StringBuilder buffer;
   StringBuilder boldBuffer;
   StringBuilder bufferC;
   StringBuilder listBuffer;
   boolean headerPrinted;
   boolean captureNormal;
   boolean suppressed;
   double extraHeight;
   String prefix;
   String charset;
   int prefixIndex;
   int suffixIndex;
   boolean finished;
   int columnNumber;
   String lineBuffer;
   String fontName;
   double fontSize;
   double dotsPerUnit; //dots per unit
   double pageWidth;
   double indentWidth;
   double offsetY;
   double charsPerLine;
   double scaleFactor;
   int unitCount;
   boolean bold;
   double barcodeHeight;
   int[] fieldPos;
   String[] fieldNames;
   int[] offsetVars;
   String[] fieldVars;
   double[] widthVars;
   boolean[] boldRuns;
   boolean[] enabled;
   Page[] line;
   int readOrder;
   int bufferCapacity;
   char[] charBuffer;
   int bufferCapacity2;
   int byteCount;
   byte[] byteBuffer;
   Socket socket;
   OutputStream outputStream;
   BluetoothSocket bluetoothSocket2;
   OutputStream outputStream2;
   SerialPort serialPort;

   boolean checkPassF() { //runs executeCommand until it stops, then processes every pending field slot
      boolean proceed;
      Instruction errorText = new Instruction("");
      String[] digits = new String[60];
      CommandParams v1 = new CommandParams(0);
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
         if (offsetVars[i1]>=0) {
            if (!runSimpleTask(i1)) return false;
         }
      }
      return true;
   }

   double measureTextHeight(DrawContext localDrawContext,String aLine1) { //px
      Rect v1=new Rect();
      // The fixed sample "XI1|" is measured instead of aLine, so every line gets the same height
      // whatever it holds.
      localDrawContext.canvas.getTextBounds("XI1|",0,4,v1);
      return v1.height();
   }

   boolean checkPassG() { //extends lineBuffer, runs executeCommand2 until it stops, then processes every pending field slot
      boolean proceed;
      Instruction errorText = new Instruction("");
      String[] digits = new String[60];
      CommandParams v1 = new CommandParams(0);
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
         if (offsetVars[i1]>=0) {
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
      if (eText1.length()>255) eText1=CUtil.left(eText1,255);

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
      Instruction errorText = new Instruction("");
      String[] digits = new String[60];
      CommandParams v1 = new CommandParams(0);
      prefixIndex=0;
      proceed=executeCommand3(errorText,digits,v1);
      while (proceed) {
         if (!finished) proceed= executeCommand3(errorText,digits,v1);
         else proceed= executeCommand3(errorText,digits,v1);
      }
      prefixIndex=-1;
      for (int i1=0; i1<slotCount; i1++) {
         if (offsetVars[i1]>=0) {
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
      if (CDadosCarregados.printerConnectionType==4 || CDadosCarregados.printerConnectionType==5) return closeConnections2();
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
      if (suffixIndex>=0) {
         if (suffixIndex>=charset.length()) return false;
         cr1.value=charset.charAt(suffixIndex);
         suffixIndex++;
         return true;
      }
      for (int i=0; i<slotCount; i++) {
         if (fieldPos[i]>=0) {
            if (fieldPos[i]>=fieldNames[i].length()) return false;
            cr1.value=fieldNames[i].charAt(fieldPos[i]);
            fieldPos[i]++;
            return true;
         }
      }

      for (int i=slotCount-1; i>=0; i-- ) {
         if (offsetVars[i]>=0) {
            if (offsetVars[i]>=fieldVars[i].length()) return false;
            cr1.value=fieldVars[i].charAt(offsetVars[i]);
            offsetVars[i]++;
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

   boolean openConnection(Instruction errorText) {
      if (CDadosCarregados.printerConnectionType==4 || CDadosCarregados.printerConnectionType==5) return openConnection2(errorText);
      closeConnections();
      String k1= CDadosCarregados.printerAddress;
      // An address with exactly five colons is treated as a Bluetooth MAC. The colons are counted
      // before dashes become colons, so a dashed address takes the serial path.
      if (CUtil.countChar(k1,':')==5) {
         if (bluetoothSocket2!=null) { try { bluetoothSocket2.close(); } catch (Exception ignored) { }	bluetoothSocket2=null; }
         BluetoothAdapter b1= CDadosCarregados.bluetoothAdapter;
         if (b1==null) { errorText.text= "Error retrieving Bluetooth Adapter instance!"; return false; }
         if (!b1.isEnabled()) { errorText.text="Bluetooth Adapter is disabled!"; return false; }
         k1=k1.toUpperCase().replace('-',':').toUpperCase().trim();
         if (!BluetoothAdapter.checkBluetoothAddress(k1)) { errorText.text="Invalid Bluetooth MAC address!"; return false; }
         BluetoothDevice b2 = b1.getRemoteDevice(k1);
         if (b2==null) { errorText.text="Error connecting to Bluetooth device!"; return false; }
         BluetoothSocket b3 = null;
         Instruction er1=new Instruction("");
         b3 = CUtil.connectBluetooth(b1, b2, CDadosCarregados.bluetoothConnectMode, er1);
         if (b3==null) { errorText.text="Error connecting to Bluetooth device!\r\n"+er1.text; return false; }
         // If the stream cannot be obtained, the socket is closed and not kept, so
         // bluetoothSocket2 stays null.
         outputStream2 = null; try { outputStream2=b3.getOutputStream(); } catch (Exception ex1) { errorText.text="Port not open or not available\r\n"+ex1.getMessage(); try { b3.close(); } catch (Exception ignored) { } return false; }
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
      catch (Exception ex1) { errorText.text="Error opening port!\r\n"+ex1.getMessage(); serialPort=null; }

      return false;
   }

   String nextWrappedLinePx(boolean measured,DrawContext localDrawContext,Instruction aLine,double width) { //returns next line that will fit within width
      if (aLine.text.equals("")) return "";
      int ix1 = aLine.text.indexOf(0x0d);
      // A CR ends the line only if the text before it fits. Otherwise wrapping goes on at spaces
      // and the CR stays inside the text.
      if (ix1>=0) {
         if (measureTextWidth(measured,localDrawContext,CUtil.left(aLine.text,ix1))<=width) {
            String line2=CUtil.left(aLine.text,ix1);
            aLine.text=CUtil.dropLeft(aLine.text,ix1+1);
            return line2;
         }
      }
      ix1 = aLine.text.indexOf(' ');
      if (ix1<0) { String line2 = aLine.text; aLine.text=""; return line2; }
      String line2 = CUtil.left(aLine.text,ix1);
      aLine.text=CUtil.dropLeft(aLine.text,ix1+1);
      // A first word wider than width is returned whole here and may overflow.
      if (measureTextWidth(measured,localDrawContext,line2)>width) return line2;
      while (true) {
         ix1 = aLine.text.indexOf(' '); double len2;
         if (ix1<0) len2 = measureTextWidth(measured,localDrawContext,line2+" "+aLine.text);
         else len2 = measureTextWidth(measured,localDrawContext,line2+" "+CUtil.left(aLine.text,ix1));
         if (len2>width) { return line2; }
         if (ix1<0) { line2 = line2+" "+aLine.text; aLine.text=""; break; }
         line2 = line2+" "+CUtil.left(aLine.text,ix1);
         aLine.text=CUtil.dropLeft(aLine.text,ix1+1);
      }
      return line2;
   }

   boolean writeBytes(byte[] v1,int offset,int count,Instruction errorText) {
      // Nothing to send counts as success.
      if (count <= 0) return true;
      // An open serial port is used before the Bluetooth stream.
      if (serialPort != null) {
         try {
            serialPort.getOutputStream().write(v1, offset, count);
            return true;
         } catch (Exception ex1) {
            errorText.text = "Error writing to port!\r\n" + ex1.getMessage();
            return false;
         }
      }
      if (outputStream2 == null) { errorText.text = "Port not open!"; return false; }
      try { outputStream2.write(v1,offset,count); }
      catch (Exception ex1) { errorText.text = "Error writing to port!\r\n" + ex1.getMessage(); return false; }
      return true;
   }

   String nextWrappedLine(Instruction aLine,int width) { //returns next line that fits within width units
      if (aLine.text.equals("")) return "";
      int ix1 = aLine.text.indexOf(0x0d);
      if (ix1>=0) { if (estimateTextWidth(CUtil.left(aLine.text,ix1))<=width) { String line2=CUtil.left(aLine.text,ix1); aLine.text=CUtil.dropLeft(aLine.text,ix1+1); return line2; } }
      ix1 = aLine.text.indexOf(' ');
      if (ix1<0) { String line2 = fitToWidth(aLine.text,width); aLine.text=""; return line2; }
      String line2 = CUtil.left(aLine.text,ix1); aLine.text=CUtil.dropLeft(aLine.text,ix1+1);
      // A first word wider than width is cut by fitToWidth. The rest of that word is not returned
      // on a later call, because it has already been removed from aLine.
      if (estimateTextWidth(line2)>width) { line2 = fitToWidth(line2,width);  return line2; }
      while (true) {
         ix1 = aLine.text.indexOf(' '); double len2;
         if (ix1<0) len2 = estimateTextWidth(line2+" "+aLine.text);
         else len2 = estimateTextWidth(line2+" "+CUtil.left(aLine.text,ix1));
         if (len2>width) { return line2; }
         if (ix1<0) { line2 = line2+" "+aLine.text; aLine.text=""; break; }
         line2 = line2+" "+CUtil.left(aLine.text,ix1);
         aLine.text=CUtil.dropLeft(aLine.text,ix1+1);
      }
      return line2;
   }

   void resetFieldRecords() {
      for (int i=0; i<slotCount; i++) {
         line[i]=new Page();
         line[i].data=null;
         // -1 marks the name and value slots as idle, since readNextChar and the passes test for
         // >= 0.
         offsetVars[i]=-1;
         widthVars[i]=0;
         boldRuns[i]=false;
         fieldVars[i]="";
         fieldPos[i]=-1;
         enabled[i]=false;
         fieldNames[i]="";
      }
   }

   String nextWrappedLineChars(Instruction aLine,int chars1) { //returns string with number of characters
      if (aLine.text.equals("")) return "";
      int ix1 = aLine.text.indexOf(0x0d);
      if (ix1>=0) { if (CUtil.left(aLine.text,ix1).length()<=chars1) { String line2=CUtil.left(aLine.text,ix1); aLine.text=CUtil.dropLeft(aLine.text,ix1+1); return line2; } }
      ix1 = aLine.text.indexOf(' ');
      if (ix1<0) { String line2 = CUtil.left(aLine.text,chars1); aLine.text=""; return line2; }
      String line2 = CUtil.left(aLine.text,ix1); aLine.text=CUtil.dropLeft(aLine.text,ix1+1);
      // A first word longer than chars1 is cut to chars1 chars. Example: chars1 10 on "the quick
      // brown fox" returns "the quick" and leaves "brown fox".
      if (line2.length()>chars1) { line2 =CUtil.left(line2,chars1);  return line2; }
      while (true) {
         ix1 = aLine.text.indexOf(' '); int len2;
         if (ix1<0) len2 = (line2+" "+aLine.text).length();
         else len2 = (line2+" "+CUtil.left(aLine.text,ix1)).length();
         if (len2>chars1) { return line2; }
         if (ix1<0) { line2 = line2+" "+aLine.text; aLine.text=""; break; }
         line2 = line2+" "+CUtil.left(aLine.text,ix1);
         aLine.text=CUtil.dropLeft(aLine.text,ix1+1);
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
         ix1 = CUtil.indexOfBytes(byteBuffer,byteCount,v1,v1len);
      }
   }

   String nextWrappedLineMeasured(Instruction aLine,int width) { //next line fitting width, measured with textWidth for printer type -3, else in characters
      if (aLine.text.equals("")) return "";
      int ix1 = aLine.text.indexOf(0x0d);
      // Printer type -3 measures with textWidth, and every other type counts characters.
      if (ix1>=0) { if ((CDadosCarregados.printerType==-3 ? textWidth(CUtil.left(aLine.text,ix1)) : CUtil.left(aLine.text,ix1).length())<=width) { String line2=CUtil.left(aLine.text,ix1); aLine.text=CUtil.dropLeft(aLine.text,ix1+1); return line2; } }
      ix1 = aLine.text.indexOf(' ');
      if (ix1<0) { String line2 = fitToWidth(aLine.text,width); aLine.text=""; return line2; }
      String line2 = CUtil.left(aLine.text,ix1); aLine.text=CUtil.dropLeft(aLine.text,ix1+1);
      double len2=(CDadosCarregados.printerType==-3 ? textWidth(line2) : line2.length());
      if (len2>width) { line2 = fitToWidth(line2,width); return line2; }
      while (true) {
         ix1 = aLine.text.indexOf(' ');
         if (ix1<0) len2 = (CDadosCarregados.printerType==-3 ? textWidth(line2+" "+aLine.text) : (line2+" "+aLine.text).length());
         else len2 = (CDadosCarregados.printerType==-3 ? textWidth(line2+" "+CUtil.left(aLine.text,ix1)) : (line2+" "+CUtil.left(aLine.text,ix1)).length());
         if (len2>width) { return line2; }
         if (ix1<0) { line2 = line2+" "+aLine.text; aLine.text=""; break; }
         line2 = line2+" "+CUtil.left(aLine.text,ix1);
         aLine.text=CUtil.dropLeft(aLine.text,ix1+1);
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

   double measureTextWidth(boolean measured,DrawContext localDrawContext,String aLine) {
      if (measured) {
         CommandParams v1 = new CommandParams(0);
         Instruction er1 = new Instruction("");
         // A nonzero result from the printer gives width 0, so the text is treated as fitting.
         if (printer.getTextWidth(aLine,1056,v1,er1)!=0) return 0;
         // Both paths divide by scaleFactor. 200 px with scaleFactor 2 gives 100.
         return v1.value/scaleFactor;
      }
      return localDrawContext.canvas.measureText(aLine)/scaleFactor;
   }
}
