package com.norrelix.nurapi;

/**
 * Starts an inventory that fills the reader's tag buffer, to be read with ReadTagBufferCommand.
 */
public class StartInventoryCommand extends Command {
    static final int ID = 23;

    public StartInventoryCommand(boolean start, int offset, int maxQ, int session, int target, byte[] eventMask, int inputLen, int searchFlags, boolean append) {
        super(ID);
        put8(start ? 1 : 0).put32(offset).put8(maxQ).put8(session).put8(target).putBytes(eventMask);
        put32(inputLen).put32(searchFlags).put8(append ? 1 : 0);
    }
}
