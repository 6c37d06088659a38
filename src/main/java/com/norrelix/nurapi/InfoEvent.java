package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * An inventory stream's round: the tags it found, and whether the stream stopped.
 */
public class InfoEvent extends Command {
    static final int ID = 130;
    private StreamEventData result = new StreamEventData();

    public InfoEvent() {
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
