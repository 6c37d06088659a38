package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * Reads whether the antennas are enabled and which is selected; selects antenna selAntennaId
 * first when it is not 0xFF.
 */
public class AntennaStatusCommand extends Command {
    static final int ID = 27;
    private final AntennaStatus result = new AntennaStatus();

    public AntennaStatusCommand(boolean sendIds, int selAntennaId, boolean ackEnabled) {
        super(ID);
        put8(sendIds ? 1 : 0).put8(selAntennaId).put8(ackEnabled ? 1 : 0);
    }

    @Override
    protected void decode(ByteBuffer in) {
        result.enabled = in.get() != 0;
        result.selected = in.get() & 0xFF;
        result.ids = getBytes(in);
    }

    public AntennaStatus getResult() {
        return result;
    }
}
