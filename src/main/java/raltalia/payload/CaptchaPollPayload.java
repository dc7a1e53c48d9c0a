/*
 * Builds a poll URL payload from a GIS message's login results URL and keeps nothing else from the
 * message.
 */
package raltalia.payload;

import gis.message.GisMessage;
import gis.auth.payload.PollUrlPayload;

public class CaptchaPollPayload extends PollUrlPayload
{

    public CaptchaPollPayload(GisMessage gisMessage)
    {
        super(gisMessage.loginResultsUrl);
    }
}
