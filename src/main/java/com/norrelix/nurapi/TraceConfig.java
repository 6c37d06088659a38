package com.norrelix.nurapi;

/**
 * A trace's timeout, antenna mask, RSSI scaling and the EPC bits of the traced tag.
 */
public class TraceConfig {
    public int first;
    public int second;
    public int third;
    public byte[] fourth;

    public TraceConfig(int first, int second, int third, byte[] fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
