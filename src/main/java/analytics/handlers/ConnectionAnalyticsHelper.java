/*
 * Translates five kinds of connection events into analytics hits, each built and sent entirely
 * within one branch of handleEvent. The five kinds are a count of visible identified networks,
 * false-positive add or remove reports with an encoded custom dimension, captcha encounters,
 * manual network changes and changes to the preferred list. Events of any other type are ignored.
 * All hits go through the tracker given at construction.
 */
package analytics.handlers;

import android.annotation.SuppressLint;
import android.content.Context;

import com.sollevel.events.OMConnectionCaptchaEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMFalsePositiveActionEvent;
import com.sollevel.events.OMFalsePositiveActionEvent.FalsePositiveAction;
import com.sollevel.events.OMManualNetworkChangeEvent;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.events.OMVisibleWifiNetworksEvent;

import app.analytics.ClientParam;
import app.analytics.ClientTracker;
import app.analytics.HitCategory;
import app.device.state.Logger2;
import wifi.network.WiFiNetwork;
import lib.common.util.format.ParamEncoder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class ConnectionAnalyticsHelper implements AnalyticsHandler
{
    /**
     * Instance field used by the visible-network, false-positive and captcha hits; manual and
     * favorite changes build their own categories.
     */
    public String connectionCategory = HitCategory.CONNECTION.toString().toLowerCase();
    public ClientTracker tracker;
    public static ConnectionAnalyticsHelper instance;
    /**
     * Value attached to every hit except the visible-network one, which passes 1L directly.
     */
    public long eventValue = 1;

    /**
     * ctx is accepted but not stored.
     */
    public ConnectionAnalyticsHelper(Context ctx, ClientTracker tracker)
    {
        this.tracker = tracker;
    }


    public void handleEvent(OMEvent event)
    {
        if (event instanceof OMVisibleWifiNetworksEvent)
        {
            List<WiFiNetwork> networks = ((OMVisibleWifiNetworksEvent)event).networks;

            // Count the visible iPass networks
            long ipassVisibleNetworks = 0;

            // An empty list sends the count 0 as the action.
            for (WiFiNetwork wifi : networks)
            {
                if (wifi.isIpassIdentifiedNetwork())
                    ipassVisibleNetworks++;
            }

            Logger2.v("OM.ConnectionAnalyticsHelper", "Sending Visible networks analytics");
            Logger2.v("OM.ConnectionAnalyticsHelper", "Num of networks = ", networks.size(), " Num of iPass Networks = ", ipassVisibleNetworks);
            // The count becomes the action text; for example, 3 identified networks out of 10
            // visible sends action "3".
            String action = String.valueOf(ipassVisibleNetworks);

            tracker.sendEvent(connectionCategory, "visibleiPassNetworks", action, 1L);
        }
        else if (event instanceof OMFalsePositiveActionEvent)
        {
            OMFalsePositiveActionEvent falsePositiveEvent = (OMFalsePositiveActionEvent) event;
            FalsePositiveAction falsePositiveAction = falsePositiveEvent.action;
            String ssid = falsePositiveEvent.ssid;
            String bssid = falsePositiveEvent.bssid;
            String profileID = falsePositiveEvent.networkName;
            // The event's reason and details fields are reported under the Lat and Lon keys.
            String lat = falsePositiveEvent.reason;
            String lon = falsePositiveEvent.details;

            // Any action other than ADD or REMOVE leaves the action empty, but the hit is still
            // sent.
            String action = "";
            if (falsePositiveAction == FalsePositiveAction.ADD)
            {
                action = "false+ve";
            }
            else if (falsePositiveAction == FalsePositiveAction.REMOVE)
            {
                action = "false+veRemoved";
            }

            Logger2.v("OM.ConnectionAnalyticsHelper", "Sending False positive analytics event");
            Logger2.v("OM.ConnectionAnalyticsHelper", "False Positive action = ", falsePositiveAction, " ssid = ", ssid,
                " profileId = ", profileID);

            // LinkedHashMap keeps the encoded keys in insertion order: ssid, mac, profileId, Lat,
            // Lon.
            Map<String,String> falsePostveParams = new LinkedHashMap<String,String>();

            falsePostveParams.put("ssid", ssid);
            falsePostveParams.put("mac", bssid);
            falsePostveParams.put("profileId", profileID);
            falsePostveParams.put("Lat", lat);
            falsePostveParams.put("Lon", lon);

            String fpParam = ParamEncoder.encodeMap(falsePostveParams);

            Logger2.v("OM.ConnectionAnalyticsHelper", fpParam);

            // The SSID also serves as the hit label, next to the encoded parameters in the
            // dimension.
            tracker.sendCustomDimensionWithEvent(ClientParam.Connection_Params.value, fpParam, connectionCategory, action, ssid, eventValue);

        }
        else if (event instanceof OMConnectionCaptchaEvent)
        {
            OMConnectionCaptchaEvent captchaEvent = (OMConnectionCaptchaEvent) event;
            String captchaAction = captchaEvent.captchaUrl;
            String ssid = captchaEvent.captchaId;
            long elasped = captchaEvent.timestamp;
            // Integer division drops the remainder; for example, a timestamp of 12345 becomes
            // "12".
            String timeElapsed = Long.toString(elasped/1000);
            // The action joins captchaUrl, captchaId and the divided timestamp with underscores,
            // for example "u_x_12".
            StringBuilder actionString = new StringBuilder(captchaAction).append("_").append(ssid).append("_").append(timeElapsed);

            Logger2.v("OM.ConnectionAnalyticsHelper", "Sending Captcha analytics");
            Logger2.v("OM.ConnectionAnalyticsHelper", "action = ", captchaAction, " ssid = ", ssid, " time elapsed = ", elasped);
            tracker.sendEvent(connectionCategory, "captchaNetwork", actionString.toString(), eventValue);

        }
        else if (event instanceof OMManualNetworkChangeEvent)
        {
            OMManualNetworkChangeEvent manualNetworkChange = (OMManualNetworkChangeEvent) event;
            List<String> manualNetworkList = manualNetworkChange.networkNames;
            // Manual changes use their own category, and the list's toString text is the label.
            String category = HitCategory.MANUAL_NETWORK.toString().toLowerCase();

            tracker.sendEvent(category, "Manual_Network_Change", manualNetworkList.toString(), eventValue);
        }
        else if (event instanceof OMPreferredNetworksEvent)
        {
            OMPreferredNetworksEvent preferredNwEvent = (OMPreferredNetworksEvent)event;

            List<String> favoriteList = preferredNwEvent.getPreferredList();

            Logger2.d("OM.ConnectionAnalyticsHelper", "Sending favorite networks list : ", favoriteList);
            String category = HitCategory.FAVORITE_NETWORKS.toString().toLowerCase();

            // The favorites list is sent the same way, under its own category and with its
            // toString text as the label.
            tracker.sendEvent(category, "favorite_networks_change", favoriteList.toString(), eventValue);
        }
    }
}
