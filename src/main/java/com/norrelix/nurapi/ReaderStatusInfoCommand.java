/*
 * Asks for the reader's status and temperature; decode reads two ints, the state first and then
 * the temperature, into the one ReaderStatusInfo that getResult returns.
 */
package com.norrelix.nurapi;

import java.nio.ByteBuffer;

public class ReaderStatusInfoCommand extends Command {
    static final int ID = 15;
    private final ReaderStatusInfo result = new ReaderStatusInfo();

    public ReaderStatusInfoCommand() {
        super(ID);
    }

    @Override
    protected void decode(ByteBuffer in) {
        result.state = in.getInt();
        result.temperature = in.getInt();
    }

    public ReaderStatusInfo getResult() {
        return result;
    }
}
