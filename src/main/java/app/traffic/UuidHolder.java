/*
 * Shares one holder for the most recently requested UUID.
 */
package app.traffic;

import java.util.UUID;

public class UuidHolder {
    public static UuidHolder instance;

    public final UUID uuid;
    public String label;
    public String name;

    public UuidHolder(UUID uuid) {
        this.uuid = uuid;
    }

    public static UuidHolder getInstance(UUID uuid){
        // A request for a different UUID replaces the shared instance, which drops the old label
        // and name.
        if(instance == null || !instance.uuid.equals(uuid)){
            instance = new UuidHolder(uuid);
        }
        return instance;
    }
}
