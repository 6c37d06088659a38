package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * Reads the reader's serial number. Bit 0 of ackFlags lets the reader ask for ACKs of its events.
 */
public class SerialNumberCommand extends Command {
    static final int ID = 10;
    private String result;

    public SerialNumberCommand(int ackFlags) {
        super(ID);
        put8(ackFlags);
    }

    @Override
    protected void decode(ByteBuffer in) {
        result = getString(in);
    }

    public String getResult() {
        return result;
    }
}
