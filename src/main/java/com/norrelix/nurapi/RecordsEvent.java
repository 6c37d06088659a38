package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * An extended inventory stream's round: the tags it found, and whether the stream stopped.
 */
public class RecordsEvent extends Command {
    static final int ID = 136;
    private StreamEventData result = new StreamEventData();

    public RecordsEvent() {
        super(ID);
    }

    @Override
    protected void decode(ByteBuffer in) {
        result = StreamEventData.read(in);
    }

    public StreamEventData getResult() {
        return result;
    }
}
