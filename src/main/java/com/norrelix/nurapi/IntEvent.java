package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * An event whose result is one number.
 */
public class IntEvent extends Command {
    private int result;

    IntEvent(int id) {
        super(id);
    }

    @Override
    protected void decode(ByteBuffer in) {
        result = in.getInt();
    }

    public int getResult() {
        return result;
    }
}
