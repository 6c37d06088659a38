package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * Runs an inventory and reads up to maxCount of the tags found whose EPC starts with targetEpc
 * (all when it is empty), with their user memory when includeData is set.
 */
public class ReadInventoryBufferCommand extends Command {
    static final int ID = 22;
    private TagResult result;

    public ReadInventoryBufferCommand(int q, int session, int maxCount, boolean includeData, int rssiFormat, int statusFlags, int antennaSelect, byte[] targetEpc) {
        super(ID);
        put8(q).put8(session).put32(maxCount).put8(includeData ? 1 : 0).put8(rssiFormat).put8(statusFlags);
        put8(antennaSelect).putBytes(targetEpc);
    }

    @Override
    protected void decode(ByteBuffer in) {
        result = TagResult.read(in);
    }

    public TagResult getResult() {
        return result;
    }
}
