/*
 * Passes each completed DNS query response batch to a ThemisHandler.FindStatusListener, together
 * with the WiFiNetwork this listener was created for; the status code is ignored.
 */
package themis;

import wifi.network.WiFiNetwork;
import app.themis.dns.APQueryResponseProcessor;

public class ThemisResponseListener implements APQueryResponseProcessor.ResponseCallback
{
    public final ThemisHandler.FindStatusListener owner;

    public final WiFiNetwork statusRequest;

    public ThemisResponseListener(ThemisHandler.FindStatusListener listener, WiFiNetwork request)
    {
        owner = listener;
        statusRequest = request;
    }

    @Override
    public void onResponseProcessingCompleted(ResponseBatch batch, int statusCode)
    {
        owner.storeResponse(statusRequest, batch);
    }
}
