/*
 * Implements X509TrustManager with client and server checks that return without examining the
 * chain, so they never throw. It reports an empty accepted-issuer array and ignores the holder
 * argument.
 */
package app.net.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {
    public TrustAllManager(OkHttpClientHolder holder) {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // Do nothing
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // Do nothing
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
