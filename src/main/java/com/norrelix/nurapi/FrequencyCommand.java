package com.norrelix.nurapi;

/**
 * Sets the radio's frequencies (kind 0: region, lowest, highest, spacing, hop time) or turns the
 * tag auto read on or off (kind 1).
 */
public class FrequencyCommand extends Command {
    static final int ID = 29;

    public FrequencyCommand(int region, int lowest, int highest, int spacing, int hopTime) {
        super(ID);
        put8(0).put32(region).put32(lowest).put32(highest).put32(spacing).put32(hopTime);
    }

    public FrequencyCommand(boolean tagAutoRead) {
        super(ID);
        put8(1).put8(tagAutoRead ? 1 : 0);
    }
}
