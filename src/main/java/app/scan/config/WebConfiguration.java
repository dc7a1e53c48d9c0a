package app.scan.config;

import java.util.Arrays;

public final class WebConfiguration extends BaseConfiguration {
    public final X509Wrapper[] sites;

    @Override
    public String toString() {
        return "WebConfiguration{" +
                "sites=" + Arrays.toString(sites) +
                '}';
    }

    public WebConfiguration(X509Wrapper[] sites, int connectionTimeout, int uiUpdateInterval,
                            CertKey resultListener) {
        // This level has no url or listener. Only sites and the timing values are kept.
        super(null,connectionTimeout, uiUpdateInterval, null);
        this.sites = sites;
    }
}
