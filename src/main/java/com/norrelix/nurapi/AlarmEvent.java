package com.norrelix.nurapi;

/**
 * A sensor alarm; the result is the alarm's state.
 */
public class AlarmEvent extends IntEvent {
    static final int ID = 133;

    public AlarmEvent() {
        super(ID);
    }
}
