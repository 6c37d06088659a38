package com.norrelix.nurapi;

/**
 * The traced tag as the reader sees it.
 */
public class DeviceHandle {
    /** dBm. */
    public int rssi;
    /** RSSI scaled to 0..100. */
    public int scaledRssi;
    public int antennaId;
}
