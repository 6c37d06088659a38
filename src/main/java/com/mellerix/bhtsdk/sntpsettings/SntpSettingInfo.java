package com.mellerix.bhtsdk.sntpsettings;

/**
 * The SNTP settings of the terminal.
 */
public class SntpSettingInfo {
    private final boolean sntpState;
    private final String serverName;
    private final int intervalTime;

    public SntpSettingInfo(boolean sntpState, String serverName, int intervalTime) {
        this.sntpState = sntpState;
        this.serverName = serverName;
        this.intervalTime = intervalTime;
    }

    /** Whether automatic time correction through SNTP is on. */
    public boolean getSntpState() {
        return sntpState;
    }

    public String getServerName() {
        return serverName;
    }

    public int getIntervalTime() {
        return intervalTime;
    }
}
