package com.norrelix.nurapi;

/**
 * A GPIO pin changed; the result is the pins' state, one bit a pin.
 */
public class GpioEvent extends IntEvent {
    static final int ID = 143;

    public GpioEvent() {
        super(ID);
    }
}
