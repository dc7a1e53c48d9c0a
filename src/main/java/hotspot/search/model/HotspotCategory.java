package hotspot.search.model;

/**
 * Possible Hot spot categories
 */
public enum HotspotCategory {
    /**
     * Appending new constants at the end keeps existing ordinal values unchanged.
     */
    AIRPORT,
    CONVENTION,
    MISC,
    RESTAURANT,
    HOTEL
}
