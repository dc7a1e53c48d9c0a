package app.http;

import app.device.state.Logger2;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlEncoder {

    private class Param {
        public String key;
        public String value;
    }

    /**
     * Decode and Encode the string. "this is string" = "this%20is%20string"
     */
    public final String normalizeEncoding(String part) {
        // Decoding first keeps encoded input from being encoded twice: "a%20b" becomes "a b", then
        // "a+b", not "a%2520b". A decode failure, such as a malformed "%" escape, is ignored and
        // the input is encoded as given.
        try {
            part = URLDecoder.decode(part, "UTF-8"); // Decode existed encoded value
        } catch (Exception ex) {
        }
        try {
            // URLEncoder uses form encoding, so spaces come out as "+"; callers turn them into
            // "%20" where needed.
            part = URLEncoder.encode(part, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Logger2.error("IPassURLEncoder", ex.getMessage().toString());
        } // Encode with UTF-8

        return part;
    }

    public final String encodeQuery(String query) {
        StringBuilder builder = new StringBuilder();
        String[] params = query.split("&");
        Map<Integer, Param> qParams = new LinkedHashMap<Integer, Param>();
        // i counts params, not segments, so map keys run 0..n-1 and i - 1 is always the last param
        // added.
        int i = 0;

        for (int j = 0; j < params.length; j++) {
            if (params[j].indexOf("=") == -1) {
                if (i > 0) {
                    // A segment without "=" belongs to the previous value
                    Param param = qParams.get(i - 1);
                    // Example: "a=x&y" gives one param a with value "x&y", written back as
                    // "a=x%26y".
                    param.value = param.value + '&' + params[j];
                    qParams.put(i - 1, param);
                    continue;
                } else {
                    // Only a leading segment without "=" reaches here; it becomes a key with a
                    // null value and is written with no "=".
                    Param param = new Param();
                    param.key = params[j];
                    param.value = null;
                    qParams.put(i, param);
                }
            } else {
                String[] parts = params[j].split("=", 2);
                // A segment "a=" splits to an empty second part and keeps an empty value, written
                // back as "a=".
                String value = "";
                if (parts.length > 1) { // Param has value part
                    value = parts[1];
                }
                Param param = new Param();
                param.key = parts[0];
                param.value = value;
                qParams.put(i, param);
            }
            i++;
        }

        for (Map.Entry<Integer, Param> param : qParams.entrySet()) {
            try {
                String key = normalizeEncoding(param.getValue().key); // Always not null
                String value = null;
                if (param.getValue().value != null) {
                    value = normalizeEncoding(param.getValue().value); // Always not null
                }

                // The "&" separator goes before every param except the first one written.
                if (builder.length() != 0) {
                    key = '&' + key;
                }

                builder.append(key); // Appending key to builder
                if (value != null) {
                    builder.append("=" + value); // Appending value to builder
                }

            } catch (Exception e) {
                // A failure drops only this param; the rest are still written.
                Logger2.error("IPassURLEncoder", e.getMessage().toString());
            }

        }

        return builder.toString(); // Returning encoded query
    }

    public String encodeUrl(String url) {
        StringBuilder builder = new StringBuilder();
        String encodedUrl = "";
        try {
            String query = null;
            // Splits on the first "?" and the last "#". A position of 0 counts as absent, so a URL
            // starting with either stays whole as the endpoint.
            int querySymbolLocation = url.indexOf("?");
            int fragmentSymbolLocation = url.lastIndexOf("#");
            if (fragmentSymbolLocation > 0 && querySymbolLocation > fragmentSymbolLocation) {
                querySymbolLocation = -1; // "?" inside the fragment is not a query
            }
            String endpoint = null;
            String fragment = null;

            if (querySymbolLocation > 0 && fragmentSymbolLocation > 0) { // URL has query and fragment
                endpoint = url.substring(0, querySymbolLocation);
                query = url.substring(querySymbolLocation + 1, fragmentSymbolLocation);
                fragment = url.substring(fragmentSymbolLocation + 1);
            } else if (querySymbolLocation > 0) { // URL has only query
                endpoint = url.substring(0, querySymbolLocation);
                query = url.substring(querySymbolLocation + 1);
            } else if (fragmentSymbolLocation > 0) { // URL has only fragment
                endpoint = url.substring(0, fragmentSymbolLocation);
                fragment = url.substring(fragmentSymbolLocation + 1);
            } else {
                // url has no params
                endpoint = url;
            }

            builder.append(endpoint); // Appending endpoint to builder

            if (query != null) {
                String queryEncoded = encodeQuery(query);
                if (queryEncoded != null) {
                    // Only the query gets this step, and the fragment keeps "+" for spaces. A
                    // literal "+" is decoded to a space first, so "q=a+b" ends as "q=a%20b".
                    queryEncoded = queryEncoded.replaceAll("\\+", "%20"); // URLEncoder uses "+" instead of %20
                }
                builder.append("?" + queryEncoded); // Appending query to builder
            }

            if (fragment != null) {
                fragment = normalizeEncoding(fragment);
                builder.append("#" + fragment); // Appending fragment to builder
            }

            encodedUrl = builder.toString();
            // Query and fragment are already encoded, so only spaces in the endpoint remain.
            encodedUrl = encodedUrl.replaceAll(" ", "%20"); 	// replace " " with %20
        } catch (Exception e) {
            // Any exception leaves encodedUrl as "", so failure returns an empty string.
            Logger2.error("IPassURLEncoder", e.getMessage().toString());
        }
        return encodedUrl; // Encoded URL
    }
}
