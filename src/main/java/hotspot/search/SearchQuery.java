package hotspot.search;

/**
 * Base of every query the finder posts: online requests (HotspotRequest) and offline queries.
 */
public abstract class SearchQuery {
}
