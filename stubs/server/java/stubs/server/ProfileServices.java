/*
 * Stand-in for the provisioning server's profile store (used by SdkServices): the profiles
 * it knows with their PINs, and the profile it builds for a profile id, as the zip the update job
 * names. Each file is in the shape the SDK's parsers read (Profile.xml, ServiceInterface.xml,
 * Engine.xml with its directory, the policies, preference profiles, accounts, ConnectionsProfiler),
 * and the FHIS databases the job names beside it; every URL in them is built from StubServer.BASE.
 */
package stubs.server;

import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ProfileServices {
    /** The profiles the server holds, with the PIN that provisions each. */
    public static final Map<String, String> PINS = Map.of("1000", "1234", "2000", "5678");
    /** The version the server holds of every profile. */
    public static final String VERSION = "1";
    /** The id and version of the network directory each profile carries. */
    public static final String DIRECTORY_ID = "500";
    /** The FHIS directory: the app takes the one whose file name holds "fhis" for the FHIS2 networks fhis21 lists. */
    public static final String FHIS_DIRECTORY_ID = "501";
    /** The FHIS databases the profile's job names, each in a zip of that name plus ".zip". */
    public static final String[] FHIS_DATABASES = {"fhis.sqlite", "fhis21.sqlite"};
    /** What the FHIS configurations and PRP parameters do at the portal: its guest login. */
    static final String GUEST_LOGIN = StubServer.BASE + "/portal/fhis/accept?user=guest%40portal";
    /**
     * Directory SSIDs, one per login protocol the stand-in portal serves, with its access type; the
     * GIS ones carry the prefix the Themis stand-in knows, so that auto-connect may pick them.
     */
    public static final Map<String, String> DIRECTORY = new LinkedHashMap<>();
    /** The SSID whose directory entry enables iSEEL (a GIS login with iSEEL credentials). */
    public static final String ISEEL_SSID = "Telekom_ISEEL";
    /** The FHIS2 SSID: its record comes from the fhis21 database with the FHIS directory, not from Directory.xml. */
    public static final String FHIS2_SSID = "StubFHIS2";
    /** The 802.1X (WPA2-Enterprise) SSID: PEAP-MSCHAPV2 with the account, no portal. */
    public static final String ENTERPRISE_SSID = "Stub8021X";

    static {
        DIRECTORY.put("Telekom_GIS", "GI");
        DIRECTORY.put(ISEEL_SSID, "GI");
        DIRECTORY.put("StubCG", "CG.1");
        DIRECTORY.put("StubGC", "GC.1");
        DIRECTORY.put("StubFLT1", "FLT.1");
        DIRECTORY.put("StubFLT2", "FLT.2");
        DIRECTORY.put("StubFHIS", "FH.1");
        DIRECTORY.put("StubFHISWeb", "FH.1");
        DIRECTORY.put("StubPRP", "PRP.1");
    }

    private static String iseelKey;

    private ProfileServices() {
    }

    /** The public half of the server's iSEEL key pair, made once per server. */
    static synchronized String iseelKey() {
        if (iseelKey == null) {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(1024);
                iseelKey = Base64.getEncoder().encodeToString(g.generateKeyPair().getPublic().getEncoded());
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return iseelKey;
    }

    /** The files of the profile, by path inside its zip. */
    static Map<String, String> files(String profileId) {
        String base = StubServer.BASE;
        Map<String, String> f = new LinkedHashMap<>();
        f.put("Profile.xml", "<Profile id=\"" + profileId + "\"><AccountID>100</AccountID><Name>PremiumWifi</Name><Version>"
                + VERSION + "</Version><Status>production</Status><TargetBundle><Platform>Android</Platform>"
                + "<Version>1</Version></TargetBundle></Profile>");
        f.put("ServiceInterface.xml", "<ServiceInterface><Service Name=\"UpdateService\"><URL>" + base
                + SdkServices.PROFILE_UPDATE + "</URL></Service></ServiceInterface>");
        f.put("Engine.xml", "<Engine><NetworkDirectory><Directory><DirectoryID>" + DIRECTORY_ID + "</DirectoryID>"
                + "<DirectoryFileName>Directory.xml</DirectoryFileName><Media>WiFi</Media>"
                + "<Account AuthFormat=\"%u@%d\">PremiumWifi</Account><AutoConnectEligible>Yes</AutoConnectEligible><USID Enabled=\"Yes\"/>"
                + "</Directory><Directory><DirectoryID>" + FHIS_DIRECTORY_ID + "</DirectoryID>"
                + "<DirectoryFileName>fhisDirectory.xml</DirectoryFileName><Media>WiFi</Media></Directory>"
                + "</NetworkDirectory><Connectivity><AmIOn><UrlList><UrlEntry Url=\"" + base
                + "/portal/amion\" ResponseSubstring=\"" + PortalServices.ONLINE_TEXT + "\" UserAgent=\"PremiumWifi\"/>"
                + "</UrlList></AmIOn><AutoConnect><Network Media=\"WiFi\" ProvisionerType=\"Provisioned\" Enabled=\"Yes\"/>"
                + "</AutoConnect></Connectivity><Authentication><ISEEL Supported=\"yes\"><PublicKey>" + iseelKey()
                + "</PublicKey><KeyVersion>1</KeyVersion><Algorithm>RSA</Algorithm></ISEEL></Authentication>"
                + "<HotspotFinderURL>" + base + "/hotspots/</HotspotFinderURL></Engine>");
        // the 802.1X procedure comes before the entry that names it
        StringBuilder dir = new StringBuilder("<NetworkDirectory id=\"" + DIRECTORY_ID + "\" version=\"" + VERSION + "\">"
                + "<AuthProcedureList><AuthProcedure Name=\"8021x_peap\"><Protocol><PEAP-MSCHAPV2><AuthMode><User>"
                + "<CredentialSource><Account>PremiumWifi</Account></CredentialSource>"
                + "<InnerTunnel><DefinedCredentialSource><Format>%u</Format></DefinedCredentialSource></InnerTunnel>"
                + "<OuterTunnel><UserSpecified>anonymous@portal</UserSpecified></OuterTunnel>"
                + "</User></AuthMode></PEAP-MSCHAPV2></Protocol></AuthProcedure></AuthProcedureList>"
                + "<WifiEntryPoint ssid=\"" + ENTERPRISE_SSID + "\"><Security>2048</Security>"
                + "<AuthenticationMethod>8021x_peap</AuthenticationMethod></WifiEntryPoint>");
        StringBuilder ssl = new StringBuilder("<CMPolicy><SslErrorPolicy>");
        for (Map.Entry<String, String> e : DIRECTORY.entrySet()) {
            dir.append("<WifiEntryPoint ssid=\"").append(e.getKey()).append("\"><Security>1</Security><AuthenticationMethod>")
                    .append(e.getValue()).append("</AuthenticationMethod>")
                    .append(ISEEL_SSID.equals(e.getKey()) ? "<ISEELEnabled>1</ISEELEnabled>" : "")
                    // PRP: the portal's guest login, then the Am-I-On page, which ends the scripted actions
                    .append("PRP.1".equals(e.getValue()) ? "<PRPParameter Name=\"" + SdkServices.escape("[{\"actions\":[{\"pg\":1,"
                            + "\"pgActions\":[{\"action\":\"window.location.href='" + GUEST_LOGIN + "';\"}]},{\"pg\":2,\"pgActions\":"
                            + "[{\"action\":\"window.location.href='" + base + "/engine/amion';$ACTIONS_COMPLETED$\",\"completion\":true}]}]}]")
                            + "\" Value=\"required\" Type=\"prp\" Required=\"true\"/>" : "").append("</WifiEntryPoint>");
            // the stand-in portal serves plain http: its networks' logins may go without TLS
            ssl.append("<SslError ssid=\"").append(e.getKey()).append("\" error=\"untrusted\" ignore=\"yes\"/>");
        }
        f.put("Directory.xml", dir.append("</NetworkDirectory>").toString());
        f.put("fhisDirectory.xml", "<NetworkDirectory id=\"" + FHIS_DIRECTORY_ID + "\" version=\"" + VERSION + "\"/>");
        f.put("Custom/CustomCMPolicy.XML", ssl.append("</SslErrorPolicy></CMPolicy>").toString());
        // newer than the bundled policy (version 1), which wins a tie; FLT1 logs in at the portal's activation API
        f.put("GlobalCMPolicy.xml", "<CMPolicy id=\"" + profileId + "\" delimiter=\"_\" version=\"2\"><InflightPolicyV2>"
                + "<Networks><Network ssid=\"StubFLT1\"><SupportedServices><Service>FLT1</Service></SupportedServices></Network>"
                + "</Networks><AuthServices><Service authMethod=\"FLT1\"><API category=\"ActivateDevice\"><UrlEntry url=\"" + base
                + "/portal/flt1/login\"/></API><API category=\"ActivationState\"><UrlEntry url=\"" + base
                + "/portal/flt1/state\"/></API></Service></AuthServices></InflightPolicyV2></CMPolicy>");
        f.put("CMPolicy.XML", "<CMPolicy id=\"" + profileId + "\" version=\"" + VERSION + "\"/>");
        f.put("PreferenceProfiles.XML", "<PreferenceProfiles default=\"1\" allowModify=\"true\" version=\"" + VERSION + "\">"
                + "<PreferenceProfile id=\"1\" name=\"Default\" description=\"Default\" type=\"system\">"
                + "<BlacklistPeriod>300</BlacklistPeriod><DefaultConnectRSSIThreshold>-80</DefaultConnectRSSIThreshold>"
                + "<DefaultDisconnectRSSIThreshold>-85</DefaultDisconnectRSSIThreshold>"
                + "<DefaultRSSIDisconnectLagTime>0</DefaultRSSIDisconnectLagTime>"
                + "<QoECheckInterval><WiFiInterval enabled=\"true\" type=\"mini\" frequency=\"3600\"/></QoECheckInterval>"
                + "<DefaultQoEThreshold><QoE media=\"wifi\"><Latency>500</Latency><PacketLoss>50</PacketLoss>"
                + "<DownloadSpeed>1000</DownloadSpeed><UploadSpeed>1000</UploadSpeed></QoE></DefaultQoEThreshold>"
                + "<WiFiPOI enabled=\"true\"><GeoFenceRadius>100</GeoFenceRadius><MaxGeoFences>20</MaxGeoFences></WiFiPOI>"
                + "<ActiveInterfaceMonitoring enabled=\"true\"><WiFi enabled=\"true\"><OutBytesThreshold>1</OutBytesThreshold>"
                + "<InBytesThreshold>1</InBytesThreshold></WiFi><Cellular enabled=\"false\"/></ActiveInterfaceMonitoring>"
                + "</PreferenceProfile></PreferenceProfiles>");
        f.put("Accounts.XML", "<Accounts><Account Name=\"PremiumWifi\"><Attributes><AuthFormat>%u@%d</AuthFormat></Attributes></Account>"
                + "</Accounts>");
        f.put("ConnectionsProfiler.XML", "<ConnectionsProfiler><ProfilerProperties><Quality><Params>"
                + grades("Download", "10\" Unit=\"MEGABITSPERSECOND") + grades("Upload", "10\" Unit=\"MEGABITSPERSECOND")
                + grades("Latency", "500\" Unit=\"ms") + grades("PacketLoss", "50\" Unit=\"PERCENT")
                + "</Params><Range><Value Type=\"Excellent\" MinScore=\"9\"/><Value Type=\"Poor\" MinScore=\"0\"/></Range>"
                + "</Quality><SpeedTestConfig><Providers><HTTP>"
                + "<DownloadServers><Server URL=\"" + base + "/speedtest\"/></DownloadServers>"
                + "<UploadServers><Server URL=\"" + base + "/speedtest/upload\"/></UploadServers>"
                + "<MiniTest MaxDownloadTime=\"00:00:01\" MaxUploadTime=\"00:00:01\">download?bytes=1000000</MiniTest>"
                + "<FullTest MaxDownloadTime=\"00:00:05\" MaxUploadTime=\"00:00:05\">download?bytes=8388608</FullTest>"
                + "</HTTP></Providers></SpeedTestConfig></ProfilerProperties></ConnectionsProfiler>");
        return f;
    }

    /** A quality parameter of the speed test: score 10 on the good side of the threshold, else 1. */
    private static String grades(String type, String threshold) {
        boolean higherIsBetter = threshold.contains("MEGABITS");
        return "<Param Type=\"" + type + "\" Weight=\"1\"><Grades><Grade MinThreshold=\"" + threshold + "\" Score=\""
                + (higherIsBetter ? 10 : 1) + "\"/><Grade MinThreshold=\"0\" Unit=\"ms\" Score=\"" + (higherIsBetter ? 1 : 10)
                + "\"/></Grades></Param>";
    }

    /**
     * An FHIS database in the shape its reader takes, as a zip: fhis.sqlite (FhisDbHelper) holds the
     * FHIS configurations by SSID, the portal's login form leading to its guest login as a request
     * (StubFHIS) or a script in the web view (StubFHISWeb); fhis21.sqlite (Fhis2DbHelper) the FHIS2
     * script of StubFHIS2, by the SSID in hex. Each has its version row.
     */
    static byte[] fhisDatabase(String name) throws IOException {
        File file = File.createTempFile("stub", name);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE fhis_version (id INTEGER, delimiter TEXT, version INTEGER)");
        db.execSQL("INSERT INTO fhis_version VALUES (?, ?, ?)", new Object[]{1, ".V", VERSION});
        String footprint = "{\"footprints\":[{\"regex\":\"fhis-login\",\"actionid\":\"login\"}],\"actions\":[{\"id\":\"login\",";
        if (name.equals(FHIS_DATABASES[0])) {
            db.execSQL("CREATE TABLE fhis_config (ssid TEXT, level INTEGER, config TEXT)");
            db.execSQL("INSERT INTO fhis_config VALUES (?, 1, ?), (?, 1, ?)", new Object[]{"StubFHIS", footprint
                    + "\"actionType\":\"url\",\"action\":\"" + GUEST_LOGIN + "\",\"method\":\"GET\",\"respregex\":\"Welcome\"}]}",
                    "StubFHISWeb", footprint + "\"actionType\":\"js\",\"action\":\"window.location.href='" + GUEST_LOGIN
                    + "';\",\"response\":{\"type\":\"content\",\"regex\":\"Welcome\",\"success\":\"done\"}},"
                    + "{\"id\":\"done\",\"actionType\":\"js\",\"action\":\"\"}]}"});
        } else {
            db.execSQL("CREATE TABLE fhis_v2_config (ssid TEXT, blob_id INTEGER, blob_val BLOB)");
            db.execSQL("INSERT INTO fhis_v2_config VALUES (?, 1, ?)", new Object[]{new BigInteger(1,
                    FHIS2_SSID.getBytes(StandardCharsets.US_ASCII)).toString(16), ("[{\"actions\":[{\"pg\":1,\"pgActions\":"
                    + "[{\"action\":\"window.location.href='" + GUEST_LOGIN + "';\"}]}]}]").getBytes(StandardCharsets.UTF_8)});
        }
        db.close();
        byte[] content = Files.readAllBytes(file.toPath());
        file.delete();
        return zip(Map.of(name, content));
    }

    /** The profile of that id as the zip its job's resource names. */
    static byte[] zip(String profileId) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : files(profileId).entrySet()) {
            entries.put(e.getKey(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + e.getValue()).getBytes(StandardCharsets.UTF_8));
        }
        return zip(entries);
    }

    /** A zip of these files, by path inside it. */
    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
