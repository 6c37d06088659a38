package com.norrelix.nurapi;

public class ReaderInfo {
    /** The reader's model name. */
    public String name;
}
