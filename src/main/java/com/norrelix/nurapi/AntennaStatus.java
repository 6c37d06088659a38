package com.norrelix.nurapi;

public class AntennaStatus {
    public boolean enabled;
    public int selected;
    /** The antennas' ids, when they were asked for. */
    public byte[] ids = new byte[0];
}
