/*
 * Holds the values of a prelogin reply or prelogin status reply as filled in by PreLoginParser,
 * and prints them with readable names for the message type and response code.
 */
package gis.message;

public class PreLoginMessage extends GisMessage {

	/** limit of retries for prelogin **/
	public int retryLimit;

	/** prelogin method **/
	public String preLoginMethod = "";

	/** prelogin url **/
	public String preLoginUrl = "";

	/** prelogin results url **/
	public String preLoginResultsUrl = "";
	
	/** retryCount for prelogin **/
	public int retryCount;
	
	
	/**
	 * Returns the RetryCount from a status reply; 0 until one is parsed.
	 */
	public int getPreLoginRetryCount() {
		return retryCount;
	}
	
	public String getPreLoginResultsURL() {
		return preLoginResultsUrl;
	}
	
	@Override
	public String toString() {
		// The prelogin strings start as empty text, so unset ones print blank rather than null;
		// readable names come from the GisMessage tables and are skipped for unknown codes.
		StringBuffer buff = new StringBuffer();
		buff.append("\nCGMessage [");
		buff.append("\n PreLoginURL     \t\t =");
		buff.append(preLoginUrl);
		buff.append("\n PreLoginMethod  \t\t =");
		buff.append(preLoginMethod);
		buff.append("\n PreLoginResultsURL  \t =");
		buff.append(preLoginResultsUrl);
		buff.append("\n RetryLimit\t\t\t =");
		buff.append(retryLimit);
		buff.append("\n MessageType\t\t\t =");
		buff.append(messageType);
		buff.append("\n ResponseCode          =");
		buff.append(responseCode);
		buff.append("\n RetryCount\t\t\t =");
		buff.append(retryCount);		
		buff.append("\n]");

		String verName = getVerboseMessageType(messageType);
		if (verName != null)
			buff.append(String.format("\n Captcha Message Type %d=%s",
					messageType, verName));

		String verCode = getVerboseResponseCode(responseCode);
		if (verCode != null)
			buff.append(String.format("\n Captcha Response code %d=%s",
					responseCode, verCode));
		return buff.toString();
	}

}
