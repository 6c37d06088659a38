package com.norrelix.nurapi;

public interface ExtraListener {
    /** The GPIO pins' state, one bit a pin. */
    void onGpio(int state);
}
