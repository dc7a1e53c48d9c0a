package lib.common.util.format;

import java.util.Map;

/**
 * Joins analytics parameters into one "key=value&key=value" string, in the map's order.
 */
public class ParamEncoder {

    public static String encodeMap(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        return sb.toString();
    }
}
