package com.norrelix.nurapi;

/**
 * Empties the reader's tag buffer.
 */
public class InventoryResetCommand extends Command {
    static final int ID = 19;

    public InventoryResetCommand() {
        super(ID);
    }
}
