/*
 * Runs one HTTP search for hotspot clusters on a handler thread and reports each phase to a
 * listener. run checks the request, the listener and network connectivity, reports
 * INITIATING_ONLINE_SEARCH, then calls searchClusters. searchClusters sends the GET through the
 * inherited sendRequest, parses a 200 body with Gson into a HotspotResponse and ends with one
 * final callback carrying the status, the parsed response and an error code.
 */
package hotspot.search;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Arrays;

import app.hotspot.HotspotResponse;
import app.hotspot.HotspotResponseListener;
import common.data.certdb.util.NetworkChecks;
import hotspot.search.model.HotspotSearchStatus;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ClusterSearchHandler extends HttpSearchHandler {
    public final ClusterRequest request;

    public ClusterSearchHandler(Context ctx, ClusterRequest searchRequest,
                                HotspotResponseListener clientListener) {
        super("Acme.LS.ClusterSearchHandler", ctx, clientListener);
        this.request = searchRequest;
    }

    @Override
    public void run() {
        // Without a request or a listener there is nowhere to report, so the thread ends without
        // any callback.
        if (request == null || this.tracker == null) {
            return;
        }
        // No connected network.
        if (!NetworkChecks.isNetworkAvailable(context)) {
            tracker.onHotspotResponse(HotspotSearchStatus.HOTSPOT_SEARCH_FAILED, null, 103);
            return;
        }
        tracker.onHotspotResponse(HotspotSearchStatus.INITIATING_ONLINE_SEARCH, null, 0);
        try {
            searchClusters(request.getUrl(), tracker);
        } catch (Exception ex) {
            tracker.onHotspotResponse(HotspotSearchStatus.HOTSPOT_SEARCH_FAILED, null, 107);
            ex.printStackTrace();
        }
    }

    /**
     * Maps the HTTP status to the final callback: 200 with a parsable body gives
     * HOTSPOT_SEARCH_SUCCESS with error code 0, 200 with a malformed or unreadable body gives 108,
     * 200 without a body gives 107, 403 gives 106, and any other code gives 104.
     */
    public final void searchClusters(String url, HotspotResponseListener listener) {
        int errorCode = 0;
        Response resp = sendRequest(url);
        int code = resp.code();
        HotspotSearchStatus status = null;
        HotspotResponse response = null;
        switch (code) {
            case 200:
                // On 200 the listener first gets PROCESSING_RESPONSE before the body is read, so a
                // successful request produces two callbacks from this method.
                listener.onHotspotResponse(HotspotSearchStatus.PROCESSING_RESPONSE,
                        null,
                        0);
                ResponseBody rspBody = resp.body();
                if (rspBody != null) {
                    try {
                        Gson gson = new Gson();
                        response = gson.fromJson(rspBody.string(), HotspotResponse.class);
                        status = HotspotSearchStatus.HOTSPOT_SEARCH_SUCCESS;
                        // For a CLUSTER response this counts the clusters entries, otherwise the
                        // hotspots, and it yields 0 for a null response or a null hotspot list.
                        int count = response == null ? 0 :
                                (response.getResponseType() == HotspotResponse.ResponseType.CLUSTER ?
                                Arrays.asList(response.clusters).size() :
                                (response.hotspots == null ? 0 : response.getHotspots().size()));
                        Object[] objects = {"Http ok. status = ", status, " count = ", count};
                    } catch (JsonSyntaxException | IOException ex2) {
                        // fromJson threw before assigning, so response stays null and the final
                        // callback carries no data.
                        status = HotspotSearchStatus.HOTSPOT_SEARCH_FAILED;
                        errorCode = 108;
                        Object[] objects = new Object[1];
                        objects[0] = ex2.getMessage();
                    }
                }
                else {
                    status = HotspotSearchStatus.HOTSPOT_SEARCH_FAILED;
                    errorCode = 107;
                    Object[] objects = {"Http ok. status = ", status, " ErrorCode = ", 107, " count = null"};
                }
                break;
            case 403:
                status = HotspotSearchStatus.HOTSPOT_SEARCH_FAILED;
                errorCode = 106;
                Object[] forbidden = {"Search returned =", status, " ErrorCode = ", 106};
                break;
            default:
                status = HotspotSearchStatus.HOTSPOT_SEARCH_FAILED;
                errorCode = 104;
                Object[] failed = {"Search returned =", status, " ErrorCode = ", 104};
                break;
        }
        // The one final report for every status path; response is non-null only after a successful
        // parse.
        listener.onHotspotResponse(status, response, errorCode);
    }
}
