package com.milerel.kclientlibv50;

import android.app.AlertDialog;
import android.content.Context;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * The client library's utility functions.
 */
public class CUtil {

    /** The first n characters of s, or all of s when it is shorter; "" when n <= 0. */
    public static String Left(String s, int n) {
        return s.substring(0, Math.max(0, Math.min(n, s.length())));
    }

    /** The last n characters of s, or all of s when it is shorter; "" when n <= 0. */
    public static String Right(String s, int n) {
        return s.substring(s.length() - Math.max(0, Math.min(n, s.length())));
    }

    /** len characters of s from the 0-based start, clamped to the string. */
    public static String mid(String s, int start, int len) {
        int begin = Math.max(0, Math.min(start, s.length()));
        return s.substring(begin, Math.max(begin, Math.min(begin + len, s.length())));
    }

    /** s without its first n characters. */
    public static String dropLeft(String s, int n) {
        return s.substring(Math.max(0, Math.min(n, s.length())));
    }

    public static char toChar(byte b) {
        return (char) (b & 0xFF);
    }

    /** Milliseconds of a monotonic clock. */
    public static long tickCount() {
        return System.nanoTime() / 1000000L;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static String intToString(int value) {
        return Integer.toString(value);
    }

    public static String LongToString(long value) {
        return Long.toString(value);
    }

    /** The leading integer of text, as far as it goes: "12ab" gives 12, "" or "x" give 0. */
    public static int StringToInt(String text) {
        return (int) StringToDouble(text);
    }

    /** The leading number of text, as far as it goes; 0 when there is none. */
    public static double StringToDouble(String text) {
        String s = text.trim();
        int end = 0;
        while (end < s.length() && (Character.isDigit(s.charAt(end)) || (end == 0 && (s.charAt(0) == '-' || s.charAt(0) == '+'))
                || (s.charAt(end) == '.' && s.indexOf('.') == end))) {
            end++;
        }
        try {
            return Double.parseDouble(s.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** True when the first len characters of text are a number: an optional sign, digits and one point. */
    public static boolean isNumeric(String text, int len) {
        String s = Left(text, len);
        return s.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
    }

    /** A colour written "RRRGGGBBB", three decimal components 0..255. */
    public static int ParseColor(String color, String prefix) {
        String digits = Right("000000000" + color.trim(), 9);
        return Color.rgb(StringToInt(digits.substring(0, 3)), StringToInt(digits.substring(3, 6)), StringToInt(digits.substring(6)));
    }

    public static int toTextColor(String color, String env) {
        return ParseColor(color, env);
    }

    /** A negative colour is no background: transparent. */
    public static int toBackgroundColor(String color, String env) {
        return StringToInt(color) < 0 ? Color.TRANSPARENT : ParseColor(color, env);
    }

    /** Runs action on handler's thread: at once when already there, else posted, waiting for it when wait is set. */
    public static void RunOnUiThread(boolean wait, Handler handler, final UiAction action) {
        if (Looper.myLooper() == handler.getLooper()) {
            action.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        handler.post(new Runnable() {
            public void run() {
                try {
                    action.run();
                } finally {
                    done.countDown();
                }
            }
        });
        if (wait) {
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Shows a message box on handler's thread. */
    public static void ShowMessage(final String title, final String message, final Context context, Handler handler) {
        RunOnUiThread(false, handler, new UiAction() {
            public void run() {
                new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    /** The text of source between the first start and the end after it; "" when either is missing. */
    public static String extractBetween(String start, String source, String end, boolean ignoreCase) {
        String text = ignoreCase ? source.toUpperCase() : source;
        int from = text.indexOf(ignoreCase ? start.toUpperCase() : start);
        if (from < 0) {
            return "";
        }
        from += start.length();
        int to = text.indexOf(ignoreCase ? end.toUpperCase() : end, from);
        return to < 0 ? "" : source.substring(from, to);
    }


    /** Font styles 1, 4, 5 and 6 are bold; 3, 4, 6 and 7 italic. */
    public static Typeface getTypeface(String name, int style, String env) {
        int flags = (style == 1 || style == 4 || style == 5 || style == 6) ? Typeface.BOLD : Typeface.NORMAL;
        if (style == 3 || style == 4 || style == 6 || style == 7) {
            flags |= Typeface.ITALIC;
        }
        return Typeface.create(name == null || name.equals("") ? null : name, flags);
    }

    /** Sets view's font; a size of 0 or less keeps the view's size. */
    public static void applyFont(Context context, TextView view, String name, int size, int style, String env) {
        view.setTypeface(getTypeface(name, style, env));
        if (size > 0) {
            view.setTextSize(size);
        }
    }

    /** The exception's class and message, for a status message. */
    public static String exceptionText(Exception e) {
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    /** The name of a symbology by the client's code; "UNKNOWN" for a code it doesn't name. */
    public static String symbologyName(int code) {
        switch (code) {
            case 1: return "EAN-13";
            case 2: return "EAN-8";
            case 3: return "UPC-A";
            case 4: return "UPC-E";
            case 13: return "CODE39";
            case 15: return "ITF";
            case 16: return "STF";
            case 19: return "CODABAR";
            case 21: return "MSI";
            case 23: return "CODE128";
            case 25: return "CODE93";
            case 33: return "PDF417";
            case 34: return "GS1-128";
            case 36: return "MICROPDF417";
            case 37: return "GS1 DATABAR";
            case 38: return "GS1 DATABAR LIMITED";
            case 39: return "GS1 DATABAR EXPANDED";
            case 40: return "DATAMATRIX";
            case 41: return "QR";
            case 42: return "MAXICODE";
            case 43: return "GS1 COMPOSITE";
            case 74: return "AZTEC";
            case 107: return "MICROQR";
            default: return "UNKNOWN";
        }
    }

    /** value rounded to decimals places, without trailing zeros; width is the widest it may be. */
    public static String DoubleToString(double value, int width, int decimals) {
        BigDecimal rounded = new BigDecimal(Double.toString(value)).setScale(Math.max(0, decimals), RoundingMode.HALF_UP);
        String text = rounded.stripTrailingZeros().toPlainString();
        return text.equals("-0") ? "0" : text;
    }

    public static double round(double value, int decimals) {
        return new BigDecimal(Double.toString(value)).setScale(Math.max(0, decimals), RoundingMode.HALF_UP).doubleValue();
    }

    public static long roundValue(double value) {
        return Math.round(value);
    }

    /** A font size in points as device pixels at scale dots per millimetre. */
    public static int scaleSize(int points, int scale) {
        return (int) Math.round(points * 25.4 / 72.0 * scale);
    }

    /** Dots per millimetre at a resolution in dots per inch. */
    public static double dpiToUnits(double dpi) {
        return dpi / 25.4;
    }

    public static int unsignedByte(byte value) {
        return value & 0xFF;
    }

    public static byte toByte(char value) {
        return (byte) value;
    }

    /** One byte a character: its low 8 bits. */
    public static byte[] stringToBytes(String text) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) text.charAt(i);
        }
        return bytes;
    }

    public static boolean IsBlackPixel(int argb) {
        return Color.alpha(argb) > 127 && (Color.red(argb) + Color.green(argb) + Color.blue(argb)) < 384;
    }

    /** value with leading zeros to width digits: zeroPad(1, 3) is "001". */
    public static String zeroPad(int value, int width) {
        return String.format(Locale.ROOT, "%0" + Math.max(1, width) + "d", value);
    }

    public static String repeatString(String text, int count) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < count; i++) {
            result.append(text);
        }
        return result.toString();
    }

    /** text padded on the left with pad to length characters. */
    public static String padString(String text, int length, String pad) {
        StringBuilder result = new StringBuilder(text);
        while (pad.length() > 0 && result.length() < length) {
            result.insert(0, pad);
        }
        return result.toString();
    }

    public static int countChar(String text, char c) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            count += text.charAt(i) == c ? 1 : 0;
        }
        return count;
    }

    /** The index-th (0-based) piece of text between separators; "" past the last. */
    public static String getToken(String text, int index, char separator) {
        String[] pieces = text.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1);
        return index >= 0 && index < pieces.length ? pieces[index] : "";
    }

    /** text before the last marker; all of text without one. */
    public static String beforeLast(String text, String marker) {
        int at = text.lastIndexOf(marker);
        return at < 0 ? text : text.substring(0, at);
    }

    /** Where pattern's first patternLength bytes stand in the first length bytes of buffer; -1 when nowhere. */
    public static int indexOfBytes(byte[] buffer, int length, byte[] pattern, int patternLength) {
        return indexOfBytes(buffer, length, pattern, patternLength, 0);
    }

    /** The same, from index from on. */
    public static int indexOfBytes(byte[] buffer, int length, byte[] pattern, int patternLength, int from) {
        for (int i = from; i + patternLength <= length; i++) {
            int j = 0;
            while (j < patternLength && buffer[i + j] == pattern[j]) {
                j++;
            }
            if (j == patternLength) {
                return i;
            }
        }
        return -1;
    }

    /** Pushes value on the stack that holder's text keeps, one value a line. */
    public static void pushValue(StringHolder holder, String value) {
        holder.value = value + "\n" + holder.value;
    }

    /** Pops the top of holder's stack into out; out keeps its value when the stack is empty. */
    public static void popValue(StringHolder holder, StringHolder out) {
        if (holder.value.isEmpty()) {
            return;
        }
        int end = holder.value.indexOf('\n');
        out.value = end < 0 ? holder.value : holder.value.substring(0, end);
        holder.value = end < 0 ? "" : holder.value.substring(end + 1);
    }

    /** The date now as "YYYYMMDD" and the time as "HHMMSS". */
    public static void getDateTime(StringHolder date, StringHolder time) {
        Date now = new Date();
        date.value = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(now);
        time.value = new SimpleDateFormat("HHmmss", Locale.ROOT).format(now);
    }

    /** A "YYYYMMDD" date written in format, whose YYYY, YY, MM and DD stand for its parts. */
    public static String formatDate(String date, String format) {
        String d = Right("00000000" + date, 8);
        return format.replace("YYYY", d.substring(0, 4)).replace("YY", d.substring(2, 4)).replace("MM", d.substring(4, 6)).replace("DD", d.substring(6));
    }

    /** A "HHMMSS" time written in format, whose HH, MM and SS stand for its parts. */
    public static String formatTime(String time, String format) {
        String t = Right("000000" + time, 6);
        return format.replace("HH", t.substring(0, 2)).replace("MM", t.substring(2, 4)).replace("SS", t.substring(4));
    }

    public static String formatErrorCode(int code) {
        return "E" + zeroPad(code, 3);
    }

    /** The printer type's name, as output file names show it. */
    public static String printerTypeName(int type) {
        return "PRINTER" + (type < 0 ? "_" + -type : Integer.toString(type));
    }

    /** The folder of path, with a trailing separator: path itself when it is a folder. */
    public static String getFolder(String path, boolean create) {
        File file = new File(fixPath(path));
        File folder = file.isDirectory() || path.endsWith("/") || path.endsWith("\\") ? file : file.getAbsoluteFile().getParentFile();
        if (create) {
            folder.mkdirs();
        }
        return folder.getPath() + File.separator;
    }

    public static String fixPath(String path) {
        return path.replace('\\', File.separatorChar).replace('/', File.separatorChar);
    }

    public static String toFullPath(String path) {
        return new File(fixPath(path)).getAbsolutePath();
    }

    public static boolean fileExists(String path) {
        return new File(fixPath(path)).isFile();
    }

    public static long fileSize(String path) {
        return new File(fixPath(path)).length();
    }

    /** The device file of serial port number port. */
    public static String serialPortPath(int port) {
        return "/dev/ttyS" + port;
    }

    /**
     * Writes bitmap to path: a BMP (format DEFAULT_LANGUAGE), JPG (PPLA), PCX (PPLC) or PNG
     * (PPLD); monochrome or oneBit make a 1-bit BMP or PCX of black and white.
     */
    public static void saveBitmap(Bitmap bitmap, int format, boolean monochrome, String path, boolean oneBit) throws IOException {
        try (OutputStream out = new FileOutputStream(fixPath(path))) {
            if (format == CDadosCarregados.PPLA) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else if (format == CDadosCarregados.PPLD) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else if (format == CDadosCarregados.PPLC) {
                out.write(pcx(bitmap));
            } else if (format == CDadosCarregados.DEFAULT_LANGUAGE) {
                out.write(bmp(bitmap, monochrome || oneBit));
            } else {
                throw new IOException(format == CDadosCarregados.PPLB ? "Android can't write GIF files" : "Unsupported image format " + format);
            }
        }
    }

    private static void le(DataOutputStream out, int value, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    /** A BMP file: 1 bit (palette black, white) or 24 bits a pixel, rows bottom up. */
    private static byte[] bmp(Bitmap bitmap, boolean oneBit) throws IOException {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int rowBytes = oneBit ? ((width + 31) / 32) * 4 : ((width * 3 + 3) / 4) * 4;
        int offset = 54 + (oneBit ? 8 : 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write('B');
        out.write('M');
        le(out, offset + rowBytes * height, 4);
        le(out, 0, 4);
        le(out, offset, 4);
        le(out, 40, 4);
        le(out, width, 4);
        le(out, height, 4);
        le(out, 1, 2);
        le(out, oneBit ? 1 : 24, 2);
        le(out, 0, 4);
        le(out, rowBytes * height, 4);
        le(out, 2835, 4);
        le(out, 2835, 4);
        le(out, oneBit ? 2 : 0, 4);
        le(out, 0, 4);
        if (oneBit) {
            le(out, 0, 4);
            le(out, 0xFFFFFF, 4);
        }
        for (int y = height - 1; y >= 0; y--) {
            byte[] row = new byte[rowBytes];
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                if (oneBit) {
                    if (!IsBlackPixel(pixel)) {
                        row[x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                } else {
                    row[x * 3] = (byte) Color.blue(pixel);
                    row[x * 3 + 1] = (byte) Color.green(pixel);
                    row[x * 3 + 2] = (byte) Color.red(pixel);
                }
            }
            out.write(row);
        }
        return bytes.toByteArray();
    }

    /** A 1-bit PCX file (bit set for white), run-length encoded. */
    private static byte[] pcx(Bitmap bitmap) throws IOException {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int rowBytes = ((width + 15) / 16) * 2;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(10);
        out.write(5);
        out.write(1);
        out.write(1);
        le(out, 0, 2);
        le(out, 0, 2);
        le(out, width - 1, 2);
        le(out, height - 1, 2);
        le(out, 203, 2);
        le(out, 203, 2);
        byte[] palette = new byte[48];
        for (int i = 3; i < 6; i++) {
            palette[i] = (byte) 0xFF;
        }
        out.write(palette);
        out.write(0);
        out.write(1);
        le(out, rowBytes, 2);
        le(out, 1, 2);
        out.write(new byte[58]);
        for (int y = 0; y < height; y++) {
            byte[] row = new byte[rowBytes];
            for (int x = 0; x < width; x++) {
                if (!IsBlackPixel(bitmap.getPixel(x, y))) {
                    row[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            for (int i = 0; i < rowBytes; ) {
                int run = 1;
                while (i + run < rowBytes && row[i + run] == row[i] && run < 63) {
                    run++;
                }
                if (run > 1 || (row[i] & 0xC0) == 0xC0) {
                    out.write(0xC0 | run);
                }
                out.write(row[i]);
                i += run;
            }
        }
        return bytes.toByteArray();
    }

    /** A socket to a Bluetooth printer, connected; null with the error in error. */
    public static BluetoothSocket connectBluetooth(BluetoothAdapter adapter, BluetoothDevice device, int mode, StringHolder error) {
        try {
            UUID serial = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            BluetoothSocket socket = mode == 1 ? device.createInsecureRfcommSocketToServiceRecord(serial)
                    : device.createRfcommSocketToServiceRecord(serial);
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
            socket.connect();
            return socket;
        } catch (IOException | RuntimeException e) {
            error.value = exceptionText(e);
            return null;
        }
    }

    /** QR code data as bytes, UTF-8. */
    public static byte[] prepareQrData(String data) {
        return data.getBytes(StandardCharsets.UTF_8);
    }

    /** EAN data of length digits: the first length digits of data, with leading zeros when it has fewer. */
    public static String formatBarcodeText(String data, int length) {
        String digits = data.replaceAll("[^0-9]", "");
        return digits.length() >= length ? Left(digits, length) : Right(repeatString("0", length) + digits, length);
    }

    /** The row's column as text; "" without a row. */
    public static String getFieldValue(FieldDef band, int column) {
        QueryCursor rows = (QueryCursor) band.data;
        if (rows == null || band.currentRow < 0 || !rows.moveTo(band.currentRow) || column < 0 || column >= rows.getColumnCount()) {
            return "";
        }
        return rows.getString(column);
    }

    /** Puts band on its first row. */
    public static void moveFirst(FieldDef band) {
        band.currentRow = band.data == null ? -1 : 0;
        band.recordNumber = band.currentRow + 1;
        band.atEnd = band.data == null || band.rowCount == 0;
    }

    /** Moves band to its next row; atEnd past the last. */
    public static void advanceBand(FieldDef band) {
        band.currentRow++;
        band.recordNumber = band.currentRow + 1;
        band.atEnd = band.data == null || band.currentRow >= band.rowCount;
    }
}
