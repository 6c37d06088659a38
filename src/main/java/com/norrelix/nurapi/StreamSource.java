package com.norrelix.nurapi;

/**
 * What an extended stream reports: 0 inventory rounds, 1 tag records.
 */
public class StreamSource {
    public int source;

    public StreamSource(int source) {
        this.source = source;
    }
}
