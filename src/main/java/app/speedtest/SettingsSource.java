/*
 * A stateless class that ServerParams' constructor accepts without reading.
 */
package app.speedtest;

public class SettingsSource {
    public SettingsSource() {
    }
}
