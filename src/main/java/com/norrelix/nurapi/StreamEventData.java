package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * A round of an inventory stream: how many tags it found, and whether the stream stopped.
 */
public class StreamEventData {
    public boolean stopped;
    public int count;

    static StreamEventData read(ByteBuffer in) {
        StreamEventData data = new StreamEventData();
        data.stopped = in.get() != 0;
        data.count = in.getInt();
        return data;
    }
}
