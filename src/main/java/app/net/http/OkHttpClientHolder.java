/*
 * Holds one lazily created, shared OkHttpClient built with the builder's defaults, and defines a
 * nested SSLSocketFactory wrapper. The wrapper builds a TLS SSLContext from the caller's trust
 * managers. It hands every socket creation to that context's factory. It then limits each
 * resulting SSLSocket to a chosen protocol list and attaches a HandshakeLogger. The protocol list
 * is fixed at construction: only TLSv1 below SDK 17, and otherwise the caller's array or TLSv1
 * through TLSv1.2.
 */
package app.net.http;

import android.annotation.SuppressLint;

import app.device.state.DeviceInfoUtil;
import app.device.state.Logger2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;

@SuppressLint({ "TrustAllX509TrustManager", "BadHostnameVerifier" })
public class OkHttpClientHolder
{
    public static OkHttpClientHolder instance;

    public final OkHttpClient client;

    public static OkHttpClientHolder getInstance()
    {
        // The holder is created on the first call, and later calls return that same object while
        // the public field keeps it.
        if (instance == null)
        {
            instance = new OkHttpClientHolder();
        }

        return instance;
    }


    public OkHttpClientHolder()
    {
        client = new OkHttpClient.Builder().build();
    }

    static class TlsSocketFactory extends SSLSocketFactory {
        final public String tag;
        public SSLSocketFactory delegate;
        /**
         * This default is kept only when the SDK level is below 17; on newer levels the
         * constructor replaces it.
         */
        public String[] protocols = new String[] { "TLSv1" };
        public TlsSocketFactory(String t, TrustManager[] trustManagers, String[] protoArray) throws Exception {
            super();
            SSLContext context = null;
            tag = t;
            try {
                context = SSLContext.getInstance("TLS");
                context.init (null, trustManagers, new SecureRandom());
            } catch(NoSuchAlgorithmException | KeyManagementException e) {
                Logger2.error("SMC.OkHttpUtil", "Cannot create SSLContext", e.getMessage());
            }

            // context stays null when getInstance or init throws one of the caught exceptions,
            // because that path only logs. This check turns that case into a generic Exception
            // instead of a null dereference below.
            if (context == null)
            {
                throw new Exception ("Cannot create socketFactory");
            }

            delegate = context.getSocketFactory();

            // API 17 and above may enable the newer TLS versions
            if (DeviceInfoUtil.getAndroidSdkVersion() >= 17) {
                // A null or empty array falls back to TLSv1 through TLSv1.2. For example, passing
                // {"TLSv1.2"} on SDK 21 enables only TLSv1.2.
                if (protoArray != null && protoArray.length > 0) {
                    protocols = protoArray;
                }
                else {
                    protocols = new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};
                }
            }
        }

        public static String getTag(TlsSocketFactory f) {
            return f.tag;
        }

        public final Socket applyProtocols(Socket s) {

            // Null and non-SSL sockets are returned unchanged. SSL sockets get their protocols set
            // right after creation, so the setting is in place before any handshake.
            if (s != null && (s instanceof SSLSocket)) {
                SSLSocket socket = (SSLSocket)s;
                socket.setEnabledProtocols(protocols);
                // Each socket created gets its own new listener, built with this factory.
                socket.addHandshakeCompletedListener(new HandshakeLogger(this));
            }

            return s;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Each createSocket overload below follows the same pattern: create through the
            // delegate, then pass the result through applyProtocols.
            Socket socket = delegate.createSocket();
            return applyProtocols(socket);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            Socket socket = delegate.createSocket(host, port);
            return applyProtocols(socket);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            Socket socket = delegate.createSocket(host, port, localHost, localPort);
            return applyProtocols(socket);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            Socket socket = delegate.createSocket(host, port);
            return applyProtocols(socket);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            Socket socket = delegate.createSocket(address, port, localAddress, localPort);
            return applyProtocols(socket);
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // This overload layers TLS over the existing socket s, and autoClose is passed to the
            // delegate unchanged.
            return applyProtocols(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Cipher suites are not restricted, so both queries report the delegate's lists.
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }
    }


}
