package hotspot.search.model;

/**
 * Possible statuses when a Hotspot Search process is being carried out
 */
public enum  HotspotSearchStatus {
    /**
     * Handlers report INITIATING_ONLINE_SEARCH, then PROCESSING_RESPONSE, then SUCCESS or FAILED.
     */
    LOCATION_PERMISSION_NOT_AVAILABLE,
    INITIATING_LOCATION_REQUEST,
    LOCATION_FOUND,
    HOTSPOT_SEARCH_SUCCESS,
    HOTSPOT_SEARCH_FAILED,
    LOCATION_PERMISSION_OBTAINED,
    INITIATING_ONLINE_SEARCH,
    PROCESSING_RESPONSE,
    OFFLINE_SEARCH_SUCCESS
}
