package com.norrelix.nurapi;

/**
 * The reader reports an error; the result is its error code.
 */
public class ErrorEvent extends IntEvent {
    static final int ID = 129;

    public ErrorEvent() {
        super(ID);
    }
}
