package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * A round of a stream: the tags it found, and whether the stream stopped.
 */
public class StreamEvent extends Command {
    private StreamEventData result = new StreamEventData();

    StreamEvent(int id) {
        super(id);
    }

    @Override
    protected void decode(ByteBuffer in) {
        result = StreamEventData.read(in);
    }

    public StreamEventData getResult() {
        return result;
    }
}
