/*
 * Builds command 30's request from mode, index, enabled and txLevel, then the data bytes, in that
 * order.
 */
package com.norrelix.nurapi;

public class EnableFeatureCommand extends Command {
    static final int ID = 30;

    public EnableFeatureCommand(int mode, int index, int enabled, int txLevel, byte[] data) {
        super(ID);
        put8(mode).put8(index).put8(enabled).put8(txLevel).putBytes(data);
    }
}
