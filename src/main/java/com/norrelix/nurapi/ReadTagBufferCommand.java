package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * Reads up to maxCount tags from the reader's tag buffer, with the data of memory bank bankSel
 * (0xFF for none).
 */
public class ReadTagBufferCommand extends Command {
    static final int ID = 21;
    private TagResult result;

    public ReadTagBufferCommand(int maxCount, int statusFlags, int bankSel) {
        super(ID);
        put32(maxCount).put8(statusFlags).put8(bankSel);
    }

    @Override
    protected void decode(ByteBuffer in) {
        result = TagResult.read(in);
    }

    public TagResult getResult() {
        return result;
    }
}
