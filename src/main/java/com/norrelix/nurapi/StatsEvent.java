package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * The reader's statistics; the result is the number of inventory rounds run.
 */
public class StatsEvent extends Command {
    static final int ID = 132;
    private int result;

    public StatsEvent() {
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
