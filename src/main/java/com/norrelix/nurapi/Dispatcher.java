package com.norrelix.nurapi;

/**
 * Runs the listener's callbacks on a thread of the caller's choice.
 */
public interface Dispatcher {
    void dispatch(Runnable callback);
}
