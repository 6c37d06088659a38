package com.norrelix.nurapi;

/**
 * Starts or stops the NXP EAS alarm stream.
 */
public class AlarmCommand extends Command {
    static final int ID = 31;

    public AlarmCommand(boolean start) {
        super(ID);
        put8(start ? 1 : 0);
    }
}
