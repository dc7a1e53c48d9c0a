package app.scan.config;

/**
 * One web site of the web measurement: its address and display name.
 */
public class WebSiteItem {
    public String url;
    public String name;

    @Override
    public String toString() {
        return "WebSiteItem{url='" + url + "', name='" + name + "'}";
    }
}
