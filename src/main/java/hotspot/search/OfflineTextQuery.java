/*
 * Holds the text OfflineSearchHandler wraps in % wildcards for its lookup.
 */
package hotspot.search;

public class OfflineTextQuery extends OfflineQuery {
    public final String searchText;

    public OfflineTextQuery(String query) {
        this.searchText = query;
    }
}
