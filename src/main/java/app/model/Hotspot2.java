/*
 * Holds one hotspot record as plain public fields whose names match the LSHotspot table columns.
 * It is built either empty or by copying an app.hotspot.Hotspot2 and tagging it with the key of
 * the offline area it belongs to. The getters expose only the numeric fields and that area key.
 */
package app.model;

public class Hotspot2 {

    public String uid;
    public double distance;
    public double latitude;
    public double longitude;
    public int zomGid;


    /**
     * Key of the LSOfflineLocation row that owns this hotspot; deleting that row cascades to every
     * hotspot row holding its key.
     */
    public String offlineEntryKey;

    public String city;
    public String country;
    public String customerId;
    public String macAddress;
    public String mapSearchName;
    public String mediaAccessType;
    public String popId;
    public String providerName;
    public String region;
    public String siteAddress;
    public String siteDescription;
    public String siteName;
    public String siteType;
    public String ssid;
    public String state;


    public Hotspot2() {
    }

    /**
     * Copies each field straight across; only region comes from a differently named source field,
     * siteRegion.
     */
    public Hotspot2(app.hotspot.Hotspot2 h, String offlineEntryKey) {
        this.uid = h.uid;
        this.city = h.city;
        this.country = h.country;
        this.distance = h.distance;
        this.latitude = h.latitude;
        this.longitude = h.longitude;
        this.customerId = h.customerId;
        this.macAddress = h.macAddress;
        this.mapSearchName = h.mapSearchName;
        this.mediaAccessType = h.mediaAccessType;
        this.state = h.state;
        this.popId = h.popId;
        this.providerName = h.providerName;
        this.region = h.siteRegion;
        this.siteAddress = h.siteAddress;
        this.siteDescription = h.siteDescription;
        this.siteName = h.siteName;
        this.siteType = h.siteType;
        this.ssid = h.ssid;
        this.zomGid = h.zomGid;
        this.offlineEntryKey = offlineEntryKey;

    }

    public double getDistance() {
        return distance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getOfflineEntryKey() {
        return offlineEntryKey;
    }

    public int getZomGid() {
        return zomGid;
    }
}
