/*
 * Asks for the reader's status and decodes one int from the response into the state of the
 * ReaderStatus that getResult returns.
 */
package com.norrelix.nurapi;

import java.nio.ByteBuffer;

public class ReaderStatusCommand extends Command {
    static final int ID = 14;
    private final ReaderStatus result = new ReaderStatus();

    public ReaderStatusCommand() {
        super(ID);
    }

    @Override
    protected void decode(ByteBuffer in) {
        result.state = in.getInt();
    }

    public ReaderStatus getResult() {
        return result;
    }
}
