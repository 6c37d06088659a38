package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * Reads the settings of the given fields (0 for all), or writes them. The response holds the
 * settings of the fields read or written.
 */
public class SetupCommand extends Command {
    static final int ID = 34;
    private ReaderSettings settings;

    public SetupCommand(int flags) {
        super(ID);
        put8(0).put32(flags);
    }

    public SetupCommand(ReaderSettings settings, int flags) {
        super(ID);
        put8(1);
        settings.write(this, flags);
    }

    @Override
    protected void decode(ByteBuffer in) {
        settings = ReaderSettings.read(in);
    }

    public ReaderSettings getSettings() {
        return settings;
    }
}
