package com.norrelix.nurapi;

/**
 * Hears each tag that an inventory finds.
 */
public interface InventoryListener {
    void onTagFound(byte[] epc);
}
