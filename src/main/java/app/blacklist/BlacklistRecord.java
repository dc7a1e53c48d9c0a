/*
 * A cached blacklist hit: the matched mac or "any", plus its last access time.
 */
package app.blacklist;

public class BlacklistRecord {
public String mac;
    public long lastAccessed;
    public BlacklistRecord(String ssid, String mac) {
        this.mac = mac;
    }
}
