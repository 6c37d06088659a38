package com.norrelix.nurapi;

/**
 * A failed reader call: a reader status, a local error code (4097 no transport, 4098 not
 * connected, 5 setup flags not allowed, 4110-4113 tag errors) or a message.
 */
public class NurApiException extends Exception {
    private final int error;

    public NurApiException(String message) {
        super(message);
        this.error = -1;
    }

    public NurApiException(int error) {
        super("Reader error " + error);
        this.error = error;
    }

    /** The status or error code; -1 for an exception with a message only. */
    public int getError() {
        return error;
    }
}
