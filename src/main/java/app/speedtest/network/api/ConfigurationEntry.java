/*
 * Gson model of one configuration entry, mapping the JSON keys "nme" and "val" to a name and its
 * SpeedTestConfig.
 */
package app.speedtest.network.api;

import com.google.gson.annotations.SerializedName;

public class ConfigurationEntry {

    @SerializedName("nme")
    public String name;
    @SerializedName("val")
    public SpeedTestConfig values;

    /**
     * Gson uses this no-argument constructor when deserialising.
     */
    @SuppressWarnings("unused")
    public ConfigurationEntry() {
    }

    public ConfigurationEntry(String name, SpeedTestConfig values) {
        this.name = name;
        this.values = values;
    }

    public SpeedTestConfig getValues() {
        // fall back to an empty config when no values are set
        return values == null ? new SpeedTestConfig() : values;
    }
}
