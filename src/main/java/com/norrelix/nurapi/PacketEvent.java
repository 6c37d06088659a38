package com.norrelix.nurapi;

/**
 * An event's id and its bytes after the status.
 */
public class PacketEvent {
    public int id;
    public byte[] data = new byte[0];
}
