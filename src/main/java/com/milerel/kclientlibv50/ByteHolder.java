package com.milerel.kclientlibv50;

/**
 * A byte handed back by a call.
 */
public class ByteHolder {
    public byte value;

    public ByteHolder(byte value) {
        this.value = value;
    }
}
