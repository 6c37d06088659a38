package com.norrelix.nurapi;

/**
 * The radio's region, lowest and highest frequency (kHz), channel spacing (kHz) and hop time (ms).
 */
public class FrequencySettings {
    public int first;
    public int second;
    public int third;
    public int fourth;
    public int fifth;
}
