/*
 * Reports Themis lookup and probe outcomes to analytics. A find-AP response builds an ordered
 * parameter map, and sends it only when a non-cached AP response maps to a local network marked as
 * a known false positive. False-positive responses and selected probe states become plain events
 * with ssid-bssid actions. Network lookups go through the NetworkService instance for the stored
 * Context.
 */
package analytics.handlers;

import android.content.Context;

import com.sollevel.events.OMEvent;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;

import app.analytics.ClientParam;
import app.analytics.ClientTracker;
import app.analytics.HitCategory;
import app.network.NetworkService;
import themis.NetworkEntry;
import themis.NetworkResponse;
import themis.ThemisApResponse;
import app.device.state.Logger2;
import wifi.network.WiFiNetwork;
import lib.common.util.format.ParamEncoder;

import java.util.LinkedHashMap;
import java.util.Map;

public class ThemisAnalyticsHelper implements AnalyticsHandler
{
    public String themisCategory = HitCategory.THEMIS.toString().toLowerCase();
    public Context context;
    public static ThemisAnalyticsHelper instance;
    public long eventValue = 1;
    public ClientTracker tracker;


    public ThemisAnalyticsHelper(Context ctx, ClientTracker tracker)
    {
        this.context = ctx;
        this.tracker = tracker;
    }

    public void handleEvent(OMEvent event)
    {
		if ( event instanceof OMThemisFindAPResponseEvent )
		{
            OMThemisFindAPResponseEvent res = (OMThemisFindAPResponseEvent)event;

            Map<String,String> themisParams = new LinkedHashMap<String,String>();

			// The request list goes in first under req, so it leads the encoded string.
			String reqParams = NetworkEntry.getLogString(res.getNetworkRequestList());

            themisParams.put("req", reqParams);

			boolean sendAnalytics = false;
			String action = "";
            int respCode = res.getResponseCode();
			// sendAnalytics can become true only inside this branch, so a non-200 response sends
			// nothing.
			if ( respCode == 200 )
			{
				action = "success";
				// Send the analytics only if false positives are detected
				for ( ThemisApResponse resp : res.apList )
				{
					// Cached responses are skipped
					if ( resp.probeType == ThemisApResponse.ProbeType.CACHE )
						continue;

					// Only the first network found for the response's entries is checked
					WiFiNetwork nwk = null;
					// Capabilities are tried in order; the first one found in the network
					// collection decides, and later ones are never checked.
					for ( String c : resp.capabilities )
					{
						nwk =  NetworkService.getInstance(context).getNetworkCollection().findNetwork(c);
						if ( nwk != null )
						{
							break;
						}
					}

					// No match or an unknown status counts as not false positive.
					if ( (nwk != null && nwk.isThemisStatusKnown()) ? nwk.falsePositive : false )
					{
						// The key joins label and probe type, so label L with type X gives
						// "L&src=X"; a repeated label and type overwrites the earlier entry.
						themisParams.put(String.format("%s&src=%s", resp.label, resp.probeType.toString()), NetworkResponse.getResponseJsonString(resp.networks));
						sendAnalytics = true;
					}
				}
			}
			else
			{
				action = "fail";
			}

			if ( sendAnalytics )
			{

                themisParams.put("typ", "themis");
                // startTime and endTime are boxed and printed as plain decimal numbers.
                themisParams.put("dnsquerytime", String.format("%d", ((Long)res.startTime)));
                themisParams.put("httpquerytime",String.format("%d", ((Long)res.endTime)));
                String themisAnalyticsData = ParamEncoder.encodeMap(themisParams);

                Logger2.v("OM.ThemisAnalyticsHelper", "ThemisAnalyticsData : ", themisAnalyticsData);

                tracker.sendCustomDimensionWithEvent(ClientParam.Extra_Params.value, themisAnalyticsData, themisCategory, "query_results", action, eventValue);
            }

		}
		else if ( event instanceof OMThemisFalsePositiveResponseEvent )
		{
            OMThemisFalsePositiveResponseEvent fps = (OMThemisFalsePositiveResponseEvent)event;
            WiFiNetwork nwk = fps.request;

			// The action is the ssid and the plain bssid joined by a hyphen.
			String action =  String.format("%s-%s", nwk.ssid, nwk.bssidPlain);

			tracker.sendEvent(themisCategory, "false_positives", action, eventValue);
		}
		else if ( event instanceof OMThemisProbeEvent )
		{
            OMThemisProbeEvent probe = (OMThemisProbeEvent)event;
            Enum state = probe.state;

			boolean send = false;

			// Only these probe states are reported
			switch(state.ordinal())
			{
				// Only ordinals 2 to 4 are reported; every other state is dropped without a hit.
				case 2:
				case 3:
				case 4:
					send = true;
					break;
				default:
					break;
			}

			String action = "";
			if ( send )
			{
				WiFiNetwork nwk = probe.network;
				// The lower-cased state name is appended as a third hyphen-separated part.
				action =  String.format("%s-%s-%s", nwk.ssid, nwk.bssidPlain, state.toString().toLowerCase());
				tracker.sendEvent(themisCategory, "probe_completion", action, 1L);

			}
		}
    }
}
