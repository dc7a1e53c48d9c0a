/*
 * Performs one HTTP or HTTPS GET or POST at a time and returns a four-element string array: the
 * status code, the body text, the final URL and the Location header. httpTransaction takes the
 * shared lock, resets the per-request fields and chooses httpGet or httpPost depending on whether
 * data is null. Both methods go through openHttpConnection, which opens the connection with
 * openConnection, configures and sends it in connect, and may call itself again to follow a
 * redirect. readStream or failedStream then builds the result from the same instance fields, so
 * those fields must not change between the request and the read, and the lock keeps them stable.
 */
package com.ixvirio.hotspot.core;

import android.util.Log;
import app.util.AppHelpers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HotspotHttpUrl implements IHotspotHttp, Closeable {
    /**
     * The first constructor call captures this from HttpsURLConnection, and all instances share
     * it; verifyCertificates puts it back as the process-wide default.
     */
    public static SSLSocketFactory sDefaultSocketFactory;
    /**
     * httpTransaction holds this lock for the whole request, because every request overwrites the
     * per-instance fields mConnection, mResCode, mRedirectLocation and mRedirectCount.
     */
    public final Object OneTransactionAtATime;
    public static final String TAG = "HotspotHttpUrl";
    public final int default_http_response = 999;
    /**
     * Holds the status of the last response; 999 means no response code was received, and
     * failedStream then reports "999".
     */
    public int mResCode = 999;
    /**
     * Holds the Location header of the most recent response, which readStream and failedStream
     * copy into slot 3 of the result; it is null when the header is absent.
     */
    public String mRedirectLocation = null;
    public String mUrl = null;
    /**
     * httpTransaction resets this to 0. With a limit of 10 and the check count <= max, redirects
     * are followed while the count is 0 through 10, which allows up to 11 hops.
     */
    public int mRedirectCount = 0;
    public int mRedirectMaxCount = 10;
    public HttpURLConnection mConnection = null;
    /**
     * Header pairs that addHeaders applies only to GET requests already carrying a non-empty
     * X-DS-ALIVE header.
     */
    public ArrayList<String[]> mAliveCheckHeaders = new ArrayList<>();
    /**
     * The single trust manager logs each certificate chain and then passes every check to the
     * platform's default X509 trust manager, so chains are still validated against the system
     * trust store.
     */
    public static TrustManager[] trustAllCerts = {new X509TrustManager() {
        @Override // javax.net.ssl.X509TrustManager
        public X509Certificate[] getAcceptedIssuers() {
            // If no platform trust manager can be obtained, it reports no accepted issuers instead
            // of throwing.
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }

        @Override // javax.net.ssl.X509TrustManager
        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            displayCert("checkClientTrusted:", certs, authType);
            platformTrustManager().checkClientTrusted(certs, authType);
        }

        @Override // javax.net.ssl.X509TrustManager
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            displayCert("checkServerTrusted:", certs, authType);
            platformTrustManager().checkServerTrusted(certs, authType);
        }

        // Builds a new TrustManagerFactory on every call. Calling init with a null KeyStore
        // selects the system default trust store, and the first X509TrustManager the factory
        // returns is used.
        private X509TrustManager platformTrustManager() throws CertificateException {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No X509TrustManager available");
        }

        private void displayCert(String s, X509Certificate[] certs, String authType) {
            // Logs one line per certificate in the chain, followed by one line with the auth type.
            for (int i = 0; i < certs.length; i++) {
                Hotspot.hotspotLog(HotspotHttpUrl.TAG, AppHelpers.wrapStringBuilder(s).append(certs[i].toString()).toString());
            }
            Hotspot.hotspotLog(HotspotHttpUrl.TAG, s + authType);
        }
    }};

    public HotspotHttpUrl() {
        this.OneTransactionAtATime = new Object();
        // Only the first instance stores the factory, so the cached value is whatever the default
        // was at that moment.
        if (sDefaultSocketFactory == null) {
            sDefaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            Hotspot.hotspotLog(TAG, AppHelpers.wrapStringBuilder("Caching default socket factory object: ").append(sDefaultSocketFactory).toString());
        }
    }

    @Override // com.ixvirio.hotspot.core.IHotspotHttp
    public void addAliveCheckHeader(String header, String value) {
        // Pairs keep their insertion order and duplicates are kept. Since setRequestProperty
        // replaces earlier values, a later pair for the same header wins.
        String[] a = {header, value};
        this.mAliveCheckHeaders.add(a);
    }

    /**
     * Must run before connect, because request properties cannot be set after the connection is
     * made. values must be at least as long as headers; a shorter array throws
     * ArrayIndexOutOfBoundsException, which connect passes up.
     */
    public void addHeaders(boolean post, String[] headers, String[] values) {
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                this.mConnection.setRequestProperty(headers[i], values[i]);
            }
        }
        // User-Agent is set after the caller's headers, so it replaces any User-Agent the caller
        // supplied.
        this.mConnection.setRequestProperty("User-Agent", Hotspot.USER_AGENT);
        String check_for_alive = this.mConnection.getRequestProperty("X-DS-ALIVE");
        // POSTs, and GETs without a non-empty X-DS-ALIVE header, return here without the
        // alive-check headers.
        if (post || check_for_alive == null || check_for_alive.length() <= 0) {
            return;
        }
        if (this.mAliveCheckHeaders.size() > 0) {
            for (String[] a : this.mAliveCheckHeaders) {
                this.mConnection.setRequestProperty(a[0], a[1]);
            }
        }
        Map<String, List<String>> allProperties = this.mConnection.getRequestProperties();
        Set<String> keys = allProperties.keySet();
        for (String key : keys) {
            StringBuilder sb = new StringBuilder(key);
            String spacer = ":";
            Iterator<String> it = allProperties.get(key).iterator();
            while (it.hasNext()) {
                String s = it.next();
                sb.append(spacer);
                sb.append(s);
                spacer = ",";
            }
        }
    }

    /**
     * Writes data to the request body as UTF-8. This needs setDoOutput(true), which connect sets
     * for POSTs before calling it. I/O failures are logged and swallowed, so the request still
     * goes ahead and the status code decides the outcome; any other throwable closes the stream
     * and is rethrown.
     */
    public void addPostData(String data) {
        OutputStream os = null;
        try {
            try {
                os = this.mConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(data);
                writer.flush();
                // Closing the writer also closes os.
                writer.close();
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        Hotspot.hotspotLogStackTrace(TAG, e);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                Hotspot.hotspotLogStackTrace(TAG, e);
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e3) {
                        Hotspot.hotspotLogStackTrace(TAG, e3);
                    }
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e3) {
                        Hotspot.hotspotLogStackTrace(TAG, e3);
                    }
                }
            }
        } catch (Throwable t) {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e4) {
                    Hotspot.hotspotLogStackTrace(TAG, e4);
                }
            }
            throw t;
        }
    }

    /**
     * openHttpConnection reassigns mConnection on each manual redirect, so this is the URL of the
     * last request made. If mConnection is null, the exception is caught and mUrl is used instead.
     */
    private String getUrlString() {
        String urlStr = null;
        try {
            urlStr = this.mConnection.getURL().toString();
        } catch (Throwable t) {
            // falls back to the requested URL below
        }
        if (urlStr == null || urlStr.length() < 1) {
            urlStr = this.mUrl;
        }
        return urlStr;
    }

    /**
     * Any failure while reading the body produces an empty string instead of an exception.
     */
    private String getResponseText(InputStream inStream) {
        String response = "";
        try {
            response = httpGetResponseText(inStream);
        } catch (Throwable t) {
            // an unreadable body is reported as empty
        }
        return response;
    }

    /**
     * The method, timeouts, headers and socket factory must all be set before getOutputStream in
     * addPostData or connect starts the request. The 30000 ms limits apply separately to
     * connecting and to each read, so a slow server can take 30 s to connect and up to 30 s per
     * stalled read.
     */
    private void connect(boolean post, boolean followRedirects, boolean ignoreCerts, String[] headers, String[] values, String data) throws IOException {
        this.mConnection.setReadTimeout(30000);
        this.mConnection.setConnectTimeout(30000);
        this.mConnection.setInstanceFollowRedirects(followRedirects);
        this.mConnection.setRequestMethod(post ? "POST" : "GET");
        addHeaders(post, headers, values);
        // Plain HTTP connections skip certificate handling. For HTTPS, ignoreCerts installs the
        // logging trust manager on this connection alone, while verifyCertificates resets the
        // process-wide default factory.
        if ((this.mConnection instanceof HttpsURLConnection)) {
            if (ignoreCerts) {
                ignoreAllCertificates();
            } else {
                verifyCertificates();
            }
        }
        this.mConnection.setDoInput(true);
        this.mConnection.setDoOutput(post);
        if (post) {
            addPostData(data);
        }
        this.mConnection.connect();
        // Reading the status line here means a 302, for example, sets mResCode to 302, and
        // openHttpConnection then decides what to do with it.
        this.mResCode = this.mConnection.getResponseCode();
    }

    /**
     * Returns the same array shape as readStream but with an empty body. It is used when no stream
     * was obtained or an exception occurred, and slot 0 is "999" if no status was read.
     */
    public String[] failedStream() {
        String[] data = {Integer.toString(this.mResCode), "", getUrlString(), null};
        if (this.mRedirectLocation != null) {
            data[3] = this.mRedirectLocation;
        }
        return data;
    }

    public String[] readStream(InputStream inStream) {
        // Slot 0 holds the status as text, slot 1 the body, slot 2 the URL from getUrlString, and
        // slot 3 the Location header or null.
        String[] data = {Integer.toString(this.mResCode), getResponseText(inStream), getUrlString(), null};
        if (this.mRedirectLocation != null) {
            data[3] = this.mRedirectLocation;
        }
        return data;
    }

    /**
     * Always returns a result array, because a null stream or any Exception produces failedStream.
     * The finally block runs after the return value is built, so the body has been read before
     * disconnect.
     */
    public String[] httpGet(String url, boolean followRedirects, boolean forceClose, boolean ignoreCerts, String[] headers, String[] values) {
        InputStream urlInStream = null;
        String[] retVal = null;
        try {
            try {
                urlInStream = openHttpConnection(url, false, followRedirects, ignoreCerts, headers, values, null);
                if (urlInStream != null) {
                    retVal = readStream(urlInStream);
                } else {
                    Hotspot.hotspotLog(TAG, Log.ERROR, "Not reading from stream");
                    retVal = failedStream();
                }
            } catch (Exception e2) {
                Hotspot.hotspotLogStackTrace(TAG, e2);
                retVal = failedStream();
            }
            return retVal;
        } finally {
            try {
                // Disconnects only when forceClose is true; otherwise the connection stays open,
                // but the stream is still closed.
                disconnect(forceClose);
                if (urlInStream != null) {
                    urlInStream.close();
                }
            } catch (IOException e4) {
                Hotspot.hotspotLog(TAG, AppHelpers.wrapStringBuilder("Exception in httpGet finally: ").append(e4.toString()).toString());
            }
        }
    }

    /**
     * Reads line by line and adds '\n' after each line, so CRLF endings become LF and a body
     * without a final newline gains one: "a\r\nb" becomes "a\nb\n". It decodes with the platform
     * default charset. A read error returns an error message instead of the partial body.
     */
    public String httpGetResponseText(InputStream inStream) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
            StringBuilder builder = new StringBuilder();
            while (true) {
                try {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    builder.append(line).append('\n');
                } catch (Exception e) {
                    Hotspot.hotspotLogStackTrace(TAG, e);
                    return "Exception #1 " + e.toString();
                }
            }
            return builder.toString();
        } catch (Exception e2) {
            Hotspot.hotspotLogStackTrace(TAG, e2);
            return AppHelpers.appendExceptionString(e2, new StringBuilder().append("httpGetResponseText failed: "));
        }
    }

    /**
     * Works like httpGet but sends data as the body; openHttpConnection follows any redirect from
     * a POST as a GET without the body.
     */
    public String[] httpPost(String url, boolean followRedirects, boolean forceClose, boolean ignoreCerts, String[] headers, String[] values, String data) {
        InputStream urlInStream = null;
        String[] retVal = null;
        try {
            try {
                urlInStream = openHttpConnection(url, true, followRedirects, ignoreCerts, headers, values, data);
                if (urlInStream != null) {
                    retVal = readStream(urlInStream);
                } else {
                    Hotspot.hotspotLog(TAG, Log.ERROR, "Not reading from stream");
                    retVal = failedStream();
                }
            } catch (Exception e2) {
                Hotspot.hotspotLogStackTrace(TAG, e2);
                retVal = failedStream();
            }
            return retVal;
        } finally {
            try {
                disconnect(forceClose);
                if (urlInStream != null) {
                    urlInStream.close();
                }
            } catch (IOException e4) {
                // close failures are ignored
            }
        }
    }

    /**
     * A null data value selects GET, and any non-null string, even an empty one, selects POST. The
     * URL, redirect count and status are reset under the lock, so concurrent calls on one instance
     * cannot mix their state.
     */
    @Override // com.ixvirio.hotspot.core.IHotspotHttp
    public String[] httpTransaction(String url, boolean followRedirects, boolean forceClose, boolean ignoreCerts, String[] headers, String[] values, String data) {
        synchronized (this.OneTransactionAtATime) {
            this.mUrl = url;
            this.mRedirectCount = 0;
            this.mResCode = 999;
            if (data == null) {
                return httpGet(url, followRedirects, forceClose, ignoreCerts, headers, values);
            }
            return httpPost(url, followRedirects, forceClose, ignoreCerts, headers, values, data);
        }
    }

    @Override // com.ixvirio.hotspot.core.IHotspotHttp
    public void clearAliveCheckHeaders() {
        this.mAliveCheckHeaders.clear();
    }

    /**
     * Forces a disconnect of the last connection; it does nothing when no connection was opened,
     * because disconnect checks for null.
     */
    @Override // java.io.Closeable
    public void close() {
        Hotspot.hotspotLog(TAG, Log.ERROR, "Closeable called close");
        disconnect(true);
    }

    public void disconnect(boolean forceClose) {
        if (forceClose && this.mConnection != null) {
            this.mConnection.disconnect();
        }
    }

    /**
     * Applies the logging trust manager to this connection alone through a new TLS context. If
     * creating the context fails, the error is logged and the connection keeps its current
     * factory.
     */
    public void ignoreAllCertificates() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            if (this.mConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) this.mConnection).setSSLSocketFactory(sc.getSocketFactory());
            }
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e2) {
            Hotspot.hotspotLogStackTrace(TAG, e2);
        }
    }

    public boolean openConnection(String url) {
        if (url == null || url.length() < 7) {
            return false;
        }
        try {
            // The cast throws ClassCastException for non-HTTP schemes such as file:, which is not
            // caught here but by openHttpConnection.
            this.mConnection = (HttpURLConnection) new URL(url).openConnection();
        } catch (IOException e) {
            // A MalformedURLException, which is an IOException, triggers one retry using the
            // sanitized form.
            try {
                this.mConnection = (HttpURLConnection) new URL(sanitize(url)).openConnection();
            } catch (IOException ee) {
                Hotspot.hotspotLogStackTrace(TAG, ee);
                return false;
            }
        }
        if (this.mConnection == null) {
            return false;
        }
        this.mConnection.setAllowUserInteraction(false);
        return true;
    }

    public String sanitize(String url) {
        // Escapes spaces and '#', turns backslashes into slashes, then escapes as %25 any '%' not
        // followed by two hex digits. For example, "a b%zz" becomes "a%20b%25zz", while "%41"
        // stays unchanged.
        String safeUrl = url.replace(" ", "%20").replace("\\", "/").replace("#", "%23").replaceAll("%([^0-9A-Fa-f][^0-9A-Fa-f])", "%25$1").replaceAll("%[^0-9A-Fa-f]", "%25").replaceAll("%([0-9a-fA-F][^0-9a-fA-F])", "%25$1");
        Hotspot.hotspotLog(TAG, "Sanitized URL: " + safeUrl);
        return safeUrl;
    }

    /**
     * Returns the response stream, or null on any of these: a failed open, a status other than
     * 200/301/302/303/307, a redirect without Location or over the limit, or any throwable, which
     * is logged. It needs mRedirectCount reset first, as httpTransaction does.
     */
    public InputStream openHttpConnection(String url, boolean post, boolean followRedirects, boolean ignoreCerts, String[] headers, String[] values, String data) {
        InputStream in = null;
        try {
            if (openConnection(url)) {
                connect(post, followRedirects, ignoreCerts, headers, values, data);
                // Read for every response, not only redirects, so the result array can report it.
                this.mRedirectLocation = this.mConnection.getHeaderField("Location");
                switch (this.mResCode) {
                    case HttpURLConnection.HTTP_OK:
                    case 307:
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                        // A 200, or any redirect status when followRedirects is false, returns
                        // this response's body; for example, a 302 with followRedirects false
                        // yields the 302 body, with its Location in slot 3. A 3xx that reaches the
                        // else branch is one the platform did not follow itself.
                        if (this.mResCode == HttpURLConnection.HTTP_OK || !followRedirects) {
                            in = this.mConnection.getInputStream();
                            break;
                        } else if (this.mRedirectLocation != null && this.mRedirectCount <= this.mRedirectMaxCount) {
                            Hotspot.hotspotLog(TAG, Log.DEBUG, "Redirecting to " + this.mRedirectLocation + " count " + this.mRedirectCount);
                            // The redirect is sent again as a GET with no body through this same
                            // method, which overwrites mConnection, mResCode and
                            // mRedirectLocation.
                            this.mRedirectCount++;
                            in = openHttpConnection(this.mRedirectLocation, false, followRedirects, ignoreCerts, headers, values, null);
                            break;
                        }
                        // A redirect with no Location, or one beyond the limit, ends here with in
                        // still null.
                        break;
                    default:
                        Hotspot.hotspotLog(TAG, Log.ERROR, "failed to get input stream - mResCode:" + this.mResCode);
                        break;
                }
            }
        } catch (Throwable t) {
            Hotspot.hotspotLogStackTrace(TAG, t);
        }
        return in;
    }

    /**
     * Leaves the current connection alone, because that connection took its factory when
     * openConnection created it; resetting the process-wide default to the cached factory affects
     * only connections opened afterwards.
     */
    public void verifyCertificates() {
        if (sDefaultSocketFactory != null) {
            Hotspot.hotspotLog(TAG, "Switching to default SSL socket factory");
            HttpsURLConnection.setDefaultSSLSocketFactory(sDefaultSocketFactory);
            return;
        }
        Hotspot.hotspotLog(TAG, "Default SSL socket factory is NULL");
    }
}
