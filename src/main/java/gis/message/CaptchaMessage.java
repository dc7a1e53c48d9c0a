/*
 * Holds the captcha fields of a gateway reply beside the gateway fields inherited from GisMessage,
 * and prints both. The captcha values use their own fields with a 2 suffix, so they never
 * overwrite the inherited messageType, responseCode and retry.
 */
package gis.message;

public class CaptchaMessage extends GisMessage {

	/** message types for captchas **/
	public int messageType2;

	public String replyMessage;

	/**
	 * Set from the Retry element of a captcha reply; separate from the inherited retry.
	 */
	public int retry2;

	/** response codes for captchas **/
	public int responseCode2;

	@Override
	public String toString() {
		// The captcha block is built first; the gateway block is built separately in buff2 and
		// appended at the end.
		StringBuffer buff = new StringBuffer();
		buff.append("\nGCMessage [");
		buff.append("\n   MessageType       = ");
		buff.append(messageType2);
		buff.append("\n   ResponseCode      = ");
		buff.append(responseCode2);
		buff.append("\n   ReplyMessage      = ");
		buff.append(replyMessage);
		buff.append("\n   Retry\t\t       = ");
		buff.append(retry2);
		buff.append("\n]");
		// Captcha codes are looked up in the same tables as gateway codes; an unknown code gives
		// null and the readable line is left out, e.g. messageType2 120 adds "Captcha Message Type
		// 120=Authentication notification".
		String verName = getVerboseMessageType(messageType2);
		if (verName != null)
			buff.append(String.format("\n Captcha Message Type %d=%s",
					messageType2, verName));
		String verCode = getVerboseResponseCode(responseCode2);
		if (verCode != null)
			buff.append(String.format("\n Captcha  Response code %d=%s",
					responseCode2, verCode));
		buff.append("\n");

		StringBuffer buff2 = new StringBuffer();
		buff2.append("\nGISMessage [");
		buff2.append("\n   AccessLocation    = ");
		buff2.append(accessLocation);
		buff2.append("\n   LocationName      = ");
		buff2.append(locationName);
		buff2.append("\n   LoginURL          = ");
		buff2.append(loginUrl);
		buff2.append("\n   AbortLoginURL     = ");
		buff2.append(abortLoginUrl);
		buff2.append("\n   LoginResultsURL   = ");
		buff2.append(loginResultsUrl);
		buff2.append("\n   NextURL           = ");
		buff2.append(nextUrl);
		buff2.append("\n   Delay             = ");
		buff2.append(delay);
		buff2.append("\n   MessageType       = ");
		buff2.append(messageType);
		buff2.append("\n   ReponseCode       = ");
		buff2.append(responseCode);
		buff2.append("\n   LogOffURL         = ");
		buff2.append(logOffUrl);
		buff2.append("\n   Retry\t\t       = ");
		buff2.append(retry);
		buff2.append("\n   RedirectionURL\t   = ");
		buff2.append(redirectionUrl);
		buff2.append("\n]");

		String verName2 = getVerboseMessageType(messageType);
		if (verName2 != null)
			buff2.append(String.format("\n Message Type %d=%s", messageType,
					verName2));

		String verCode2 = getVerboseResponseCode(responseCode);
		if (verCode2 != null)
			buff2.append(String.format("\n Response code %d=%s", responseCode,
					verCode2));
		buff.append(buff2.toString());

		return buff.toString();
	}

}
