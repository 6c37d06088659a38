package com.norrelix.nurapi;

/**
 * Writes len bytes of data into a tag's memory bank from word address addr; the tag is chosen as
 * ReadTagCommand chooses it.
 */
public class WriteTagCommand extends Command {
    static final int ID = 25;

    public WriteTagCommand(int password, boolean secured, int selBank, int selAddr, int selLen, byte[] selMask, int bank, int addr, int len, byte[] data) {
        super(ID);
        put32(password).put8(secured ? 1 : 0).put8(selBank).put32(selAddr).put32(selLen).putBytes(selMask);
        put8(bank).put32(addr).put32(len).putBytes(data);
    }
}
