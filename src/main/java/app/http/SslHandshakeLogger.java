/*
 * Listens for completed TLS handshakes and logs the negotiated protocol version next to the URL of
 * the client's current request. The URL is shown only when the client's logUrl flag is set.
 */
package app.http;

import app.device.state.Logger2;
import app.util.AppHelpers;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;

public class SslHandshakeLogger implements HandshakeCompletedListener
{
    /**
     * The client is read at handshake time, so the logged URL is whatever requestInfo it holds at
     * that moment.
     */
    public final OMHttpClient handler;
    public SslHandshakeLogger(final OMHttpClient h)
    {
        handler = h;
    }

    @Override
    public void handshakeCompleted(final HandshakeCompletedEvent event) {
        if(event != null) {
            // Any exception here, for example from a missing requestInfo, is logged and not passed
            // back to the handshake.
            try {
                final SSLSession session = event.getSession();
                String url = "##hidden##";
                if (handler.logUrl) {
                    url = handler.requestInfo.url;
                }
                if (session != null) {
                    final String protocol = session.getProtocol();
                    Logger2.info(OMHttpClient.TAG, new Object[] { String.format("Tls protocol version used for url => %s =  %s", new Object[] { url, protocol }) });
                }
            }
            catch (Exception e) {
                Logger2.error(OMHttpClient.TAG, AppHelpers.appendExceptionMessage(e, AppHelpers.wrapStringBuilder("Exception ocurred: ")));
            }
        }
    }
}
