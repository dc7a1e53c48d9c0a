/*
 * Holds one preference profile's connection settings behind the ISMCPreferenceProfile getters. The
 * XML parser builds an instance with the five-argument constructor when a profile start tag is
 * read. As child elements arrive, it writes the public fields directly or through the logging and
 * string-mapping setters. At the profile's end tag it stores a copy made by the copy constructor.
 * Identity fields (id, version, name, description, type) are final and fixed at construction;
 * every other setting stays mutable and starts at its initializer, a constructor value or the Java
 * default.
 */
package app.config;

import app.device.state.Logger2;
import app.device.state.StringUtils;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.SMCAIMParams;
import com.fendatro.smartconnect.SMCQoEParams;

public class PreferenceProfile implements ISMCPreferenceProfile {
    public final String description;
    public final ISMCPreferenceProfile.EnumPreferenceType preferenceType;
    public final String preferenceTypeName;
    public final String profileId;
    public final String version;
    public int blackListPeriod;
    public int blacklistQoETooLowPeriod;
    public int defaultConnectLagTime;
    public int defaultConnectRSSIThreshold;
    public int defaultDisconnectRSSIThreshold;
    public int defaultRSSIDisconnectLagTime;
    public boolean isActiveInterfaceMonitoring;
    public boolean isQoECheckWiFi;
    public int maxUpdateInterval;
    public int minConnectRanking;
    public final String name;
    public int qoeCacheIntervalCellular;
    public int qoeCheckIntervalWiFi;
    public int reconnectionTimeout;
    public String updateMedia;
    public boolean isMotionTrackingEnabled = false;
    public int motionFlag;
    public boolean isWiFiPOIEnable = false;
    public int poiGeoFenceRadius;
    public int poiMaxGeoFences;
    public int updateInterval = 0;
    public boolean performSpeedTestOnBearerChangeFlag;
    public SMCQoEParams qoeCellularParam;
    public SMCQoEParams qoeWiFiParam;
    /**
     * Both modes start as NONE from the five-argument constructor, and neither string setter below
     * ever produces NONE, so NONE means no setter ran for that bearer.
     */
    public ISMCPreferenceProfile.EnumSpeedTestMode speedTestModeOnWiFi, speedTestModeOnCellular;
    /**
     * Null until the parser builds them at an ActiveInterfaceMonitoring WiFi or Cellular end tag.
     */
    public SMCAIMParams aimForWiFi, aimForCellular;
    /**
     * Defaults to 90, and setCellularLatencyPercentage maps 0 back to 90, so a missing or
     * unparsable attribute still leaves 90.
     */
    public int cellularLatencyPercentage = 90;

    /**
     * Copies all 34 fields, so a new field must be added here or stored profiles silently lose it.
     * Object fields are copied as references, so the copy and the source point at the same
     * SMCQoEParams and SMCAIMParams objects; a null argument throws NullPointerException.
     */
    public PreferenceProfile(PreferenceProfile profile) {
        this.profileId = profile.profileId;
        this.version = profile.version;
        this.name = profile.name;
        this.description = profile.description;
        this.preferenceType = profile.preferenceType;
        this.preferenceTypeName = profile.preferenceTypeName;
        this.blackListPeriod = profile.blackListPeriod;
        this.blacklistQoETooLowPeriod = profile.blacklistQoETooLowPeriod;
        this.defaultConnectLagTime = profile.defaultConnectLagTime;
        this.defaultConnectRSSIThreshold = profile.defaultConnectRSSIThreshold;
        this.minConnectRanking = profile.minConnectRanking;
        this.qoeCellularParam = profile.qoeCellularParam;
        this.qoeWiFiParam = profile.qoeWiFiParam;
        this.defaultDisconnectRSSIThreshold = profile.defaultDisconnectRSSIThreshold;
        this.defaultRSSIDisconnectLagTime = profile.defaultRSSIDisconnectLagTime;
        this.maxUpdateInterval = profile.maxUpdateInterval;
        this.isQoECheckWiFi = profile.isQoECheckWiFi;
        this.qoeCheckIntervalWiFi = profile.qoeCheckIntervalWiFi;
        this.performSpeedTestOnBearerChangeFlag = profile.performSpeedTestOnBearerChangeFlag;
        this.qoeCacheIntervalCellular = profile.qoeCacheIntervalCellular;
        this.reconnectionTimeout = profile.reconnectionTimeout;
        this.updateInterval = profile.updateInterval;
        this.updateMedia = profile.updateMedia;
        this.isMotionTrackingEnabled = profile.isMotionTrackingEnabled;
        this.motionFlag = profile.motionFlag;
        this.isWiFiPOIEnable = profile.isWiFiPOIEnable;
        this.poiGeoFenceRadius = profile.poiGeoFenceRadius;
        this.poiMaxGeoFences = profile.poiMaxGeoFences;
        this.speedTestModeOnWiFi = profile.speedTestModeOnWiFi;
        this.speedTestModeOnCellular = profile.speedTestModeOnCellular;
        this.aimForWiFi = profile.aimForWiFi;
        this.aimForCellular = profile.aimForCellular;
        this.cellularLatencyPercentage = profile.cellularLatencyPercentage;
        this.isActiveInterfaceMonitoring = profile.isActiveInterfaceMonitoring;
    }

    /**
     * Sets only the identity fields and the two speed test modes; everything else comes from field
     * initializers or Java defaults (0, false, null).
     */
    public PreferenceProfile(String profileId, String version, String name, String description, String preferenceTypeName) {
        this.profileId = profileId;
        this.version = version;
        this.name = name;
        this.description = description;
        this.preferenceTypeName = preferenceTypeName;
        // Exact, case-sensitive match: alwaysBestConnected gives ALWAYS_BEST_CONNECTED, while
        // null, empty, AlwaysBestConnected or any other text gives WIFI_FIRST.
        this.preferenceType = !StringUtils.isNullOrEmpty(preferenceTypeName) && preferenceTypeName.equals("alwaysBestConnected") ? ISMCPreferenceProfile.EnumPreferenceType.ALWAYS_BEST_CONNECTED : ISMCPreferenceProfile.EnumPreferenceType.WIFI_FIRST;
        this.speedTestModeOnCellular = ISMCPreferenceProfile.EnumSpeedTestMode.NONE;
        this.speedTestModeOnWiFi = ISMCPreferenceProfile.EnumSpeedTestMode.NONE;
    }

    public SMCAIMParams getAIMForCellular() {
        return this.aimForCellular;
    }

    public SMCAIMParams getAIMForWiFi() {
        return this.aimForWiFi;
    }

    public int getBlackListPeriod() {
        return this.blackListPeriod;
    }

    public int getBlacklistQoETooLowPeriod() {
        return this.blacklistQoETooLowPeriod;
    }

    public int getCellularLatencyPercentage() {
        return this.cellularLatencyPercentage;
    }

    public int getDefaultConnectLagTime() {
        return this.defaultConnectLagTime;
    }

    public int getDefaultConnectRSSIThreshold() {
        return this.defaultConnectRSSIThreshold;
    }

    public int getDefaultDisconnectRSSIThreshold() {
        return this.defaultDisconnectRSSIThreshold;
    }

    public int getDefaultRSSIDisconnectLagTime() {
        return this.defaultRSSIDisconnectLagTime;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Returns profileId, the key the parser uses when it stores this profile in the manager.
     */
    public String getID() {
        return this.profileId;
    }

    public boolean getIsActiveInterfaceMonitoring() {
        return this.isActiveInterfaceMonitoring;
    }

    public boolean getIsMotionTrackingEnabled() {
        return this.isMotionTrackingEnabled;
    }

    public boolean getIsQoECheckWiFi() {
        return this.isQoECheckWiFi;
    }

    public boolean getIsWiFiPOIEnable() {
        return this.isWiFiPOIEnable;
    }

    public int getMaxUpdateInterval() {
        return this.maxUpdateInterval;
    }

    public int getMinConnectRanking() {
        return this.minConnectRanking;
    }

    public int getMotionFlag() {
        return this.motionFlag;
    }

    public String getName() {
        return this.name;
    }

    public int getPOIGeoFenceRadius() {
        return this.poiGeoFenceRadius;
    }

    public int getPOIMaxGeoFences() {
        return this.poiMaxGeoFences;
    }

    public boolean getPerformSpeedTestOnBearerChangeFlag() {
        return this.performSpeedTestOnBearerChangeFlag;
    }

    public int getQoECacheIntervalCellular() {
        return this.qoeCacheIntervalCellular;
    }

    public SMCQoEParams getQoECellularParam() {
        return this.qoeCellularParam;
    }

    public int getQoECheckIntervalWiFi() {
        return this.qoeCheckIntervalWiFi;
    }

    public SMCQoEParams getQoEWiFiParam() {
        return this.qoeWiFiParam;
    }

    public int getReconnectionTimeout() {
        return this.reconnectionTimeout;
    }

    public ISMCPreferenceProfile.EnumSpeedTestMode getSpeedTestModeOnCellular() {
        return this.speedTestModeOnCellular;
    }

    public ISMCPreferenceProfile.EnumSpeedTestMode getSpeedTestModeOnWiFi() {
        return this.speedTestModeOnWiFi;
    }

    /**
     * Returns the enum chosen in the constructor, not the raw preferenceTypeName text.
     */
    public ISMCPreferenceProfile.EnumPreferenceType getType() {
        return this.preferenceType;
    }

    public int getUpdateInterval() {
        return this.updateInterval;
    }

    public String getUpdateMedia() {
        return this.updateMedia;
    }

    public String getVersion() {
        return this.version;
    }

    /**
     * Zero, which parseIntAttribute also returns for a missing, blank or non-numeric value, is
     * replaced by the default 90. Every other value, negative or above 100 included, is stored as
     * given. Example: 0 stores 90, 75 stores 75.
     */
    public void setCellularLatencyPercentage(int percentage) {
        if (percentage == 0) {
            Logger2.info("ISMCPreferenceProfile", "CellularLatencyPercentage is 0, will use the default value");
            percentage = 90;
        }
        this.cellularLatencyPercentage = percentage;
    }

    public void setIsQoECheckWiFiEnabled(boolean enabled) {
        Logger2.debug("ISMCPreferenceProfile", "setIsQoECheckWiFiEnabled ", Boolean.toString(enabled));
        this.isQoECheckWiFi = enabled;
    }

    /**
     * qoeParams must not be null: its toString runs for the log before the field is assigned, so a
     * null argument throws and the old value stays.
     */
    public void setQoECellularParam(SMCQoEParams qoeParams) {
        Logger2.debug("ISMCPreferenceProfile", "setQoECellularParam ", qoeParams.toString());
        this.qoeCellularParam = qoeParams;
    }

    public void setQoECheckIntervalWiFi(int interval) {
        Logger2.debug("ISMCPreferenceProfile", "setQoECheckIntervalWiFi ", Integer.toString(interval));
        this.qoeCheckIntervalWiFi = interval;
    }

    /**
     * Same rule as setQoECellularParam: a null argument throws before the field changes.
     */
    public void setQoEWiFiParam(SMCQoEParams qoeParams) {
        Logger2.debug("ISMCPreferenceProfile", "setQoEWiFiParam ", qoeParams.toString());
        this.qoeWiFiParam = qoeParams;
    }

    /**
     * Case-sensitive mapping: full gives FULL_TEST, mini gives MINI_TEST, and null, empty or any
     * other text gives LATENCY_ONLY. Example: Mini does not equal mini, so it becomes
     * LATENCY_ONLY.
     */
    public void setSpeedTestModeOnCellular(String mode) {
        ISMCPreferenceProfile.EnumSpeedTestMode enumSpeedTestMode;
        if (!StringUtils.isNullOrEmpty(mode) && mode.equals("full")) {
            enumSpeedTestMode = ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST;
        } else if (StringUtils.isNullOrEmpty(mode) || !mode.equals("mini")) {
            enumSpeedTestMode = ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY;
        } else {
            enumSpeedTestMode = ISMCPreferenceProfile.EnumSpeedTestMode.MINI_TEST;
        }
        this.speedTestModeOnCellular = enumSpeedTestMode;
    }

    /**
     * Unlike the cellular setter, the fallback here is MINI_TEST: latency gives LATENCY_ONLY, full
     * gives FULL_TEST, and null, empty, mini or any other text gives MINI_TEST.
     */
    public void setSpeedTestModeOnWiFi(String mode) {
        ISMCPreferenceProfile.EnumSpeedTestMode enumSpeedTestMode;
        if (!StringUtils.isNullOrEmpty(mode) && mode.equals("latency")) {
            enumSpeedTestMode = ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY;
        } else if (!StringUtils.isNullOrEmpty(mode) && mode.equals("full")) {
            enumSpeedTestMode = ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST;
        } else {
            enumSpeedTestMode = ISMCPreferenceProfile.EnumSpeedTestMode.MINI_TEST;
        }
        this.speedTestModeOnWiFi = enumSpeedTestMode;
    }
}
