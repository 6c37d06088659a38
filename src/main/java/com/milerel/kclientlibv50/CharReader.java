package com.milerel.kclientlibv50;

/**
 * A character handed back by a reader.
 */
public class CharReader {
    public char value;

    public CharReader(char value) {
        this.value = value;
    }
}
