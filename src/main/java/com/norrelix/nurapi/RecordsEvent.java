package com.norrelix.nurapi;

/**
 * An extended inventory stream's round.
 */
public class RecordsEvent extends StreamEvent {
    static final int ID = 136;

    public RecordsEvent() {
        super(ID);
    }
}
