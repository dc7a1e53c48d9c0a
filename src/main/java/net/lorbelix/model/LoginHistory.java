/*
 * Plain record of one login attempt as stored in amionHistory. It is also serialised with Gson,
 * where the two hash fields use the JSON names cloc and kloc. Fields are public and mutable, and
 * the constructor takes ssid and authMethod first, which is not the column order the DAO uses.
 */
package net.lorbelix.model;

import com.google.gson.annotations.SerializedName;

public class LoginHistory {
    public String ssid;

    public long timestamp;
    /**
     * Expiry time; HistoryDaoImpl.deleteOld removes the row once ttl is below the time it is
     * given.
     */
    public long ttl;

    public int errorCode;

    @SerializedName("cloc")
    public String clocHash;
    @SerializedName("kloc")
    public String klocHash;

    public String authMethod;

    public LoginHistory(String ssid, String authMethod, long timestamp, long ttl, int errorCode, String cloc, String kloc) {
        this.ssid = ssid;
        this.timestamp = timestamp;
        this.ttl = ttl;
        this.errorCode = errorCode;
        this.clocHash = cloc;
        this.klocHash = kloc;
        this.authMethod = authMethod;
    }

    public String getAuthMethod() {
        return authMethod;
    }

    public String getSsid() {
        return ssid;
    }

    @Override
    public String toString() {
        // Unset quoted fields print as the text null; authMethod gets the same text through plain
        // string concatenation. The timestamp is not included in the output.
        return "LoginHistory{" +
                "ttl=" + ttl +
                ", clocHash=\"" +  (clocHash == null ? "null" : clocHash)  +'"' +
                ", klocHash=\"" +  (klocHash == null ? "null" : klocHash) +'"' +
                ", ssid=\"" +  (ssid == null ? "null" : ssid)  +'"' +
                ", errorCode=" + errorCode +
                ", authMethod=\"" + authMethod + '"' +
                '}';
    }
}
