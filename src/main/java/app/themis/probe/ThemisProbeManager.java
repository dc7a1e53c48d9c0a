/*
 * Keeps a queue of access-point responses to probe and drives probing from its own event thread.
 * Three EventCenter listeners wrap incoming OM events in private events and post them to this
 * thread, where onEvent handles queueing, idle changes and probe progress. A find-AP response
 * queues usable, uncached probes keyed by label. When the connection is idle, scheduleProbe posts
 * a delayed SendProbeEvent, and sendProbes then hands up to two visible candidates to
 * ConnectionManager. Started probes use up retries, and associated or exhausted ones are written
 * to probeCache and to the cachedNetworks id set.
 */
package app.themis.probe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Message;

import com.sollevel.conn.events.StartThemisProbeEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMProbeEligibleEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;

import app.cellular.cache.CacheManager;
import app.config.ApplicationPrefs;
import app.connection.ConnectionManager;
import app.connection.telemetry.NetworkUtil;
import app.device.state.EventThread;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.events.EventCenter;
import app.receiver.EventListener;
import app.network.NetworkService;
import app.sqm2.ClientUtil;
import app.util.AppHelpers;
import app.wlan.types.AccessType;
import themis.NetworkResponse;
import themis.ThemisApResponse;
import wifi.network.WiFiNetwork;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

@SuppressLint("StaticFieldLeak")
public class ThemisProbeManager extends EventThread {

	private static final String TAG = "SMC.ThemisProbeManager";

	public Context context;
	public CacheManager probeCache;

	/**
	 * False until the first loadCacheIfExpired call, which forces that first load whatever the
	 * stored timestamp says.
	 */
	public boolean cacheLoaded = false;


	public FindApResponseListener findApResponseListener;

	public ProbeEligibleListener probeEligibleListener;

	public ThemisProbeListener themisProbeEventListener;

	public ConcurrentHashMap<String, ProbeQueueEntry> probeQueue;// contains an entry for the networks to be probed

	public ConcurrentSkipListSet<String> cachedNetworks; // contains the networks for which a networkProbeResponse is received or which were found in the cache


	public ThemisProbeManager(Context c, CacheManager manager) {

		super("SMC.ThemisProbeManager");

		context = c;


		probeQueue = new ConcurrentHashMap<>();

		probeCache = manager;

		cachedNetworks = new ConcurrentSkipListSet<>();

		findApResponseListener = new FindApResponseListener();
		probeEligibleListener = new ProbeEligibleListener();
		themisProbeEventListener = new ThemisProbeListener();
		// Events can arrive from here on; uninitialize removes these subscriptions.
		EventCenter.getInstance().subscribe(OMThemisFindAPResponseEvent.class, findApResponseListener);
		EventCenter.getInstance().subscribe(OMProbeEligibleEvent.class, probeEligibleListener);
		EventCenter.getInstance().subscribe(OMThemisProbeEvent.class, themisProbeEventListener);

		super.mLogEvents = false;
		super.start();
	}

	/**
	 * All three post helpers queue the event on this manager's EventThread with delay 0.
	 */
	public static boolean postFindApResponse(ThemisProbeManager themisProbeManager, Event event) {

		return themisProbeManager._postEvent(event, 0);

	}

	public static boolean postConnectionIdle(ThemisProbeManager themisProbeManager, Event event) {

		return themisProbeManager._postEvent(event, 0);

	}

	public static boolean postThemisProbeEvent(ThemisProbeManager themisProbeManager, Event event) {

		return themisProbeManager._postEvent(event, 0);

	}

	@Override
	public void onEvent(Event event) {

		if (event instanceof SendProbeEvent) {

			SendProbeEvent sendProbeEvent = (SendProbeEvent) event;

			try {

				sendProbes();

			} catch (Exception e) {

				Logger2.error(TAG, e.getMessage());

			}


		} else if (event instanceof FindApResponseEvent) {
			List<ThemisApResponse> probeList = ((FindApResponseEvent) event).responses;
			if (probeList != null && probeList.size() > 0) {
				//loadCache if 24 hours has passed.
				loadCacheIfExpired();
				for (ThemisApResponse probe : probeList) {
					// Skips responses that are null, unusable or without networks, and those whose
					// label and BSSIDs already match a cached id. selectBestAuthEntry later relies
					// on networks being non-empty.
					if (probe != null && probe.canUse() && probe.networks.size() > 0 && hasCachedNetwork(probe) == false) {
						// queue the probe at its first network with predictedBytes == 1
						int numNws = probe.networks.size();
						for (int i = 0; i < numNws; i++) {
							if (probe.networks.get(i).predictedBytes == 1) {
								// adding to pending list
								if (probeQueue.containsKey(probe.label)) {
									ProbeQueueEntry entry = probeQueue.get(probe.label);
									if (ClientUtil.hasCommonBssid(ProbeQueueEntry.getBssids(entry), probe.capabilities)) {
										ProbeQueueEntry.getBssids(entry).addAll(probe.capabilities);
									} else {
										entry.probe = probe;

										entry.bssids = new HashSet<String>(probe.capabilities);

										entry.retries = 3;
									}
								} else {
									probeQueue.put(probe.label, new ProbeQueueEntry(probe));
								}

								break;
							}
						}
					}
					// Checked after every response in the list; repeated scheduleProbe calls
					// return early once a delayed event is pending.
					if (isProbeAllowed()) {
						if (probeQueue.isEmpty() == false) {
							scheduleProbe();
						}
					}
				}
			}

		} else if (event instanceof ConnectionIdleEvent) {
			// Not idle cancels the pending SendProbeEvent and resets the backoff; queued entries
			// stay in probeQueue.
			if (((ConnectionIdleEvent) event).isIdle) {
				scheduleProbe();
			} else {

				// cancel the probes

				cancelPendingProbes();

			}
		} else if (event instanceof ThemisProbeEvent2) {
			ThemisProbeEvent2 ev = (ThemisProbeEvent2) event;
			// Each STARTED event uses one retry. An entry with 3 retries goes to 2, 1 and 0, and
			// the fourth STARTED removes it without recording it.
			if (ThemisProbeEvent2.getState(ev) == OMThemisProbeEvent.ProbeState.STARTED) {
				ProbeQueueEntry pendingEntry = probeQueue.get(ev.probe.label);
				if (pendingEntry != null) {
					if (ProbeQueueEntry.getRetries(pendingEntry) > 0) {
						Logger2.info(TAG, String.format("Decrementing retries for %s", ev.probe.label));
						pendingEntry.retries -= 1;
					} else {
						probeQueue.remove(ev.probe.label);
					}
				}
			} else if (ThemisProbeEvent2.getState(ev) == OMThemisProbeEvent.ProbeState.ASSOCIATED) {
				Logger2.info(TAG, String.format("Removing %s from probeQueue because association is complete", ev.probe.label));
				probeQueue.remove(ev.probe.label);
				// Recording adds the label/BSSID ids to cachedNetworks, so later responses for the
				// same network fail the hasCachedNetwork check.
				recordProbeResponse(ev.probe);
			}
		}
	}

	/**
	 * Reloads when 24 hours (86,400,000 ms) have passed since the stored timestamp, or on the
	 * first call. It drops expired rows from probeCache, replaces cachedNetworks with the cached
	 * SSIDs and stores the current time.
	 */
	public final void loadCacheIfExpired() {

		long currentTimestamp = System.currentTimeMillis();

		long prevTimestamp = ApplicationPrefs.getInstance(context).prefs.getLong("THEMIS_PROBE_CACHE_TS", 0);

		boolean expired = (currentTimestamp > (prevTimestamp + (24 * 60 * 60 * 1000))) || cacheLoaded == false;

		if (expired) {

			probeCache.deleteExpiredProbeRows();

			List<String> oldProbeList = probeCache.getCachedSsids();

			// addNetworkIds, hasCachedNetwork and getCacheDescription lock the same set, so they
			// never see it half rebuilt.
			synchronized (cachedNetworks) {

				cachedNetworks.clear();

				if (oldProbeList.size() > 0) {

					for (String ssid: oldProbeList) {

						cachedNetworks.add(ssid);

					}

				}

				Logger2.info(TAG, String.format("Loaded networks from cache.. NetworkCache = %s", getCacheDescription()));

			}

			AppHelpers.putLongPreference(ApplicationPrefs.getInstance(context).prefs, "THEMIS_PROBE_CACHE_TS", System.currentTimeMillis());

			cacheLoaded = true;

		}

	}

	/**
	 * Probing is allowed when ConnectionManager is in its disconnected state or, on API level 21
	 * and above, when isMdsConnected returns true.
	 */
	public final boolean isProbeAllowed() {

		ConnectionManager connMgr = ConnectionManager.getInstance(context);

		// we are in disconnected state

		boolean isIdle = (connMgr.mCurrentState == connMgr.disconnectedState);

		if (isIdle == false) {
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				isIdle = connMgr.isMdsConnected();
			}
		}

		return isIdle;

	}

	/**
	 * Runs when the delayed SendProbeEvent fires. Probes are tried in orderProbes order, and one
	 * becomes a candidate only if its network is visible and the associated BSSIDs overlap its
	 * capabilities; otherwise it leaves the queue unrecorded. At most two candidates go out in one
	 * StartThemisProbeEvent.
	 */
	public final synchronized void sendProbes() {

		if (!isProbeAllowed()) {
			Logger2.info(TAG, "probe queue is empty");
			return;
		}
		if (probeQueue.isEmpty()) {
			return;
		}

		removeExhaustedEntries(probeQueue);
		// maintain order in queue

		LinkedHashSet<ThemisApResponse> authEntries = orderProbes(probeQueue);

		LinkedHashSet<ProbeCandidate> probeCandidates = new LinkedHashSet<>();

		for (ThemisApResponse probe : authEntries) {

			String networkLabel = probe.label; // label is ssid for probing

			NetworkResponse probeAuthEntry = probe.getProbeAuthEntry();

			AccessType accessType = NetworkUtil.getAccessType(probeAuthEntry.type.toUpperCase());

			// An empty BSSID on the returned network is treated as the network not being visible.
			WiFiNetwork n = NetworkService.getInstance(context).getNetwork(networkLabel, "Open");
			if (StringUtils.isNullOrEmpty(n.bssid) == false) {

				if (ClientUtil.hasCommonBssid(NetworkService.getInstance(context).getAssociatedBSSIDs(networkLabel), probe.capabilities)) {

					probeCandidates.add(new ProbeCandidate(n, accessType, probe));

					Logger2.info(TAG, String.format("Adding network %s to be probed with %s authMethod", n.ssid, accessType));

				} else {

					Logger2.info(TAG, String.format("Removing %s from probeQueue because no overlapping BSSIDs are present", networkLabel));

					probeQueue.remove(probe.label);

				}

			} else {

				Logger2.info(TAG, String.format("Removing %s from probeQueue because network is not visible", networkLabel));

				probeQueue.remove(probe.label);

			}

			if (probeCandidates.size() >= 2) {
				break;
			}

		}
		if (probeCandidates.size() > 0) {

			StartThemisProbeEvent event = new StartThemisProbeEvent(probeCandidates);

			ConnectionManager.getInstance(context).postEvent(event, 0, ConnectionManager.MY_EVENT);

		} else {

			// With no candidate, another delayed send is scheduled; scheduleProbe does nothing
			// unless some entry has a recovery probe or an auth entry.
			scheduleProbe();

		}

	}

	/**
	 * If a SendProbeEvent is pending, it is removed and the backoff count and limit are reset to
	 * 5, so the next non-recovery schedule starts the sequence at index 5.
	 */
	public final synchronized void cancelPendingProbes() {

		try {

			if (hasDelayedEvent()) {

				Logger2.info(TAG, "Removing pending messages from handler..");

				removeDelayedEvent();

				RecursionUtil.defaultCount = 5;

				RecursionUtil.defaultLimit = 5;

			}

		} catch (Exception e) {

			Logger2.error(TAG, e.getMessage());

		}

	}

	/**
	 * Posts at most one delayed SendProbeEvent: it returns if one is already pending, and
	 * schedules only when some queued probe has a recovery probe or a probe auth entry.
	 */
	public final synchronized void scheduleProbe() {

		try {

			if (hasDelayedEvent()) {

				return;

			}

			Collection<ProbeQueueEntry> values = probeQueue.values();

			boolean isRecoveryProbe = false;

			for (ProbeQueueEntry entry : values) {

				if (entry.probe != null) {

					if (entry.probe.getRecoveryProbe() != null) {

						isRecoveryProbe = true;

						break;

					}

				}

			}

			boolean scheduleProbe = false;

			boolean isAuthProbe = false;

			for (ProbeQueueEntry entry : values) {

				if (entry.probe != null) {

					if (entry.probe.getProbeAuthEntry() != null) {

						isAuthProbe = true;

						break;

					}

				}

			}

			if (isRecoveryProbe || isAuthProbe) {

				scheduleProbe = true;

			}

			if (!scheduleProbe) {

				return;

			}

			// schedule a delayed event...and once it is executed subsequent will be scheduled..

			Message msg = new Message();

			msg.what = 100;
			long delay = 0;
			if (isRecoveryProbe) {

				// schedule it for 5 mins after

				delay = 5 * 60 * 1000;

			} else {

				// otherwise back off by the next RecursionUtil.fibonacci step, in minutes

				delay = (RecursionUtil.defaultCount <= 9) ? RecursionUtil.fibonacci(RecursionUtil.defaultCount) : 5;

				// Trace: with defaultCount 9 the delay is fibonacci(9) minutes and the count
				// becomes 10. The next call uses a flat 5 minutes, resets the count to 5 and then
				// raises it to 6.
				RecursionUtil.defaultCount = (RecursionUtil.defaultCount <= 9) ? RecursionUtil.defaultCount : 5;

				RecursionUtil.defaultLimit = (int) delay;

				++RecursionUtil.defaultCount;

				delay = RecursionUtil.defaultLimit * 60 * 1000;

			}

			Logger2.info(TAG, String.format("Adding probe message to queue with delay = %s, recoveryProbe = %s", delay, isRecoveryProbe));

			super.postDelayedEvent(new SendProbeEvent(), delay);

		} catch (Exception e) {

			Logger2.error(TAG, e.getMessage());

		}

	}

	/**
	 * Entries whose retries reached 0 are removed through the values iterator, which removes them
	 * from the map. They are then recorded like an associated probe, which adds their ids to
	 * cachedNetworks.
	 */
	public final void removeExhaustedEntries(ConcurrentHashMap<String, ProbeQueueEntry> probeQueue) {

		Collection<ProbeQueueEntry> values = probeQueue.values();

		Iterator<ProbeQueueEntry> iterator = values.iterator();

		while (iterator.hasNext()) {

			ProbeQueueEntry entry = iterator.next();

			if (entry != null) {

				if (entry.retries <= 0) {

					iterator.remove();

					recordProbeResponse(entry.probe);

					Logger2.info(TAG, "Removing ", entry.probe.label, " from the probe queue because it has reached max retries");

				}

			}

		}

	}

	/**
	 * Recovery probes come first, then the rest; each group is sorted by ProbeComparator, and the
	 * LinkedHashSet keeps that order.
	 */
	public final LinkedHashSet<ThemisApResponse> orderProbes(ConcurrentHashMap<String, ProbeQueueEntry> probeQueue) {

		LinkedHashSet<ThemisApResponse> orderedProbes = new LinkedHashSet<>();

		List<ThemisApResponse> recoveryProbes = new ArrayList<>();

		List<ThemisApResponse> prioritizedProbes = new ArrayList<>();

		Collection<ProbeQueueEntry> values = probeQueue.values();

		for (ProbeQueueEntry entry : values) {

			if (entry == null || entry.probe == null) {

				continue;

			}

			if (entry.probe.getRecoveryProbe() != null) {

				recoveryProbes.add(entry.probe);

			} else {

				prioritizedProbes.add(entry.probe);

			}

		}

		Collections.sort(recoveryProbes, new ProbeComparator(this));

		orderedProbes.addAll(recoveryProbes);

		Collections.sort(prioritizedProbes, new ProbeComparator(this));

		orderedProbes.addAll(prioritizedProbes);

		return orderedProbes;

	}

	public static NetworkResponse getBestAuthEntry(ThemisProbeManager themisProbeManager, ThemisApResponse apProbe) {

		return themisProbeManager.selectBestAuthEntry(apProbe);

	}

	/**
	 * Adds one id per capability BSSID, built by probeCache.createId from the label and that
	 * BSSID.
	 */
	public final void addNetworkIds(ThemisApResponse probe) {

		synchronized (cachedNetworks) {

			for (String bssid : probe.capabilities) {

				String id = probeCache.createId(probe.label, bssid);

				cachedNetworks.add(id);

			}

		}

	}

	/**
	 * Among networks with predictedBytes == 1, returns the one with the highest predictedSuccess,
	 * keeping the earlier one on a tie. Example: (1, 40), (0, 90), (1, 70) gives the third.
	 * Returns null when none qualifies; the first next() call needs a non-empty list.
	 */
	public final NetworkResponse selectBestAuthEntry(ThemisApResponse probe) {

		Iterator<NetworkResponse> iterator = probe.networks.iterator();

		NetworkResponse candidateAuthEntry = iterator.next();

		if (candidateAuthEntry.predictedBytes == 1) {

			// keep the first entry as the initial candidate

		} else {
			candidateAuthEntry = null;
		}

		while (iterator.hasNext()) {

			NetworkResponse entry = iterator.next();

			if (entry.predictedBytes == 1) {

				if (candidateAuthEntry == null) {

					candidateAuthEntry = entry;

				} else {

					if (entry.predictedSuccess > candidateAuthEntry.predictedSuccess) {

						candidateAuthEntry = entry;

					}

				}

			}

		}

		return candidateAuthEntry;

	}

	/**
	 * True as soon as any capability BSSID combined with the label matches an id; a probe with no
	 * capabilities never counts as cached.
	 */
	public final boolean hasCachedNetwork(ThemisApResponse probe) {

		synchronized (cachedNetworks) {

			for (String bssid : probe.capabilities) {

				String id = probeCache.createId(probe.label, bssid);

				if (cachedNetworks.contains(id)) {

					return true;

				}

			}

		}

		return false;

	}

	public final String getCacheDescription() {

		synchronized (cachedNetworks) {

			StringBuilder sb = new StringBuilder();

			if (cachedNetworks != null) {

				for (String ssid : cachedNetworks) {

					sb.append(ssid).append(" ");

				}

			}

			return sb.toString();

		}

	}

	/**
	 * Holds both this object's lock and the cachedNetworks lock, so the cache write and the id
	 * additions happen together for other users of either lock.
	 */
	public final synchronized void recordProbeResponse(ThemisApResponse probe) {

		synchronized (cachedNetworks) {

			probeCache.addProbeResponse(probe);

			addNetworkIds(probe);

		}

	}

	/**
	 * Undoes the constructor: it stops listening, drops any pending SendProbeEvent and shuts the
	 * thread down.
	 */
	public void uninitialize() {

		EventCenter.getInstance().unsubscribe(findApResponseListener);
		EventCenter.getInstance().unsubscribe(probeEligibleListener);
		EventCenter.getInstance().unsubscribe(themisProbeEventListener);

		if (hasDelayedEvent()) {
			removeDelayedEvent();
		}

		super.shutdown();

	}

	private class ThemisProbeListener extends EventListener {

		@Override
		public void onEvent(OMEvent e) {

			OMThemisProbeEvent themisProbeEvent = (OMThemisProbeEvent) e;

			// Only STARTED and ASSOCIATED are forwarded, the only states onEvent acts on.
			if (themisProbeEvent.state == OMThemisProbeEvent.ProbeState.ASSOCIATED || themisProbeEvent.state == OMThemisProbeEvent.ProbeState.STARTED) {

				ThemisProbeEvent2 probeEvent = new ThemisProbeEvent2(themisProbeEvent.network, themisProbeEvent.result, themisProbeEvent.state);

				postThemisProbeEvent(ThemisProbeManager.this, probeEvent);

			}

		}

	}

	private class ProbeEligibleListener extends EventListener {

		@Override
		public void onEvent(OMEvent e) {

			OMProbeEligibleEvent event = (OMProbeEligibleEvent) e;

			// The eligible flag becomes isIdle: true schedules probing and false cancels it.
			ConnectionIdleEvent idleEvent = new ConnectionIdleEvent(event.eligible);

			postConnectionIdle(ThemisProbeManager.this, idleEvent);

		}

	}

	private class FindApResponseListener extends EventListener {

		@Override
		public void onEvent(OMEvent e) {

			OMThemisFindAPResponseEvent findApResponseEvent = (OMThemisFindAPResponseEvent) e;

			if (findApResponseEvent != null) {

				FindApResponseEvent event = new FindApResponseEvent(findApResponseEvent.apList);

				postFindApResponse(ThemisProbeManager.this, event);

			}

		}

	}

	private class FindApResponseEvent extends Event {

		public final List<ThemisApResponse> responses;

		public FindApResponseEvent(List<ThemisApResponse> okProbeList) {

			super("FindApResponseEvent");

			responses = okProbeList;

		}

	}

	private class ConnectionIdleEvent extends Event {

		public final boolean isIdle;

		public ConnectionIdleEvent(boolean isIdle) {

			super("ConnectionManagerIdleEvent");

			this.isIdle = isIdle;

		}

	}

	private class ThemisProbeEvent2 extends Event {

		public final ThemisApResponse probe;

		public final OMThemisProbeEvent.ProbeState state;

		public ThemisProbeEvent2(WiFiNetwork network, ThemisApResponse result, OMThemisProbeEvent.ProbeState state1) {

			super("ThemisProbeEvent");


			probe = result;

			state = state1;

		}

		public static OMThemisProbeEvent.ProbeState getState(ThemisProbeEvent2 eV) {

			return eV.state;

		}

	}

	/**
	 * One queued label: its latest response, the retries left (starting at 3) and the BSSIDs seen
	 * for it, copied so that later merges leave the response's capabilities unchanged.
	 */
	private class ProbeQueueEntry {

		public ThemisApResponse probe;

		public int retries = 3;

		public HashSet<String> bssids;

		public ProbeQueueEntry(ThemisApResponse probe1) {

			super();

			probe = probe1;

			bssids = new HashSet<>(probe1.capabilities);

		}

		public static HashSet getBssids(ProbeQueueEntry en) {

			return en.bssids;

		}

		public static int getRetries(ProbeQueueEntry en) {

			return en.retries;

		}

	}

	private class SendProbeEvent extends Event {

		public SendProbeEvent() {

			super("SendProveEvent");

		}

	}

}
