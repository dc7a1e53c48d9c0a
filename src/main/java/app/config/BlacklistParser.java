/*
 * Reads the network-filter section of the global policy XML and stores each filtered network in
 * the blacklist database. The base parser calls processXml for each XML event. A NetworkFilter
 * start tag sets the action and type that apply to its nested Network elements, and each Network
 * end tag writes one database row. readXML runs the whole parse inside a single database
 * transaction. getBlacklistNetworkFile picks which policy files exist to be parsed, looking in the
 * active or the update profile directory.
 */
package app.config;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.blacklist.BlacklistDatabase;
import app.device.state.Logger2;
import app.sqm2.ClientUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is used to parse the global policy xml and add the filtered ssids
 * with their action to the blacklist database.
 */
public class BlacklistParser extends XmlConfigParser {

    /**
     * Rendered as baseName.extension by PolicyFileName.toString when getBlacklistNetworkFile
     * builds its paths.
     */
    public static final PolicyFileName globalPolicyFile = new PolicyFileName("GlobalCMPolicy", "XML");
    public static final PolicyFileName alternatePolicyFile = CmPolicyParser2.cmPolicyTag;

    /**
     * Element path of a NetworkFilter; its Action and Type attributes apply to every Network
     * nested inside it.
     */
    public final String[] blacklistPath = {
        "CMPolicy", "CannedPolicy", "NetworkFilter" };
    public final String[] blacklistNetworkPath = {
        "CMPolicy", "CannedPolicy", "NetworkFilter", "Networks", "Network" };

    public BlacklistDatabase blacklistDatabase;

    // Attributes of the elements currently being parsed
    public String action = "";
    /**
     * These are cleared when the filter ends, so a Network outside any filter has empty action and
     * type and is not stored.
     */
    public String networkType = "";
    /**
     * Set from the current Network and cleared at its end, so one network's ssid and mac never
     * carry into the next.
     */
    public String ssid = "";
    public String mac = "";

    public BlacklistParser(BlacklistDatabase database) {
        this.blacklistDatabase = database;
    }

    @Override
    public boolean processXml(XmlPullParser parser) throws XmlPullParserException {

        switch (parser.getEventType()) {
        case XmlPullParser.START_TAG:
            if (this.isCurrentPath(blacklistPath)) {
                // getAttributeValue gives null for a missing attribute; isEmpty later treats null
                // and an empty string alike.
                action = parser.getAttributeValue(null, "Action");
                networkType = parser.getAttributeValue(null, "Type");
            } else if (this.isCurrentPath(blacklistNetworkPath)) {
                ssid = parser.getAttributeValue(null, "ssid");
                mac = ClientUtil.formatMacAddress(parser.getAttributeValue(null, "mac"));
            }
            break;
        case XmlPullParser.END_TAG:
            if (this.isCurrentPath(blacklistPath)) {
                action = "";
                networkType = "";
            } else if (this.isCurrentPath(blacklistNetworkPath)) {
                // A row needs ssid, action and type, while mac may be empty; an insert failure is
                // logged and parsing goes on with the next network.
                if (!isEmpty(ssid) && !isEmpty(action) && !isEmpty(networkType)) {
                    try {
                        blacklistDatabase.insert(ssid, mac, action, networkType);
                    } catch (Exception e) {
                        Logger2.error("OM.BlacklistParser", e.getMessage());
                    }
                }
                ssid = "";
                mac = "";
            }
            break;
        default:
            break;
        }
        // Returns true for every event type.
        return true;
    }

    /**
     * Loads the xml inside a single database transaction.
     */
    @Override
    public void readXML(InputStream xml) throws IOException {
        // setTransactionSuccessful is reached only when super.readXML returns normally, and
        // endTransaction runs on every path through the finally block.
        try {
            blacklistDatabase.helper.getWritableDatabase().beginTransaction();
            super.readXML(xml);
            blacklistDatabase.helper.getWritableDatabase().setTransactionSuccessful();
        } catch (IOException e) {
            Logger2.error("OM.BlacklistParser", e.getMessage());
            // An IOException is rethrown after the finally block ends the transaction; any other
            // exception is logged and not rethrown, so setTransactionSuccessful is never called
            // for it.
            throw e;
        } catch (Exception e) {
            Logger2.error("OM.BlacklistParser", e.getMessage());
        } finally {
            blacklistDatabase.endTransaction();
        }
    }

    /**
     * Gets the existing blacklist network files, preferring the custom ones.
     * @param ctx
     * @param activeProfile true for the active profile, false for the update profile
     * @return Arraylist<String> List of blacklist network files.
     */
    public static ArrayList<String> getBlacklistNetworkFile(Context ctx, boolean activeProfile) {
        // Stays empty when no file exists or when any step throws, because the exception is logged
        // and the list is still returned.
        ArrayList<String> blacklistNetworkFiles = new ArrayList<String>();
        try {
            String customProfileFilePath, customUpdateFilePath, policyFilePath, blackListUpdateFilePath;
            // true selects the Profile directory and false selects Profile_update; both use the
            // same four file names.
            if (activeProfile) {
                customProfileFilePath = ctx.getDir("Profile", Context.MODE_PRIVATE) + "/Custom/" + globalPolicyFile;
                customUpdateFilePath = ctx.getDir("Profile", Context.MODE_PRIVATE) + "/Custom/" + alternatePolicyFile;
                policyFilePath = ctx.getDir("Profile", Context.MODE_PRIVATE) + "/" + globalPolicyFile;
                blackListUpdateFilePath = ctx.getDir("Profile", Context.MODE_PRIVATE) + "/" + alternatePolicyFile;
            } else {
                customProfileFilePath = ctx.getDir("Profile_update", Context.MODE_PRIVATE) + "/Custom/" + globalPolicyFile;
                customUpdateFilePath = ctx.getDir("Profile_update", Context.MODE_PRIVATE) + "/Custom/" + alternatePolicyFile;
                policyFilePath = ctx.getDir("Profile_update", Context.MODE_PRIVATE) + "/" + globalPolicyFile;
                blackListUpdateFilePath = ctx.getDir("Profile_update", Context.MODE_PRIVATE) + "/" + alternatePolicyFile;
            }
            File customProfilePolicyFile =  new File(customProfileFilePath);
            File policyFileObject = new File(policyFilePath);
            File customUpdatePolicyFile = new File(customUpdateFilePath);
            File blackListUpdateFile = new File(blackListUpdateFilePath);
            // Custom files take precedence over defaults: if either custom file exists, only
            // custom paths are returned. For example, with only the custom alternate file and both
            // default files present, the result holds just the custom alternate path.
            if (customProfilePolicyFile.exists() || customUpdatePolicyFile.exists()) {
                if (customProfilePolicyFile.exists()) {
                    blacklistNetworkFiles.add(customProfileFilePath);
                }
                if (customUpdatePolicyFile.exists()) {
                    blacklistNetworkFiles.add(customUpdateFilePath);
                }
            } else if (policyFileObject.exists() || blackListUpdateFile.exists()) {
                if (policyFileObject.exists()) {
                    blacklistNetworkFiles.add(policyFilePath);
                }
                if (blackListUpdateFile.exists()) {
                    blacklistNetworkFiles.add(blackListUpdateFilePath);
                }
            } else {
                Logger2.info("OM.BlacklistParser", "File for blacklist networks does not exist");
            }
        } catch (Exception e) {
            Logger2.info("OM.BlacklistParser", e.getMessage());
        }
        return blacklistNetworkFiles;
    }

    /**
     * True for null or an empty string.
     */
    public final boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
