/*
 * Plain holder for one gateway: its name, a default flag, and a fresh ConfigEntry that VpnConfig
 * later reads.
 */
package app.config;

public class Gateway {
    public String         name;
    public ConfigEntry resource;            // resource to look up
    public boolean        isDefault;


    public Gateway (String name, String profileID, boolean isDefault) {

        this.name = name;
        this.isDefault = isDefault;
        this.resource = new ConfigEntry ();
    }
}
