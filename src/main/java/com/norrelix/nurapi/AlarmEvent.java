package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * A sensor alarm; the result is the alarm's state.
 */
public class AlarmEvent extends Command {
    static final int ID = 133;
    private int result;

    public AlarmEvent() {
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
