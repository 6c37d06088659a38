/*
 * Command 28 whose one parameter byte is 1 when enabled and 0 otherwise.
 */
package com.norrelix.nurapi;

public class AntennaEnableCommand extends Command {
    static final int ID = 28;

    public AntennaEnableCommand(boolean enabled) {
        super(ID);
        put8(enabled ? 1 : 0);
    }
}
