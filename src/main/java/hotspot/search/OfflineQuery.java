/*
 * Common base for queries OfflineSearchHandler answers from the local database.
 */
package hotspot.search;

public abstract class OfflineQuery extends SearchQuery {
}
