package com.norrelix.nurapi;

/**
 * Gets the events that no listener takes.
 */
public interface InventoryHandler {
    void onPacketEvent(PacketEvent event);
}
