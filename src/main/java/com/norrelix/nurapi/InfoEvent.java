package com.norrelix.nurapi;

/**
 * An inventory stream's round.
 */
public class InfoEvent extends StreamEvent {
    static final int ID = 130;

    public InfoEvent() {
        super(ID);
    }
}
