package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * Finds the tag whose EPC starts with filterBits and reports how the reader sees it.
 */
public class TraceTagCommand extends Command {
    static final int ID = 26;
    private final DeviceHandle result = new DeviceHandle();

    public TraceTagCommand(int flags, int timeout, int antennaMask, int scaleRssi, byte[] filterBits) {
        super(ID);
        put8(flags).put32(timeout).put32(antennaMask).put8(scaleRssi).putBytes(filterBits);
    }

    @Override
    protected void decode(ByteBuffer in) {
        result.rssi = in.get();
        result.scaledRssi = in.get() & 0xFF;
        result.antennaId = in.get() & 0xFF;
    }

    public DeviceHandle getResult() {
        return result;
    }
}
