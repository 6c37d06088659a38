package com.milerel.kclientlibv50;

/**
 * A string that a call may rewrite.
 */
public class StringRef {
    public String value;

    public StringRef(String value) {
        this.value = value;
    }
}
