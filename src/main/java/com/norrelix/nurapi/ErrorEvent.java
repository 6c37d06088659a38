package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * The reader reports an error; the result is its error code.
 */
public class ErrorEvent extends Command {
    static final int ID = 129;
    private int result;

    public ErrorEvent() {
        super(ID);
    }

    @Override
    protected void decode(ByteBuffer in) {
        result = in.getInt();
    }

    public int getResult() {
        return result;
    }
}
