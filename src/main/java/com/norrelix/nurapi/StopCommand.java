package com.norrelix.nurapi;

/**
 * Stops what the reader runs; the parameter is the mode, 1 for every stream.
 */
public class StopCommand extends Command {
    static final int ID = 16;

    public StopCommand() {
        super(ID);
    }

    @Override
    byte[] getRequest() {
        return new byte[]{(byte) mode};
    }
}
