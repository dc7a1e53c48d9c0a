package themis;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import app.resources2.BoolResIds;
import app.config.ApplicationPrefs;
import app.connection.ConnectionManager;
import app.connection.PendingRequest;
import wifi.network.WiFiNetwork;
import app.device.state.EventThread;
import app.device.state.Logger2;
import app.device.state.NamedThread;
import app.device.state.StringUtils;
import app.events.EventCenter;
import app.receiver.EventListener;
import e.l.v.location.LocationHelper;
import app.network.NetworkService;
import app.network.OmNetwork;
import app.provision.ProvisionManager;
import app.sqm2.ClientUtil;
import app.cellular.cache.CacheManager;
import cellular.CellularNetwork;
import cellular.CellularNetworkHolder;
import cellular.CellularNetworkInfoProvider;
import app.themis.dns.APQueryResponseProcessor;
import app.themis.dns.ThemisDnsHandler;
import app.cellular.policy.UsePolicy;
import app.themis.probe.ThemisProbeManager;
import app.util.AppHelpers;
import app.wlan.types.NetworkTransport;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMFindThemisStatusEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.events.OMPolicyLoadedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisFindCNResponseEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

//Provides central point of contact for all Themis related activities
//listeners to events which notify networks available for assessing, cached networks expiry, new TTL details for networks.
public class ThemisHandler extends EventThread {
    /**
     * Threshold used by isPendingMatch, compared against an integer percentage: with 60, a new
     * entry of 5 BSSIDs matches a stored entry sharing 3 of them (3*100/5 = 60), but not one
     * sharing 2 (40).
     */
    public static int minMatchPercent = 60;
    /**
     * Number of consecutive deferred batches handleNetworks counts before it compares the latest
     * batch against the first one saved in pendingNetworks and then resets the counter to 0.
     */
    public static int maxUnprocessedRequests = 3;

    /**
     * Used both as the event thread's name passed to the superclass and as the log tag throughout.
     */
    public static String TAG = "OM.ThemisHandler";

    public Context context;
    /**
     * Holds the backoff state that queryRest checks before any REST lookup is started.
     */
    public ThemisRestHelper restHandler;
    /**
     * Consulted before any DNS or REST query is made, filled by updateCache, and adjusted by the
     * connection, provisioning and probe paths.
     */
    public CacheManager cache;
    public FindStatusListener findStatusListener;
    public ConnectionProgressListener connectionListener;
    public ProvisionListener provisionListener;
    /**
     * Callback given to the shared dnsAssessor, so batch DNS results come back through
     * onResponseProcessingCompleted.
     */
    public DnsResponseReceiver dnsReceiver;
    /**
     * Shared DNS handler used for batch lookups in handleNewNetworks; single-network lookups in
     * FindStatusListener build their own handler with a different callback.
     */
    public ThemisDnsHandler dnsAssessor = null;
    /**
     * Stays null until PolicyLoadedListener creates it, and is set back to null when policy
     * removes it.
     */
    public ThemisProbeManager probe;
    /**
     * Counts deferred batches in handleNetworks; reset to 0 whenever a batch is posted, conditions
     * are found unchanged-bad, or maxUnprocessedRequests is reached.
     */
    public int unprocessedCount;

    /**
     * Supplies activatedState for canProcessNow and the preferences holding the DNS and REST TTL
     * expiry and last-call timestamps.
     */
    public ApplicationPrefs appActivation;
    public CellularNetworkInfoProvider cellularInfoProvider;
    /**
     * Snapshot of the first deferred batch (taken when unprocessedCount becomes 1); isPendingMatch
     * compares later batches against it.
     */
    public ArrayList<NetworkEntry> pendingNetworks;
    public PolicyLoadedListener policyListener;

    //UsePolicy state
    public UsePolicy kronosState = UsePolicy.use;

    /**
     * Starts the event thread before the remaining fields are built, then wires the cache, REST
     * helper and DNS handler to this instance and subscribes four listeners that remain registered
     * until uninitialize.
     */
    public ThemisHandler(Context context) {
        super(TAG /*threadName*/);
        start();
        this.context = context;
        restHandler = new ThemisRestHelper(context, this);
        cache = new CacheManager(context, this);

        dnsReceiver = new DnsResponseReceiver();
        dnsAssessor = new ThemisDnsHandler(context, this, dnsReceiver);

        //maintain reference for app activation through out the lifetime of this class.
        appActivation = ApplicationPrefs.getInstance(context);

        connectionListener = new ConnectionProgressListener();

        findStatusListener = new FindStatusListener();
        EventCenter.getInstance().subscribe(OMFindThemisStatusEvent.class, findStatusListener);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class,
                connectionListener);

        provisionListener = new ProvisionListener();
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionListener);
        // Read by postNewNetworks to add cellular networks to each outgoing batch.
        cellularInfoProvider = new CellularNetworkInfoProvider(context);

        policyListener = new PolicyLoadedListener();
        EventCenter.getInstance().subscribe(OMPolicyLoadedEvent.class, policyListener);

    }

    ////////////////////////////////////////////////////////////////////////////
    // public interfaces
    ////////////////////////////////////////////////////////////////////////////
    public void postProcessNetworks(ArrayList<OmNetwork> networks) {
        // Hands the scan list to the event thread as a NetworksEvent with no delay, so
        // handleNetworks runs through onEvent; if posting throws, the exception is logged and the
        // list is dropped.
        try {
            _postEvent(new NetworksEvent(networks), 0);
        } catch (Exception e) {
            Logger2.error(TAG, "Exception:", e.getMessage());
        }
    }

    /**
     * Stores only responses that did not themselves come from the cache and that canUse accepts,
     * so cached answers are not written back and unusable ones are never cached.
     */
    public void updateCache(WiFiNetwork network, ThemisApResponse response) {
        if (response.probeType != ThemisApResponse.ProbeType.CACHE) {
            if (response.canUse()) {
                cache.add(network, response);
            }
        }
    }


    /**
     * Runs on the event thread when a DNS batch left AP or CN requests unanswered. REST is tried
     * only over a mobile data connection that is not roaming, asking for MDS and, when associated,
     * CNX; otherwise the pending AP requests are broadcast with status -1 and no results.
     */
    public void handleDnsRequestFailed(DnsRequestFailedEvent event) {
        ConnectionManager cnxMgr = ConnectionManager.getInstance(context);
        ResponseBatch rb = event.batch;
        if (cnxMgr.isMdsConnected() && !cnxMgr.isMdsRoaming()) {
            queryRest(rb, true, cnxMgr.isAssociated());
        } else {
            Logger2.info(TAG, new Object[]{String.format("Dns request failed, not forwarding to " +
                            "REST, MB connected = %s, MB Roaming = %s", cnxMgr.isMdsConnected(),
                    cnxMgr.isMdsRoaming())});
            OMThemisFindAPResponseEvent connectEvent =
                    new OMThemisFindAPResponseEvent(rb.pendingApRequests,
                            null,
                            -1, //statusCode
                            rb.lastSyncTime, //sync time
                            0,//mfth
                            0, //lastScanTime
                            0 //lastFixTime
                    );
            EventCenter.getInstance().broadcast(connectEvent);
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    // inner classes
    ////////////////////////////////////////////////////////////////////////////
    class DnsRequestFailedEvent extends EventThread.Event {
        /**
         * Carries the pending and succeeded requests of the DNS batch so the REST fallback can
         * continue from the same state.
         */
        public final ResponseBatch batch;

        public DnsRequestFailedEvent(ResponseBatch b) {
            super("OnDnsRequestFailedEvent");
            this.batch = b;
        }
    }


    /**
     * Wraps a raw scan list; onEvent routes it to handleNetworks.
     */
    class NetworksEvent extends Event {
        public ArrayList<OmNetwork> mNetworks;

        public NetworksEvent(ArrayList<OmNetwork> networks) {
            super("OMNetworksEvent");
            mNetworks = networks;
        }
    }

    /**
     * Completion callback for batch DNS lookups made through dnsAssessor; it either finishes the
     * batch with broadcasts or hands it back for REST, and in both cases records the returned
     * ttml.
     */
    private class DnsResponseReceiver implements APQueryResponseProcessor.ResponseCallback {
        @Override
        public void onResponseProcessingCompleted(ResponseBatch rb, int ttmlSeconds) {
            //send event
            OMThemisFindAPResponseEvent connectEvent;
            // Any leftover AP or CN request sends the whole batch back as DnsRequestFailedEvent;
            // the kronos state update and success broadcasts are then left to that path.
            if (rb.pendingApRequests.size() > 0 || rb.pendingCnRequests.size() > 0) {
                _postEvent(new DnsRequestFailedEvent(rb), 0);
            } else {
                setKronosState(rb.kronosState); //get state from response batch if there is no rest callback to go.



                // Reports the succeeded AP requests and results with status 200 together with the
                // batch's sync, scan and fix times.
                connectEvent =
                        new OMThemisFindAPResponseEvent(rb.succeeded.apRequests,
                                rb.succeeded.apResults,
                                200, //statusCode
                                rb.lastSyncTime, //sync time
                                0,//mfth
                                rb.lastScanTime, //lastScanTime
                                rb.lastFixTime //lastFixTime
                        );
                EventCenter.getInstance().broadcast(connectEvent);

                // CN results go out as a separate event, and only when the batch has successful CN
                // responses.
                if (rb.hasSuccessfulCNResponses()) {
                    OMThemisFindCNResponseEvent cnResponse = new OMThemisFindCNResponseEvent(rb.succeeded.cnRequests,
                            rb.succeeded.cnResults,
                            200);
                    EventCenter.getInstance().broadcast(cnResponse);
                }
            }

            if (ttmlSeconds > 0) {
                Logger2.info(TAG, new Object[]{"DnsResponseReceiver: Received ttmlSeconds of : ", ttmlSeconds, " seconds"});
            }

            // Zero clears the stored DNS expiry, a positive value sets it, and a negative value
            // leaves the preference untouched. Example: last call stored at 500,000 and ttml 120
            // gives 500,000 + 120 * 1000 = 620,000; the 1000L literal keeps the product in long
            // arithmetic so large ttml values do not overflow int. queryDns reads this key back.
            if (ttmlSeconds == 0) {
                SharedPreferences.Editor editor = appActivation.preferences.edit();
                editor.putLong("ThemisDnsAPQueryTtml", 0L);
                editor.commit();
            } else if (ttmlSeconds > 0) {
                long lastcalltime = appActivation.preferences.getLong("ThemisDnsAPQueryLastCallTime", 0);
                long expiry = lastcalltime + ttmlSeconds * 1000L;
                SharedPreferences.Editor editor = appActivation.preferences.edit();
                editor.putLong("ThemisDnsAPQueryTtml", expiry);
                editor.commit();
            }
        }
    }

    /**
     * Runs on the event thread for each NetworksEvent. A network is assessed if any of its Wi-Fi
     * entries has status -1 or 100; cache hits are collected for one success broadcast, while
     * misses become NetworkEntry requests that are posted now, reported as unprocessable, or
     * deferred depending on canProcessNow.
     */
    public final void handleNetworks(NetworksEvent event) {
        if (event != null) {
            if (event.mNetworks != null && event.mNetworks.size() > 0) {
                try {
                    ArrayList<NetworkEntry> pending = new ArrayList<NetworkEntry>();
                    ArrayList<ThemisApResponse> succeeded = new ArrayList<ThemisApResponse>();

                    // Captured once before the loop; it is also passed inverted to every cache
                    // lookup, and checked again after the loop to see whether conditions changed.
                    boolean processNow = canProcessNow();
                    ThemisApResponse themisResponse;
                    if (event.mNetworks.size() > 0) {
                        for (OmNetwork network : event.mNetworks) {
                            // only networks with an unknown (-1) or 100 themis status are assessed
                            boolean needsAssessment = false;
                            for (WiFiNetwork wifi : network.getWifiNetworks()) {
                                if (wifi.themisStatus == -1 ||
                                        wifi.themisStatus == 100) {
                                    needsAssessment = true;
                                    break;
                                }
                            }
                            if (needsAssessment) {
                                themisResponse = cache.getResponse(network, !processNow);
                                if (themisResponse != null) {
                                    succeeded.add(themisResponse);
                                } else {
                                    List<WiFiNetwork> wifiNetworks = network.getWifiNetworks();
                                    if (wifiNetworks.size() > 0) {
                                        NetworkEntry entry = new NetworkEntry();
                                        entry.selected = false;
                                        for (WiFiNetwork wifiNetwork : wifiNetworks) {
                                            if (wifiNetwork != null) {
                                                // The entry's name is overwritten by every non-null
                                                // Wi-Fi, so the last one wins; attributes collect
                                                // each non-empty plain BSSID, and selected becomes
                                                // true once any Wi-Fi has no security and then stays
                                                // true.
                                                entry.name = wifiNetwork.ssid;
                                                if (!StringUtils.isNullOrEmpty(wifiNetwork.bssidPlain)) {
                                                    entry.attributes.add(wifiNetwork.bssidPlain);
                                                }
                                                if (!entry.selected) {
                                                    entry.selected = !wifiNetwork.hasSecurity();
                                                }
                                            }
                                        }
                                        // Entries with no BSSID are dropped, so every pending
                                        // entry has at least one attribute, which isPendingMatch
                                        // divides by.
                                        if (entry.attributes.size() > 0) {
                                            pending.add(entry);
                                        }
                                    }
                                }
                            }

                        }
                    }
                    if (pending.size() > 0) {
                        // Ready at the start: the deferred counter is reset and the batch goes
                        // straight to postNewNetworks.
                        if (processNow) {
                            unprocessedCount = 0;
                            postNewNetworks(pending);
                        } else {
                            // Not ready at the start and still not ready: the batch is reported
                            // with status 0 and no responses rather than kept. If conditions
                            // became ready meanwhile, the batch is counted as deferred instead.
                            if (!canProcessNow()) { //network conditions have changed
                                unprocessedCount = 0;
                                OMThemisFindAPResponseEvent connectEvent =
                                        new OMThemisFindAPResponseEvent(pending, //requests
                                                null, // responses
                                                0, //statusCode
                                                0, //sync time
                                                0,//mfth
                                                0,
                                                0);
                                EventCenter.getInstance().broadcast(connectEvent);
                            } else {

                                // With maxUnprocessedRequests at 3: the first deferred batch is
                                // saved as pendingNetworks, the second is only counted, and on the
                                // third only its entries that isPendingMatch finds in the first
                                // batch are posted before the counter returns to 0; other entries
                                // of those batches are not posted here.
                                unprocessedCount++;
                                if (unprocessedCount == 1) {
                                    pendingNetworks = pending;
                                }
                                if (unprocessedCount == maxUnprocessedRequests) {
                                    Logger2.debug(TAG, "Counter for RequestNotProcessed reached maximum");

                                    ArrayList<NetworkEntry> movedNetworks = new ArrayList<NetworkEntry>();
                                    for (NetworkEntry n : pending) {
                                        if (isPendingMatch(n)) {
                                            movedNetworks.add(n);
                                        }
                                    }
                                    if (movedNetworks.size() > 0) {
                                        Logger2.info(TAG, new Object[]{"Request to Process moving networks"});
                                        postNewNetworks(movedNetworks);
                                    }
                                    unprocessedCount = 0;
                                }
                            }
                        }
                    } else {
                        Logger2.debug(TAG, "no networks found to assess using Themis Server");
                    }
                    // Cache hits are broadcast with status 200 whichever branch the pending
                    // entries took above.
                    if (succeeded.size() > 0) {
                        OMThemisFindAPResponseEvent connectEvent =
                                new OMThemisFindAPResponseEvent(null,
                                        succeeded,
                                        200, //statusCode
                                        0, //sync time
                                        0, //mfth
                                        0,
                                        0);
                        EventCenter.getInstance().broadcast(connectEvent);
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, "Exception:", e.getMessage());
                }
            } else {
                Logger2.info(TAG, new Object[]{"no networks to process"});
            }
        }
    }

    /**
     * Looks for a saved entry with the same name, then counts the saved entry's BSSIDs that also
     * appear in this entry and divides by this entry's BSSID count using integer division.
     * Example: this entry {a,b,c,d,e} and saved {a,b,c,x} give 3*100/5 = 60, which meets the
     * default threshold; the first qualifying saved entry returns true.
     */
    public final boolean isPendingMatch(NetworkEntry entry) {
        if (pendingNetworks.isEmpty()) {
            return false;
        } else {
            for (NetworkEntry n : pendingNetworks) {
                //find matching network
                if (entry.name.equals(n.name)) {
                    //check against percentage
                    int matches = 0;
                    Set<String> lhs = n.attributes;
                    Set<String> rhs = entry.attributes;
                    int totalChecks = rhs.size();

                    for (String left : lhs) {
                        for (String right : rhs) {
                            if (left.equals(right)) {
                                matches++;
                                break;
                            }
                        }
                    }
                    int matchPercent = (matches * 100) / totalChecks;
                    if (matchPercent >= minMatchPercent) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Marks each entry's SSID with ranking status 1 in NetworkService, adds every cellular network
     * the cache has no response for (none when the provider returns null), and posts both lists as
     * one NewNetworksFoundEvent for handleNewNetworks.
     */
    public final void postNewNetworks(ArrayList<NetworkEntry> pending) {
        for (NetworkEntry n : pending) {
            NetworkService.getInstance(context).setThemisRankingStatus(n.name, 1);
        }
        ArrayList<CellularNetworkHolder> cnHolders = new ArrayList<CellularNetworkHolder>();
        ArrayList<CellularNetwork> cellularNetworks = cellularInfoProvider.getCellularNetworkInfo();
        if (cellularNetworks != null) {
            for (CellularNetwork network : cellularNetworks) {
                if (cache.getResponse(network) == null) {
                    CellularNetworkHolder holder = new CellularNetworkHolder(network);
                    cnHolders.add(holder);
                }
            }
        }
        Logger2.info(TAG, new Object[]{AppHelpers.wrapStringBuilder("New networks for processing ").append(NetworkEntry.getLogString(pending)).toString()});
        try {
            _postEvent(new NewNetworksFoundEvent(pending, cnHolders), 0);
        } catch (Exception e) {
            Logger2.error(TAG, "Exception:", e.getMessage());
        }
    }

    /**
     * Dispatches the three Event types this class posts, comparing exact classes, so a subclass of
     * one of them would not be routed. Any exception from a handler is logged here and the event
     * is dropped.
     */
    @Override
    public void onEvent(Event event) {
        if (event != null) {
            try {
                Class eventClass = event.getClass();

                if (eventClass.equals(ThemisHandler.NewNetworksFoundEvent.class)) {
                    this.handleNewNetworks((ThemisHandler.NewNetworksFoundEvent) event);
                }
                if (eventClass.equals(ThemisHandler.NetworksEvent.class)) {
                    this.handleNetworks((ThemisHandler.NetworksEvent) event);
                }
                if (eventClass.equals(ThemisHandler.DnsRequestFailedEvent.class)) {
                    this.handleDnsRequestFailed((ThemisHandler.DnsRequestFailedEvent) event);
                }
            } catch (Exception e) {
                Logger2.error(TAG, "Network AssessHandler raised exception while processing event:",
                        e.getMessage());
            }
        }
    }

    /**
     * Synchronized so the DNS callback and FindStatusListener paths that both write this state do
     * so one at a time.
     */
    public synchronized void setKronosState(UsePolicy state) {
        Logger2.info(TAG, new Object[]{"Kronos state = ", state});
        kronosState = state;
    }

    /**
     * REST lookup runs only when ClientUtil.isMaxOfThree accepts now against the stored REST AP
     * and key-exchange TTL values and the REST helper's backoff is not active. The last-call time
     * is stored before the request is handed off; when the lookup is skipped, the pending AP
     * requests are broadcast with status -1 and no results.
     */
    public final void queryRest(ResponseBatch rb, boolean queryMDS, boolean queryCNX) {
        boolean shouldLookup = false;
        long now = System.currentTimeMillis();
        long apQueryTtl, keyExchangeTtl;
        SharedPreferences preferences = appActivation.preferences;
        apQueryTtl = preferences.getLong("ThemisRestAPQueryTtml", 0);
        keyExchangeTtl = preferences.getLong("ThemisRestKeyExchangeTtml", 0);
        boolean backOffActive = restHandler.backoff.isBackOffActive();
        if (ClientUtil.isMaxOfThree(now, apQueryTtl, keyExchangeTtl) && !backOffActive)
            shouldLookup = true;
        if (shouldLookup) {
            AppHelpers.putLongPreference(appActivation.preferences, "ThemisRestAPQueryLastCallTime",
                    System.currentTimeMillis());
            restHandler.processNewNetworks(rb, queryMDS, queryCNX);
        } else {
            OMThemisFindAPResponseEvent connectEvent =
                    new OMThemisFindAPResponseEvent(rb.pendingApRequests,
                            null,
                            -1, //statusCode
                            rb.lastSyncTime, //sync time
                            0,//mfth
                            0, //lastScanTime
                            0 //lastFixTime
                    );
            EventCenter.getInstance().broadcast(connectEvent);
        }
    }

    /**
     * DNS lookup runs only with a non-null probe processor and when isMaxOfThree accepts now
     * against the DNS TTL values. The last-call time written here is the base DnsResponseReceiver
     * later adds ttml to; false, whether skipped or refused by the handler, makes
     * handleNewNetworks try REST.
     */
    public final boolean queryDns(ThemisDnsHandler dnsHandler, ResponseBatch rb, APQueryResponseProcessor probeProcessor) {
        long now = System.currentTimeMillis();
        long dnsApQueryTimeToLive = appActivation.preferences.getLong("ThemisDnsAPQueryTtml", 0);
        long dnsKeyExchangeTTL = appActivation.preferences.getLong("ThemisDnsKeyExchangeTtml", 0);
        boolean canProcess = false;
        if (probeProcessor != null && ClientUtil.isMaxOfThree(now, dnsApQueryTimeToLive, dnsKeyExchangeTTL)) {
            Logger2.debug(TAG, "processNewNetworks via dns called for networks= ", NetworkEntry.getLogString(rb.pendingApRequests));
            AppHelpers.putLongPreference(appActivation.preferences, "ThemisDnsAPQueryLastCallTime", now);
            canProcess = dnsHandler.processNewNetworks(rb, probeProcessor);
        }
        return canProcess;
    }

    /**
     * Each call starts a new NamedThread running ThemisFindTask, so single-network lookups do not
     * run on this handler's event thread.
     */
    public final void runDnsRequest(WiFiNetwork wifi,ResponseBatch rb,ThemisDnsHandler dnsTask) {
        NamedThread task = new NamedThread(new ThemisFindTask(ThemisHandler.this, rb, dnsTask,wifi));
        task.start();

    }

    /**
     * True only when activatedState is 2 and the device is either associated or online; other
     * activation states log the state name, while an activated but offline device returns false
     * without logging.
     */
    public final boolean canProcessNow() {
        boolean canProcess = false;

        if (appActivation.activatedState == 2) {
            ConnectionManager cnxMgr = ConnectionManager.getInstance(context);
            if (cnxMgr.isAssociated() || cnxMgr.isOnline()) {
                canProcess = true;
            }
        } else {
            Logger2.info(TAG, new Object[]{AppHelpers.wrapStringBuilder("App is not activated, cant process, current state is = ").
                    append(ApplicationPrefs.getAppActivatedStateString(appActivation.activatedState)).toString()});
        }
        return canProcess;
    }

    /**
     * Deletes the cache record for every name and BSSID pair of the given entries; a null list or
     * an entry with null attributes is passed over.
     */
    public void clearFromCache(ArrayList<NetworkEntry> networks) {
        if (networks != null) {
            for (NetworkEntry n : networks) {
                if (n.attributes != null) {
                    Iterator attributes = n.attributes.iterator();
                    while (attributes.hasNext()) {
                        String bssid = (String) attributes.next();
                        cache.delete(n.name, bssid);
                    }
                }
            }
        }
    }

    public final boolean shouldSkip() {
        return false;
    }

    /**
     * Carries the AP entries and the uncached cellular holders built in postNewNetworks to
     * handleNewNetworks.
     */
    class NewNetworksFoundEvent extends NetworkListEvent {
        public NewNetworksFoundEvent(ArrayList<NetworkEntry> networks, ArrayList<CellularNetworkHolder> cns) {
            super("NewNetworksFoundEvent");
            super.networks = networks;
            super.holders = cns;
        }
    }


    class NetworkListEvent extends Event {
        public ArrayList<NetworkEntry> networks;
        public ArrayList<CellularNetworkHolder> holders;

        public NetworkListEvent(String event) {
            super(event);
        }
    }

    /**
     * Removes all four EventCenter subscriptions, tears down the probe manager if one exists, the
     * REST helper and the cache, and shuts down the event thread last.
     */
    public void uninitialize() {
        EventCenter.getInstance().unsubscribe(findStatusListener);
        EventCenter.getInstance().unsubscribe(connectionListener);
        EventCenter.getInstance().unsubscribe(provisionListener);
        EventCenter.getInstance().unsubscribe(policyListener);
        if (probe != null) {
            probe.uninitialize();
        }
        restHandler.uninitialize();
        cache.uninitialize(context);
        super.shutdown();
    }

    /**
     * Builds one ResponseBatch with the pending AP entries, the cellular holders and the last
     * known location. A connected Wi-Fi goes straight to REST without MDS or CNX; otherwise, when
     * associated or on mobile data, DNS is tried first and, if it does not start, REST over
     * non-roaming mobile data or else a status -1 broadcast. With none of those connections,
     * nothing is sent or broadcast.
     */
    public final void handleNewNetworks(NewNetworksFoundEvent mNewNetworks) {
        if (mNewNetworks != null) {
            if (mNewNetworks.networks != null && mNewNetworks.networks.size() > 0) {
                //Use request object to keep track of pending ap and cn requests and responses
                ResponseBatch rb = new ResponseBatch();
                rb.pendingApRequests = mNewNetworks.networks;
                rb.location = LocationHelper.getInstance(context).getLastLocation();
                rb.pendingCnRequests = mNewNetworks.holders;
                ConnectionManager cnxMgr = ConnectionManager.getInstance(context);
                if (cnxMgr.isWifiConnected()) {
                    queryRest(rb, false, false);
                } else if (cnxMgr.isAssociated() || cnxMgr.isMdsConnected()) {
                    if (!queryDns(dnsAssessor, rb, dnsAssessor.probeManager)) {
                        if (!cnxMgr.isMdsRoaming() && cnxMgr.isMdsConnected()) {
                            queryRest(rb, true, cnxMgr.isAssociated());
                        } else {
                            OMThemisFindAPResponseEvent connectEvent =
                                    new OMThemisFindAPResponseEvent(rb.pendingApRequests,
                                            null,
                                            -1, //statusCode
                                            rb.lastSyncTime, //sync time
                                            0,//mfth
                                            0, //lastScanTime
                                            0 //lastFixTime
                                    );
                            EventCenter.getInstance().broadcast(connectEvent);
                        }
                    }
                }
            } else {
                Logger2.info(TAG, new Object[]{"no networks to process"});
            }
        }
    }
    /**
     * Answers a status request for a single Wi-Fi network, first from the cache and otherwise with
     * a dedicated DNS lookup.
     */
    class FindStatusListener extends EventListener {

        /**
         * Applies only the first successful AP result to the network, marks it with status 2,
         * caches it, and broadcasts both the per-network success and the full AP response before
         * updating kronosState; a batch without successes yields a single failure event.
         */
        public final void storeResponse(WiFiNetwork network, ResponseBatch rb) {
            if (rb.hasSuccessfulResponses()) {
                ArrayList<ThemisApResponse> results = rb.succeeded.apResults;
                network.themisStatus = 2;
                ThemisApResponse apResponse = results.get(0);
                network.setThemisNetworksResponse(context, apResponse);
                updateCache(network, results.get(0));
                OMFindThemisStatusResultEvent result = new OMFindThemisStatusResultEvent(network,
                        true);
                EventCenter.getInstance().broadcast(result);
                OMThemisFindAPResponseEvent connectEvent =
                        new OMThemisFindAPResponseEvent(rb.succeeded.apRequests,
                                rb.succeeded.apResults,
                                200, //statusCode
                                rb.lastSyncTime, //sync time
                                0, //mfth
                                rb.lastScanTime,
                                rb.lastFixTime);
                EventCenter.getInstance().broadcast(connectEvent);
                setKronosState(rb.kronosState);
            } else {
                OMFindThemisStatusResultEvent result = new OMFindThemisStatusResultEvent(network,
                        false);
                EventCenter.getInstance().broadcast(result);
            }
        }

        FindStatusListener() {
        }

        @Override
        public void onEvent(OMEvent event) {
            // A cache hit for the network's SSID is applied and broadcast, and the lookup ends
            // there. Otherwise the request fails unless canProcessNow allows it, and also fails
            // when no associated BSSID survives stripBssid; the remaining case runs a DNS lookup
            // on its own thread with a ThemisResponseListener bound to this listener and the
            // network.
            WiFiNetwork network = ((OMFindThemisStatusEvent) event).status;
            Logger2.info(TAG, new Object[]{"Finding themis status for ", network.ssid});
            NetworkService service = NetworkService.getInstance(context);
            OmNetwork omn = service.getOMNetwork(network.ssid);
            if (omn != null) {
                shouldSkip();
                ThemisApResponse response = cache.getResponse(omn, false);
                if (response != null) {
                    network.setThemisNetworksResponse(context, response);
                    OMFindThemisStatusResultEvent result = new OMFindThemisStatusResultEvent(network,
                            true);
                    EventCenter.getInstance().broadcast(result);
                    ArrayList<ThemisApResponse> results = new ArrayList<ThemisApResponse>();
                    results.add(response);
                    OMThemisFindAPResponseEvent connectEvent =
                            new OMThemisFindAPResponseEvent(null,
                                    results,
                                    200, //statusCode
                                    0, //sync time
                                    0, //mfth
                                    0,
                                    0);
                    EventCenter.getInstance().broadcast(connectEvent);
                    return;
                }
            }
            if (!canProcessNow()) {
                OMFindThemisStatusResultEvent result = new OMFindThemisStatusResultEvent(network,
                        false);
                EventCenter.getInstance().broadcast(result);
                return;
            }
            NetworkEntry ne = new NetworkEntry();
            ne.name = network.ssid;
            NetworkService service1 = NetworkService.getInstance(context);
            List<String> bssids = service1.getAssociatedBSSIDs(network.ssid);
            for (String bssid : bssids) {
                String strip = network.stripBssid(bssid);
                if (!StringUtils.isNullOrEmpty(strip)) {
                    ne.attributes.add(strip);
                }
            }
            ne.selected = !network.hasSecurity();
            if (ne.attributes.size() == 0) {
                OMFindThemisStatusResultEvent result = new OMFindThemisStatusResultEvent(network,
                        false);
                EventCenter.getInstance().broadcast(result);
                return;
            }
            ArrayList<NetworkEntry> networks = new ArrayList<NetworkEntry>();
            networks.add(ne);
            ResponseBatch rb = new ResponseBatch();
            rb.setPendingAPRequestList(networks);
            rb.setLocation(getLastLocation());
            ThemisDnsHandler task = new ThemisDnsHandler(context, ThemisHandler.this,
                    new ThemisResponseListener(this, network));
            runDnsRequest(network, rb, task);
            return;
        }
    }

    /**
     * Reacts only to Wi-Fi connection events that carry both a phase and a result. A successful
     * connection upgrades the cache entry unless a recheck is pending, a continued probe on a
     * rechecked network sets TTL 900000 on all its associated BSSIDs, and failures with error
     * codes 17103, 17105 or 18100 set TTL 3600000; other phases are ignored.
     */
    private class ConnectionProgressListener extends EventListener {
        ConnectionProgressListener() {
        }

        @Override
        public void onEvent(OMEvent event) {
            OMConnectionProgressEvent connectionProgressEvent = (OMConnectionProgressEvent) event;
            if (connectionProgressEvent != null && connectionProgressEvent.connectionPhase != null && connectionProgressEvent.connectionResult != null) {
                PendingRequest request = connectionProgressEvent.connectionResult;
                if (request.request == NetworkTransport.WIFI) {
                    // The cast relies on the request type check above reporting WIFI for this
                    // result.
                    WiFiNetwork network = (WiFiNetwork) request;
                    switch (connectionProgressEvent.connectionPhase) {
                        case CONNECTED:
                            if (!network.pendingRecheck) {
                                cache.upgradeSuccessfullyConnectedNetwork(network);
                            }
                            return;
                        case THEMIS_CONTINUE_PROBING:
                            if (network.pendingRecheck) {
                                Logger2.info(TAG, new Object[]{"Upgrading TTL for user-probed connection"});
                                cache.updateTtl(network.ssid, NetworkService.getInstance(cache.context).getAssociatedBSSIDs(network.ssid), 900000L);
                            }
                            return;
                        case AMION_FAILED:
                            if (connectionProgressEvent.errorCode == 17103 || connectionProgressEvent.errorCode == 17105 || connectionProgressEvent.errorCode == 18100) {
                                cache.updateTtl(network.ssid, NetworkService.getInstance(cache.context).getAssociatedBSSIDs(network.ssid), 3600000L);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
            }

        }
    }

    /**
     * After a provisioning run completes successfully outside the upgrade flow, cached records
     * older than 30 days are deleted; upgrade-flow and unsuccessful events leave the cache
     * untouched.
     */
    private class ProvisionListener extends EventListener {
        private ProvisionListener() {
        }

        @Override
        public void onEvent(OMEvent event) {
            OMProvisionEvent data = (OMProvisionEvent) event;
            ProvisionManager.ProvisionState state = data.provisionState;
            ProvisionManager.ProvisionResult result = data.provisionResult;
            boolean silent = data.upgradeFlow;

            if (state == ProvisionManager.ProvisionState.PROVISION_COMPLETED && result == ProvisionManager.ProvisionResult.SUCCESS && !silent) {
                Logger2.info(ThemisHandler.TAG, new Object[]{"Profile updated. Reset cached response expiry time"});
                cache.deleteRecordsOlderThan30Days();
            }

        }
    }

    /**
     * Toggles the probe manager on each policy load: an existing one is torn down and cleared when
     * matchesProbePolicy returns true, and a missing one is created only when the
     * allow_themis_probe resource is set and matchesProbePolicy returns false, otherwise the
     * reason is logged.
     */
    private class PolicyLoadedListener extends EventListener {
        private PolicyLoadedListener() {
        }

        @Override
        public void onEvent(OMEvent event) {
            OMPolicyLoadedEvent data = (OMPolicyLoadedEvent) event;
            if (probe != null) {
                if (!ClientUtil.matchesProbePolicy()) {
                    return;
                }
                probe.uninitialize();
                probe = null;
            } else {
                if (appActivation.context.getResources().
                        getBoolean(BoolResIds.allow_themis_probe)) {
                    if (!ClientUtil.matchesProbePolicy()) {
                        Logger2.info(TAG, new Object[]{"Loading ThemisProbe"});
                        probe = new ThemisProbeManager(context, cache);
                    } else {
                        Logger2.error(TAG, "ThemisProbe is disabled through policy");
                    }
                } else {
                    Logger2.error(TAG, "ThemisProbe not allowed by configuration");
                }
            }
        }
    }

    /**
     * Same location source handleNewNetworks attaches to batches, used here for single-network
     * lookups.
     */
    private Location getLastLocation() {
        return LocationHelper.getInstance(context).getLastLocation();
    }
}
