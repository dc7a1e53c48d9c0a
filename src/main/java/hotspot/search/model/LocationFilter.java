package hotspot.search.model;

/**
 * Media access type an offline nearby search is narrowed to; matched with LIKE against
 * mediaAccessType, so the case does not matter.
 */
public enum LocationFilter {
    WIFI,
    ETHERNET
}
