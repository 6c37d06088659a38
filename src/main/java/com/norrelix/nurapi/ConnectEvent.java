package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * The reader booted; the result is its mode, "APP" for the application or "LOADER".
 */
public class ConnectEvent extends Command {
    static final int ID = 128;
    private String result = "";

    public ConnectEvent() {
        super(ID);
    }

    @Override
    protected void decode(ByteBuffer in) {
        result = getString(in);
    }

    public String getResult() {
        return result;
    }
}
