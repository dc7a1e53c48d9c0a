/*
 * Keeps the app's live picture of nearby Wi-Fi networks and of the current connection. Scan
 * results become a sorted NetworkCollection (one entry per SSID), a per-access-point
 * OmNetworkCollection, and a filteredCache of hidden networks, and each change is broadcast as an
 * OMAvailableNetworksEvent. Listeners subscribed on EventCenter wrap incoming events into private
 * Event subclasses and hand them to _postEvent; onEvent then dispatches each one to a handler, and
 * most handlers lock this instance. Ranking responses, connection progress, RSSI, radio state and
 * preference changes all update the same three stores. NetworkUpdater.refreshAll rebuilds all
 * three stores from the latest scan after provisioning, ACA or debug-mode changes.
 */
package app.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMMinThemisRankingChangedEvent;
import com.sollevel.events.OMPreferenceCheckedEvent;
import com.sollevel.events.OMPreferredNetworkEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecentConnectionHistoryEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMWiFiNetworkExclusiveChangeEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;

import app.util.AppHelpers;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import auth.AuthRecordBuilder;
import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.CmPolicyParser2;
import app.config.ConnectionInfo;
import app.config.NetworkListStore;
import app.config.NetworkRecord;
import app.blacklist.BlacklistNetworkStore;
import app.connection.ConnectionManager;
import app.connection.PendingRequest;
import net.zallalio.MdsNetwork;
import net.zallalio.MdsUtil;
import wifi.network.WiFiManager;
import wifi.network.WiFiNetwork;
import wifi.network.WifiInfo2;
import wifi.network.WifiUtil;
import app.receiver.EventBus;
import app.receiver.EventListener;
import app.events.EventCenter;
import app.wifi.db.ClientHistoryStore;
import logging.connection.ConnectionLogger;
import app.provision.ProvisionManager;
import app.demeter.RecordUtils;
import themis.NetworkEntry;
import themis.ThemisApResponse;
import themis.ThemisHandler;
import app.wlan.types.AccessType;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import app.device.state.DeviceInfoUtil;
import app.device.state.EventThread;
import app.device.state.Logger2;
import app.device.state.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Implements EventBus.EventReceiverListener so that callbackRegistry can deliver provision results
 * to onProvisionCallback.
 */
final public class NetworkService extends EventThread
implements EventBus.EventReceiverListener
{
	public Context context;
	/**
	 * Set when the radio reports state 1 and cleared by any other state; while true,
	 * handleScanComplete drops scans so they cannot refill the list that was just cleared.
	 */
	public boolean wifiDisabled = false;
	/**
	 * True when the service starts with activatedState 3 or after onSuspendState; while true,
	 * neither the ThemisHandler nor the four preference and ranking listeners are set up.
	 */
	public boolean suspended = false;
	/**
	 * Keeps the ThemisHandler and registerListeners setup from running twice; onResumeState resets
	 * it so the next successful provision repeats that setup.
	 */
	public boolean initialized = false;
	/**
	 * Makes getNetwork load records with loadFhisRecord instead of loadDirectoryRecord.
	 */
	public boolean fhisDebugMode;
	/**
	 * Set when FHIS debug mode is switched off; getNetwork clears the NetworkListStore cache once,
	 * on its next directory load, and then resets this flag.
	 */
	public boolean clearCachePending;
	/**
	 * In this class it is read only by PreferenceListener, to skip a refresh when the DS setting
	 * has not changed.
	 */
	public boolean dsDebugMode;
	/**
	 * Visible networks with one representative per SSID, plus the activeNetwork and
	 * mobileDataState slots that connection events fill.
	 */
	public NetworkCollection networkCollection;
	/**
	 * Per-access-point entries; it feeds the ThemisHandler, BSSID lookups for blacklist checks,
	 * and frequency lookup before Lollipop.
	 */
	public OmNetworkCollection omNetworkStore;
	public NetworkSorter networkAssessor;
	/**
	 * Networks that isFiltered rejected in getNetwork. Keeping them means later lookups return the
	 * same object without reloading records, and applyLatestInfo can still find a hidden active
	 * network.
	 */
	public NetworkList filteredCache;
    public EventBus callbackRegistry;

	/**
	 * Replaced on every RECEIVED_IP event according to the SDK level.
	 */
	public FrequencyResolver frequencyResolver;

	/**
	 * Null before setup and after onSuspendState, so every use checks for null first.
	 */
	public ThemisHandler postProcessor;

	public PreferenceListener preferenceListener;
	public AcaStateListener acaListener;

	public FindApResponseListener findApListener;
	public MinRankingListener minRankingListener;

	public boolean started;

	public static NetworkService instance;
	/**
	 * Only ever ORed with true in updateNetworkList, so once set it stays true for the life of the
	 * instance.
	 */
	public boolean hasPreferred;
	/**
	 * Creates the instance lazily under the class lock. The context of the first call is kept, and
	 * contexts passed on later calls are ignored.
	 */
	public synchronized static NetworkService getInstance(final Context context) {
		if (instance == null) {
			instance = new NetworkService(context);
		}
		return instance;
	}

	public NetworkService(final Context context)
	{
		super("OM.NetworkService");
		mLogEvents = false;
		
		this.context = context;
		this.started = false;
		this.networkCollection = new NetworkCollection();
		this.networkAssessor = new NetworkSorter();
		this.filteredCache = new NetworkList();
		this.omNetworkStore = new OmNetworkCollection();
		
		// Both debug flags start from the stored preferences; PreferenceListener later updates
		// them.
		fhisDebugMode = ApplicationPrefs.getInstance(context).fhisDebugMode;
		dsDebugMode = ApplicationPrefs.getInstance(context).dsDebugMode;
		preferenceListener = new PreferenceListener();
		acaListener = new AcaStateListener();
		findApListener = new FindApResponseListener();
		minRankingListener = new MinRankingListener();

		// With activatedState 3 the service starts suspended, so the ThemisHandler and listener
		// setup below is skipped until onResumeState and a successful provision callback.
		if (ApplicationPrefs.getInstance(context).activatedState == 3)
		{
			suspended = true;
		}

		// started was set to false just above, so this block always runs once per construction.
		if (!started) {
			// Starts the event thread before any listener is subscribed, so events the listeners
			// hand to _postEvent have a running thread to reach.
			super.start();
			if (! initialized && !suspended) {
				postProcessor = new ThemisHandler(context);
				registerListeners();
				initialized = true;
			}
			// These seven subscriptions are made even when suspended, and onSuspendState does not
			// remove them, unlike the four in registerListeners.
			EventCenter eventCenter = EventCenter.getInstance();
			eventCenter.subscribe(OMWiFiScanResultEvent.class, new ScanResultListener());
			eventCenter.subscribe(OMConnectionEvent.class, new ConnectionListener());
			eventCenter.subscribe(OMPreferredNetworkEvent.class, new PreferredNetworkListener());
			eventCenter.subscribe(OMRecentConnectionHistoryEvent.class, new RecentHistoryListener());
			eventCenter.subscribe(OMWiFiRssiEvent.class, new WifiRssiListener());
			eventCenter.subscribe(OMWiFiStateChangeEvent.class, new WifiStateListener());
			eventCenter.subscribe(OMWiFiNetworkExclusiveChangeEvent.class, new ExclusiveChangeListener());

			RecordUtils.logInfoMessage("OM.NetworkService", "registered for events - success");
			this.started = true;
			// Registering this object is what lets onProvisionCallback receive provision results.
			this.callbackRegistry = new EventBus();
			this.callbackRegistry.register(this);
		}
	}

	/**
	 * Listeners receive the clone returned by getNetworkCollection, not the live collection.
	 */
	public final void broadcastAvailability(final OMAvailableNetworksEvent.NetworkEventType type) {
		OMAvailableNetworksEvent e = new OMAvailableNetworksEvent(getNetworkCollection(), type);
		EventCenter.getInstance().broadcast(e);
	}

	/**
	 * Drops the active-network reference first, then empties all three stores; callers broadcast
	 * the change themselves.
	 */
	public final void clearNetworks() {
		networkCollection.activeNetwork = null;
		Logger2.debug("OM.NetworkCollection", "removed ActiveNetworkInfo");
		networkCollection.clearNetworks();
		omNetworkStore.clearOmNetworks();
		filteredCache.clear();
	}

	/**
	 * Rebuilds the stores from one scan. The first result seen for an SSID becomes that SSID's
	 * representative network, reused from the previous collection when SSID and security match.
	 * Later results with the same SSID only add access points. Finally the list is sorted, stored
	 * and broadcast as ScanCompleted.
	 */
	public final void updateNetworkList(final List<ScanResult> scanResults)
	{		
		RecordUtils.logDebugMessage("OM.NetworkService", "updating network list - start");
		RecordUtils.incrementNetworkCharCount();
		// An empty or null scan still ends in a ScanCompleted broadcast. On Android M and newer,
		// all three stores are reduced to the active network; on older versions everything is
		// cleared.
		if( ( scanResults == null ) || (scanResults.size() == 0 ))
		{
			RecordUtils.logNetworkCharacterization(2, "OM.NetworkService", new Object[]{Logger2.getConcatenatedString("received empty scan list")});

			if (DeviceInfoUtil.getAndroidSdkVersion() >= Build.VERSION_CODES.M) {
				final WiFiNetwork activeNetwork = getActiveNetwork();
				networkCollection.setColdNetworkOnly(activeNetwork);
				omNetworkStore.setOmNetwork(activeNetwork);
				filteredCache.clearExcept(activeNetwork);
			} else {
				clearNetworks();
			}

			broadcastAvailability(OMAvailableNetworksEvent.NetworkEventType.ScanCompleted);
			return;
		}
		// newMap holds SSIDs not found in the snapshot and cachedMap holds those that were found;
		// updates collects every second or later result for an SSID.
		final HashMap<String, WiFiNetwork> newMap = new HashMap<>();
		final HashMap<String, WiFiNetwork> cachedMap = new HashMap<>();
		final ArrayList<OmNetwork> cachedOmNetworks = new ArrayList<>();
		final ArrayList<OmNetwork> newOmNetworks = new ArrayList<>();
		final List<String> seenSsids = new ArrayList<>();
		final List<WiFiNetwork> updates = new ArrayList<>();
		// Lookups use a snapshot taken before the collection is cleared below, so existing objects
		// keep their loaded records and preferred flags across scans.
		final NetworkCollection snapshot = networkCollection.snapshot();
		for(final ScanResult result : scanResults) 
		{
			// Results with a null or empty SSID never become networks.
			if (StringUtils.isNullOrEmpty(result.SSID)) {
				continue;
			}
			
			final WiFiNetwork network = new WiFiNetwork();
			network.setSsid(result.SSID);
			// A fresh network whose state is still -1 after setSsid is moved to -2.
			if (network.connectionState == -1) {
				network.connectionState = -2;
			}
			
			String scanBssid = result.BSSID;
			network.setBssid(scanBssid);
			network.setSignal(result.level);
			network.frequency = result.frequency;

			final String capabilities = result.capabilities;
			// The loop scans from the end, so the last matching entry in this array wins. For
			// example, "[WPA2-PSK-CCMP]" gives "WPA2" rather than "WPA", "[WPA-EAP-TKIP]" gives
			// "EAP", and capabilities with none of these stay "Open".
			final String[] securityTypes = {"WEP", "WPA", "WPA2", "8021X", "EAP"};
			String security = "Open";
			for (int i = securityTypes.length - 1; i >= 0; i--) {
				if (capabilities.contains(securityTypes[i])) {
					security = securityTypes[i];
					break;
				}
			}
			network.security = StringUtils.null2Empty(security);
			network.setCapabilities(result.capabilities);
			// A placeholder record until directory or FHIS records are loaded.
			network.currentRecord = network.createUnknownRecord();

			// A repeat SSID is another access point of a network already collected. For results
			// Cafe/A, Cafe/B and Cafe/C, A creates the representative, while B and C are added as
			// its access points and queued in updates.
			if (seenSsids.contains(result.SSID)) {
				final WiFiNetwork collected = newMap.containsKey(network.ssid)
											? newMap.get(network.ssid) : cachedMap.get(network.ssid);
				if (collected != null) {
					collected.addAccessPoint(network.bssid, network.signalLevel, network.frequency);
				}
				// omNetworkStore is cleared only after the loop, so this still finds the entry
				// from the previous scan and refreshes its signal and frequency instead of
				// replacing it.
				final WiFiNetwork saved = omNetworkStore.getWiFiNetwork(network.ssid, network.bssid);
				if (saved != null) {
					saved.setSignal(result.level);
					saved.frequency = result.frequency;
					updates.add(saved);
				} else {
					updates.add(network);
				}
				continue;
			}
			seenSsids.add(result.SSID);

			// The match needs both SSID and security. A network that changes from "WPA" to "WPA2"
			// under the same SSID is treated as new and loses its previous object.
			final WiFiNetwork cachedNetwork = snapshot.getNetwork(network.ssid, network.security);
			if (cachedNetwork == null) {
				newMap.put(network.ssid, network);
				network.addAccessPoint(network.bssid, network.signalLevel, network.frequency);
				newOmNetworks.add(new OmNetwork(network));
			} else {
				// The reused network takes the signal, frequency and BSSID of the first result
				// seen for its SSID in this scan.
				cachedNetwork.setSignal(result.level);
				cachedNetwork.frequency = result.frequency;
				cachedNetwork.setBssid(scanBssid);
				cachedNetwork.addAccessPoint(cachedNetwork.bssid, cachedNetwork.signalLevel, cachedNetwork.frequency);
				cachedMap.put(cachedNetwork.ssid, cachedNetwork);
				cachedOmNetworks.add(new OmNetwork(cachedNetwork));
            }

			final WiFiNetwork networkRef = cachedNetwork != null ? cachedNetwork : network;
			hasPreferred = hasPreferred || networkRef.inPreferredList;
			// Stores Android's bucketed signal level, from 0 to 3 because four levels are
			// requested.
			networkRef.noiseLevel = WifiManager.calculateSignalLevel(networkRef.signalLevel, 4);
		}
		
		// Matched and new networks are merged and then sorted by networkAssessor, which decides
		// the final order.
		final ArrayList<WiFiNetwork> workList = new ArrayList<>();
        workList.addAll(cachedMap.values());
        workList.addAll(newMap.values());
		networkAssessor.sort(workList);

		// The collection is replaced as a whole, so a network missing from this scan drops out of
		// the list.
		networkCollection.clearNetworks();
		networkCollection.addNetworks(workList);

		// Rebuilt with representatives first; updateWifiNetworks then applies the extra
		// access-point entries collected in updates.
		omNetworkStore.clearOmNetworks();
		omNetworkStore.addOmNetworks(cachedOmNetworks);
		omNetworkStore.addOmNetworks(newOmNetworks);
		omNetworkStore.updateWifiNetworks(updates);
		RecordUtils.logInfoMessage("OM.NetworkService", "Received", networkCollection.toString());
		// postProcessor is null while suspended or not yet set up, and then ranking
		// post-processing is skipped.
		if (postProcessor != null) {
			postProcessor.postProcessNetworks(omNetworkStore.getAllOMNetworks());
		}

		broadcastAvailability(OMAvailableNetworksEvent.NetworkEventType.ScanCompleted);
	}
	
	/**
	 * In this class it is called only from getNetwork when fhisDebugMode is set. It replaces the
	 * network's records with a clone of the stored list for its SSID and security, forces the
	 * first record's auth method, builds auth records, and marks the network FHIS2 for both access
	 * and auth.
	 */
	public final void loadFhisRecord(final WiFiNetwork network)
	{
		if (network != null) {
			RecordUtils.logInfoMessage("OM.NetworkService", "loadFhisRecord for Network=", network.ssid);

			network.networkRecord = NetworkListStore.getInstance(context).getNetworkRecord(network.ssid, network.security);
			
			// make a copy because we modify the record...
			network.networkRecord = network.networkRecord.clone();

			/* Update the first record only */
			network.currentRecord = network.networkRecord.get(0);
			network.currentRecord.authMethod = "FH.2";
			network.authRecords = AuthRecordBuilder.getInstance().buildAuthRecords(context, network.networkRecord);
			
			if (network.currentRecord != null)
			{
				// A missing key counts as length 0, so only a non-empty security key is copied
				// into passphrase.
				final int secKeyLen = network.currentRecord.securityKey != null ? 
						network.currentRecord.securityKey.length() : 0;
				if (secKeyLen > 0)
				{
					network.passphrase = network.currentRecord.securityKey;
					network.currentRecord.authMethod = "FH.2";
				}

				// A network that BlacklistNetworkStore marks for manual login gets userProbe set
				// on its auth records.
				if (BlacklistNetworkStore.getInstance(context).isManualLoginNetwork(network.ssid, network.bssid)) {
					ConnectionLogger.debug("OM.WiFiNetwork", "N/W is set exclusive from profile ", network.ssid);
					network.authRecords.userProbe = true;
				}

				network.setAccessType(AccessType.FHIS2);
				network.setAuthAccessType(AccessType.FHIS2);
			}
		}
	}
	
	/**
	 * After the network loads its own directory record, the per-SSID rule from the connection
	 * config is attached. A missing rule leaves accessInfo null, which isFiltered treats as not
	 * hidden.
	 */
	public final void loadDirectoryRecord(final WiFiNetwork network) {
		if (network != null) {
			RecordUtils.logInfoMessage("OM.NetworkService", "loadDirectoryRecord for Network=", network.ssid);
			network.loadDirectoryRecord(context, suspended);
			final Config config = Config.getInstance(context);
			network.accessInfo = config.connectionConfig.rulesByNetwork.get(network.ssid);
		}
	}

	public final void loadPersonalDirectoryRecord(WiFiNetwork network) {
		if (network != null) {
			RecordUtils.logInfoMessage("OM.NetworkService", "loadPersonalDirectoryRecord for Network=", network.ssid);
			network.loadPersonalDirectoryRecord(context);
		}
	}

	/**
	 * Looks up the network's BSSIDs in omNetworkStore and queries client history, with different
	 * query arguments for GIS/DS and for FHIS2. It returns true as soon as one entry has one of
	 * the listed quality codes; any other access type is never blacklisted.
	 */
	public boolean isBlackListed(Context mContext, WiFiNetwork network) {
		List<String> bssids = getAssociatedBSSIDs(network.ssid);
		if (network.getAccessType() == AccessType.GIS || network.getAccessType() == AccessType.DS) {
			// client history codes that blacklist a GIS or DS network
			List<ConnectionInfo> historyItems = ClientHistoryStore.getInstance(mContext)
					.getClientHistory(network.ssid, bssids, 1, false);

				for (ConnectionInfo historyItem : historyItems) {
					if (  historyItem.quality == 17103
						|| historyItem.quality == 17105
						|| historyItem.quality == 17300
						|| historyItem.quality == 18100)
					return true;
				}
			}
		else if (network.getAccessType() == AccessType.FHIS2) {
			// client history codes that blacklist an FHIS network
			List<ConnectionInfo> historyItems = ClientHistoryStore.getInstance(mContext)
					.getClientHistory(network.ssid, bssids, 8, false);

				for (ConnectionInfo historyItem : historyItems) {
					if (historyItem.quality == 27100
					|| historyItem.quality == 27101
					|| historyItem.quality == 27012
					|| historyItem.quality == 27013
					|| historyItem.quality == 27014)
				return true;
			}
		}

		return false;
	}

	@Override
	public void onEvent(Event event)
	{
		if (event instanceof ScanCompleteEvent) {
			handleScanComplete((ScanCompleteEvent)event);
		} else if (event instanceof WifiRadioEvent) {
			final int state = ((WifiRadioEvent)event).radioState;
			RecordUtils.logInfoMessage("OM.NetworkService", String.format("Wi-Fi status changed: %s",
					WiFiManager.getHumanReadableWifiState(state)));
			// state 1: Wi-Fi radio disabled
			if (state == 1) {
				RecordUtils.logInfoMessage("OM.NetworkService", "WIFI disabled - removing all networks from list");
				clearNetworks();
				// Once this flag is set, handleScanComplete ignores scans until a state other than
				// 1 arrives.
				wifiDisabled = true;
				broadcastAvailability(OMAvailableNetworksEvent.NetworkEventType.ScanCompleted);
			} else {
				wifiDisabled = false;
			}
		} else if (event instanceof WifiRssiChangeEvent) {
			// Only the live active network's signal level changes; nothing is broadcast for RSSI
			// updates.
			final WifiRssiChangeEvent wifiEvent = (WifiRssiChangeEvent)event;
			final ActiveNetworkInfo activeInfo = networkCollection.activeNetwork;
			if (activeInfo != null) {
				activeInfo.network.signalLevel = wifiEvent.rssi;
			}
		} else if (event instanceof ConnectionEvent) {
			handleConnectionProgress((ConnectionEvent) event);
		} else if (event instanceof FhisDebugModeEvent) {
			handleFhisDebugModeChange((FhisDebugModeEvent) event);
		} else if (event instanceof ThemisScanListResponseEvent) {
            final ThemisScanListResponseEvent e = (ThemisScanListResponseEvent)event;
            if (e != null) {
                // The success path needs code 200 and at least one network to rank. Any other
                // code, or an empty collection, goes to the failed path, which uses the list of
                // networks that was requested.
                if (e.responseCode == 200 && networkCollection.getNetworkCount() > 0) {
                    RecordUtils.logDebugMessage("OM.NetworkService", new Object[]{"onThemisScanListResponse for networks Success"});
                    updateNetworksFromThemisSuccessResponse(context, e.rankedNetworks);
                } else {
                    updateNetworksFromThemisFailedResponse(context, e.requestedNetworks);
                }

                // Re-sorts with the new rankings and broadcasts AssessmentUpdate only when there
                // are networks to show.
                if (networkCollection.getNetworkCount() > 0) {
                    networkAssessor.sort(networkCollection.getAllNetworks());
                    broadcastAvailability(OMAvailableNetworksEvent.NetworkEventType.AssessmentUpdate);
                }
            }
		} else if (event instanceof DsDebugModeEvent) {
			handleDsDebugModeChange((DsDebugModeEvent) event);
		}
	}

	@Override
    public void onProvisionCallback(OMProvisionEvent provisionEvent) {
        final ProvisionManager.ProvisionState provisionState = provisionEvent.provisionState;
        final ProvisionManager.ProvisionResult provisionResult = provisionEvent.provisionResult;
        if (provisionState == ProvisionManager.ProvisionState.PROVISION_COMPLETED
                && provisionResult == ProvisionManager.ProvisionResult.SUCCESS) {
            RecordUtils.logInfoMessage("OM.NetworkService", "provision completed event received, will update network collection");
            new NetworkUpdater().refreshAll();
            if (! initialized && !suspended) {
                postProcessor = new ThemisHandler(context);
                registerListeners();
                initialized = true;
            }
        }
    }

    /**
     * Drops the ThemisHandler and the four listeners from registerListeners. initialized is left
     * as it is; onResumeState clears it later.
     */
    public synchronized void onSuspendState() {
		if (postProcessor != null) {
			postProcessor.uninitialize();
			postProcessor = null;
		}
		final EventCenter eventCenter = EventCenter.getInstance();
		eventCenter.unsubscribe(preferenceListener);
		eventCenter.unsubscribe(acaListener);
		eventCenter.unsubscribe(findApListener);
		eventCenter.unsubscribe(minRankingListener);
        suspended = true;
        RecordUtils.logDebugMessage("OM.NetworkService", new Object[]{"Suspend NetworkService"});
    }

	/**
	 * Called only behind the initialized and suspended checks, which keep each listener from being
	 * subscribed twice.
	 */
	public final void registerListeners() {
		final EventCenter eventCenter = EventCenter.getInstance();
		eventCenter.subscribe(OMPreferenceCheckedEvent.class, preferenceListener);
		eventCenter.subscribe(OMAcaStateChangeEvent.class, acaListener);
		eventCenter.subscribe(OMThemisFindAPResponseEvent.class, findApListener);
		eventCenter.subscribe(OMMinThemisRankingChangedEvent.class, minRankingListener);
	}

    /**
     * Hides null networks, networks whose rule sets doNotShow, and 802.1X networks unless their
     * current record is a DIRECTORY record and the network is not exclusive. For example, an
     * 802.1X directory network becomes hidden once it is marked exclusive.
     */
    public final boolean isFiltered(final WiFiNetwork network) {
        if (network == null) {
            return true;
        }

        final CmPolicyParser2.NetworkRule networkRule = network.accessInfo;
        if (networkRule != null && networkRule.doNotShow) {
            return true;
        }

        final NetworkRecord record = network.currentRecord;
        if (record != null && record.is8021X()) {
            if ((network.currentRecord.networkType != NetworkRecord.NetworkType.DIRECTORY || network.isExclusive())) {
                RecordUtils.logDebugMessage("OM.NetworkService", new Object[]{String.format("Filtered network: %s(%s-%s)", network.ssid, network.security, network.bssid)});
                return true;
            }
        }

        return false;
    }
    /**
     * Sets the status on every per-access-point entry stored for the SSID; an SSID with no entries
     * changes nothing.
     */
    public void setThemisRankingStatus(String ssid, int status) {
		List<WiFiNetwork> networkList = omNetworkStore.getWifiNetworks(ssid);
		if (networkList != null) {
			ListIterator<WiFiNetwork> iterator = networkList.listIterator();
			while (iterator.hasNext()) {
				WiFiNetwork network = iterator.next();
				network.themisStatus = status;
			}
		}
	}

    /**
     * For each collected network, finds the first ranked response whose label equals the SSID,
     * ignoring case, and skips networks with no match. It reloads directory records where needed,
     * updates the handler's cache, applies the response with status moving from 2 to 50, and uses
     * the personal record with status 100 when blacklisted.
     */
    private void updateNetworksFromThemisSuccessResponse(Context mContext, ArrayList<ThemisApResponse> rankedNetworks) {
		RecordUtils.logInfoMessage("OM.NetworkService", "recharacterize networks on themis response");
		try {
			Iterator<WiFiNetwork> networks = networkCollection.getAllNetworks().iterator();
			// The loop also stops if postProcessor becomes null, for example after a suspend.
			while (networks.hasNext() && postProcessor != null) {
				final WiFiNetwork network = networks.next();
				if (network == null) {
					continue;
				}

				String ssid = network.ssid;
				ThemisApResponse rankedNetwork = null;
				// An exception while scanning the response list, such as a null list or label,
				// leaves rankedNetwork null, so only this network is skipped.
				try {
					for (final ThemisApResponse responseItem : rankedNetworks) {
						if (responseItem != null && responseItem.label.compareToIgnoreCase(ssid) == 0) {
							rankedNetwork = responseItem;
							break;
						}
					}
				} catch (Exception e) {
					RecordUtils.logErrorMessage("OM.NetworkService", "Exception:", e.getMessage());
				}
				if (rankedNetwork == null) {
					continue;
				}
				if (network.personal || !network.recordsLoaded) {
					loadDirectoryRecord(network);
				}

				postProcessor.updateCache(network, rankedNetwork);

				setThemisRankingStatus(network.ssid, 2);
				network.rssiSample = rankedNetwork.maxSegmentSize;
				network.setThemisNetworksResponse(mContext, rankedNetwork);

				setThemisRankingStatus(network.ssid, 50);
				RecordUtils.logInfoMessage("OM.NetworkService",
						"updateNetworksFromThemisSuccesResponse : Setting themis ranking status = ", network.themisStatus);

				if (isBlackListed(context, network)) {
					loadPersonalDirectoryRecord(network);
					network.themisStatus = 100;
				}
			}
		} catch (Exception e) {
			RecordUtils.logErrorMessage("OM.NetworkService", "Exception:", e.getMessage());
		}
	}

    /**
     * For each collected network named in the request that failed, status becomes 100 if it never
     * had a ranking response and 50 otherwise. Blacklisted networks switch to their personal
     * record with status 100, as on the success path.
     */
    private void updateNetworksFromThemisFailedResponse(Context mContext, ArrayList<NetworkEntry> unrankedNetworks) {
		RecordUtils.logInfoMessage("OM.NetworkService", "set networks on failed themis response");
		try {
			List<WiFiNetwork> networks = networkCollection.getAllNetworks();
			for (final WiFiNetwork network : networks) {
				if (network == null) {
					continue;
				}

				String ssid = network.ssid;
				NetworkEntry unrankedNetwork = null;
				try {
					for (final NetworkEntry responseItem : unrankedNetworks) {
						if (responseItem != null && responseItem.name.compareToIgnoreCase(ssid) == 0) {
							unrankedNetwork = responseItem;
							break;
						}
					}
				} catch (Exception e) {
					RecordUtils.logErrorMessage("OM.NetworkService", "Exception:", e.getMessage());
				}
				if (unrankedNetwork == null) {
					continue;
				}

				if (!network.recordsLoaded) {
					loadDirectoryRecord(network);
				}
				if (network.hasEmptyThemisNetworksResponse()) {
					setThemisRankingStatus(network.ssid, 100);
				} else {
					// keep the Themis response this network already has
					setThemisRankingStatus(network.ssid, 50);
				}
				RecordUtils.logInfoMessage("OM.NetworkService",
						"updateNetworksFromThemisFailedResponse : Setting themis ranking status = ", network.themisStatus);

				if (isBlackListed(context, network)) {
					loadPersonalDirectoryRecord(network);
					network.themisStatus = 100;
				}
			}
		} catch (Exception e) {
			RecordUtils.logErrorMessage("OM.NetworkService", "Exception:", e.getMessage());
		}
	}

	/**
	 * Callers must pass an event whose network is a WiFiNetwork, as handleConnectionProgress
	 * checks. The active network is recorded first; DISCONNECTED then clears it, and RECEIVED_IP
	 * adds link speed and frequency to the metrics record.
	 */
	public final void applyConnectionEvent(ConnectionEvent connEvent)
	{
		final WiFiNetwork network = (WiFiNetwork) connEvent.network;
		final ConnectionEventType status = connEvent.connectionState;
		final Accumulator metricsRecord = connEvent.metricsRecord;
		RecordUtils.logDebugMessage("OM.NetworkService", new Object[] {
				String.format("Network=%s Status=%s", network.ssid, status.toString())});
		
		networkCollection.setActiveNetwork(connEvent.sessionType, 
                (WiFiNetwork) connEvent.network, 
                status, 
                connEvent.errorCode,
                connEvent.sessionId);

        if (status == ConnectionEventType.DISCONNECTED) {
            networkCollection.activeNetwork = null;
            Logger2.debug("OM.NetworkCollection", "removed ActiveNetworkInfo");
        } else if (status == ConnectionEventType.RECEIVED_IP) {
            // Before Lollipop the frequency comes from the stored access-point entries; from
            // Lollipop on it comes from the current connection info.
            frequencyResolver = DeviceInfoUtil.getAndroidSdkVersion() < Build.VERSION_CODES.LOLLIPOP
                    ? new FrequencyFromRecords() : new FrequencyFromConnectionInfo();
            ConnectionManager mgr = ConnectionManager.getInstance(context);
            WifiInfo2 info = mgr.getWifiConnectionInfo();
            String bandwidth = info != null ? String.valueOf(info.linkSpeed) : "";
            // A link speed of 72 is recorded as "72Mbps"; with no connection info the value is
            // just "Mbps".
            LeafAccumulator leaf = new LeafAccumulator("linkSpeed", AppHelpers.concatStrings(bandwidth, "Mbps"));
            metricsRecord.addChild(leaf);
            // -1 means the frequency is unknown and nothing is added. Otherwise a double such as
            // 2437 is recorded as "2437.0MHz".
            double freq = frequencyResolver.getFrequency(network);
            if (freq != -1)
                metricsRecord.addChild(new LeafAccumulator("frequency", String.valueOf(freq + "MHz")));
            // Once mobile data is no longer connected, the stale mobile-data entry is dropped.
            if (!MdsUtil.isMdsConnected(context)) {
                if (networkCollection.mobileDataState != null) {
                    networkCollection.mobileDataState = null;
                }
            }
        }
	}


	/* Helper functions */
	public WiFiNetwork getNetwork(final String ssid, final String bssid)
	{
		WiFiNetwork rval;
		synchronized(NetworkService.this) {
			WiFiNetwork activeNetwork;
			rval = networkCollection.getNetwork(ssid, bssid);
			if (rval == null) {
				RecordUtils.logInfoMessage("OM.NetworkService", "Creating ", ssid);
				rval = new WiFiNetwork(ssid, "", "", 0, 0.0, bssid);
                activeNetwork = filteredCache.getNetwork(ssid, bssid);
                // A network already in filteredCache is returned as it is, without loading its
                // records again.
                if (activeNetwork == null) {
					if (fhisDebugMode) {
						loadFhisRecord(rval);
					} else {
						if (clearCachePending) {
							RecordUtils.logInfoMessage("OM.NetworkService",
									"Clearing networks cache - Fhis debug mode event OFF");
							NetworkListStore store = NetworkListStore.getInstance(context);
							store.clearCache();
							clearCachePending = false;
						}
						loadDirectoryRecord(rval);
					}
					if (!isFiltered(rval)) {
						networkCollection.addNetwork(rval);
					} else {
						filteredCache.add(rval);
						RecordUtils.logInfoMessage("OM.NetworkService", "***Filtered network:", rval.ssid);
					}
					// Re-reads the collection so that a network that was added is returned from
					// its stored entry; a filtered network is returned from rval.
					final WiFiNetwork savedNetwork = networkCollection.getNetwork(ssid, bssid);
					if (savedNetwork != null) {
						rval = savedNetwork;
					}
				} else {
					rval = activeNetwork;
				}
			}
			// Callers always get a clone rather than the stored object.
			return rval.clone();
		}
	}

	/**
	 * Unlike getNetwork, it never creates a network. It returns null when nothing matches or when
	 * a lookup throws, and the exception is only logged.
	 */
	public WiFiNetwork fetchNetwork(final String ssid, final String bssid)
	{
		WiFiNetwork network = null;
        synchronized(NetworkService.this) {
            try {
                final WiFiNetwork found = networkCollection.getNetwork(ssid, bssid);
                if (found == null) {
                    final WiFiNetwork activeNetwork = getActiveNetwork();
                    if (activeNetwork != null
                            && ssid.compareTo(activeNetwork.ssid) == 0
                            && bssid.compareTo(activeNetwork.security) == 0) {
                        network = activeNetwork.clone();
                    }
                } else {
                    network = found.clone();
                }
            } catch (Exception e) {
                RecordUtils.logErrorMessage("OM.NetworkService",
                        "error while fetching network: ",
                        e.getMessage());
            }
        }

		return network;
	}

	/**
	 * Returns the live active network, not a clone, and does not take the instance lock.
	 */
	public WiFiNetwork getActiveNetwork()
	{
		WiFiNetwork rval;

        final ActiveNetworkInfo activeNetwork = networkCollection.activeNetwork;
        if (activeNetwork != null) {
            rval = activeNetwork.network;
            // From Android P the SSID can be reported as "<unknown ssid>" without location
            // permission. With fine-location permission, SSID and BSSID are refilled from the
            // connection info and the network is reassessed; without it, the SSID is set to that
            // placeholder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && rval != null
                    && (StringUtils.isNullOrEmpty(rval.ssid)
                    || rval.ssid.equals("<unknown ssid>"))) {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    final ConnectionManager connMgr = ConnectionManager.getInstance(context);
                    final WifiInfo2 connInfo = connMgr.getWifiConnectionInfo();
                    if (connInfo != null) {
                        final String bssid = connInfo.bssid;
                        final String ssid = connInfo.getSSID();
                        rval.setBssid(bssid);
                        rval.setSsid(WiFiNetwork.stripSsidQuotes(ssid));
                        connMgr.assessNetwork(rval);
                    }
                } else {
                    rval.setSsid("<unknown ssid>");
                }
            }
            return activeNetwork.network;
        }
        return null;
	}
	
	/**
	 * Callers and broadcasts get a clone of the collection, not the live object.
	 */
	public NetworkCollection getNetworkCollection() {
		return networkCollection.clone();
	}

	public OmNetwork getOMNetwork(String ssid) {
		return omNetworkStore.getOMNetwork(ssid);
	}

	public List<String> getAssociatedBSSIDs(String ssid) {
		return omNetworkStore.getAssociatedBSSIDs(ssid);
	}

	/**
	 * Only clears the flags; setup of the ThemisHandler and listeners waits for the next
	 * successful provision callback.
	 */
	public synchronized void onResumeState() {
		initialized = false;
		suspended = false;
		RecordUtils.logDebugMessage("OM.NetworkService", new Object[]{"Resumed NetworkService"});
	}

	/**
	 * Converts the ranking response into a ThemisScanListResponseEvent so that onEvent handles it
	 * on the service's own thread.
	 */
	private class FindApResponseListener extends EventListener {

		@Override
		public void onEvent(OMEvent event) {
			final OMThemisFindAPResponseEvent e = (OMThemisFindAPResponseEvent)event;
			if (e != null) {
				RecordUtils.logInfoMessage("OM.NetworkService", "OMThemisFindAPResponseEvent received ");
				ThemisScanListResponseEvent f = new ThemisScanListResponseEvent(e.getNetworkRequestList(), e.apList, e.getResponseCode());
				_postEvent(f, 0);
			}
		}
	}

	/**
	 * Runs refreshAll directly in the listener instead of posting an event; refreshAll takes the
	 * instance lock itself.
	 */
	private class MinRankingListener extends EventListener {
		@Override
		public void onEvent(OMEvent event) {
			OMMinThemisRankingChangedEvent e = (OMMinThemisRankingChangedEvent)event;
			RecordUtils.logInfoMessage("OM.NetworkService", "received minimum ranking changed event, updating networks.");
			new NetworkUpdater().refreshAll();
		}
	}

	/*
	 * ConnectionListener
	 */
	private class ConnectionListener extends EventListener
	{
		@Override
		public void onEvent(OMEvent e)
		{
			final OMConnectionEvent event = (OMConnectionEvent) e;
            final ConnectionEvent evt = new ConnectionEvent(
                    event.connectionPhase,
                    event.connectionResult,
                    event.connectionDetails,
                    event.errorCode,
                    event.analyticsData,
                    event.connectionName,
                    event.getBaseSessionId(),
					event.extra
                );

            _postEvent(evt, 0);
		}
	}

	/*
	 * ScanResultListener
	 */
	private class ScanResultListener extends EventListener
	{
	    @SuppressWarnings("unchecked")
		@Override
		public void onEvent(OMEvent e)
		{
			final OMWiFiScanResultEvent event = (OMWiFiScanResultEvent) e;
			final List<ScanResult> scanResults = event.scanResults;
			final ScanCompleteEvent scanCompleteEvent = new ScanCompleteEvent(scanResults);
			_postEvent(scanCompleteEvent, 0);
		}
	}

	/**
	 * Three of the ACA states clear the NetworkListStore cache and then rebuild all networks, so
	 * fresh records are loaded; other states are ignored.
	 */
	private class AcaStateListener extends  EventListener
	{
		@Override
		public void onEvent(OMEvent event) {
			OMAcaStateChangeEvent stateEvent = (OMAcaStateChangeEvent)event;
			if (stateEvent != null) {
				OMAcaStateChangeEvent.StateChangeType curState = stateEvent.stateType;

				if (curState == OMAcaStateChangeEvent.StateChangeType.aca_success ||
					curState == OMAcaStateChangeEvent.StateChangeType.reverted_to_manual_assigned ||
					curState == OMAcaStateChangeEvent.StateChangeType.aca_reissue_success) {

					RecordUtils.logInfoMessage("OM.NetworkService","received OMAcaStateChangeEvent AcaStateType = " , curState, " , update networks");
					NetworkListStore.getInstance(contextOf(NetworkService.this)).clearCache();
					new NetworkUpdater().refreshAll();
				}
			}
		}
	}

	/**
	 * Only flips inPreferredList on the matching network, found without regard to case. Nothing is
	 * broadcast, and hasPreferred picks the change up only on the next scan.
	 */
	private class PreferredNetworkListener extends EventListener {

		@Override
		public void onEvent(OMEvent event) {
			OMPreferredNetworkEvent omEvent = (OMPreferredNetworkEvent)event;
			if (omEvent != null) {
				String preferredSsid = omEvent.ssid;
				boolean isPreferredNetwork = omEvent.autoJoin;
				RecordUtils.logDebugMessage("OM.NetworkService", new Object[]{"ssid:", preferredSsid, ", isPreferred:", isPreferredNetwork});
				WiFiNetwork updatedNetwork = networkCollectionOf(NetworkService.this).getNetworkCaseInsensitive(preferredSsid);
				if (null != updatedNetwork) {
					updatedNetwork.inPreferredList = isPreferredNetwork;
				}
			}
		}
	}

	/**
	 * Sets userProbe on the matching network. Turning exclusive off also clears filteredCache so
	 * hidden networks are checked again. Either way an active scan is requested so the list is
	 * rebuilt.
	 */
	private class ExclusiveChangeListener extends EventListener {
		@Override
		public void onEvent(OMEvent event) {
			OMWiFiNetworkExclusiveChangeEvent omEvent = (OMWiFiNetworkExclusiveChangeEvent)event;
			if (omEvent != null) {
				String exclusiveSsid = omEvent.ssid;
				boolean isExclusiveOn = omEvent.exclusive;
				RecordUtils.logDebugMessage("OM.NetworkService", new Object[]{"exclusive ssid: ", exclusiveSsid, ", isExclusiveOn: ", isExclusiveOn});
				WiFiNetwork updatedNetwork = networkCollectionOf(NetworkService.this).getNetworkCaseInsensitive(exclusiveSsid);
				if (null != updatedNetwork) {
                    updatedNetwork.authRecords.userProbe = isExclusiveOn;
				}

				if (!isExclusiveOn) {
					filteredCacheOf(NetworkService.this).clear();
				}
				EventCenter.getInstance().broadcast(new OMActiveWiFiScanRequestEvent(0L));
			}
		}
	}

	/**
	 * The network is looked up by exact SSID in the collection. Other quality codes leave its
	 * confidence unchanged.
	 */
	private class RecentHistoryListener extends EventListener {

		@Override
		public void onEvent(OMEvent event) {
			OMRecentConnectionHistoryEvent recentHistoryEvent = (OMRecentConnectionHistoryEvent)event;
			if (recentHistoryEvent != null) {
				RecordUtils.logInfoMessage("OM.NetworkService", "received recent history event");
				String ssid = recentHistoryEvent.getConnectionRecord().ssid;
				WiFiNetwork updatedNetwork = networkCollectionOf(NetworkService.this).getNetwork(ssid);
				if (updatedNetwork != null) {
					// client history codes of a successful connection
					final int errorCode = recentHistoryEvent.getConnectionRecord().quality;
					if (errorCode == 18050
					|| errorCode == 17050
					|| errorCode == 22000
					|| errorCode == 26050
					|| errorCode == 27050
					|| errorCode == 27051
					|| errorCode == 27056) {
						updatedNetwork.themisConfidence = 5;
					}
				}
			}
		}
	}

	/**
	 * RSSI values reach onEvent as a WifiRssiChangeEvent.
	 */
	private class WifiRssiListener extends EventListener {
		@Override
		public void onEvent(OMEvent event) {
			OMWiFiRssiEvent rssiEvent = (OMWiFiRssiEvent) event;
			final WifiRssiChangeEvent wifiEvent = new WifiRssiChangeEvent(rssiEvent.rssi);
			_postEvent(wifiEvent, 0);
		}
	}

	/**
	 * Radio state changes reach onEvent as a WifiRadioEvent.
	 */
	private class WifiStateListener extends EventListener {
		@Override
		public void onEvent(OMEvent event) {
			OMWiFiStateChangeEvent stateEvent = (OMWiFiStateChangeEvent) event;
			WifiRadioEvent radioEvent = new WifiRadioEvent(stateEvent.newState);
			_postEvent(radioEvent, 0);
		}
	}

	/**
	 * An FHIS debug change always posts a refresh, even when the value is unchanged, and turning
	 * it off marks the cache for clearing. A DS debug change posts only when the value differs.
	 * Any other preference type is ignored.
	 */
	private class PreferenceListener extends EventListener {

		@Override
		public void onEvent(OMEvent event) {
			Event e;
			OMPreferenceCheckedEvent preference = (OMPreferenceCheckedEvent) event;
			if (preference.getPreferenceType().equals(OMPreferenceCheckedEvent.PreferenceType.FHIS_DEBUG_MODE)) {
				setFhisDebugMode(NetworkService.this, preference.isEnabled());
				if (!isFhisDebugMode(NetworkService.this)) {
					setClearCachePending(NetworkService.this, true);
				}
				e = new FhisDebugModeEvent();
			}
			else if (preference.getPreferenceType().equals(OMPreferenceCheckedEvent.PreferenceType.DS_DEBUG_MODE)) {
				boolean newDsDebugMode = preference.isEnabled();
				boolean prevDsDebugMode = isDsDebugMode(NetworkService.this);
				if (prevDsDebugMode == newDsDebugMode)
					return;

				setDsDebugMode(NetworkService.this, newDsDebugMode);
				e = new DsDebugModeEvent();
			} else {
				return;
			}

			_postEvent(e, 0);
		}
	}

	/**
	 * These static setters return the value they assigned.
	 */
	public static boolean setFhisDebugMode(NetworkService networkService, final boolean flag) {
		return networkService.fhisDebugMode = flag;
	}

	public static boolean setDsDebugMode(NetworkService networkService, final boolean flag) {
		return networkService.dsDebugMode = flag;
	}

	public static boolean setClearCachePending(NetworkService networkService, final boolean flag) {
		return networkService.clearCachePending = flag;
	}

	public static boolean isFhisDebugMode(NetworkService networkService) {
		return networkService.fhisDebugMode;
	}

	public static boolean isDsDebugMode(NetworkService networkService) {
		return networkService.dsDebugMode;
	}

	public static NetworkCollection networkCollectionOf(NetworkService networkService) {
		return networkService.networkCollection;
	}

	public static NetworkList filteredCacheOf(NetworkService networkService) {
		return networkService.filteredCache;
	}

	public static OmNetworkCollection omStoreOf(NetworkService networkService) {
		return networkService.omNetworkStore;
	}

	public static void notifyAvailability(final NetworkService networkService, final OMAvailableNetworksEvent.NetworkEventType type) {
		networkService.broadcastAvailability(type);
	}

	/**
	 * The raw List is passed on unchecked; updateNetworkList expects ScanResult elements.
	 */
	public static void setScanList(final NetworkService networkService, final List list) {
        networkService.updateNetworkList(list);
    }

    public static Context contextOf(NetworkService networkService) {
        return networkService.context;
    }

    /**
     * Rebuilds the service's stores on demand after profile, provisioning or preference changes.
     */
    private class NetworkUpdater {
		/**
		 * Under the instance lock it empties all three stores, feeds in the latest scan results,
		 * re-points the active network at its rebuilt object, and broadcasts ProvisionCompleted.
		 * The scan goes straight to updateNetworkList, so the wifiDisabled check in
		 * handleScanComplete does not apply here.
		 */
		public void refreshAll() {
			RecordUtils.logInfoMessage("OM.NetworkService", "updating networks after profile/DB update");
			synchronized(NetworkService.this) {
				final NetworkService networkService = NetworkService.this;

				networkCollectionOf(networkService).clearNetworks();
				filteredCacheOf(networkService).clear();
				omStoreOf(networkService).clearOmNetworks();

                final WifiUtil util = WifiUtil.getsInstance(contextOf(networkService));
				setScanList(networkService, util.getScanResult());
				final ActiveNetworkInfo activeNow = networkCollectionOf(networkService).activeNetwork;
				if (activeNow != null) {
					applyLatestInfo(activeNow);
				}

				notifyAvailability(networkService, OMAvailableNetworksEvent.NetworkEventType.ProvisionCompleted);
			}
			RecordUtils.logInfoMessage("OM.NetworkService", "networks updated after profile/DB update");
		}

		/**
		 * Looks for the active network by SSID in the new collection, then by SSID and security in
		 * filteredCache, and otherwise keeps the old object. The old callback is carried over, so
		 * connection callbacks still reach their owner.
		 */
		public final void applyLatestInfo(ActiveNetworkInfo activeNetwork) {
			final WiFiNetwork origNetwork = activeNetwork.network;
			final NetworkService networkService = NetworkService.this;
			final NetworkCollection collection = networkCollectionOf(networkService);
			WiFiNetwork savedNetwork = collection.getNetwork(origNetwork.ssid);
			if (savedNetwork == null) {
				RecordUtils.logInfoMessage("OM.NetworkService",
						"network not found in scanned collection, looking in filtered list");
				final NetworkList sysCache = filteredCacheOf(networkService);
				savedNetwork = sysCache.getNetwork(origNetwork.ssid, origNetwork.security);
			}
			if (savedNetwork == null) {
				RecordUtils.logErrorMessage("OM.NetworkService",
						"network not found in filtered collection, will use older active network");
				savedNetwork = origNetwork;
			}
			savedNetwork.callback = origNetwork.callback;
			activeNetwork.network = savedNetwork;
			RecordUtils.logInfoMessage("OM.NetworkService", "updated active network information with new configuration");
		}
	}

	/**
	 * A return value of -1 means the frequency is unknown.
	 */
	private interface FrequencyResolver {
		public double getFrequency(final WiFiNetwork network);
	}

	/**
	 * Returns the frequency of the stored access-point entry whose BSSID equals the network's
	 * BSSID, or -1 when there is none.
	 */
	private class FrequencyFromRecords implements FrequencyResolver {

		@Override
		public double getFrequency(WiFiNetwork network) {
			final String ssid = network.ssid;
			final String scanBssid = network.bssid;
			final List<WiFiNetwork> networkList = omNetworkStore.getWifiNetworks(ssid);
			if (networkList != null) {
				for (final WiFiNetwork item : networkList) {
					final String bssid = item.bssid;
					if (bssid != null && bssid.equals(scanBssid)) {
						return item.getFrequency();
					}
				}
			}
			return -1;
		}
	}

	/**
	 * Uses the frequency of the current connection, or -1 when there is no connection info.
	 */
	private class FrequencyFromConnectionInfo implements FrequencyResolver {

		@Override
		public double getFrequency(WiFiNetwork network) {
			ConnectionManager mgr = ConnectionManager.getInstance(contextOf(NetworkService.this));
			WifiInfo2 info = mgr.getWifiConnectionInfo();
			return info != null ? info.frequency : -1;
		}
	}

	/*
	 * ConnectionEvent
	 */
	private class ConnectionEvent extends Event
	{
        public final ConnectionEventType connectionState;
		public final PendingRequest network;
		public final ConnectionTrigger sessionType;
		public final int errorCode;
		public final Accumulator metricsRecord;
		public final String ssid;
        public final String bssid;
		public final Object sessionId;

		public ConnectionEvent(final ConnectionEventType connectionState,
                               final PendingRequest network,
                               final ConnectionTrigger sessionType,
                               final int errorCode,
                               final Accumulator metricsRecord,
                               final String ssid,
                               final String bssid,
                               final Object sessionId)
		{
			super("ConnectionEvent");
			this.connectionState = connectionState;
			this.network = network;
			this.sessionType = sessionType;
			this.errorCode = errorCode;
			this.metricsRecord = metricsRecord;
			this.ssid = ssid;
            this.bssid = bssid;

            this.sessionId = sessionId;
		}
	}
	/*
	 * ScanCompleteEvent
	 */
	private class ScanCompleteEvent extends Event
	{
		public final List<ScanResult> scanResults;

		public ScanCompleteEvent(final List<ScanResult> scanResults)
		{
			super("ScanCompleteEvent");
			this.scanResults = scanResults;
		}
	}

	private class WifiRadioEvent extends Event {

		public final int radioState;

		public WifiRadioEvent(int radioState) {
			super("WiFiRadioEvent");
			this.radioState = radioState;
		}
	}

	private class WifiRssiChangeEvent extends Event {

		public  final int rssi;
		public WifiRssiChangeEvent(int rssi) {
			super("WiFiRssiChangeEvent");
			this.rssi = rssi;
		}
	}

	/**
	 * Runs under the instance lock so a scan rebuild cannot interleave with lookups or refreshAll.
	 */
	public final void handleScanComplete(ScanCompleteEvent event) {
		synchronized(NetworkService.this) {
			if (wifiDisabled) {
				return;
			}
			updateNetworkList(event.scanResults);
		}
	}
	/**
	 * WiFiNetwork requests update the active network, and CONNECTED_WALLED triggers ranking
	 * post-processing again. MDS requests set or clear mobileDataState. Every non-null event, of
	 * any request type, ends with a progress broadcast on the main thread and a
	 * ConnectionStatusUpdate.
	 */
	public final void handleConnectionProgress(ConnectionEvent connEvent) {
		if (connEvent != null) {
            synchronized(NetworkService.this) {
				PendingRequest pendingRequest = connEvent.network;
				if (pendingRequest instanceof WiFiNetwork) {
					applyConnectionEvent(connEvent);
					if (connEvent.connectionState == ConnectionEventType.CONNECTED_WALLED) {
						if (postProcessor != null) {
							postProcessor.postProcessNetworks(omNetworkStore.getAllOMNetworks());
						}
					}
				} else if (pendingRequest instanceof MdsNetwork  ) {
					if (connEvent.connectionState == ConnectionEventType.DISCONNECTED) {
						if (networkCollection.mobileDataState != null) {
							networkCollection.mobileDataState = null;
						}
						RecordUtils.logInfoMessage("OM.NetworkService", "DISCONNECTED - removed MDS network");
					} else if (connEvent.connectionState == ConnectionEventType.CONNECTED) {
						// The mobile-data entry is recorded on CONNECTED only while a
						// ThemisHandler exists.
						if (postProcessor != null) {
							networkCollection.mobileDataState = (MdsNetwork) pendingRequest;
							RecordUtils.logInfoMessage("OM.NetworkService", "CONNECTED - added MDS network");
							postProcessor.postProcessNetworks(omNetworkStore.getAllOMNetworks());
						}
					}
				}
                OMConnectionProgressEvent omevent = new OMConnectionProgressEvent(
                        connEvent.connectionState,
                        connEvent.network,
                        connEvent.sessionType,
                        connEvent.errorCode,
                        connEvent.metricsRecord,
                        connEvent.ssid,
                        connEvent.bssid,
                        connEvent.sessionId
                );

                EventCenter.getInstance().broadcastOnMainThread(omevent);
				broadcastAvailability(OMAvailableNetworksEvent.NetworkEventType.ConnectionStatusUpdate);
			}
		} else {
			RecordUtils.logErrorMessage("OM.NetworkService", "encountered null connection progress event argument");
		}
	}
	/**
	 * The nested lock is reentrant, since refreshAll takes the same monitor.
	 */
	public final void handleFhisDebugModeChange(FhisDebugModeEvent event) {
		synchronized(NetworkService.this) {
			new NetworkUpdater().refreshAll();
		}
	}

	private class FhisDebugModeEvent extends Event {

		public FhisDebugModeEvent() {
			super("FhisDebugModeChangeEvent");
		}
	}

	/**
	 * Same as the FHIS case: the whole list is rebuilt under the already held lock.
	 */
	public final void handleDsDebugModeChange(DsDebugModeEvent event) {
		synchronized(NetworkService.this) {
			new NetworkUpdater().refreshAll();
		}
	}

	private class DsDebugModeEvent extends Event {

		public DsDebugModeEvent() {
			super("DSDebugModeChangeEvent");
		}
	}

	/*
	 * ThemisScanListResponseEvent
	 */
	private class ThemisScanListResponseEvent extends Event
	{
		public ArrayList<ThemisApResponse> rankedNetworks;
		public ArrayList<NetworkEntry> requestedNetworks;
		public int responseCode;
		public ThemisScanListResponseEvent(ArrayList<NetworkEntry> requestedNetworks, ArrayList<ThemisApResponse> rankedNetworks, int responseCode)
		{
			super("ThemisScanListResponseEvent");
			this.rankedNetworks = new ArrayList<ThemisApResponse>();
			this.requestedNetworks = new ArrayList<NetworkEntry>();
			this.responseCode = -1;
			this.requestedNetworks = requestedNetworks;
			this.rankedNetworks = rankedNetworks;
			this.responseCode = responseCode;
		}
	}
}
