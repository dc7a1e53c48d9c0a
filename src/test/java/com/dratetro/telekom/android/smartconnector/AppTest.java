package com.dratetro.telekom.android.smartconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.dratetro.telekom.android.smartconnector.networking.ManagedConnectivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.diagnostics.PrefKey;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private App app;

    @Before
    public void setUp() {
        TestWait.freshProcess();
        StubServer.start();
        app = (App) RuntimeEnvironment.getApplication();
    }

    @Test
    public void startLoadsDefaultsZoneRulesAndFileLog() throws Exception {
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("first_start", false));
        assertFalse(PrefKey.TUTORIAL_SHOWN.getBooleanValue(app));
        // zone rules from the TZDB asset
        ZonedDateTime summer = ZonedDateTime.of(2024, 7, 1, 12, 0, 0, 0, ZoneId.of("Europe/Berlin"));
        assertEquals(7200, summer.getOffset().getTotalSeconds());
        // file log opened with the level line
        File log = new File(app.getDir("LOG", Context.MODE_PRIVATE), "netclient.txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("setting log level to 3"));
        // no contract dates stored yet
        assertNull(app.getAccount().getValidFrom());
    }

    @Test
    public void firstStartPrefillsOpenNetworksOnceAndFetchesTheVpnAccount() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE);
        String jwt = ManagedConnectivity.Factory.getManagedConnectivity()
                .getJwToken(new ManagedConnectivity.Token("apptest0001")).execute().body().getToken();
        PrefKey.JW_TOKEN.setValue(app, jwt);

        app.onCreate();
        app.onCreate();

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        int telekom = 0, fon = 0;
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            if ("\"Telekom\"".equals(c.SSID)) telekom++;
            if ("\"Telekom_FON\"".equals(c.SSID)) fon++;
        }
        assertEquals(1, telekom);
        assertEquals(1, fon);
        assertTrue(TestWait.until(() -> PrefKey.VPN_USER.getStringValue(app) != null, 10_000));
        assertNotNull(PrefKey.VPN_PASS.getStringValue(app));
        assertTrue(PrefKey.VPN_VALID_TO.getInstantValue(app).isAfter(PrefKey.VPN_VALID_FROM.getInstantValue(app)));
    }

    @Test
    public void vpnAccountIsNotStoredWhenTheServiceRefusesTheTokenOrNoneIsStored() throws Exception {
        app.onCreate(); // no JW token: no request
        PrefKey.JW_TOKEN.setValue(app, "not.a.token");
        app.onCreate();
        TestWait.until(() -> false, 1500);
        assertNull(PrefKey.VPN_USER.getStringValue(app));
    }

    @Test
    public void terminationEndsTheFirstStartAndContractDatesSurviveARestart() {
        org.threeten.bp.Instant from = org.threeten.bp.Instant.parse("2026-01-01T00:00:00Z");
        org.threeten.bp.Instant to = org.threeten.bp.Instant.parse("2026-01-31T00:00:00Z");
        Account account = new Account(app);
        account.validFrom = from;
        account.validTo = to;
        app.setAccount(account);
        app.onTerminate();
        assertFalse(PrefKey.FIRST_START.getBooleanValue(app));
        Account restored = new Account(app);
        assertEquals(from, restored.getValidFrom());
        assertEquals(to, restored.getValidTo());
    }
}
