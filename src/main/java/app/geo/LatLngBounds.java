/*
 * Axis-aligned latitude/longitude box built from any two corner points. The constructor sorts each
 * axis into a min and a max, so the order of the corners does not matter: corners (10,170) and
 * (-5,-170) give latitude -5..10 and longitude -170..170. equals compares all four edges exactly,
 * and hashCode mixes the same four values.
 */
package app.geo;

import java.io.Serializable;

public class LatLngBounds implements Serializable {
    public double minLongitude;
    public double maxLongitude;
    public double minLatitude;
    public double maxLatitude;

    public LatLngBounds(LatLng from, LatLng to) {
        double from_latitude = from.latitude;
        double to_latitude = to.latitude;
        double from_longitude = from.longitude;
        double to_longitude = to.longitude;

        this.minLongitude = Math.min(from_longitude, to_longitude);
        this.maxLongitude = Math.max(from_longitude, to_longitude);
        this.minLatitude = Math.min(from_latitude, to_latitude);
        this.maxLatitude = Math.max(from_latitude, to_latitude);
    }

    public String toString() {
        // Prints the north-west corner (maxLatitude, minLongitude) and then the south-east corner.
        // Because the fields are public and mutable, building a LatLng here throws if a field was
        // set out of range.
        return (new LatLng(this.maxLatitude, this.minLongitude) + " -> " + new LatLng(this.minLatitude, this.maxLongitude));
    }

    public static int hashDouble(double value) {
        long bits = Double.doubleToLongBits(value);
        return (int)(bits ^ bits >>> 32);
    }

    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(!(o instanceof LatLngBounds)) {
            return false;
        } else {
            LatLngBounds bounds = (LatLngBounds)o;

            return this.minLatitude == bounds.minLatitude && this.minLongitude == bounds.minLongitude && this.maxLatitude == bounds.maxLatitude && this.maxLongitude == bounds.maxLongitude;
        }
    }

    public int hashCode() {
        byte multiplier = 37;
        int hash = (629 + hashDouble(this.minLatitude)) * multiplier;
        hash = (hash + hashDouble(this.maxLatitude)) * multiplier;
        hash = (hash + hashDouble(this.minLongitude)) * multiplier;
        hash += hashDouble(this.maxLongitude);
        return hash;
    }
}
