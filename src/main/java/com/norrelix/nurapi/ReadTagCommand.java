package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * Reads len bytes of a tag's memory bank from word address addr. With secured, the password
 * opens the tag first. With a selection mask, the tag is the one whose selBank holds selMask's
 * first selLen bits at bit address selAddr; without one, it is the first tag in the field.
 */
public class ReadTagCommand extends Command {
    static final int ID = 24;
    private byte[] result;

    public ReadTagCommand(int password, boolean secured, int selBank, int selAddr, int selLen, byte[] selMask, int bank, int addr, int len) {
        super(ID);
        put32(password).put8(secured ? 1 : 0).put8(selBank).put32(selAddr).put32(selLen).putBytes(selMask);
        put8(bank).put32(addr).put32(len);
    }

    @Override
    protected void decode(ByteBuffer in) {
        result = getBytes(in);
    }

    public byte[] getResult() {
        return result;
    }
}
