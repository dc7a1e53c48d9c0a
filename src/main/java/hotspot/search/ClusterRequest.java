/*
 * Builds the GET URL for a cluster query over a map box: the base url and name, the api_key, the
 * two box corners as nelat, nelng, swlat and swlng, and a cid value only when secret is set.
 */
package hotspot.search;

import lib.core.util.misc.HotspotSearchUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ClusterRequest extends SearchRequest {

    public double neLatitude;
    public double neLongitude;
    public double swLatitude;
    public double swLongitude;

    @Override
    public String getUrl() {

        StringBuilder queryString = new StringBuilder();

        try {

            queryString.append(this.url).append(this.name).append("?");
            queryString.append("api_key").append("=").append(
                    URLEncoder.encode(this.clientId, "UTF-8")).append("&");
            queryString.append("nelat").append("=").append(this.neLatitude).append("&");
            queryString.append("nelng").append("=").append(this.neLongitude).append("&");
            queryString.append("swlat").append("=").append(this.swLatitude).append("&");
            // Doubles are appended in Double.toString form, so 40.5 gives nelat=40.5 and 0.0001
            // gives 1.0E-4.
            queryString.append("swlng").append("=").append(this.swLongitude);

            if (!(HotspotSearchUtils.isNullOrEmpty(this.secret))) {

                queryString.append("&").append("cid").append("=").append(
                        URLEncoder.encode(this.secret, "UTF-8"));

            }

        } catch (UnsupportedEncodingException e) {

            // Every Java platform must support UTF-8, so this branch is not expected to run; if it
            // did, the text built up to that point would be returned.
            Object[] logParams = new Object[1];
            logParams[0] = e.getMessage();

        }

        return queryString.toString();

    }

}
