/*
 * Event 141, which Command.create builds for a frame that no command waits for; its payload is one
 * length-prefixed byte array, taken as the EPC.
 */
package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * The background scan found a tag.
 */
public class BgScanNotifyEvent extends Command {
    static final int ID = 141;
    private BgScanData result = new BgScanData();

    public BgScanNotifyEvent() {
        super(ID);
    }

    @Override
    protected void decode(ByteBuffer in) {
        result.epc = getBytes(in);
    }

    public BgScanData getResult() {
        return result;
    }
}
