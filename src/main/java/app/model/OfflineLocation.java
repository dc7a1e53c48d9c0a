/*
 * Plain record of one offline area whose fields match the LSOfflineLocation columns; hotspots
 * refer to it by key.
 */
package app.model;

public class OfflineLocation {

    public String key;

    public double centerLat;
    public double centerLong;
    public double radius;
    public double size;
    public double spanLat;
    public double spanLong;

    public String name;

    public double getSize() {
        return size;
    }
}
