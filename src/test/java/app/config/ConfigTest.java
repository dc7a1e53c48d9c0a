package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.events.FreshEventBus;

import com.fendatro.smartconnect.SolleVel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.device.state.AmIOnEntry;
import app.sqm2.ClientUtil;

/** Profile loading: the shipped profile (raw resources, assets, bundle zips) and the profile folder. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private Application app;

    static void write(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String profileXml(String id, String version) {
        return "<?xml version=\"1.0\"?><Profile id=\"" + id + "\"><AccountID>acct-" + id + "</AccountID>"
                + "<Version>" + version + "</Version><Status>test</Status>"
                + "<TargetBundle><Platform>Android</Platform></TargetBundle></Profile>";
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FreshEventBus.start(app);
        Config.uninitialize();
        Config.profileDir = null;
        Config.updateDir = null;
    }

    @After
    public void tearDown() {
        // deliver what the SDK start left queued on the event bus while its files are still here
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        Config.uninitialize();
        Config.profileDir = null;
        Config.updateDir = null;
        SolleVel.mIsInitialized = false;
        SolleVel.sContext = null;
        SolleVel.sApplicationPref = null;
        ApplicationPrefs.instance = null;
    }

    @Test
    public void sdkStartLoadsTheShippedProfileAndTheProfileFolder() throws Exception {
        File profile = app.getDir("Profile", Context.MODE_PRIVATE);
        write(profile, "Profile.xml", profileXml("4711", "7"));
        write(profile, "Engine.XML", "<?xml version=\"1.0\"?><Engine><Connectivity><AmIOn><UrlList>"
                + "<UrlEntry Url=\"http://127.0.0.1:18080/portal/amion\" ResponseSubstring=\"online\" UserAgent=\"UA\"/>"
                + "</UrlList></AmIOn></Connectivity><Authentication><ISEEL Supported=\"yes\"><KeyVersion>3</KeyVersion>"
                + "</ISEEL></Authentication></Engine>");

        SolleVel.initialize("sdk-key-1", app);
        Config config = Config.getInstance(app);

        assertTrue(config.valid);
        // Profile.xml from the profile folder
        assertEquals("4711", config.getProfileID());
        assertEquals("acct-4711", config.getCompanyID());
        assertEquals("7", config.getProfileVersion());
        assertTrue(config.isTestProfile());
        // Engine.xml (found whatever the case of its extension)
        List<AmIOnEntry> amIOn = config.getAmIOnList();
        assertEquals(1, amIOn.size());
        assertEquals("http://127.0.0.1:18080/portal/amion", amIOn.get(0).url);
        assertEquals("online", amIOn.get(0).expectedResponse);
        assertTrue(config.directoriesConfig.supported);
        assertEquals("3", config.directoriesConfig.keyVersion);
        // URL templates of raw profileconfig with the servers of raw serverconfig
        assertEquals("http://127.0.0.1:18080/sdk/activate", config.getSdkActivationServerURL());
        assertEquals("http://127.0.0.1:18080/config/dialerid", config.getDialerIdUrl());
        assertEquals("http://127.0.0.1:18080/profile/finder", config.settings.getProfileFinderURL());
        // the start extracted the bundled omclientconfig zip into the bundle folder
        assertNotNull(config.findConfigFile(new Config.ConfigFileLocation[] {
                Config.ConfigFileLocation.AppBundle_OmClientConfig}, new PolicyFileName("ContactInformation", "XML")));
        assertTrue(config.loadContactInfo(null));
        // the bundled GlobalCMPolicy gives the inflight policy its source
        connection.policy.CMPolicyManager.getInstance().connectionConfig.initialize(app);
        assertEquals(Config.ConfigFileLocation.AppBundle_OmClientConfig,
                connection.policy.CMPolicyManager.getInstance().connectionConfig.priorityConfigs.get(1));
    }

    @Test
    public void aBundleFolderThatCannotBeListedHoldsNoDummyFileOnly() {
        assertFalse(ClientUtil.hasOnlyDummyFile(new File(app.getFilesDir(), "no-such-folder")));
    }

    @Test
    public void updateProfileSwapsIn() throws Exception {
        write(app.getDir("Profile", Context.MODE_PRIVATE), "Profile.xml", profileXml("1000", "1"));
        Config current = Config.getInstance(app);
        assertEquals("1000", current.getProfileID());

        write(app.getDir("Profile_update", Context.MODE_PRIVATE), "Profile.xml", profileXml("2000", "5"));
        Config update = Config.getUpdateInstance(app);
        assertEquals("2000", update.getProfileID());
        // the current profile is untouched until the swap
        assertEquals("1000", Config.getInstance(app).getProfileID());

        Config.swapInstances(app);

        assertEquals("2000", Config.getInstance(app).getProfileID());
        assertEquals("5", Config.getInstance(app).getProfileVersion());
        assertNull(Config.updateInstance);
        // the update folder became the profile folder
        Config.uninitialize();
        assertEquals("2000", Config.getInstance(app).getProfileID());
    }

    @Test
    public void missingProfileFallsBackToServerDefaultsAndCustomServerConfigOverrides() throws Exception {
        Config config = Config.getInstance(app);
        // no Profile.xml: the ids come from raw serverconfig
        assertEquals("1000", config.getProfileID());
        assertEquals("100", config.getCompanyID());
        assertTrue(config.valid);

        write(new File(app.getDir("Profile", Context.MODE_PRIVATE), "Custom"), "ServerConfig.xml",
                "<ServerConfig><ActivationServer>http://127.0.0.1:18080/custom/</ActivationServer></ServerConfig>");
        config.loadServerConfig(app);
        assertEquals("http://127.0.0.1:18080/custom/sdk/activate", config.getSdkActivationServerURL());
        // servers the custom file leaves out stay at the defaults
        assertEquals("http://127.0.0.1:18080/themis/apquery", config.getKronosRestAPQueryApi());
    }

    @Test
    public void autoConnectNetworkWithoutMediaStillLoadsTheEngineConfig() throws Exception {
        write(app.getDir("Profile", Context.MODE_PRIVATE), "Engine.XML", "<?xml version=\"1.0\"?><Engine><Connectivity>"
                + "<AutoConnect><Network ProvisionerType=\"Provisioned\" Enabled=\"Yes\"/></AutoConnect><AmIOn><UrlList>"
                + "<UrlEntry Url=\"http://127.0.0.1:18080/portal/amion\" ResponseSubstring=\"online\" UserAgent=\"UA\"/>"
                + "</UrlList></AmIOn></Connectivity></Engine>");
        List<AmIOnEntry> amIOn = Config.getInstance(app).getAmIOnList();
        assertEquals(1, amIOn.size());
        assertEquals("http://127.0.0.1:18080/portal/amion", amIOn.get(0).url);
    }

    @Test
    public void inflightPolicyWithoutAPolicyFileLoadsNoPolicy() {
        Config.getInstance(app);
        inflight.policy.InflightPolicyManager policy = new inflight.policy.InflightPolicyManager();
        policy.initialize(app);
        assertTrue(policy.priorityConfigs.isEmpty());
        assertTrue(policy.authServices.isEmpty());
    }

    @Test
    public void updateResponseWithAnUncompressedResourceIsValid() {
        UpdateResponseParser response = new UpdateResponseParser("", "<UpdateResponse><Job><Resource Name=\"Profile\">"
                + "<URL>http://127.0.0.1:18080/profile/Profile.xml</URL></Resource></Job></UpdateResponse>");
        assertTrue(response.valid);
        assertTrue(response.hasProfile());
    }

    @Test
    public void monitorQualityWithoutEnableManualTestStillReadsTheServers() throws Exception {
        ConnectionsProfileParser profiler = new ConnectionsProfileParser();
        profiler.readXML(new ByteArrayInputStream(("<ConnectionsProfiler><MonitorQuality/><ProfilerProperties>"
                + "<SpeedTestConfig><Providers><HTTP><DownloadServers><Server URL=\"http://127.0.0.1:18080/speedtest\"/>"
                + "</DownloadServers></HTTP></Providers></SpeedTestConfig></ProfilerProperties></ConnectionsProfiler>")
                .getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, profiler.urls.size());
    }

    @Test
    public void sslErrorPolicyKeepsEveryRuleOfAnSsid() throws Exception {
        connection.policy.CMPolicyManager policy = new connection.policy.CMPolicyManager();
        policy.errorPolicy.parser.readXML(new ByteArrayInputStream(("<CMPolicy><SslErrorPolicy>"
                + "<SslError ssid=\"Cafe\" error=\"untrusted\" ignore=\"no\"/>"
                + "<SslError ssid=\"Cafe\" error=\"expired\" ignore=\"yes\"/>"
                + "</SslErrorPolicy></CMPolicy>").getBytes(StandardCharsets.UTF_8)));
        assertFalse(policy.shouldProcessError("Cafe", connection.policy.GlobalPolicyManager.TrustStatus.UNTRUSTED));
        assertTrue(policy.shouldProcessError("Cafe", connection.policy.GlobalPolicyManager.TrustStatus.EXPIRED));
    }

    @Test
    public void hiddenDomainWithoutListedDomainsGivesAnEmptyDomain() throws Exception {
        write(app.getDir("Profile", Context.MODE_PRIVATE), "Accounts.XML", "<Accounts><Account><Attributes><Domain>"
                + "<Display><Show>No</Show></Display></Domain></Attributes></Account></Accounts>");
        UserPrefs.instance = null;
        assertFalse(Config.getInstance(app).accountsConfig.showDomain);
        assertEquals("", UserPrefs.getInstance(app).getDomain());
    }

    @Test
    public void failedBssidIsListedOnceWhenTheSsidHoldsAnUnderscore() {
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(app);
        prefs.setErrorCodeWithBssid(17505, "Hotel_Guest", "aa:bb:cc:dd:ee:01");
        prefs.setErrorCodeWithBssid(17505, "Hotel_Guest", "aa:bb:cc:dd:ee:01");
        prefs.setErrorCodeWithBssid(17505, "Hotel_Guest", "aa:bb:cc:dd:ee:02");
        String stored = prefs.prefs.getString("errorcode_bssid", "");
        assertEquals(2, com.google.gson.JsonParser.parseString(stored).getAsJsonObject()
                .getAsJsonObject("errorCode").getAsJsonArray("17505").size());
    }
}
