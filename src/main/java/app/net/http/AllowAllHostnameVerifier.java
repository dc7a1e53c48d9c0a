/*
 * Hostname verification that defers every check to the platform's default HttpsURLConnection
 * verifier. The holder passed to the constructor is ignored.
 */
package app.net.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AllowAllHostnameVerifier implements HostnameVerifier {
    public AllowAllHostnameVerifier(OkHttpClientHolder holder) {
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
