/*
 * Tests SntpSettingsLibrary against a real SntpSettingService bound through RemoteBinder, with the
 * service package installed at a chosen version code. SntpSettingsLibrary.create checks the
 * installed package first and hands the library to its callback only after the main looper runs.
 * The tests cover reading and changing settings, the install and version checks, and how service
 * failures become SntpSettingsException codes and messages.
 */
package com.mellerix.bhtsdk.sntpsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.mellerix.bhtsdk.RemoteBinder;
import com.mellerix.sntpsettingsservice.SntpSettingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SntpSettingsLibraryTest {
    private static final String PACKAGE = "com.mellerix.sntpsettingsservice";
    private final Application app = RuntimeEnvironment.getApplication();

    private void install(long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        // The version name appears in the too-old message, as in "SntpSettingService(v1000099)".
        info.versionName = "v" + versionCode;
        info.setLongVersionCode(versionCode);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private SntpSettingsLibrary create() throws SntpSettingsException {
        // 1000100 is accepted, while theServiceMustBeInstalledAndRecentEnough shows 1000099
        // refused.
        install(1000100);
        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".SntpSettingService");
        Intent intent = new Intent(PACKAGE + ".ISntpSettingsAPI").setComponent(service);
        SntpSettingService sntpService = Robolectric.buildService(SntpSettingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, service,
                new RemoteBinder(sntpService.onBind(intent)));
        // One-element array, so the callback lambda can hand the library out.
        final SntpSettingsLibrary[] created = new SntpSettingsLibrary[1];
        SntpSettingsLibrary.create(app, library -> created[0] = library);
        // The library is delivered only once the looper idles; the null check proves the callback
        // ran.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(created[0]);
        return created[0];
    }

    /**
     * A null message skips the message check. An exception of another type escapes and fails the
     * test.
     */
    private static void assertFails(SntpSettingsException.ErrorCode code, String message, Call call) {
        try {
            call.run();
            fail();
        } catch (SntpSettingsException e) {
            assertEquals(code, e.getErrorCode());
            if (message != null) {
                assertEquals(message, e.getMessage());
            }
        }
    }

    /**
     * Runnable cannot throw the checked SntpSettingsException, so the calls under test are wrapped
     * in this interface instead.
     */
    interface Call {
        void run() throws SntpSettingsException;
    }

    @Test
    public void readsAndChangesTheSettingsAndSyncs() throws SntpSettingsException {
        SntpSettingsLibrary library = create();
        SntpSettingInfo info = library.getSntpSetting();
        // A fresh service starts with automatic time off and an interval of 3600.
        assertFalse(info.getSntpState());
        assertEquals(3600, info.getIntervalTime());

        // Sync needs automatic time on; theServiceErrorsAreMapped shows SERVICE_DISABLE while it
        // is off. After the sync, the success time is positive and the server name is kept.
        assertTrue(library.setAutoTimeOnOff(true));
        assertTrue(library.startSntpSync("ntp.example", 1000));
        assertTrue(library.getSntpSuccessTime() > 0);
        assertTrue(library.stopSntpSync());
        info = library.getSntpSetting();
        assertTrue(info.getSntpState());
        assertEquals("ntp.example", info.getServerName());

        assertTrue(library.setAutoTimeOnOff(false));
        assertFalse(library.getSntpSetting().getSntpState());
        library.destroy();
        // After destroy, getSntpSetting fails with UNKNOWN.
        assertFails(SntpSettingsException.ErrorCode.UNKNOWN, null, library::getSntpSetting);
    }

    @Test
    public void theServiceMustBeInstalledAndRecentEnough() {
        // Nothing is installed yet, so create fails before any bind.
        assertFails(SntpSettingsException.ErrorCode.SERVICE_NOT_INSTALLED, null, () -> SntpSettingsLibrary.create(app, library -> { }));
        install(1000099);
        assertFails(SntpSettingsException.ErrorCode.SERVICE_VERSION_TOO_OLD,
                "SntpSettingService(v1000099) is too old. 1.00.01 or newer is required.",
                () -> SntpSettingsLibrary.create(app, library -> { }));
    }

    @Test
    public void theServiceErrorsAreMapped() throws SntpSettingsException {
        SntpSettingsLibrary library = create();
        // With automatic time off, both the success time and a sync fail with SERVICE_DISABLE, and
        // the sync's message is the code's name. Once automatic time is on, asking for the success
        // time before any sync gives SERVICE_NO_SUCCESS_TIME, and an empty server name gives
        // UNKNOWN.
        assertFails(SntpSettingsException.ErrorCode.SERVICE_DISABLE, null, library::getSntpSuccessTime);
        assertFails(SntpSettingsException.ErrorCode.SERVICE_DISABLE, "SERVICE_DISABLE", () -> library.startSntpSync("ntp.example", 1000));
        library.setAutoTimeOnOff(true);
        assertFails(SntpSettingsException.ErrorCode.SERVICE_NO_SUCCESS_TIME, null, library::getSntpSuccessTime);
        assertFails(SntpSettingsException.ErrorCode.UNKNOWN, "No SNTP server given.", () -> library.startSntpSync("", 1000));
    }
}
