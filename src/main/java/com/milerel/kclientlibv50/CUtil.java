package com.milerel.kclientlibv50;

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
}
