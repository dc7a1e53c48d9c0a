package app.config;

import java.io.Serializable;

/**
 * Information used to connect to an access point.
 */
public class ConnectionInfo implements Serializable {
    /** SSID of the access point. */
    public String ssid = "";

    /** BSSID of the access point. */
    public String bssid = "";

    /** Security type of access point. */
    public String securityType = "";

    /** Display name of the access point. */
    public String displayName = "";

    // Signal level
    public int signalLevel = 0;

    // Link quality
    public int quality = 0;

    // Current rank
    public int rank = 0;

    // Geolocation of the access point
    public double latitude = 0.0;
    public double longitude = 0.0;

    // Number of connection attempts and failures
    public int attempts = 0;
    public int failures = 0;

    // Network id
    public int networkId = -1;

    // Timestamp
    public long timestamp;

    /**
     * Keeps the field defaults: empty strings, zero counts and coordinates, networkId -1 and
     * timestamp 0. The class is Serializable with no declared serialVersionUID, so changing its
     * fields changes the computed ID.
     */
    public ConnectionInfo() {
    }

    /**
     * @param ssid
     * @param bssid
     * @param securityType
     * @param displayName
     * @param signalLevel
     * @param quality
     * @param latitude
     * @param longitude
     * @param attempts
     * @param failures
     * @param rank
     * @param nId network id
     * @param timestamp
     */
    public ConnectionInfo(final String ssid, final String bssid, final String securityType, final String displayName, final int signalLevel, final int quality, final double latitude, final double longitude,
            final int attempts, final int failures, final int rank, final int nId, final long timestamp) {
        // Values are stored exactly as given, and null strings are not replaced with the empty
        // defaults. Note that rank comes after failures here, not after quality as in the field
        // order.
        super();
        this.ssid = ssid;
        this.bssid = bssid;
        this.securityType = securityType;
        this.displayName = displayName;
        this.signalLevel = signalLevel;
        this.quality = quality;
        this.latitude = latitude;
        this.longitude = longitude;
        this.attempts = attempts;
        this.failures = failures;
        this.rank = rank;
        networkId = nId;
        this.timestamp = timestamp;
    }

    /**
     * Returns human-readable string representation.
     *
     * @return String representation of this object
     */
    @Override
    public String toString() {
        // ssid "CafeNet", displayName "Cafe" and bssid "aa:bb:cc:dd:ee:ff" give
        // "CafeNet-Cafe-aa:bb:cc:dd:ee:ff". A part that holds a hyphen makes the result ambiguous
        // to split.
        return String.format("%s-%s-%s", ssid, displayName, bssid);
    }
}
