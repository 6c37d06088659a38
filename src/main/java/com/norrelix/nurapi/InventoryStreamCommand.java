/*
 * Sends command 18 with one parameter: 1 when stop is set, otherwise 0.
 */
package com.norrelix.nurapi;

public class InventoryStreamCommand extends Command {
    static final int ID = 18;

    public InventoryStreamCommand(boolean stop) {
        super(ID);
        put8(stop ? 1 : 0);
    }
}
