package app.scan.config;

import app.speedtest.listener.ResultListener;

import java.util.Arrays;

public final class WebConfiguration extends BaseConfiguration {
    public final WebSiteItem[] sites;

    @Override
    public String toString() {
        return "WebConfiguration{" +
                "sites=" + Arrays.toString(sites) +
                '}';
    }

    public WebConfiguration(WebSiteItem[] sites, int connectionTimeout, int uiUpdateInterval,
                            ResultListener resultListener) {
        // This level has no url. The sites, the timing values and the listener are kept.
        super(null,connectionTimeout, uiUpdateInterval, resultListener);
        this.sites = sites;
    }
}
