/*
 * Holds the input for one lookup step, either a start URL or an HTTP response, together with a
 * request id and TLS settings.
 */
package gis.auth.payload;

import app.net.http.HttpResponse2;
import app.statemachine2.StatePayload;

/**
 * LookupPayload holds either the lookup start url or an http response.
 */
public class LookupPayload extends StatePayload
{
    public String startUrl;
    public HttpResponse2 response;
    public final String requestId;
    public String[] protocols;
    public final boolean allowSecure;

    /**
     * Start-URL form, in which response stays null.
     */
    public LookupPayload(String url, String requestId, String[] tlsProtocols, boolean allow)
    {
        this.startUrl = url;
        this.requestId = requestId;
        this.protocols = tlsProtocols;
        this.allowSecure = allow;
    }

    /**
     * Response form, in which startUrl stays null, so getStartUrl returns null.
     */
    public LookupPayload(HttpResponse2 response, String requestId, String[] tlsProtocols, boolean allow)
    {
        this.response = response;
        this.requestId = requestId;
        this.protocols = tlsProtocols;
        this.allowSecure = allow;
    }

    public String getStartUrl()
    {
        return startUrl;
    }

}
