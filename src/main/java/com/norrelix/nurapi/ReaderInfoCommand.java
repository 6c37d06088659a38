/*
 * Asks the reader for its info and decodes the response's string into the name field of the one
 * ReaderInfo that each decode overwrites.
 */
package com.norrelix.nurapi;

import java.nio.ByteBuffer;

public class ReaderInfoCommand extends Command {
    static final int ID = 11;
    private final ReaderInfo result = new ReaderInfo();

    public ReaderInfoCommand() {
        super(ID);
    }

    @Override
    protected void decode(ByteBuffer in) {
        result.name = getString(in);
    }

    public ReaderInfo getResult() {
        return result;
    }
}
