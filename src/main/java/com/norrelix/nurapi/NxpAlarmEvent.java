/*
 * Decodes one round of the NXP EAS alarm stream into the NxpAlarmData that getResult returns.
 */
package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * A round of the NXP EAS alarm stream.
 */
public class NxpAlarmEvent extends Command {
    static final int ID = 137;
    private NxpAlarmData result = new NxpAlarmData();

    public NxpAlarmEvent() {
        super(ID);
    }

    @Override
    protected void decode(ByteBuffer in) {
        // The stopped byte comes before the alarm byte, and each byte reads as true unless it is
        // zero.
        result.stopped = in.get() != 0;
        result.alarm = in.get() != 0;
    }

    public NxpAlarmData getResult() {
        return result;
    }
}
