/*
 * Builds the Engine configuration from XML pull-parser events, matching element paths with the
 * inherited isCurrentPath. Start tags read attributes, and end tags read element text from
 * currentText. The children of each Directory element fill temporary fields, which the Directory
 * end tag turns into one AuthCredential in directories before resetting them. forcedAutoConnect
 * and autoConnectMode are not reset there, so a later Directory inherits them unless it sets its
 * own. The directory methods are synchronized on the parser, so lookups from other threads do not
 * interleave with addDirectory or clearDirectories.
 */
package app.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.device.state.AmIOnEntry;

/**
 * Parses the Engine XML configuration.
 */
public class EngineConfigParser extends XmlConfigParser {
    /**
     * Each path lists the element names from the root Engine down to the element it matches.
     */
    public final String[] dialerIdServerPath = new String[]{"Engine", "iPassServerInterface", "DialerIdServer", "URL"};
    public final String[] directoryFilePath = new String[]{"Engine", "NetworkDirectory", "Directory", "DirectoryFileName"};
    public final String[] urlListPath = new String[]{"Engine", "Connectivity", "AmIOn", "UrlList", "UrlEntry"};
    public final String[] androidHotspotFinderPath = new String[]{"Engine", "Platforms", "Android", "HotspotFinderURL"};
    public final String[] hotspotFinderUrlPath = new String[]{"Engine", "HotspotFinderURL"};
    public final String[] directoryIdPath = new String[]{"Engine", "NetworkDirectory", "Directory", "DirectoryID"};
    public final String[] mediaPath = new String[]{"Engine", "NetworkDirectory", "Directory", "Media"};
    public final String[] accountPath = new String[]{"Engine", "NetworkDirectory", "Directory", "Account"};
    public final String[] iconPath = new String[]{"Engine", "NetworkDirectory", "Directory", "Icon"};
    public final String[] usidPath = new String[]{"Engine", "NetworkDirectory", "Directory", "USID"};
    public final String[] forcedAutoConnectPath = new String[]{"Engine", "NetworkDirectory", "Directory", "ForcedAutoConnect"};
    public final String[] autoConnectEligiblePath = new String[]{"Engine", "NetworkDirectory", "Directory", "AutoConnectEligible"};
    public final String[] directoryPath = new String[]{"Engine", "NetworkDirectory", "Directory"};
    public final String[] autoConnectNetworkPath = new String[]{"Engine", "Connectivity", "AutoConnect", "Network"};
    public final String[] mobileMediaPath = new String[]{"Engine", "Connectivity", "SupportedMedia", "Mobile"};
    public final String[] inAppHostnamePath = new String[]{"Engine", "HotspotFinder", "InApp", "Hostname"};
    public final String[] webBasedHotspotFinderPath = new String[]{"Engine", "HotspotFinder", "WebBased", "HotspotFinderURL"};
    public final String[] policyListPath = new String[]{"Engine", "PolicyList"};
    public final String[] policyPath = new String[]{"Engine", "PolicyList", "Policy"};
    public final String[] emailToPath = new String[]{"Engine", "Misc", "SendLogs", "EmailTo"};
    public final String[] emailTextPath = new String[]{"Engine", "Misc", "SendLogs", "EmailText"};
    public final String[] isEelPath = new String[]{"Engine", "Authentication", "ISEEL"};
    public final String[] credentialsCheckPath = new String[]{"Engine", "CredentialsCheck"};
    public final String[] publicKeyPath = new String[]{"Engine", "Authentication", "ISEEL", "PublicKey"};
    public final String[] keyVersionPath = new String[]{"Engine", "Authentication", "ISEEL", "KeyVersion"};
    public final String[] algorithmPath = new String[]{"Engine", "Authentication", "ISEEL", "Algorithm"};
    public static final PolicyFileName ENGINE_CONFIG_PATH = new PolicyFileName("Engine", "XML");
    // Default values for the Engine settings.
    public boolean forcedAutoConnect = false;
    /**
     * Stays DIR_NO_AUTOCONNECT until an AutoConnectEligible element ends.
     */
    public AutoConnectMode autoConnectMode = AutoConnectMode.DIR_NO_AUTOCONNECT;
    public String publicKey;
    public String keyVersion;
    public String algorithm;
    public String hotspotFinderUrl = "http://www.hotspots.example/mobilehotspot/";
    // These temporary variables are used when parsing the data within one Directory element.
    public String directoryId;
    public String directoryFileName;
    public String mediaValue;
    public String accountValue;
    public String iconValue;
    /**
     * Starts false, is reset to true after each Directory, and is overwritten by any USID start
     * tag.
     */
    public boolean usidEnabled;
    public String authFormat;
    public boolean autoConnectEnabled;
    public ArrayList<AmIOnEntry> authUrlEntries = new ArrayList<AmIOnEntry>(); // AmIOn URL entries
    // Directories parsed so far.
    public ArrayList<AuthCredential> directories = new ArrayList<AuthCredential>();
    public List<String> policyFiles = new ArrayList<String>();

    public boolean supported;
    public boolean credentialsCheckEnabled = false;
    public boolean wifiProvisionSeen = false;
    public boolean autoConnectSeen = false;

    // Resource entries keyed by element name.
    public String emailTextResource;
    public Map<String, ConfigEntry> resourceMap = new HashMap<String, ConfigEntry>();

    public CredentialCheckState wifiCredentials;

    public enum AutoConnectMode {
        DIR_AC_ENABLED,
        DIR_AC_DISABLED,
        DIR_NO_AUTOCONNECT
    }

    /**
     * Quick accessor to find a directory.
     *
     * @param dirID the object's external ID
     */
    synchronized public AuthCredential getDirInfo(String dirID) {
        // A linear search compares dirID with each entry's userName. The first match wins, and
        // null is returned when nothing matches or the list is empty. A null userName in an entry
        // throws NullPointerException.
        AuthCredential dirInfo = null;
        boolean found = false;
        int numDirectories = directories.size();
        for (int i = 0; i < numDirectories; i++) {
            dirInfo = directories.get(i);
            if (dirInfo.userName.equals(dirID)) {
                found = true;
                break;
            }
        }
        return found ? dirInfo : null;
    }

    public synchronized boolean hasForceAutoConnectDirectory() {
        // Returns true as soon as one entry has certificateEnabled, and false for an empty list.
        boolean hasForceAutoconnectDirectory = false;
        for (AuthCredential credential : directories) {
            if (credential.certificateEnabled) {
                hasForceAutoconnectDirectory = true;
                break;
            }
        }
        return hasForceAutoconnectDirectory;
    }

    @Override
    public boolean processXml(XmlPullParser parser) throws XmlPullParserException {
        // Only START_TAG and END_TAG events are handled, and true is returned for every event.
        switch (parser.getEventType()) {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(usidPath)) {
                    String value = parser.getAttributeValue(null, "Enabled");
                    // A missing Enabled attribute counts as enabled. Otherwise the value is
                    // compared case-insensitively, so "YES" gives true and "no" gives false.
                    usidEnabled = value == null || value.toLowerCase().equals("yes");
                } else if (isCurrentPath(accountPath)) {
                    // AuthFormat is taken from the Account start tag, while the account value
                    // itself is the Account text read at its end tag.
                    authFormat = parser.getAttributeValue(null, "AuthFormat");
                } else if (isCurrentPath(autoConnectNetworkPath)) {
                    String network = parser.getAttributeValue(null, "Media");
                    String provType = parser.getAttributeValue(null, "ProvisionerType");
                    String provEnabled = parser.getAttributeValue(null, "Enabled");
                    // Set for every Network element, whatever its media. Only a Media of "wifi",
                    // in any case, creates wifiCredentials, and a later wifi Network replaces it.
                    // ProvisionerType and Enabled are compared case-sensitively, so "yes" leaves
                    // enabled false.
                    wifiProvisionSeen = true;
                    // Both conditions need to be true, and the default is false
                    boolean provisioned = provType != null && provType.equals("Provisioned");
                    boolean enabled = provEnabled != null && provEnabled.equals("Yes");
                    if ("wifi".equalsIgnoreCase(network))
                        wifiCredentials = new CredentialCheckState(network, provisioned, enabled);
                } else if (isCurrentPath(mobileMediaPath)) {
                    String cellEnabled = parser.getAttributeValue(null, "EnableSQMConnectionData");
                    if (cellEnabled == null)
                        break;
                    cellEnabled.toLowerCase().equals("yes");
                } else if (isCurrentPath(policyListPath)) {
                    // Clearing at the PolicyList start tag makes a second PolicyList replace the
                    // files of the first. Policy elements without a File attribute are skipped.
                    policyFiles.clear();
                } else if (isCurrentPath(policyPath)) {
                    String filePath = parser.getAttributeValue(null, "File");
                    if (filePath != null)
                        policyFiles.add(filePath);
                } else if (isCurrentPath(emailTextPath)) {
                    useDefaultResourceValue(parser);
                    // An entry is stored under "EmailText" only when ResourceID is present, with
                    // value set to the ResourceID and name to the ResourceFile. emailTextResource
                    // ends up holding the ResourceFile.
                    ConfigEntry entry = new ConfigEntry();
                    emailTextResource = parser.getAttributeValue(null, "ResourceID");
                    if (emailTextResource != null) {
                        entry.value = emailTextResource;
                        emailTextResource = parser.getAttributeValue(null, "ResourceFile");
                        entry.name = emailTextResource;
                        resourceMap.put("EmailText", entry);
                    }
                } else if (isCurrentPath(isEelPath)) {
                    String value = parser.getAttributeValue(null, "Supported");
                    // Unlike USID Enabled, a missing Supported attribute means false.
                    this.supported = value != null ? value.toLowerCase().equals("yes") : false;
                } else if (isCurrentPath(credentialsCheckPath)) {
                    String value = parser.getAttributeValue(null, "Enabled");
                    this.credentialsCheckEnabled = value != null ? value.toLowerCase().equals("yes") : false;
                } else if (isCurrentPath(urlListPath)) {
                    String url = parser.getAttributeValue(null, "Url");
                    String responseSubstring = parser.getAttributeValue(null, "ResponseSubstring");
                    String userAgent = parser.getAttributeValue(null, "UserAgent");
                    // Every UrlEntry is appended, even when attributes are missing, and nothing in
                    // this class clears the list.
                    authUrlEntries.add(new AmIOnEntry(url, responseSubstring, userAgent));
                }
                break;
            case XmlPullParser.END_TAG:
                if (isCurrentPath(dialerIdServerPath)) {
                    // Not used.
                } else if (isCurrentPath(forcedAutoConnectPath)) {
                    // The comparison ignores case, so "Yes" and "YES" give true and any other text
                    // gives false.
                    forcedAutoConnect = currentText.toLowerCase().equals("yes");
                } else if (isCurrentPath(autoConnectEligiblePath)) {
                    // autoConnectSeen is set before the check below, so the mode always ends as
                    // DIR_AC_ENABLED or DIR_AC_DISABLED. Text other than Yes or No keeps the
                    // previous autoConnectEnabled, which is false if nothing set it.
                    autoConnectSeen = true;
                    if (currentText.equalsIgnoreCase("Yes")) {
                        autoConnectEnabled = true;
                    } else if (currentText.equalsIgnoreCase("No")) {
                        autoConnectEnabled = false;
                    }
                    autoConnectMode = AutoConnectMode.DIR_NO_AUTOCONNECT;
                    if (autoConnectSeen) {
                        autoConnectMode = autoConnectEnabled ? AutoConnectMode.DIR_AC_ENABLED : AutoConnectMode.DIR_AC_DISABLED;
                    }
                } else if (isCurrentPath(directoryIdPath)) {
                    directoryId = currentText;
                } else if (isCurrentPath(directoryFilePath)) {
                    directoryFileName = currentText;
                } else if (isCurrentPath(mediaPath)) {
                    mediaValue = currentText;
                } else if (isCurrentPath(accountPath)) {
                    accountValue = currentText;
                } else if (isCurrentPath(iconPath)) {
                    iconValue = currentText;
                } else if (isCurrentPath(hotspotFinderUrlPath) || isCurrentPath(androidHotspotFinderPath)) {
                    hotspotFinderUrl = currentText;
                } else if (isCurrentPath(directoryPath)) {
                    // A Directory end tag follows its children's end tags, so the temporary fields
                    // are complete here. Example: DirectoryID "7" and Account "x" give an entry
                    // built from "7", the file name, media, "x", icon, the USID flag, the auth
                    // format and the shared auto-connect values.
                    addDirectory(directoryId, directoryFileName, mediaValue, accountValue, iconValue, usidEnabled, authFormat, forcedAutoConnect, autoConnectMode);
                    // Resetting keeps one Directory's values out of the next, and usidEnabled
                    // returns to true.
                    directoryId = null;
                    directoryFileName = null;
                    mediaValue = null;
                    accountValue = null;
                    iconValue = null;
                    usidEnabled = true;
                    authFormat = null;
                } else if (isCurrentPath(inAppHostnamePath)) {
                    // Not used.
                } else if (isCurrentPath(webBasedHotspotFinderPath)) {
                    // Not used.
                } else if (isCurrentPath(emailToPath)) {
                    // Not used.
                } else if (isCurrentPath(publicKeyPath)) {
                    publicKey = currentText;
                } else if (isCurrentPath(keyVersionPath)) {
                    keyVersion = currentText;
                } else if (isCurrentPath(algorithmPath)) {
                    algorithm = currentText;
                }
                break;
        }
        return true;
    }

    public final synchronized void addDirectory(String directoryId,
                                           String dirFileName,
                                           String media,
                                           String username,
                                           String icon,
                                           boolean usidEnabled,
                                           String authFormat,
                                           boolean forcedAutoConnect,
                                           AutoConnectMode autoConnectMode) {
        AuthCredential dirInfo = new AuthCredential(directoryId, dirFileName, media, username, icon, usidEnabled, authFormat, forcedAutoConnect, autoConnectMode);
        // Duplicates are kept, and getDirInfo returns the first that matches.
        directories.add(dirInfo);
    }


    /*
     * Empties the directory list
     */
    synchronized public void clearDirectories() {
        directories.clear();
    }

    /*
     * Acquires the directory list <ArrayList>
     */
    synchronized public ArrayList<AuthCredential> getDirectoryList() {
        // The live list is returned, so callers that change or iterate it later are outside this
        // lock.
        return directories;
    }

    /**
     * Utility class to hold the current state of CredentialsCheck related fields.
     */
    class CredentialCheckState {
        public boolean provisioned;
        public boolean enabled;

        public CredentialCheckState(String network, boolean provisioned, boolean enabled) {
            this.provisioned = provisioned;
            this.enabled = enabled;
        }
    }
}
