package com.norrelix.nurapi;

/**
 * The link to a reader, such as a serial port, a socket or Bluetooth.
 */
public interface Transport {
    void connect() throws Exception;

    /** Makes isConnected false and ends a read in progress. */
    void disconnect() throws Exception;

    boolean isConnected();

    /** Reads what the reader sent, waiting a short while; 0 when nothing came. */
    int read(byte[] buffer) throws Exception;

    /** Writes len bytes of buffer; -1 on failure. */
    int write(byte[] buffer, int len) throws Exception;

    /** True when the link itself guarantees delivery, so the reader need not ask for ACKs. */
    boolean disableAck();
}
