package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * Reads what the reader runs: "A" the application, "B" the loader, which has no settings.
 */
public class ReaderTypeCommand extends Command {
    static final int ID = 12;
    private String result;

    public ReaderTypeCommand() {
        super(ID);
    }

    @Override
    protected void decode(ByteBuffer in) {
        result = getString(in);
    }

    public String getResult() {
        return result;
    }
}
