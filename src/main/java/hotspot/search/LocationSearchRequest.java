/*
 * Search request that adds latitude, longitude and a radius.
 */
package hotspot.search;

public abstract class LocationSearchRequest extends SearchRequest {
    public double latitude;
    public double longitude;
    public float radius;
}
