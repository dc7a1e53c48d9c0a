/*
 * Wraps the URL to poll; the constructor leaves pollEntry unset, so it must be assigned
 * separately.
 */
package gis.auth.payload;

import app.device.state.AmIOnEntry;
import app.statemachine2.StatePayload;

/**
 * PollUrlPayload contains the poll url.
 */
public class PollUrlPayload extends StatePayload
{
    public final String pollUrl;
    public AmIOnEntry pollEntry;
    
    public PollUrlPayload(String url)
    {
        this.pollUrl = url;
    }
    
    public String getPollURL()
    {
        return pollUrl;
    }
}
