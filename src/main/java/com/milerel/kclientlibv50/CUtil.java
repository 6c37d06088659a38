package com.milerel.kclientlibv50;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * The client library's utility functions.
 */
public class CUtil {

    /** The first n characters of s, or all of s when it is shorter; "" when n <= 0. */
    public static String left(String s, int n) {
        return s.substring(0, Math.max(0, Math.min(n, s.length())));
    }

    /** The last n characters of s, or all of s when it is shorter; "" when n <= 0. */
    public static String right(String s, int n) {
        return s.substring(s.length() - Math.max(0, Math.min(n, s.length())));
    }

    /** len characters of s from the 0-based start, clamped to the string. */
    public static String mid(String s, int start, int len) {
        int begin = Math.max(0, Math.min(start, s.length()));
        return s.substring(begin, Math.max(begin, Math.min(begin + len, s.length())));
    }

    /** s without its first n characters. */
    public static String removeLeft(String s, int n) {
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
        String s = left(text, len);
        return s.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
    }

    /** A colour written "RRRGGGBBB", three decimal components 0..255. */
    public static int ParseColor(String color, String prefix) {
        String digits = right("000000000" + color.trim(), 9);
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

    /** Turns the project's '\\' separators into this platform's. */
    public static String normalizePath(String path) {
        return path.replace('\\', File.separatorChar).replace('/', File.separatorChar);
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
}
