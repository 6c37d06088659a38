package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * The inventory's tag mask changed; the result is the new mask.
 */
public class MaskEvent extends Command {
    static final int ID = 138;
    private MaskEventData result = new MaskEventData();

    public MaskEvent() {
        super(ID);
    }

    @Override
    protected void decode(ByteBuffer in) {
        result.mask = in.getInt();
    }

    public MaskEventData getResult() {
        return result;
    }
}
