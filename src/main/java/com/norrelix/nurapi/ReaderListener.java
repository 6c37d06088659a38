package com.norrelix.nurapi;

/**
 * Hears the connection's state, the reader's events and the API's log.
 */
public interface ReaderListener {
    void onConnected();

    void onDisconnected();

    /** The reader booted in mode: "APP" for the application. */
    void onBoot(String mode);

    void onError(int error);

    void onInventoryStream(StreamEventData data);

    void onInventoryExtendedStream(StreamEventData data);

    void onStats(int rounds);

    void onAlarm(int state);

    void onTag(byte[] epc);

    void onMode(int mode);

    void onNxpAlarm(NxpAlarmData data);

    void onMask(MaskEventData data);

    void onBgScan(BgScanData data);

    void onLog(int level, String text);
}
