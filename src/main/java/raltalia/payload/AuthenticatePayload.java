/*
 * Carries a GIS message together with its redirection URL, which becomes the URL of the UrlPayload
 * base.
 */
package raltalia.payload;

import gis.message.GisMessage;
import gis.auth.payload.UrlPayload;

public class AuthenticatePayload extends UrlPayload
{

    public final GisMessage gisMessage;

    public AuthenticatePayload(GisMessage gsiMessage)
    {
        super(gsiMessage.redirectionUrl);
        this.gisMessage = gsiMessage;
    }
}
