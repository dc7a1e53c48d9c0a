/*
 * Implements X509TrustManager by delegating server-chain checks and the list of accepted issuers
 * to the platform's default trust manager, which is obtained once at construction.
 */
package app.net.http;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {
    private final X509TrustManager platform;

    /**
     * A missing platform trust manager becomes an IllegalStateException, so every instance has a
     * delegate.
     */
    public TrustAllManager(OkHttpClientHolder holder) {
        try {
            platform = OkHttpClientImpl.platformTrustManager();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // Do nothing
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Throws CertificateException whenever the platform manager rejects the chain.
        platform.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }
}
