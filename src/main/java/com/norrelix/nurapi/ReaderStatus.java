package com.norrelix.nurapi;

public class ReaderStatus {
    /** 0 idle; 1 while a stream, trace or alarm runs. */
    public int state;
}
