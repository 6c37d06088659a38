package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * An event that has no class of its own; the inventory handlers get it as it came.
 */
public class EventPacketCommand extends Command {
    private final PacketEvent result = new PacketEvent();

    public EventPacketCommand(int id) {
        super(id);
        result.id = id;
    }

    @Override
    protected void decode(ByteBuffer in) {
        result.data = new byte[in.remaining()];
        in.get(result.data);
    }

    public PacketEvent getResult() {
        return result;
    }
}
