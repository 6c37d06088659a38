package com.norrelix.nurapi;

/**
 * The header of a received frame. length is the body's length, without the CRC.
 */
public class PacketHeader {
    public int flags;
    public int length;
    /** The body's CRC, so that two different frames of one size are told apart. */
    public int crc;

    /** True when other is the same frame: a reader's resend of an unacknowledged one. */
    public boolean isDuplicate(PacketHeader other) {
        return flags == other.flags && length == other.length && crc == other.crc;
    }

    public void record(PacketHeader other) {
        flags = other.flags;
        length = other.length;
        crc = other.crc;
    }
}
