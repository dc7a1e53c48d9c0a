/*
 * Holds one Wi-Fi point of interest whose identity is its name alone, so hash sets treat entries
 * with the same name as one POI whatever their weight or secured flag; the geofence database
 * relies on this to find and merge POIs.
 */
package app.geofence;

/**
 * Point of Interest - A Wi-Fi hot spot
 */
public class GeofencePoi {
    public String name;

    /**
     * This POI's total weight.
     */
    public int weight = 0;

    public int hits = 0;

    public boolean secured;

    public GeofencePoi() {

    }

    public GeofencePoi(String name, boolean secured, int weight) {
        this.name = name;
        this.secured = secured;
        this.weight = weight;
    }

    @Override
    public int hashCode() {
        // The name must be set before use, since a null name throws here and in equals.
        return name.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof GeofencePoi)) {
            return false;
        }
        GeofencePoi n = (GeofencePoi) other;
        return name.equals(n.name);
    }

    public void incrementWeight(int poiWeight) {
        this.weight += poiWeight;
    }

    @Override
    public String toString() {
        return String.format("%s, %s, %s", name, secured, weight);
    }
}
