/*
 * Plain holder for the values of a gateway reply, plus two static tables that turn numeric message
 * types and response codes into readable text. getVerboseMessageType and getVerboseResponseCode
 * look codes up in those tables, and toString uses them to add a readable line after the raw
 * fields; subclasses reuse the same lookups.
 */
package gis.message;

import java.util.HashMap;
import java.util.Map;

import logging.connection.ConnectionLogger;

public class GisMessage {

	/** Generic GIS field **/
	/** access location **/
	public String accessLocation;

	/** location name **/
	public String locationName;

	/** login url **/
	public String loginUrl;

	/** delay **/
	public int delay = -1;

	/** MessageType **/
	public int messageType;

	/** ReponseCode **/
	public int responseCode;

	/** logOffUrl **/
	public String logOffUrl;

	/** nextUrl **/
	public String nextUrl;

	/** loginResultsUrl **/
	public String loginResultsUrl;
	
	/** abortLoginUrl **/
	public String abortLoginUrl;

	/** retry **/
	public int retry;

	/** redirectionUrl **/
	public String redirectionUrl;

	/** AccessProcedure */
	public void setAccessProcedure(String accessProcedure) {
	}
	
	/** Reply Message */
	public void setReplyMessage(String replyMessage) {
	}

	/** readable names of the GIS message types and response codes **/
	public static final Map<Integer, String> messageTypeNames = new HashMap<Integer, String>();

	/**
	 * Message types and response codes live in separate maps because the same number means
	 * different things in each, e.g. 100 is "Initial redirect message" as a type but "Login failed
	 * (Access REJECT)" as a response code.
	 */
	public static final Map<Integer, String> responseCodeNames = new HashMap<Integer, String>();
	static {
		// Filled once when the class loads; codes missing from these tables have no readable name.
		messageTypeNames.put(100, "Initial redirect message");
		messageTypeNames.put(110, "Proxy notification");
		messageTypeNames.put(120, "Authentication notification");
		messageTypeNames.put(130, "Logoff notification");
		messageTypeNames.put(140, "Response to Authentication Poll");
		messageTypeNames.put(150, "Response to Abort Login");
		responseCodeNames.put(0, "No Error");
		responseCodeNames.put(50, "Login succeeded (Access ACCEPT)");
		responseCodeNames.put(100, "Login failed (Access REJECT)");
		responseCodeNames.put(102, "Authentication server error/timeout");
		responseCodeNames.put(105,
				"Network Administrator Error: No authentication server enabled");
		responseCodeNames.put(150, "Logoff succeeded");
		responseCodeNames.put(151, "Login aborted");
		responseCodeNames.put(200, "Proxy detection/repeat operation");
		responseCodeNames.put(201, "Authentication pending");
		responseCodeNames.put(255, "Access gateway internal error");
	}

	public String getVerboseMessageType(int code) {
		try {
			// The int is boxed to an Integer key; a code absent from the map returns null, which
			// toString treats as "print no readable line".
			return messageTypeNames.get(code);
		} catch (NumberFormatException e) {
			ConnectionLogger.e("GISInfo", e.getMessage());
			return "";
		}
	}

	public String getVerboseResponseCode(int code) {
		try {
			return responseCodeNames.get(code);
		} catch (NumberFormatException e) {
			ConnectionLogger.e("GISInfo", e.getMessage());
			return "";
		}
	}

	@Override
	public String toString() {
		// Fields that were never set print as null, and delay prints -1 until it is assigned.
		StringBuffer buff = new StringBuffer();
		buff.append("\nGISMessage [");
		buff.append("\n   AccessLocation    = ");
		buff.append(accessLocation);
		buff.append("\n   LocationName      = ");
		buff.append(locationName);
		buff.append("\n   LoginURL          = ");
		buff.append(loginUrl);
		buff.append("\n   AbortLoginURL     = ");
		buff.append(abortLoginUrl);
		buff.append("\n   LoginResultsURL   = ");
		buff.append(loginResultsUrl);
		buff.append("\n   NextURL           = ");
		buff.append(nextUrl);
		buff.append("\n   Delay             = ");
		buff.append(delay);
		buff.append("\n   MessageType       = ");
		buff.append(messageType);
		buff.append("\n   ReponseCode       = ");
		buff.append(responseCode);
		buff.append("\n   LogOffURL         = ");
		buff.append(logOffUrl);
		buff.append("\n   Retry\t\t       = ");
		buff.append(retry);
		buff.append("\n   RedirectionURL\t   = ");
		buff.append(redirectionUrl);
		buff.append("\n]");

		// Raw values are always printed; the readable line follows only for known codes, e.g.
		// responseCode 201 appends "Response code 201=Authentication pending".
		String verName = getVerboseMessageType(messageType);
		if (verName != null)
			buff.append(String.format("\n Message Type %d=%s", messageType,
					verName));

		String verCode = getVerboseResponseCode(responseCode);
		if (verCode != null)
			buff.append(String.format("\n Response code %d=%s", responseCode,
					verCode));

		return buff.toString();
	}

}
