/*
 * Base request fields; subclasses supply the search URL through getUrl.
 */
package hotspot.search;

public abstract class SearchRequest extends HotspotRequest {
    public String url;
    public String name;
    public String secret;
    public String clientId;

    public abstract String getUrl();
}
