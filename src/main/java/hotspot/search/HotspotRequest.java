package hotspot.search;

/**
 * Base of the online hotspot directory requests.
 */
public abstract class HotspotRequest extends SearchQuery {
}
