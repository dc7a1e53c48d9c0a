/*
 * Turns a preference-profiles XML document into PreferenceProfile objects held by a
 * ProfileManager, handling one pull-parser event per processXml call. Start tags carry attributes:
 * the root gives the default profile id, allowModify and version, a PreferenceProfile tag opens
 * currentProfile, and child tags set flags and modes. End tags parse the inherited currentText,
 * with the inherited isCurrentPath choosing which path array matches. QoE thresholds and
 * active-interface-monitoring values collect in parser fields until their enclosing end tag builds
 * the params object. A profile's end tag stores a copy in the manager, and the root's end tag
 * picks, persists and announces the active profile.
 */
package app.config;

import android.content.SharedPreferences;

import app.device.state.Logger2;
import app.provision.ProfileManager;

import com.fendatro.smartconnect.SMCAIMParams;
import com.fendatro.smartconnect.SMCQoEParams;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreferenceProfilesXmlParser extends XmlConfigParser {
    /**
     * Each path lists the element names from the root down to the element it matches.
     */
    public final String[] activeInterfaceMonitoringPath = {"PreferenceProfiles", "PreferenceProfile", "ActiveInterfaceMonitoring"};
    /**
     * Set at a WiFi or Cellular monitoring start tag and read at the matching end tag; one field
     * serves both and is never reset between profiles.
     */
    public boolean aimEnabled;
    /**
     * Read from the root start tag and handed to the manager at the root end tag.
     */
    public boolean allowModify;
    public final String[] blacklistPeriodPath = {"PreferenceProfiles", "PreferenceProfile", "BlacklistPeriod"};
    public final String[] blacklistQoETooLowPath = {"PreferenceProfiles", "PreferenceProfile", "BlacklistQoETooLowPeriod"};
    public final String[] cellularActiveInterfacePath = {"PreferenceProfiles", "PreferenceProfile", "ActiveInterfaceMonitoring", "Cellular"};
    public final String[] cellularIntervalPath = {"PreferenceProfiles", "PreferenceProfile", "QoECheckInterval", "CellularInterval"};
    /**
     * The profile being filled. It is null outside a PreferenceProfile element and after a profile
     * start tag missing a required attribute, and while null most children are skipped.
     */
    public PreferenceProfile currentProfile = null;
    public final String[] defaultConnectLagPath = {"PreferenceProfiles", "PreferenceProfile", "DefaultConnectLagTime"};
    public final String[] defaultConnectRssiPath = {"PreferenceProfiles", "PreferenceProfile", "DefaultConnectRSSIThreshold"};
    public String defaultProfileId;
    public final String[] disconnectRssiPath = {"PreferenceProfiles", "PreferenceProfile", "DefaultDisconnectRSSIThreshold"};
    public final String[] geoFenceRadiusPath = {"PreferenceProfiles", "PreferenceProfile", "WiFiPOI", "GeoFenceRadius"};
    /**
     * The two thresholds are written by the WiFi InBytesThreshold and OutBytesThreshold end tags
     * and read by both the WiFi and Cellular monitoring end tags; they keep their last value
     * across profiles.
     */
    public int inBytesThreshold;
    public final String[] inBytesThresholdPath = {"PreferenceProfiles", "PreferenceProfile", "ActiveInterfaceMonitoring", "WiFi", "InBytesThreshold"};
    public final String[] maxGeoFencesPath = {"PreferenceProfiles", "PreferenceProfile", "WiFiPOI", "MaxGeoFences"};
    public final String[] maxUpdateIntervalPath = {"PreferenceProfiles", "PreferenceProfile", "MaxUpdateInterval"};
    public final String[] minConnectRankingPath = {"PreferenceProfiles", "PreferenceProfile", "MinConnectRanking"};
    /**
     * Must be a ProfileManager, because processXml casts it at profile and root end tags.
     */
    public ProfileManagerRef managerRef;
    /**
     * The media attribute of the current QoE element; it selects which QoE param the QoE end tag
     * sets.
     */
    public String media;
    public final String[] motionTrackingPath = {"PreferenceProfiles", "PreferenceProfile", "MotionTracking"};
    public int outBytesThreshold;
    public final String[] outBytesThresholdPath = {"PreferenceProfiles", "PreferenceProfile", "ActiveInterfaceMonitoring", "WiFi", "OutBytesThreshold"};
    /**
     * Version attribute of the root, stamped onto every profile created after it.
     */
    public String profilesVersion;
    public final String[] profilePath = {"PreferenceProfiles", "PreferenceProfile"};
    public final String[] qoeDownloadSpeedPath = {"PreferenceProfiles", "PreferenceProfile", "DefaultQoEThreshold", "QoE", "DownloadSpeed"};
    /**
     * The QoE leaf values gather in these fields until the QoE end tag turns them into
     * SMCQoEParams; a leaf left out keeps the value from the previous QoE block.
     */
    public int qoeDownloadSpeed;
    public final String[] qoeLatencyPath = {"PreferenceProfiles", "PreferenceProfile", "DefaultQoEThreshold", "QoE", "Latency"};
    public int qoteLatency;
    public final String[] qoePacketLossPath = {"PreferenceProfiles", "PreferenceProfile", "DefaultQoEThreshold", "QoE", "PacketLoss"};
    public int qotePacketLoss;
    public final String[] qoePath = {"PreferenceProfiles", "PreferenceProfile", "DefaultQoEThreshold", "QoE"};
    public final String[] qoeUploadSpeedPath = {"PreferenceProfiles", "PreferenceProfile", "DefaultQoEThreshold", "QoE", "UploadSpeed"};
    public int qoeUploadSpeed;
    public final String[] reconnectionTimeoutPath = {"PreferenceProfiles", "PreferenceProfile", "ReconnectionTimeout"};
    public final String[] rootPath = {"PreferenceProfiles"};
    public final String[] rssiDisconnectLagPath = {"PreferenceProfiles", "PreferenceProfile", "DefaultRSSIDisconnectLagTime"};
    public final String[] updateIntervalPath = {"PreferenceProfiles", "PreferenceProfile", "UpdateInterval"};
    public final String[] wifiActiveInterfacePath = {"PreferenceProfiles", "PreferenceProfile", "ActiveInterfaceMonitoring", "WiFi"};
    public final String[] wifiIntervalPath = {"PreferenceProfiles", "PreferenceProfile", "QoECheckInterval", "WiFiInterval"};
    public final String[] wifiPoiPath = {"PreferenceProfiles", "PreferenceProfile", "WiFiPOI"};

    /**
     * Declares no methods; processXml depends on the object actually being a ProfileManager.
     */
    public interface ProfileManagerRef {
    }

    public PreferenceProfilesXmlParser(ProfileManagerRef profileManagerRef) {
        String[] cellularOutBytesThresholdPath = {"PreferenceProfiles", "PreferenceProfile", "ActiveInterfaceMonitoring", "Cellular", "OutBytesThreshold"};
        String[] cellularInBytesThresholdPath = {"PreferenceProfiles", "PreferenceProfile", "ActiveInterfaceMonitoring", "Cellular", "InBytesThreshold"};
        this.managerRef = profileManagerRef;
    }

    /**
     * Null or empty logs a warning naming the path's last element and yields false. Otherwise
     * Boolean.parseBoolean gives true only for true in any letter case, so yes or 1 give false.
     */
    public final boolean parseBooleanAttribute(String value, String[] path) {
        boolean result;
        try {
            if (value != null && !value.equals("")) {
                result = Boolean.parseBoolean(value);
            } else {
                Logger2.warn("PreferenceProfilesXml", "Attribute for ", path[path.length - 1], " is null");
                result = false;
            }
            return result;
        } catch (NumberFormatException e) {
            Logger2.warn("PreferenceProfilesXml", "Exception: ", e.toString());
            return false;
        }
    }

    /**
     * Null or empty logs a warning and yields 0. Text that Integer.parseInt rejects, such as 12a,
     * a number with spaces, or 3000000000 beyond int range, is logged and also yields 0. Example:
     * -70 parses to -70. Callers cannot tell a real 0 from a missing value.
     */
    public final int parseIntAttribute(String value, String[] path) {
        int result;
        try {
            if (value != null && !value.equals("")) {
                result = Integer.parseInt(value);
            } else {
                Logger2.warn("PreferenceProfilesXml", "Attribute for ", path[path.length - 1], " is null");
                result = 0;
            }
            return result;
        } catch (NumberFormatException e) {
            Logger2.warn("PreferenceProfilesXml", "Exception: ", e.toString());
            return 0;
        }
    }

    /**
     * Every path returns true. START_TAG events read attributes from the pull parser, and END_TAG
     * events parse currentText.
     */
    @Override // app.config.XmlConfigParser
    public boolean processXml(XmlPullParser xmlPullParser) throws XmlPullParserException {
        // Every event other than START_TAG and END_TAG falls through to return true.
        int eventType = xmlPullParser.getEventType();
        if (eventType != XmlPullParser.START_TAG) {
            if (eventType == XmlPullParser.END_TAG) {
                // These five branches write only when a profile is open. If none is open, they
                // fall through to the chain below, which skips them.
                if (isCurrentPath(this.blacklistPeriodPath)) {
                    PreferenceProfile preferenceProfile = this.currentProfile;
                    if (preferenceProfile != null) {
                        preferenceProfile.blackListPeriod = parseIntAttribute(this.currentText, this.blacklistPeriodPath);
                        return true;
                    }
                }
                if (isCurrentPath(this.blacklistQoETooLowPath)) {
                    PreferenceProfile preferenceProfile = this.currentProfile;
                    if (preferenceProfile != null) {
                        preferenceProfile.blacklistQoETooLowPeriod = parseIntAttribute(this.currentText, this.blacklistQoETooLowPath);
                        return true;
                    }
                }
                if (isCurrentPath(this.defaultConnectLagPath)) {
                    PreferenceProfile preferenceProfile = this.currentProfile;
                    if (preferenceProfile != null) {
                        preferenceProfile.defaultConnectLagTime = parseIntAttribute(this.currentText, this.defaultConnectLagPath);
                        return true;
                    }
                }
                if (isCurrentPath(this.defaultConnectRssiPath)) {
                    PreferenceProfile preferenceProfile = this.currentProfile;
                    if (preferenceProfile != null) {
                        preferenceProfile.defaultConnectRSSIThreshold = parseIntAttribute(this.currentText, this.defaultConnectRssiPath);
                        return true;
                    }
                }
                if (isCurrentPath(this.minConnectRankingPath)) {
                    PreferenceProfile preferenceProfile = this.currentProfile;
                    if (preferenceProfile != null) {
                        preferenceProfile.minConnectRanking = parseIntAttribute(this.currentText, this.minConnectRankingPath);
                        return true;
                    }
                }
                // The four QoE leaves are stored even when no profile is open; only the QoE end
                // tag below checks currentProfile.
                if (isCurrentPath(this.qoeLatencyPath)) {
                    this.qoteLatency = parseIntAttribute(this.currentText, this.qoeLatencyPath);
                } else if (isCurrentPath(this.qoePacketLossPath)) {
                    this.qotePacketLoss = parseIntAttribute(this.currentText, this.qoePacketLossPath);
                } else if (isCurrentPath(this.qoeDownloadSpeedPath)) {
                    this.qoeDownloadSpeed = parseIntAttribute(this.currentText, this.qoeDownloadSpeedPath);
                } else if (isCurrentPath(this.qoeUploadSpeedPath)) {
                    this.qoeUploadSpeed = parseIntAttribute(this.currentText, this.qoeUploadSpeedPath);
                } else if (isCurrentPath(this.qoePath) && this.currentProfile != null) {
                    String media = this.media;
                    if (media != null) {
                        if (media.equals("wifi")) {
                            SMCQoEParams wifiQoEParams = new SMCQoEParams(this.qoteLatency, this.qotePacketLoss, this.qoeDownloadSpeed, this.qoeUploadSpeed);
                            Logger2.info("PreferenceProfilesXml", "SMCQoEParams for WiFi ", wifiQoEParams.toString());
                            this.currentProfile.setQoEWiFiParam(wifiQoEParams);
                            return true;
                        }
                        if (this.media.equals("cellular")) {
                            SMCQoEParams cellularQoEParams = new SMCQoEParams(this.qoteLatency, this.qotePacketLoss, this.qoeDownloadSpeed, this.qoeUploadSpeed);
                            Logger2.info("PreferenceProfilesXml", "SMCQoEParams for Cellular ", cellularQoEParams.toString());
                            this.currentProfile.setQoECellularParam(cellularQoEParams);
                            return true;
                        }
                    }
                    Logger2.warn("PreferenceProfilesXml", "Wrong media type set for QoE ", this.media);
                } else if (this.currentProfile == null && !isCurrentPath(this.rootPath)) {
                    // No profile is open, so profile children and the profile end tag are skipped.
                } else if (isCurrentPath(this.disconnectRssiPath)) {
                    // From here down, currentProfile is non-null unless the closing element is the
                    // root, which only the last branch matches.
                    this.currentProfile.defaultDisconnectRSSIThreshold = parseIntAttribute(this.currentText, this.disconnectRssiPath);
                } else if (isCurrentPath(this.rssiDisconnectLagPath)) {
                    this.currentProfile.defaultRSSIDisconnectLagTime = parseIntAttribute(this.currentText, this.rssiDisconnectLagPath);
                } else if (isCurrentPath(this.maxUpdateIntervalPath)) {
                    this.currentProfile.maxUpdateInterval = parseIntAttribute(this.currentText, this.maxUpdateIntervalPath);
                } else if (isCurrentPath(this.reconnectionTimeoutPath)) {
                    this.currentProfile.reconnectionTimeout = parseIntAttribute(this.currentText, this.reconnectionTimeoutPath);
                } else if (isCurrentPath(this.updateIntervalPath)) {
                    this.currentProfile.updateInterval = parseIntAttribute(this.currentText, this.updateIntervalPath);
                } else if (isCurrentPath(this.geoFenceRadiusPath)) {
                    this.currentProfile.poiGeoFenceRadius = parseIntAttribute(this.currentText, this.geoFenceRadiusPath);
                } else if (isCurrentPath(this.maxGeoFencesPath)) {
                    this.currentProfile.poiMaxGeoFences = parseIntAttribute(this.currentText, this.maxGeoFencesPath);
                } else if (isCurrentPath(this.outBytesThresholdPath)) {
                    // These thresholds go to parser fields, not the profile, until a monitoring
                    // end tag below wraps them.
                    this.outBytesThreshold = parseIntAttribute(this.currentText, this.outBytesThresholdPath);
                } else if (isCurrentPath(this.inBytesThresholdPath)) {
                    this.inBytesThreshold = parseIntAttribute(this.currentText, this.inBytesThresholdPath);
                } else if (isCurrentPath(this.wifiActiveInterfacePath)) {
                    // Pairs with the start tag that set aimEnabled; the cellular branch below
                    // builds from the same two threshold fields.
                    this.currentProfile.aimForWiFi = new SMCAIMParams(this.aimEnabled, this.outBytesThreshold, this.inBytesThreshold);
                } else if (isCurrentPath(this.cellularActiveInterfacePath)) {
                    this.currentProfile.aimForCellular = new SMCAIMParams(this.aimEnabled, this.outBytesThreshold, this.inBytesThreshold);
                } else if (isCurrentPath(this.profilePath)) {
                    Logger2.info("PreferenceProfilesXml", "adding preference profile id ", this.currentProfile.profileId);
                    // The copy is what gets stored, and the working instance is dropped, so later
                    // events cannot change a stored profile's own fields.
                    PreferenceProfile profile = new PreferenceProfile(this.currentProfile);
                    ((ProfileManager) this.managerRef).profiles.put(profile.profileId, profile);
                    // With no profile open, children met before the next PreferenceProfile start
                    // tag are skipped.
                    this.currentProfile = null;
                } else if (isCurrentPath(this.rootPath)) {
                    Logger2.info("PreferenceProfilesXml", "Set the default preference profile id = ", this.defaultProfileId);
                    ProfileManager manager = (ProfileManager) this.managerRef;
                    String profileId = this.defaultProfileId;
                    String activeProfileId = manager.activeProfileId;
                    // Example: if the manager's active id p2 names a stored profile, the root
                    // default p1 is ignored and listeners are only notified. If no valid active id
                    // exists and the default is unknown, an error is logged and nothing is
                    // notified.
                    if (activeProfileId != null && manager.profiles.get(activeProfileId) != null) {
                        Logger2.warn("SMCPreferenceProfileManager", "Default active profile already exist");
                        manager.notifyProfileChanged();
                    } else if (manager.profiles.get(profileId) == null) {
                        Logger2.error("SMCPreferenceProfileManager", "Default preference profile doesn't match with any exist profile");
                    } else {
                        // The id is set before it is written and before listeners are told, so
                        // both see the new value.
                        manager.activeProfileId = profileId;
                        ApplicationPrefs store = manager.prefs;
                        String newDefaultProfileId = manager.activeProfileId;
                        SharedPreferences.Editor editor = store.sharedPreferences.edit();
                        editor.putString("preference_profile_id", newDefaultProfileId);
                        // commit writes synchronously, so the stored id is in place before
                        // notifyProfileChanged runs.
                        editor.commit();
                        manager.notifyProfileChanged();
                    }
                    ((ProfileManager) this.managerRef).allowModify = this.allowModify;
                }
            }
        } else if (isCurrentPath(this.rootPath)) {
            // A missing allowModify gives false. The root must open before any profile, since each
            // profile takes profilesVersion when it is created.
            this.defaultProfileId = xmlPullParser.getAttributeValue(null, "default");
            this.allowModify = parseBooleanAttribute(xmlPullParser.getAttributeValue(null, "allowModify"), this.rootPath);
            this.profilesVersion = xmlPullParser.getAttributeValue(null, "version");
        } else if (isCurrentPath(this.profilePath)) {
            String profileId = xmlPullParser.getAttributeValue(null, "id");
            String profileName = xmlPullParser.getAttributeValue(null, "name");
            String profileDescription = xmlPullParser.getAttributeValue(null, "description");
            String profileType = xmlPullParser.getAttributeValue(null, "type");
            // All four attributes are required. If any is null, nothing is created, currentProfile
            // stays as it was, and when it is null this profile's children and end tag are
            // skipped.
            if (profileId == null || profileName == null || profileDescription == null || profileType == null) {
                Logger2.error("PreferenceProfilesXml", String.format("Preference Profile has invalid one of basic values for id :: %s , name :: %s , description :: %s, type :: %s", profileId, profileName, profileDescription, profileType));
            } else {
                // The version comes from the root element, not from the profile element.
                this.currentProfile = new PreferenceProfile(profileId, this.profilesVersion, profileName, profileDescription, profileType);
            }
        } else if (isCurrentPath(this.wifiIntervalPath) && this.currentProfile != null) {
            // type and frequency are read only when enabled is true; otherwise speedTestModeOnWiFi
            // stays NONE and the WiFi interval keeps its initial value.
            this.currentProfile.setIsQoECheckWiFiEnabled(parseBooleanAttribute(xmlPullParser.getAttributeValue(null, "enabled"), this.wifiIntervalPath));
            if (this.currentProfile.isQoECheckWiFi) {
                this.currentProfile.setSpeedTestModeOnWiFi(xmlPullParser.getAttributeValue("", "type"));
                this.currentProfile.setQoECheckIntervalWiFi(parseIntAttribute(xmlPullParser.getAttributeValue(null, "frequency"), this.wifiIntervalPath));
            }
        } else if (!isCurrentPath(this.cellularIntervalPath) || this.currentProfile == null) {
            if (isCurrentPath(this.motionTrackingPath) && this.currentProfile != null) {
                this.currentProfile.isMotionTrackingEnabled = parseBooleanAttribute(xmlPullParser.getAttributeValue(null, "enabled"), this.motionTrackingPath);
                if (this.currentProfile.isMotionTrackingEnabled) {
                    // flag is read only when tracking is enabled; otherwise motionFlag keeps its
                    // initial value.
                    this.currentProfile.motionFlag = parseIntAttribute(xmlPullParser.getAttributeValue(null, "flag"), this.motionTrackingPath);
                }
            } else if (isCurrentPath(this.wifiPoiPath) && this.currentProfile != null) {
                this.currentProfile.isWiFiPOIEnable = parseBooleanAttribute(xmlPullParser.getAttributeValue(null, "enabled"), this.wifiPoiPath);
            } else if (!isCurrentPath(this.activeInterfaceMonitoringPath) || this.currentProfile == null) {
                if (isCurrentPath(this.wifiActiveInterfacePath) && this.currentProfile != null) {
                    // Sets the shared aimEnabled that the WiFi end tag consumes.
                    this.aimEnabled = parseBooleanAttribute(xmlPullParser.getAttributeValue(null, "enabled"), this.wifiActiveInterfacePath);
                } else if (isCurrentPath(this.cellularActiveInterfacePath) && this.currentProfile != null) {
                    this.aimEnabled = parseBooleanAttribute(xmlPullParser.getAttributeValue(null, "enabled"), this.cellularActiveInterfacePath);
                } else if (isCurrentPath(this.updateIntervalPath) && this.currentProfile != null) {
                    this.currentProfile.updateMedia = xmlPullParser.getAttributeValue("", "media");
                } else if (isCurrentPath(this.qoePath) && this.currentProfile != null) {
                    // Stored for the QoE end tag. A QoE element without media sets this to null,
                    // and its end tag then only warns.
                    this.media = xmlPullParser.getAttributeValue(null, "media");
                }
            } else {
                this.currentProfile.isActiveInterfaceMonitoring = parseBooleanAttribute(xmlPullParser.getAttributeValue(null, "enabled"), this.activeInterfaceMonitoringPath);
            }
        } else if (parseBooleanAttribute(xmlPullParser.getAttributeValue(null, "enabled"), this.cellularIntervalPath)) {
            this.currentProfile.performSpeedTestOnBearerChangeFlag = parseBooleanAttribute(xmlPullParser.getAttributeValue(null, "performOnBearerChange"), this.cellularIntervalPath);
            this.currentProfile.setSpeedTestModeOnCellular(xmlPullParser.getAttributeValue("", "type"));
            this.currentProfile.qoeCacheIntervalCellular = parseIntAttribute(xmlPullParser.getAttributeValue(null, "cache"), this.cellularIntervalPath);
            // A missing CellularLatencyPercentage parses to 0, which the setter turns into 90.
            this.currentProfile.setCellularLatencyPercentage(parseIntAttribute(xmlPullParser.getAttributeValue(null, "CellularLatencyPercentage"), this.cellularIntervalPath));
        }
        return true;
    }
}
