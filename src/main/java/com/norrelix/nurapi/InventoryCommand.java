package com.norrelix.nurapi;

import java.nio.ByteBuffer;

/**
 * Runs one inventory. The tags found go into the connection's inventory buffer, which is emptied
 * first unless append is set, and each is told to the listener.
 */
public class InventoryCommand extends Command {
    static final int ID = 20;
    private final boolean append;
    private final InventoryListener listener;
    private final InventoryResult result = new InventoryResult();

    public InventoryCommand(ReaderConnection connection, int q, boolean append, int session, int antennaSelect, int target, byte[] eventMask, InventoryListener listener) {
        super(ID);
        bind(connection);
        this.append = append;
        this.listener = listener;
        put8(q).put8(session).put8(antennaSelect).put8(target).putBytes(eventMask);
    }

    @Override
    protected void decode(ByteBuffer in) {
        TagBuffer buffer = connection.getInventoryBuffer();
        if (!append) {
            buffer.clear();
        }
        result.count = in.getInt();
        for (int i = 0; i < result.count; i++) {
            byte[] epc = getBytes(in);
            buffer.add(epc);
            if (listener != null) {
                listener.onTagFound(epc);
            }
        }
    }

    public InventoryResult getResult() {
        return result;
    }
}
