/*
 * Carries the WiFiNetwork that a link state acts on, as the payload of a state transition.
 */
package app.link.payload;

import app.statemachine2.StatePayload;
import wifi.network.WiFiNetwork;

/**
 *  @class LinkPayload
 */
public class LinkPayload extends StatePayload
{
    public WiFiNetwork link;

    public LinkPayload(WiFiNetwork link)
    {
        this.link = link;
    }
}
