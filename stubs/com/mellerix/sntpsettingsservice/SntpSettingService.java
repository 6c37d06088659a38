package com.mellerix.sntpsettingsservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the terminal's SNTP settings service (a system service outside this program): it
 * keeps the SNTP state, server, interval and the time of the last sync. A sync needs automatic
 * time on and a server name; there is no network here, so a sync that may start succeeds at once.
 */
public class SntpSettingService extends Service {
    private static final int RTN_FALSE = -3;
    private static final int RTN_TRUE = -2;
    /** Error codes, as SntpSettingsException.ErrorCode numbers them. */
    private static final int ERROR_WITH_MESSAGE = 0;
    private static final int ERROR_SNTP_DISABLED = 2;

    private boolean sntpState;
    private String serverName = "";
    private int intervalTime = 3600;
    private long successTime = -1;
    private String errorMessage = "";

    private final ISntpSettingsAPI.Stub binder = new ISntpSettingsAPI.Stub() {
        public boolean getSntpState() {
            synchronized (SntpSettingService.this) {
                return sntpState;
            }
        }

        public int getIntervalTime() {
            synchronized (SntpSettingService.this) {
                return intervalTime;
            }
        }

        public String getServerNm() {
            synchronized (SntpSettingService.this) {
                return serverName;
            }
        }

        public long getSntpSuccessTime() {
            synchronized (SntpSettingService.this) {
                return successTime;
            }
        }

        public int setAutoTimeOnOff(boolean on) {
            synchronized (SntpSettingService.this) {
                sntpState = on;
                return on ? RTN_TRUE : RTN_FALSE;
            }
        }

        public int startSntpSync(String server, int timeOut) {
            synchronized (SntpSettingService.this) {
                if (!sntpState) {
                    return ERROR_SNTP_DISABLED;
                }
                if (server == null || server.isEmpty()) {
                    errorMessage = "No SNTP server given.";
                    return ERROR_WITH_MESSAGE;
                }
                serverName = server;
                successTime = System.currentTimeMillis();
                return RTN_TRUE;
            }
        }

        public int stopSntpSync() {
            return RTN_TRUE;
        }

        public String getErrorMsg() {
            synchronized (SntpSettingService.this) {
                return errorMessage;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
