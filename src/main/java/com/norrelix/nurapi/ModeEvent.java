package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * The reader changed its operating mode; the result is the new mode.
 */
public class ModeEvent extends Command {
    static final int ID = 135;
    private int result;

    public ModeEvent() {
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
