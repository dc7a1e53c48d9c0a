package app.device.state;

/**
 * 
 *         Utility class whose methods can be used to fetch jsession id
 *
 */
public class JsessionIdUtil {
	public static String jsessionId = "";

	/**
	 * method to get the jsessionId of the cookie
	 * 
	 * @return returned value is jsessionID.
	 */
	public static String getJsessionId() {
		// Only a non-empty cookie string is parsed.
		if (jsessionId != "") {
			String cId = "";
			try {
				String[] splitCookieId = jsessionId.split(";");
				for (String str : splitCookieId) {
					if (str.toLowerCase().contains("jsessionid=")) {
						cId = str.substring(
								str.toLowerCase().indexOf("jsessionid=") + 11,
								str.length());
						break;
					}
				}

			} catch (Exception e) {
				Logger2.error("OM.JsessionIdUtil", e.getMessage());
			}
			// The stored cookie string is kept; if no part holds the key, the result is
			// empty.
			return cId;
		}
		return jsessionId;
	}

	/**
	 * method to set the cookie string
	 * 
	 * @param cookieValue
	 *            is the cookie string; null is ignored
	 * 
	 */

	public static void setCookieString(String cookieValue) {
		if (cookieValue != null) {
			jsessionId = cookieValue;
		}
	}

}
