package app.oaa;

/**
 * Implementations check action to pick the responses they handle; retryNum and retryLen let them
 * decide whether to send the request again.
 */
public interface ResponseListener {
	
	/**
	 * Listener method for the response from OAA server.
	 * 
	 * @param status	Response status.
	 * @param cause 	A brief description of the cause.
	 * @param sessionId	The sessionId of the request from which this response came
	 * @param requestBody	The original request that we sent out
	 * @param action	The action type pinged back from sender
	 * @param retryNum	The number of times already tried including the latest one
	 * @param retryLen	The retry value the request was sent with
	 */
	public void onResponse(String status, String cause, String sessionId, String requestBody, int action, int retryNum, int retryLen);
}
