package gis.auth.payload;

import app.statemachine2.StatePayload;

/**
 * Payload object that holds a URL.
 */
public class UrlPayload extends StatePayload
{
    /**
     * The URL is fixed at construction. No null check is made.
     */
    public final String url;

    public UrlPayload(final String url)
    {
        this.url = url;
    }
}
