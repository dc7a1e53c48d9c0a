/*
 * Watches authentication and connection-failure events and turns certain login status codes into
 * location telemetry broadcasts. The constructor subscribes two listeners, and each forwards a
 * status to handleAuthResponse. That method posts the status to a Handler, so checkOnNet runs on
 * the looper thread that built the helper. checkOnNet sends a monthly event on success and,
 * separately for success and failure outcomes, a per-access-point event with SSID, coordinates and
 * profile ID, capped by counters kept in shared preferences. The context and handler are static,
 * so each new instance replaces them; unregisterEvents removes both subscriptions.
 */
package app.connection.telemetry;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMMonthlyOnNetEvent;
import com.sollevel.events.OMOnNetEvent;

import app.config.ApplicationPrefs;
import app.config.Config;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.AccumulatorManager;
import app.events.EventCenter;
import app.receiver.EventListener;
import app.network.NetworkService;
import app.util.AppHelpers;
import app.wlan.types.ConnectionEventType;
import logging.connection.ConnectionLogger;
import wifi.network.WiFiNetwork;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class for the OnNet - "Network Location" feature.
 *
 * This helper class broadcasts onNet events in two cases.
 * 1. Once per month after a successful login (first time after a month changed)
 * 2. For each new access point, for the first five times only
 *
 * The onNet event contains ssid, latitude, longitude and profile ID information.
 */

public class NetLocationHelper
{
    /**
     * Read by LocationHandler for preferences, config and network lookups; because it is static,
     * the most recently constructed helper's context is the one used.
     */
    public static Context context;
    public AuthEventListener authListener;
    public ConnectionEventListener connectionListener;
    public static LocationHandler locationHandler;

    public NetLocationHelper(Context context)
    {
        NetLocationHelper.context = context;

        // The no-argument Handler constructor binds to the calling thread's Looper, so the helper
        // must be constructed on a thread that has one.
        locationHandler = new LocationHandler();
        authListener = new AuthEventListener();
        connectionListener = new ConnectionEventListener();

        EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, authListener);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionListener); //listen for connection failures.
    }

    private class ConnectionEventListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent aEvent)
        {
            // The constructor subscribes this listener only to connection-progress events, so the
            // cast holds; the error code is read only when the phase is CONNECTION_FAILED.
            OMConnectionEvent connProgressEvent = (OMConnectionProgressEvent)aEvent;

            if (connProgressEvent.connectionPhase == ConnectionEventType.CONNECTION_FAILED)
            {
                int errorCode = connProgressEvent.errorCode;

                if (errorCode == 17100)
                    NetLocationHelper.handleAuthResponse(NetLocationHelper.this, errorCode);
            }
        }
    }

    private class AuthEventListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent aEvent)
        {
            OMAuthenticatorEvent omAuthEvent = (OMAuthenticatorEvent)aEvent;
            AuthNotification authNotification = omAuthEvent.notification;

            // Notifications of any class other than GisAuthNotification are ignored.
            if (authNotification instanceof GisAuthNotification)
                NetLocationHelper.handleAuthResponse(NetLocationHelper.this, authNotification.getStatus());
        }
    }

    /**
     * Static bridge that the inner listeners use to reach the instance method.
     */
    public static void handleAuthResponse(NetLocationHelper netLocHelper, int status)
    {
        netLocHelper.handleAuthResponse(status);
    }

    public final void handleAuthResponse(int status)
    {
        ConnectionLogger.info(TAG, "Received auth response: ", status);

        // The status travels as the message object and is unboxed in handleMessage, so the check
        // runs later on the handler's thread rather than on the thread delivering the event.
        if (17100 != status)
        {
            Message message = Message.obtain(locationHandler, LocationHandler.LOCATION_UPDATE, status);
            locationHandler.sendMessage(message);
        }
    }

    private class LocationHandler extends Handler
    {
        public static final int LOCATION_UPDATE = 1;

        @Override
        public void handleMessage(Message message)
        {
            boolean onNetSuccess = false;

            switch(message.what)
            {
                case LOCATION_UPDATE:
                    int status = (Integer)message.obj;

                    // Only three codes act: 14407 and 17050 take the success path, 20003 takes the
                    // failure path, and every other code returns without touching preferences.
                    if ((status == 14407) || (status == 17050))
                        onNetSuccess = true;
                    else if (status == 20003)
                        onNetSuccess = false;
                    else
                        return;

                    checkOnNet(onNetSuccess);
            }
        }

        public final void checkOnNet(boolean onNetSuccess)
        {
            if (onNetSuccess) //send one onNet event per calendar month.
            {
                // Month and two-digit year in US locale, so the formatted value changes exactly
                // when the calendar month does; the default "new" never matches it, so the first
                // success always broadcasts.
                final String DATE_FORMAT_MMM_YY = "MMM-yy";
                SimpleDateFormat sdFormatter = new SimpleDateFormat(DATE_FORMAT_MMM_YY, Locale.US);
                String currDate = sdFormatter.format(new Date());
                String lastOnNetSentCal = ApplicationPrefs.getInstance(context).getPrefs().getString("last_onnet_sent_cal", "new");

                if (!currDate.equals(lastOnNetSentCal)) //send onNet event once per month.
                {
                    ConnectionLogger.info(TAG, "OnNet current cal: ", currDate, " last GA sent cal: ", lastOnNetSentCal);
                    OMMonthlyOnNetEvent omMonthlyOnNetEvent = new OMMonthlyOnNetEvent(currDate);
                    EventCenter.getInstance().broadcast(omMonthlyOnNetEvent);
                    // Stored after broadcasting, so a later success in the same month finds equal
                    // strings and sends nothing.
                    AppHelpers.putStringPreference(ApplicationPrefs.getInstance(context).getPrefs(), "last_onnet_sent_cal", currDate);
                }
            }

            final int maxCount = 5;  // Fire the OM event for the first five times only
            String currMac = null;
            String ssid = null;

            ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);
            // Success and failure keep separate counters and separate MAC lists, so each outcome
            // gets its own five per-access-point events.
            String OnNetKey = onNetSuccess ? "onnet_success_counter" : "onnet_failure_counter";

            int counter = appPrefs.getPrefs().getInt(OnNetKey, 0);

            NetworkService networkService = NetworkService.getInstance(context);
            WiFiNetwork ap = networkService.getActiveNetwork();

            // Without an active network there is no SSID to report, and the counter is left
            // unchanged.
            if (ap == null)
            {
                ConnectionLogger.info(TAG, "Active network is null. Not sending location info.");
                return;
            }
            else
            {
                // The BSSID is the value stored in and matched against the saved MAC list.
                ssid = ap.ssid;
                currMac = ap.bssid;
            }

            ConnectionLogger.info(TAG, "OnNetSuccess = " + onNetSuccess + ",Counter is: " + counter);

            if (ssid == null || ssid.trim().length() == 0)
                return;

            // Counter values 0 through 4 pass; after the fifth event the counter reads 5 and every
            // later call stops here.
            if (counter >= maxCount)
                return;

            //check only MAC addrs present or not.
            appPrefs = ApplicationPrefs.getInstance(context);
            {
                String savedString = "";
                String OnNetMacKey = onNetSuccess ? "onnet_success_mac_addrs" : "onnet_failure_mac_addrs";
                savedString = appPrefs.getPrefs().getString(OnNetMacKey, "");
                ConnectionLogger.info(TAG, AppHelpers.concatFourObjects("OnNet current Accesspoint Mac Addr is: ", currMac, ",Mac Addrs in Prefs is: ", savedString));

                // The list is space-separated; an empty saved string splits into a single empty
                // entry, and appended lists start with a space, and neither empty entry equals a
                // non-empty BSSID.
                String [] macAddrs = savedString.split(" ");
                boolean foundAP = false;

                for (String mac : macAddrs)
                {
                    if (mac.equals(currMac))
                    {
                        foundAP = true;
                        break;
                    }
                }
                //check to see if current accesspoint info was already sent or can be skipped.
                //send the location event out only once for any AP.
                if (!foundAP)
                {
                    // Failures while reading the profile ID or coordinates, or while broadcasting,
                    // are only logged; the MAC list and counter are still updated below.
                    try
                    {
                        String profileID = Config.getInstance(context).getProfileID();
                        Accumulator acc = AccumulatorManager.getInstance().getAccumulator("locationInfo");
                        String latitude = "", longitude = "";

                        // Without a locationInfo accumulator both coordinates are sent as empty
                        // strings.
                        if (acc != null)
                        {
                            latitude = acc.getValue("latitude");
                            longitude = acc.getValue("longitude");
                        }

                        OMOnNetEvent onNetEvent = new OMOnNetEvent(onNetSuccess, ssid, latitude, longitude, profileID);
                        EventCenter.getInstance().broadcast(onNetEvent);
                    }
                    catch(Exception e)
                    {
                        ConnectionLogger.error(TAG, e.getMessage());
                    }

                    // On the fifth event (counter 4 before the increment) the list is cleared
                    // instead of extended, and the counter then reaches 5, which blocks further
                    // events at the maxCount check.
                    if (counter == 4) //remove the saved MAC addresses.
                    {
                        ApplicationPrefs appPrefs1 = ApplicationPrefs.getInstance(context);
                        String key = onNetSuccess ? "onnet_success_mac_addrs" : "onnet_failure_mac_addrs";
                        SharedPreferences.Editor statsEditor = appPrefs1.getPrefs().edit();
                        statsEditor.remove(key);
                        statsEditor.commit();
                    }
                    else
                    {
                        // Example: a saved value " aa" with BSSID bb becomes " aa bb", so bb is
                        // skipped the next time.
                        String macAddrsList = AppHelpers.concatThreeStrings(savedString, " ", currMac);
                        ApplicationPrefs appPrefs1 = ApplicationPrefs.getInstance(context);
                        String key = onNetSuccess ? "onnet_success_mac_addrs" : "onnet_failure_mac_addrs";
                        AppHelpers.putStringPreference(appPrefs1.getPrefs(), key, macAddrsList);
                    }

                    //now save the new count in the shared preferences

                    ApplicationPrefs appPrefs1 = ApplicationPrefs.getInstance(context);
                    // Reached only when an event was attempted for a BSSID not yet in the list;
                    // repeat visits to known access points leave the counter as it is.
                    counter = counter + 1;
                    String key = onNetSuccess ? "onnet_success_counter" : "onnet_failure_counter";

                    SharedPreferences.Editor statsEditor = appPrefs1.getPrefs().edit();
                    statsEditor.putInt(key, counter);
                    statsEditor.commit();
                }
            }
        }
    }

    /**
     * Stops both listeners; messages already posted to the handler are still processed.
     */
    public void unregisterEvents()
    {
        EventCenter.getInstance().unsubscribe(authListener);
        EventCenter.getInstance().unsubscribe(connectionListener);
    }

    private static final String TAG = "OM.NetLocationHelper";
}
