package app.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

// Stands in for the SSL set-up of the Apache client: accepts any server certificate, enables the
// given TLS protocols and reports each completed handshake to the listener.
public class SslHelper {

    public X509HostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();

    public void allowAllHostname() {
        hostnameVerifier = new AllowAllHostnameVerifier();
    }

    public void httpClientAllowAllSSL(DefaultHttpClient client, String[] protocols,
                                      HandshakeCompletedListener listener) {
        try {
            TrustManager trustAll = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { trustAll }, new SecureRandom());
            client.getConnectionManager().getSchemeRegistry().register(new Scheme("https",
                    new SocketFactory(context.getSocketFactory(), protocols, listener), 443));
        } catch (Exception e) {
            throw new IllegalStateException("SSL setup failed", e);
        }
    }

    class SocketFactory implements LayeredSocketFactory {
        final javax.net.ssl.SSLSocketFactory delegate;
        final String[] protocols;
        final HandshakeCompletedListener listener;

        SocketFactory(javax.net.ssl.SSLSocketFactory delegate, String[] protocols, HandshakeCompletedListener listener) {
            this.delegate = delegate;
            this.protocols = protocols;
            this.listener = listener;
        }

        final SSLSocket prepare(Socket socket) {
            SSLSocket ssl = (SSLSocket) socket;
            if (protocols != null && protocols.length > 0) {
                ssl.setEnabledProtocols(protocols);
            }
            if (listener != null) {
                ssl.addHandshakeCompletedListener(listener);
            }
            return ssl;
        }

        public Socket createSocket() throws IOException {
            return prepare(delegate.createSocket());
        }

        public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
                                    HttpParams params) throws IOException {
            SSLSocket ssl = (SSLSocket) (sock != null ? sock : createSocket());
            if (localAddress != null || localPort > 0) {
                ssl.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
            }
            ssl.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
            ssl.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            hostnameVerifier.verify(host, ssl);
            return ssl;
        }

        public boolean isSecure(Socket sock) {
            return sock instanceof SSLSocket;
        }

        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            SSLSocket ssl = prepare(delegate.createSocket(socket, host, port, autoClose));
            hostnameVerifier.verify(host, ssl);
            return ssl;
        }
    }
}
