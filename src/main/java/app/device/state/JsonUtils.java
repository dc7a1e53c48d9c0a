/*
 * Stores a value in a JSON object, turning null or empty strings into JSON null so the key is
 * kept.
 */
package app.device.state;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static String logTag = "SMC.JsonUtils";

    public static JSONObject setValue(JSONObject obj, String propertyName, Object value) {

        try {
            // Non-string values go in unchanged; the same object is returned for chaining.
            if (value == null) {
                value = JSONObject.NULL;
            }
            else if (value instanceof String) {
                if (StringUtils.isNullOrEmpty((String)value)) {
                    value = JSONObject.NULL;
                }
            }

            obj.put(propertyName, value);
        }
        catch(JSONException e) {
            Logger2.error(logTag, e.getMessage());
        }

        return obj;
    }

}
