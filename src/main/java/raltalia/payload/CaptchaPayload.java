package raltalia.payload;

import gis.message.GisMessage;
import app.statemachine2.StatePayload;

public class CaptchaPayload extends StatePayload
{

    /**
     * url to poll on to check GIS auth result
     */
    public final String pollId;

    public boolean captchaSuccess;

    /**
     * When set, AuthPollState processes this message instead of polling pollId.
     */
    public GisMessage gisMessage;

    public CaptchaPayload(String pollID)
    {
        this.pollId = pollID;
    }
}
