/*
 * Hears onDbQuery events, and each one comes as a PacketEvent.
 */
package com.norrelix.nurapi;

public interface SecondaryListener {
    void onDbQuery(PacketEvent query);
}
