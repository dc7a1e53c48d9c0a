/*
 * Logs which TLS protocol version a completed handshake negotiated. The log line names the URL tag
 * of the associated TlsSocketFactory when that tag is set. The listener is bound to one socket
 * factory and reads its tag on every handshake event. Any exception raised while reading the
 * session is caught and logged, so a logging failure never propagates into the handshake.
 */
package app.net.http;

import app.device.state.Logger2;
import app.util.AppHelpers;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;

public class HandshakeLogger implements HandshakeCompletedListener {

    public final OkHttpClientHolder.TlsSocketFactory tlsSocketFactory;

    public HandshakeLogger(OkHttpClientHolder.TlsSocketFactory tlsSocketFactory) {
        this.tlsSocketFactory = tlsSocketFactory;
    }

    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        if (event != null) {
            try {
                SSLSession session = event.getSession();
                if (session != null) {
                    // The tag is read again inside the format call. A null tag selects the shorter
                    // message, which has no URL.
                    String url = OkHttpClientHolder.TlsSocketFactory.getTag(tlsSocketFactory);
                    if (url != null) {
                        Logger2.info("SMC.OkHttpUtil", String.format("Tls protocol version used for url %s =  %s",OkHttpClientHolder.TlsSocketFactory.getTag(tlsSocketFactory), session.getProtocol()));
                    } else {
                        Logger2.info("SMC.OkHttpUtil", String.format("Tls protocol version used = %s", session.getProtocol()));
                    }
                }
            } catch (Exception ex) {
                Logger2.error("SMC.OkHttpUtil", AppHelpers.appendExceptionMessage(ex, AppHelpers.wrapStringBuilder("Exception occurred : ")));
            }
        }
    }
}
