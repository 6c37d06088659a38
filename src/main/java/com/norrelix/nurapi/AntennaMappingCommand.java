/*
 * Command 13 sends no parameters; its response holds a count byte, then for each entry an index
 * byte and a length-prefixed UTF-8 name.
 */
package com.norrelix.nurapi;

import java.nio.ByteBuffer;

public class AntennaMappingCommand extends Command {
    static final int ID = 13;
    /**
     * Null until a response has been decoded.
     */
    private AntennaInfo[] result;

    public AntennaMappingCommand() {
        super(ID);
    }

    @Override
    protected void decode(ByteBuffer in) {
        result = new AntennaInfo[in.get() & 0xFF];
        for (int i = 0; i < result.length; i++) {
            result[i] = new AntennaInfo();
            result[i].index = in.get() & 0xFF;
            result[i].name = getString(in);
        }
    }

    public AntennaInfo[] getResult() {
        return result;
    }
}
