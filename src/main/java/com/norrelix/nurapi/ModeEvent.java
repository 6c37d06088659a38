package com.norrelix.nurapi;

/**
 * The reader changed its operating mode; the result is the new mode.
 */
public class ModeEvent extends IntEvent {
    static final int ID = 135;

    public ModeEvent() {
        super(ID);
    }
}
