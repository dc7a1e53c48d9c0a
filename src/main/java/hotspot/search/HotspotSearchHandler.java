package hotspot.search;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import app.hotspot.Hotspot2;
import app.hotspot.HotspotResponse;
import app.hotspot.HotspotResponseListener;
import common.data.certdb.util.NetworkChecks;
import hotspot.search.model.HotspotSearchStatus;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * This class runs as a thread that sends a http request to the server to search for hotspots based on
 * the lat-lng provided as a part of {@link LocationSearchRequest} object.
 * The thread is kicked off with a {@link LocationSearchRequest}. Along with the search parameters, it also
 * provides an instance of type {@link HotspotResponseListener} that can act as a callback for updates
 * during the different phases of the search process.
 * Only if a non-null {@link LocationSearchRequest} object and listener are provided does the thread
 * execute its job.
 * {@link HotspotSearchHandler} uses {@link HttpSearchHandler} to send a http request to the server.
 * Once it receives a response, the list of hotspots is parsed.
 * The updates and the parsed data are made available using the HotspotResponseListener interface.
 */
public class HotspotSearchHandler extends HttpSearchHandler {

    public final LocationSearchRequest request;

    public HotspotSearchHandler(Context ctx, LocationSearchRequest searchRequest,
                                HotspotResponseListener clientListener) {
        super("Acme.LS.HotspotSearchHandler", ctx, clientListener);
        this.request = searchRequest;
    }

    @Override
    public void run() {
        if (request == null || this.tracker == null) {
            return;
        }

        // No connected network.
        if (!NetworkChecks.isNetworkAvailable(context)) {
            tracker.onHotspotResponse(HotspotSearchStatus.HOTSPOT_SEARCH_FAILED, null, 103);
            return;
        }

        try {
            // Reported before the request is sent, so the listener sees the search start before
            // any failure.
            tracker.onHotspotResponse(HotspotSearchStatus.INITIATING_ONLINE_SEARCH, null, 0);
                searchHotspots(request.getUrl(), tracker);
        } catch (IOException e) {
            tracker.onHotspotResponse(HotspotSearchStatus.HOTSPOT_SEARCH_FAILED, null, 104);
            e.printStackTrace();
        } catch (Exception ex) {
            tracker.onHotspotResponse(HotspotSearchStatus.HOTSPOT_SEARCH_FAILED, null, 107);
            ex.printStackTrace();
        }
    }

    public final void searchHotspots(String url, HotspotResponseListener listener) throws IOException {
        int code;
        HotspotSearchStatus status = null;
        // Starts at 107 because the 200-with-no-body branch is the only one that does not set it.
        int errorCode = 107;
        Hotspot2[] hotspots = null;
        Response resp = sendRequest(url);
        code = resp.code();

        switch (code) {
            case 200:
                listener.onHotspotResponse(HotspotSearchStatus.PROCESSING_RESPONSE, null, 0);
                ResponseBody rspBody = resp.body();
                if (rspBody != null) {
                    try {
                        Gson gson = new Gson();
                        hotspots = gson.fromJson(rspBody.string(), Hotspot2[].class);
                        status = HotspotSearchStatus.HOTSPOT_SEARCH_SUCCESS;
                        int hotspotsCount = hotspots.length;
                        Object[] objects = {"Http ok. status = ", status, " count = ", hotspotsCount};
                        // Cleared only once the body has parsed into an array, so any earlier
                        // throw keeps a failure code.
                        errorCode = 0;
                    } catch (JsonSyntaxException | IOException ex2) {
                        status = HotspotSearchStatus.HOTSPOT_SEARCH_FAILED;
                        errorCode = 108;
                        Object[] objects = new Object[1];
                        objects[0] = ex2.getMessage();
                    }
                }
                else {
                    status = HotspotSearchStatus.HOTSPOT_SEARCH_FAILED;
                    Object[] objects = {"Http ok. status = ", status, " ErrorCode = ", 107};
                }
                break;
            case 403:
                status = HotspotSearchStatus.HOTSPOT_SEARCH_FAILED;
                errorCode = 106;
                Object[] forbidden = {"Http forbidden. status = ", status, " ErrorCode = ", 106};
                break;
            default:
                status = HotspotSearchStatus.HOTSPOT_SEARCH_FAILED;
                errorCode = 104;
                Object[] failed = {"l status = ", status, " ErrorCode = ", 104};
                break;
        }

        // Hotspots are wrapped only when parsing produced an array; every failure path passes a
        // null response.
        HotspotResponse response = null;
        if (hotspots != null) {
            response = new HotspotResponse();
            response.hotspots = hotspots;
        }
        listener.onHotspotResponse(status, response, errorCode);
    }
}
