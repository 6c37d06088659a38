package com.norrelix.nurapi;

public class ReaderStatusInfo {
    /** 0 idle; 1 while a stream, trace or alarm runs. */
    public int state;
    /** Degrees Celsius. */
    public int temperature;
}
