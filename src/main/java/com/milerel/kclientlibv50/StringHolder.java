package com.milerel.kclientlibv50;

/**
 * A string handed back by a call.
 */
public class StringHolder {
    public String value;

    public StringHolder(String value) {
        this.value = value;
    }
}
