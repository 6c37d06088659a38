package com.norrelix.nurapi;

/**
 * A tag that the background scan found.
 */
public class BgScanData {
    public byte[] epc = new byte[0];
}
