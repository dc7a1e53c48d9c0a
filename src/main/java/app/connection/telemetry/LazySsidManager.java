/*
 * Keeps a list of SSIDs whose configured Wi-Fi networks are removed after a delay. The constructor
 * subscribes a listener to connection progress events. On a disconnect, the listener posts an
 * ADD_SSID message to the handler, which queues an entry and schedules a DO_REMOVAL message 540000
 * ms later. That message passes the whole list to the Wi-Fi manager's removeConfiguredNetworks. On
 * AMION_FAILED, the listener deletes the profile of a queued SSID at once unless the connection
 * was user-triggered. The context, list and handler are static and are reassigned by every
 * construction. Access to the list is guarded by the handler's monitor.
 */
package app.connection.telemetry;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;

import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMEvent;

import app.connection.ConnectionManager;
import app.connection.PendingRequest;
import app.device.state.StringUtils;
import app.events.EventCenter;
import app.receiver.EventListener;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import app.wlan.types.NetworkTransport;
import logging.connection.ConnectionLogger;
import wifi.network.WiFiNetwork;
import wifi.network.WifiUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Manages the list of lazy ssid entries whose profiles get removed later
 */
public class LazySsidManager
{
    private static final String     TAG = "OM.LazySsidManager";
    public static Context          context;
    public static ArrayList<LazySsidEntry> lazyEntries;
    public static LazyHandler handler;
    public LazyConnectionListener  connectionListener;

    public LazySsidManager(Context c)
    {
        context = c;
        // The Handler's implicit no-argument super constructor binds it to the looper of the
        // constructing thread, so handleMessage runs there. The token argument is ignored, so null
        // is passed.
        handler = new LazyHandler(null);
        lazyEntries = new ArrayList<>();
        connectionListener = new LazyConnectionListener(null);

        // Only OMConnectionProgressEvent is subscribed, which is what lets onEvent cast without a
        // type check; the subscription lasts until unregisterReceiver.
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class,
                connectionListener);
    }

    public static LazyHandler getHandler()
    {
        return handler;
    }

    // remove stale LazySsidEntry
    private class LazyHandler extends Handler
    {
        static final int ADD_SSID = 1;
        static final int DO_REMOVAL = 2;

        public LazyHandler(LazyHandlerToken token)
        {
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case ADD_SSID:
                        // The listener is the only sender of ADD_SSID, and it always sets a
                        // PendingRemoval as obj.
                        PendingRemoval removal = (PendingRemoval) msg.obj;
                        queueLazyRemoval(removal.network, removal.mode);

                        break;

                case DO_REMOVAL:
                    // This locks the handler itself, the same monitor used by queueLazyRemoval and
                    // by the listener around the list.
                    synchronized (this)
                    {
                        ConnectionManager.getInstance(context).wifiManager
                                .removeConfiguredNetworks(lazyEntries);
                    }
                    break;

                default:
            }
        }

        // After 9 minutes, the configured networks of the lazy entries are removed
        public final void queueLazyRemoval(WiFiNetwork network, ConnectionTrigger mode)
        {
            synchronized(this)
            {
                // An open network queued after a USER_CONN disconnect qualifies, while an open
                // network after an AUTO_CONN disconnect qualifies only if it supports
                // authentication.
                if (network != null && !StringUtils.isNullOrEmpty(network.ssid)
                        && (network.supportsAuthentication() ||
                            (mode == ConnectionTrigger.USER_CONN && !network.hasSecurity())))
                {
                    if (WifiUtil.getsInstance(context).isConfigurationExists(network))
                    {
                        ConnectionLogger.i(TAG, "queue lazy removal: ", network.ssid, "mode:", mode);
                        // The entry's expiration uses the same 540000 ms as the delayed message,
                        // so each queued entry gets its own DO_REMOVAL that fires at about its
                        // expiration time.
                        long exp = System.currentTimeMillis()
                                + 540000L;
                        LazySsidEntry expSsid = new LazySsidEntry(network.ssid, exp,
                                mode);
                        lazyEntries.add(expSsid);
                        handler.sendEmptyMessageDelayed(DO_REMOVAL,
                                540000L);
                    }
                }
            }
        }
    }

    // Grab connection progress event: on disconnect queue the ssid for lazy removal,
    // on amion failure remove its profile
    private class LazyConnectionListener extends EventListener
    {
        public LazyConnectionListener(LazyHandlerToken token)
        {
        }

        @Override
        public void onEvent(OMEvent event)
        {
            // Casting null yields null, so the check below catches a null event.
            OMConnectionEvent connectionEvent = (OMConnectionProgressEvent) event;
            if (connectionEvent == null)
                return;

            NetworkTransport connStatus = connectionEvent.connectionStatus;
            PendingRequest result = connectionEvent.connectionResult;
            if (result != null && result instanceof WiFiNetwork)
            {
                WiFiNetwork network = (WiFiNetwork) result;
                ConnectionEventType type = connectionEvent.connectionPhase;
                ConnectionTrigger mode = connectionEvent.connectionDetails;

                if (type == ConnectionEventType.DISCONNECTED)
                {
                    // Queueing is handed to the handler thread rather than done on the listener's
                    // thread.
                    PendingRemoval bvalue = new PendingRemoval(network, mode);
                    Message tmp = new Message();
                    tmp.obj = bvalue;
                    tmp.what = LazyHandler.ADD_SSID;
                    getHandler().sendMessage(tmp);
                }
                else if (type == ConnectionEventType.AMION_FAILED)
                {
                    // Amion stall case
                    // a lazy entry is removed with its profile unless in user mode
                    LazySsidEntry dbEntry;
                    synchronized (getHandler())
                    {
                        // The lookup and the later removal each take the handler lock, matching
                        // the lock that guards writes to the list.
                        dbEntry = getLazyInfo(network.ssid);
                    }
                    if (dbEntry != null && mode != ConnectionTrigger.USER_CONN)
                    {
                        ConnectionLogger.i(TAG, "remove profile:", network.ssid);
                        // The profile is deleted first, and then the entry is dropped so it is not
                        // acted on again.
                        ConnectionManager.getInstance(context).delete(network, false);
                        synchronized (getHandler())
                        {
                            lazyEntries.remove(dbEntry);
                        }
                    }
                }
            }
        }
    }

    // lazy ssid with its expiration time and connection mode
    public class LazySsidEntry
    {
        public String ssid;
        public long expiration = 0L;
        public ConnectionTrigger mode = ConnectionTrigger.UNINITIALIZED;

        public LazySsidEntry(String name, long value, ConnectionTrigger m)
        {
            // A null name leaves the defaults: a null ssid, an expiration of 0 and UNINITIALIZED
            // mode. getLazyInfo skips such entries.
            if (name != null)
            {
                ssid = name;
                expiration = value;
                mode = m;
            }
        }

        @Override
        public String toString()
        {
            CharSequence s = DateFormat.format("yyyy/MM/dd HH:mm:ss", expiration);
            return "Lazy ssid:" + ssid + " expiration:" + s.toString() + " mode:" + mode.toString();
        }
    }

    // return the lazy entry of the ssid, else null
    public LazySsidEntry getLazyInfo(String ssid)
    {
        // A null ssid or an empty list gives null; otherwise the first entry whose ssid is exactly
        // equal is returned.
        if (ssid != null && lazyEntries != null && lazyEntries.size() > 0)
        {
            Iterator<LazySsidEntry> it = lazyEntries.iterator();
            while (it.hasNext())
            {
                LazySsidEntry ent = it.next();
                if (ent.ssid != null && ent.ssid.equals(ssid))
                {
                    ConnectionLogger.i(TAG, ssid, "is in lazy cache");
                    return ent;
                }
            }
        }
        return null;
    }

    public void unregisterReceiver()
    {
        // This undoes the constructor's subscribe; without it the listener keeps receiving events.
        EventCenter.getInstance().unsubscribe(connectionListener);
    }

    private class PendingRemoval
    {
        /**
         * These fields carry the event's network and trigger across the message to
         * queueLazyRemoval.
         */
        public final WiFiNetwork network;
        public final ConnectionTrigger mode;

        public PendingRemoval(WiFiNetwork n, ConnectionTrigger m)
        {
            network = n;
            mode = m;
        }
    }
}
