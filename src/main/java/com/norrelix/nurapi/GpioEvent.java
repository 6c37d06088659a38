package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * A GPIO pin changed; the result is the pins' state, one bit a pin.
 */
public class GpioEvent extends Command {
    static final int ID = 143;
    private int result;

    public GpioEvent() {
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
