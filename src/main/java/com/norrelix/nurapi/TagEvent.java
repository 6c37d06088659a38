package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * A tag came into the field; the result is its EPC.
 */
public class TagEvent extends Command {
    static final int ID = 134;
    private byte[] result = new byte[0];

    public TagEvent() {
        super(ID);
    }

    @Override
    protected void decode(ByteBuffer in) {
        result = getBytes(in);
    }

    public byte[] getResult() {
        return result;
    }
}
