/*
 * Drives RadonSdk under Robolectric through initialization, start and stop, user and version
 * queries, callback registration and the online tile switch, checking return codes, state flags
 * and what the callbacks receive. Each test builds a fresh RadonSdk object, and conf gives a
 * configuration with only the user id set, so every other field keeps its default.
 */
package com.ixretra.radonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixretra.radonsdk.RadonSdk.NotificationType;
import com.ixretra.radonsdk.RadonSdk.RadonConf;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The native SDK keeps one state per process: initKeepsTheConfiguration, first by name, sees it before any Init. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RadonSdkTest {
    private final RadonSdk sdk = new RadonSdk(RuntimeEnvironment.getApplication());

    private static RadonConf conf(String userId) {
        RadonConf conf = new RadonConf();
        conf.mUserId = userId;
        return conf;
    }

    @Test
    public void initKeepsTheConfiguration() {
        // Before any initialization Start fails with -1 and no user is known.
        assertEquals(-1, sdk.Start());
        assertFalse(sdk.IsAlive());
        assertFalse(sdk.IsInitialized());
        assertNull(sdk.GetCurrentUserID());

        RadonConf conf = conf("captain");
        // Defaults a new RadonConf carries: relay port 8443, logging on, online tiles off, mobile
        // platform.
        assertEquals(8443, conf.mRelayPort);
        assertTrue(conf.mEnableLog);
        assertFalse(conf.mOnlineTileProviderEnable);
        assertEquals(RadonSdk.DevicePlatform.MOBILE, conf.mDevicePlatform);
        conf.SetAPIKey("tiles", "key-1");
        conf.SetSSL("certificate", "private-key", "pass");

        // InitJava returns 0 and marks the SDK initialized; a following Init on the same
        // configuration also returns 0.
        assertEquals(0, sdk.InitJava(conf));
        assertTrue(sdk.IsInitialized());
        assertEquals(0, sdk.Init(conf));
    }

    @Test
    public void startAndStop() {
        sdk.InitJava(conf("captain"));

        assertEquals(0, sdk.Start());
        assertTrue(sdk.IsAlive());
        sdk.Stop();
        assertFalse(sdk.IsAlive());
    }

    @Test
    public void versionAndCurrentUser() {
        sdk.InitJava(conf("skipper"));

        assertEquals("skipper", sdk.GetCurrentUserID());
        assertNotNull(sdk.GetVersion());
    }

    @Test
    public void loggerHearsInitStartAndStopWhileLogIsEnabled() {
        List<String> lines = new ArrayList<>();
        // Every logged line is appended here, so its size counts log output.
        sdk.SetLoggerCallBack(lines::add);
        sdk.SetJWTCallback(() -> "jwt");
        sdk.InvalidateJWT();
        sdk.SetDateTimeCallBack(() -> 0L);
        sdk.SetFileSystemCallback(new RadonSdk.FileSystemCallback() {
            public long getAvailableBytes(String path) { return 0; }
            public long getClusterSizeInBytes(String path) { return 4096; }
        });

        sdk.InitJava(conf("captain"));
        sdk.Start();
        sdk.Stop();
        // Exactly three lines, one each for init, start and stop, while mEnableLog is true.
        assertEquals(3, lines.size());

        RadonConf quiet = conf("captain");
        quiet.mEnableLog = false;
        sdk.InitJava(quiet);
        sdk.Start();
        sdk.Stop();
        // With logging off, the same init, start and stop add no lines, so the count stays at
        // three.
        assertEquals(3, lines.size());
    }

    @Test
    public void onlineTileSwitchNotifiesMapRefreshWhileAlive() {
        List<NotificationType> notified = new ArrayList<>();
        sdk.SetNotificationCallback((type, param) -> notified.add(type));
        sdk.InitJava(conf("captain"));
        sdk.SetConnectivityState(false);

        // The SDK is not alive yet, so switching online tiles on notifies nothing.
        sdk.SetOnLineTileProviderEnabled(true);
        assertTrue(notified.isEmpty());

        sdk.Start();
        // Setting the same value again while alive triggers no notification.
        sdk.SetOnLineTileProviderEnabled(true);
        assertTrue(notified.isEmpty());
        // Turning online tiles off while alive yields the only notification, a single
        // MapRefreshNeeded.
        sdk.SetOnLineTileProviderEnabled(false);
        sdk.Stop();
        assertEquals(List.of(NotificationType.MapRefreshNeeded), notified);
    }
}
