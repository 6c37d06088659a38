package com.norrelix.nurapi;

/**
 * The reader asks the host to look up a tag in its database; the data is the tag's EPC.
 */
public class DbQuery extends EventPacketCommand {
    static final int ID = 144;

    public DbQuery() {
        super(ID);
    }
}
