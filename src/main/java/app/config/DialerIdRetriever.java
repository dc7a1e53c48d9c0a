/*
 * Requests a dialer ID over HTTP and passes a valid reply to the owner held in callback. The
 * constructor builds the client with this object as its response handler and sets the key header
 * and content type. httpInterfaceCallback then reads the status and body from that same client.
 * callback is cast to DialerIdHandler, so it must be set before a response arrives.
 */
package app.config;

import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;

public class DialerIdRetriever implements HttpInterfaceCallback {

   
	// Handled as a ClientIdManager when the response arrives
	public interface StateOwner {
	}
  
	public OMHttpClient client = null;
	public StateOwner callback;

    public final String keyHeaderName = "X-OM-ACA-Key";
    public final String keyHeaderValue;
    
    /**
     * Accepts only underscore, caret, ASCII letters and digits, and null or empty gives false, so
     * "ab_1" passes and "ab-1" fails at the dash.
     */
    public static boolean isValidDialerId(String s) {
        if (StringUtils.isNullOrEmpty(s)) {
            return false;
        }
        String validChars = "_^abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0; i < s.length(); ++i) {
            if (validChars.indexOf(s.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }
    
    public DialerIdRetriever(String clientUrl, String content, String xomackey)
	{
        keyHeaderValue = xomackey;
	client = new OMHttpClient(this, clientUrl, true);
        client.requestHeaders.put(keyHeaderName, keyHeaderValue);
        client.contentType = content;
	}

	@Override
	public void httpInterfaceCallback(RequestData requestData) {
		synchronized(this){
	    int sc = client.getStatusCode();
	    Logger2.info("DialerIdRetriever", "received response code: " + sc);

	    switch(sc) {
	        case 200:
	            // A 200 reply is used only while the owner is still retrieving; otherwise the body
	            // is dropped and the state is left unchanged.
	            if (((DialerIdHandler) callback).getState() == ApplicationPrefs.ClientIdState.RETRIEVING_CLIENT_ID)  {
	                String s = client.getResponseData();
	                if (isValidDialerId(s)) {
	                    ((DialerIdHandler) callback).handleReceivedDialerId(s);
	                } else {
	                    Logger2.error("DialerIdRetriever", "invalid dialerid: ", s);
	                }
	            }
	            break;
	        // Any status other than 200 sends the owner back to INIT.
	        default:
	            ((DialerIdHandler) callback).setState(ApplicationPrefs.ClientIdState.INIT);
	    }
	}
    }    
}
