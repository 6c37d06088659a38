package com.norrelix.nurapi;

/**
 * The reader's statistics; the result is the number of inventory rounds run.
 */
public class StatsEvent extends IntEvent {
    static final int ID = 132;

    public StatsEvent() {
        super(ID);
    }
}
