package com.milerel.kclientlibv50;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a job file or a BMP file byte by byte. A file whose content is hidden (compactMode set,
 * with its key in password) is refused: this reader decodes no hidden content.
 */
public class BmpFileReader {
    public boolean compactMode;
    public String password = "";
    private final int bufferSize;
    private InputStream in;
    private String path;

    public BmpFileReader(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public boolean open(String path) {
        if (compactMode) {
            return false;
        }
        try {
            in = new BufferedInputStream(new FileInputStream(CUtil.fixPath(path)), bufferSize);
            this.path = path;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private int next() {
        try {
            return in == null ? -1 : in.read();
        } catch (IOException e) {
            return -1;
        }
    }

    /** Reads up to count bytes into out, one character (0..255) a byte; returns how many it read. */
    public int read(int count, StringHolder out) {
        StringBuilder text = new StringBuilder();
        for (int b; text.length() < count && (b = next()) >= 0; ) {
            text.append((char) b);
        }
        out.value = text.toString();
        return text.length();
    }

    public boolean readByte(ByteHolder out) {
        int b = next();
        out.value = (byte) b;
        return b >= 0;
    }

    public boolean readChar(CharReader out) {
        int b = next();
        out.value = (char) b;
        return b >= 0;
    }

    /** Reads the open file from its start again. */
    public boolean rewind() {
        close();
        return path != null && open(path);
    }

    public void close() {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            // nothing is left to read
        }
        in = null;
    }
}
