/*
 * Builds the GET URL for a nearby hotspot search: base url and name, api_key, the center as lat
 * and lng, the radius as miles, and limit, then sitetype, mediatype, pretty and cid, each added
 * only when non-empty.
 */
package hotspot.search;

import lib.core.util.misc.HotspotSearchUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NearbySearchRequest extends LocationSearchRequest {

    public String prettyFlag;
    public String siteType;
    public String mediaType;
    public int limit;

    @Override
    public String getUrl() {

        StringBuilder queryString = new StringBuilder();

        try {
            queryString.append(this.url).append(this.name).append("?");
            queryString.append("api_key").append("=").append(
                    URLEncoder.encode(this.clientId, "UTF-8")).append("&");
            // HotspotFinder sets latitude and longitude from the box center, and radius from its
            // 30-mile clamp, before this runs.
            queryString.append("lat").append("=").append(this.latitude).append("&");
            queryString.append("lng").append("=").append(this.longitude).append("&");
            queryString.append("miles").append("=").append(this.radius).append("&");
            queryString.append("limit").append("=").append(this.limit);

            if (!(HotspotSearchUtils.isNullOrEmpty(siteType))) {

                queryString.append("&").append("sitetype")
                        .append("=").append(URLEncoder.encode(this.siteType, "UTF-8"));

            }

            if (!(HotspotSearchUtils.isNullOrEmpty(mediaType))) {

                queryString.append("&").append("mediatype")
                        .append("=").append(URLEncoder.encode(this.mediaType, "UTF-8"));

            }

            if (!(HotspotSearchUtils.isNullOrEmpty(prettyFlag))) {
                // Unlike the other optional values, pretty is appended without URL encoding, so it
                // must already be URL-safe.
                queryString.append("&").append("pretty")
                        .append("=").append(this.prettyFlag);
            }

            if (!HotspotSearchUtils.isNullOrEmpty(this.secret)) {

                queryString.append("&").append("cid").append("=")
                        .append(URLEncoder.encode(this.secret, "UTF-8"));

            }

        } catch (UnsupportedEncodingException e) {

            // Every Java platform must support UTF-8, so this is not expected to run; if it did,
            // the partly built string would be returned.
            Object[] logParams = new Object[1];
            logParams[0] = e.getMessage();

        }

        return queryString.toString();

    }

}
