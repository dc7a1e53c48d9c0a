/*
 * Builds request URLs. The Places photo, nearby-search and details URLs come from placesBaseUrl()
 * and the shared MapScreenState.googleApiKey. The map-key and report-submission URLs come from the
 * directory URL setting. Every builder passes its result to logMaskedUrl. Parameter values are
 * inserted as given; HotspotRequest.search later normalizes the whole URL through encodeUrl.
 */
package app.location;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import app.common.MapScreenState;
import app.hotspot.HotspotSdk;
import app.util.AppHelpers;
import com.telekom.premiumwifi.R;

public class HotspotUrls {
    
    public static String PLACES_BASE_URL = "https://maps.googleapis.com/maps/api/place/";

    /**
     * The Places base the builders use, from the finder_places_url setting.
     */
    public static String placesBaseUrl() {
        // Reads HotspotSdk.appContext directly, so that context must already be set when any
        // Places builder runs.
        return HotspotSdk.appContext.getString(R.string.finder_places_url);
    }
    
    
    /**
     * The suffix is appended with no separator, so the directory setting must end where a path
     * segment can follow.
     */
    public static String getSubmitUrl() {
        StringBuilder urlBuilder = new StringBuilder();
        
        HotspotSdk.checkInitialized();
        urlBuilder.append(HotspotSdk.appContext.getString(R.string.finder_directory_url));

        urlBuilder.append("submituserhotspotreport");
        logMaskedUrl(urlBuilder.toString());
        return urlBuilder.toString();
    }
    
    
    
    
    /**
     * Parses the trimmed URL and rebuilds it through the seven-argument URI constructor. That
     * constructor quotes characters illegal in each component, for example a space in the query
     * becomes %20, and it always quotes '%', so an existing %20 becomes %2520. Either parse
     * exception yields "".
     */
    public static String encodeUrl(String url){
        try {

            URL ur = new URL(url.trim());
            URI uri = new URI(
                    ur.getProtocol(),
                    ur.getUserInfo(),
                    ur.getHost(),
                    ur.getPort(),
                    ur.getPath(),
                    ur.getQuery(),
                    ur.getRef());
            return uri.toURL().toString();
        } catch (MalformedURLException e) {
            Object[] logParams = new Object[1];
            logParams[0] = AppHelpers.wrapStringBuilder("MalformedURLException in EncodeUrl: ").append(e.getMessage()).toString();
        } catch (URISyntaxException e2) {
            Object[] logParams = new Object[1];
            logParams[0] = AppHelpers.wrapStringBuilder("URISyntaxException in EncodeUrl: ").append(e2.getMessage()).toString();
        }
        return "";
    }
    
    
    
    /**
     * Passes four pieces: the text before the first occurrence of param, param itself, "*****",
     * and the rest from the next '&'. For "x=1&key=abc&y=2" and "&key=", index is 3 and end stops
     * at 11, giving "x=1&key=*****&y=2". The param must be present, because indexOf -1 makes
     * substring throw.
     */
    public static String maskParam(String url, String param) {
        int index = url.indexOf(param);
        String part1 = url.substring(0, index);
        int end = index + param.length();
        while (end < url.length() && url.charAt(end) != '&') {
            end++;
        }
        return AppHelpers.concatFourStrings(part1, param, "*****", url.substring(end));
    }
    
    
    /**
     * The pieces passed, in order, are maxheight, maxwidth, photoreference, sensor=false and the
     * key.
     */
    public static String photoUrl(String maxHeight, String maxWidth, String photoReference) {
        StringBuilder builder = new StringBuilder();
        AppHelpers.appendFourStrings(builder, placesBaseUrl(), "photo?", "maxheight=", maxHeight);
        AppHelpers.appendFourStrings(builder, "&maxwidth=", maxWidth, "&photoreference=", photoReference);
        builder.append("&sensor=false");
        builder.append("&key=");
        builder.append(MapScreenState.googleApiKey);
        logMaskedUrl(builder.toString());
        return builder.toString();
    }
    
    /**
     * location is "latitude,longitude"; keyword is inserted raw, so a keyword containing '&' adds
     * an extra parameter.
     */
    public static String nearbySearchUrl(String latitude, String longitude, String radius, String keyword) {
        StringBuilder builder = new StringBuilder();
        AppHelpers.appendFourStrings(builder, placesBaseUrl(), "nearbysearch/json?", "location=", latitude);
        AppHelpers.appendFourStrings(builder, ",", longitude, "&radius=", radius);
        AppHelpers.appendFourStrings(builder, "&sensor=false", "&keyword=", keyword, "&key=");
        // The key is read at call time; before GoogleApiKeyRequest has stored one, a null key is
        // appended as the text "null".
        builder.append(MapScreenState.googleApiKey);
        logMaskedUrl(builder.toString());
        return builder.toString();
    }
    
    public static String detailsUrl(String reference) {
        StringBuilder builder = new StringBuilder();
        AppHelpers.appendFourStrings(builder, placesBaseUrl(), "details/json?", "reference=", reference);
        builder.append("&sensor=false");
        builder.append("&key=");
        builder.append(MapScreenState.googleApiKey);
        logMaskedUrl(builder.toString());
        return builder.toString();
    }
    
    
    /**
     * Appends getmapkey?maptype=google and a fixed api_key value to the given directory URL.
     */
    public static String mapKeyUrl(String url) {
        StringBuilder builder = new StringBuilder();
        builder.append(url);
        builder.append("getmapkey?");
        builder.append("maptype=google");
        builder.append("&api_key=");
        builder.append("YOUR_API_KEY");
        logMaskedUrl(builder.toString());
        return builder.toString();
    }

    // Masks the key parameters for logging; the masked text is not used further.
    public static void logMaskedUrl(String url) {
        // Both checks are needed because "&key=" is not a substring of "&api_key=".
        if (url.contains("&api_key=")) {
            maskParam(url, "&api_key=");
        }
        if (url.contains("&key=")) {
            maskParam(url, "&key=");
        }
    }
}
