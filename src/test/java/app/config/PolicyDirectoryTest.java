package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.events.FreshEventBus;

import java.io.File;

import app.blacklist.BlacklistDatabase;
import app.blacklist.BlacklistNetworkStore;
import app.wifi.db.WifiNetworkHelper;
import connection.policy.WifiSessionLimiter;

/**
 * A profile update brings the CM policy, the network directory (loaded into the Wi-Fi database) and
 * the blacklist (loaded into the spare database of the A/B pair); the swap puts them in use.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyDirectoryTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FreshEventBus.start(app);
        Config.uninitialize();
        Config.profileDir = null;
        Config.updateDir = null;
        WifiNetworkHelper.instance = null;
        BlacklistDatabase.instance = null;
        BlacklistDatabase.updateInstance = null;
        BlacklistNetworkStore.instance = null;
        WifiSessionLimiter.instance = null;
    }

    @After
    public void tearDown() {
        Config.uninitialize();
        Config.profileDir = null;
        Config.updateDir = null;
    }

    private void writeUpdate() throws Exception {
        File update = app.getDir("Profile_update", Context.MODE_PRIVATE);
        ConfigTest.write(update, "Profile.xml", ConfigTest.profileXml("3000", "2"));
        ConfigTest.write(update, "Engine.xml", "<Engine><NetworkDirectory><Directory><DirectoryID>12</DirectoryID>"
                + "<DirectoryFileName>dir12.xml</DirectoryFileName><Media>Wi-Fi</Media></Directory>"
                + "</NetworkDirectory></Engine>");
        ConfigTest.write(update, "dir12.xml", "<NetworkDirectory id=\"12\" version=\"4\">"
                + "<WifiEntryPoint ssid=\"Telekom\"><Prefix>pre</Prefix><Security>1</Security>"
                + "<AuthenticationMethod>GIS</AuthenticationMethod></WifiEntryPoint>"
                + "<WifiEntryPoint ssid=\"Secure\"><Security>4</Security>"
                + "<AuthenticationMethod>GIS</AuthenticationMethod></WifiEntryPoint></NetworkDirectory>");
        ConfigTest.write(update, "GlobalCMPolicy.XML", "<CMPolicy><CannedPolicy>"
                + "<NetworkFilter Action=\"DoNotShowAsiPass\" Type=\"ManualNetworkLogin\"><Networks>"
                + "<Network ssid=\"Cafe\"/><Network ssid=\"Shop\" mac=\"00:11:22:33:44:55\"/></Networks></NetworkFilter>"
                + "<NetworkFilter Type=\"ManualNetworkLogin\"><Networks><Network ssid=\"NoAction\"/></Networks></NetworkFilter>"
                + "</CannedPolicy></CMPolicy>");
        // parameters of a policy without a network rule go to the session limiter
        ConfigTest.write(update, "CMPolicy.xml", "<CMPolicy><Policy><ActionList><Method Name=\"WarnSessionTimeout\">"
                + "<Parameter Name=\"SessionTimeout\">3600</Parameter><Parameter Name=\"WarnBefore\">300</Parameter>"
                + "</Method></ActionList></Policy><Policy><Criteria><Condition Operator=\"InList\">"
                + "<Network.Name>Telekom</Network.Name></Condition></Criteria><ActionList><Method Name=\"DoNotShow\"/>"
                + "</ActionList></Policy></CMPolicy>");
    }

    @Test
    public void profileUpdateLoadsDirectoryBlacklistAndPolicyAndTheSwapPutsThemInUse() throws Exception {
        Config.getInstance(app);
        writeUpdate();
        Config update = Config.getUpdateInstance(app);
        assertTrue(update.valid);
        assertEquals(1, update.directoryXmlList.size());
        assertEquals("4", update.directoryXmlList.get(0).version);

        WifiNetworkHelper wifiDb = WifiNetworkHelper.getInstance(app);
        assertTrue(wifiDb.loadRecords());
        assertTrue(BlacklistDatabase.loadBlacklistNetworkRecords(app));
        // the blacklist went into the spare database: the one in use does not know it yet
        assertFalse(BlacklistNetworkStore.getInstance(app).isManualLoginNetwork("Cafe", "00:aa:bb:cc:dd:ee"));

        Config.swapInstances(app);
        BlacklistDatabase.swapInstances(app);
        Config config = Config.getInstance(app);
        assertEquals("3000", config.getProfileID());

        NetworkRecordList records = wifiDb.select("Telekom", "1");
        assertEquals(1, records.size());
        assertEquals("pre", records.get(0).prefix);
        assertEquals("12", records.get(0).sourceId);
        // the record's security must overlap the asked mask
        assertEquals(0, wifiDb.select("Secure", "1").size());
        assertEquals(1, wifiDb.select("Secure", "5").size());
        assertEquals(0, wifiDb.select("Elsewhere", "7").size());
        assertEquals("&phonebookid=12.V4", config.getUpdateUrl("", null).replaceAll("^.*(&phonebookid=[^&]*).*$", "$1"));

        BlacklistNetworkStore store = BlacklistNetworkStore.getInstance(app);
        // a network without mac matches every access point, one with a mac only that one
        assertTrue(store.isManualLoginNetwork("Cafe", "00:aa:bb:cc:dd:ee"));
        assertTrue(store.isManualLoginNetwork("Shop", "00:11:22:33:44:55"));
        assertFalse(store.isManualLoginNetwork("Shop", "00:11:22:33:44:66"));
        // a filter without Action stores nothing
        assertFalse(store.isManualLoginNetwork("NoAction", "00:aa:bb:cc:dd:ee"));

        CmPolicyParser2 policy = config.connectionConfig;
        assertNotNull(policy.rulesByNetwork.get("Telekom"));
        assertTrue(policy.rulesByNetwork.get("Telekom").doNotShow);
        assertNull(policy.rulesByNetwork.get("Cafe"));
        assertTrue(policy.settings.enabled);
        assertEquals("3600", policy.settings.timeoutConfig);
        assertEquals("300", policy.settings.alertConfig);
    }

    @Test
    public void brokenDirectoryFileFailsTheLoadAndLeavesTheConfigInvalid() throws Exception {
        Config.getInstance(app);
        writeUpdate();
        new File(app.getDir("Profile_update", Context.MODE_PRIVATE), "dir12.xml").delete();
        Config update = Config.getUpdateInstance(app);
        assertFalse(update.valid);
        assertFalse(WifiNetworkHelper.getInstance(app).loadRecords());
        assertFalse(BlacklistDatabase.loadBlacklistNetworkRecords(app));
    }

    @Test
    public void aSessionTimeoutWithoutWarningStillSchedulesTheSessionEnd() {
        WifiSessionLimiter limiter = WifiSessionLimiter.getInstance(app);
        // a one-hour limit, no warning lead
        limiter.timeoutConfig = "1:0:0";
        limiter.startControl(null, true);
        assertTrue(limiter.scheduled);
        assertEquals(1, shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());
    }
}
