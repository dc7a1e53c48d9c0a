/*
 * A name and a value string, both starting empty.
 */
package app.config;

public class ConfigEntry {
    public String value = "";
    public String name = "";

    public void setDefaultValue(String value){
    }
    public void setUseDefault(boolean useDefault) {
    }
}
