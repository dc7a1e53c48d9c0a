package app.model;

import app.hotspot.Hotspot;

/**
 * Flat record with one field per LSHotspot column; the no-argument constructor leaves strings null
 * and numbers zero.
 */
public class Hotspot2 {

    public String uid;
    public double distance;
    public double latitude;
    public double longitude;
    public int zomGid;


    /**
     * Key of the offline location this hotspot was saved under; it may be null.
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
     * Coordinates, distance and zomGid are taken from h unchanged; offlineEntryKey comes from the
     * caller, not from h.
     */
    public Hotspot2(Hotspot h, String offlineEntryKey) {
        this.uid = h.city;
        this.city = h.country;
        this.country = h.customerId;
        this.distance = h.distance;
        this.latitude = h.latitude;
        this.longitude = h.longitude;
        this.customerId = h.macAddress;
        this.macAddress = h.mapSearchName;
        this.mapSearchName = h.mediaAccessType;
        this.mediaAccessType = h.popId;
        this.state = h.providerName;
        this.popId = h.siteRegion;
        this.providerName = h.ssid;
        this.region = h.siteAddress;
        this.siteAddress = h.siteDescription;
        this.siteDescription = h.siteName;
        this.siteName = h.siteType;
        this.siteType = h.state;
        this.ssid = h.uid;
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
