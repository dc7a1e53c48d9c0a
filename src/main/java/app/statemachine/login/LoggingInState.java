/*
 * Runs the login step of a Themis probe. On entry it subscribes to authenticator events, builds a
 * session id from a persisted counter and the client ID, and records telemetry under an
 * "Authentication" accumulator. It then starts a login with the authenticator for the payload's
 * access type. If it cannot start one, it posts a DisassociateEvent carrying that session id. On
 * exit it unsubscribes and closes authenticators, while startPostAuthCheck and checkAmIOn later
 * verify connectivity against the first configured am-i-on entry.
 */
package app.statemachine.login;

import android.content.Context;
import android.content.SharedPreferences;

import auth.AuthService;
import auth.LoginRequest;
import app.solnenex.activity.ConfigGroup;
import app.solnenex.FhisLoginRequest;
import fhis.cache.Fhis2DbHelper;
import fhis.cache.FhisConfigEntry;
import gis.auth.GisLoginInfo;
import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.NetworkRecord;
import app.config.UserPrefs;
import app.connection.AuthenticatorFactory;
import wifi.network.WiFiNetwork;
import net.rentarex.TokenRequest;
import app.connection.telemetry.NetworkUtil;
import app.device.state.AmIOnEntry;
import app.device.state.CounterEncoder;
import app.device.state.Logger2;
import app.device.state.NamedThread;
import app.device.state.StringUtils;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.AccumulatorNode;
import app.diagnostics.accumulator.LeafAccumulator;
import app.events.EventCenter;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;
import app.net.http.HttpResponse2;
import app.themis.probe.ThemisProbeStateMachine;
import themis.probe.payload.ProbeLoginPayload;
import themis.probe.payload.ProbePayload;
import app.wlan.types.AccessType;

import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.events.DisassociateEvent;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LoggingInState extends AbstractAuthState implements HttpInterfaceCallback
{
	/**
	 * Set on each onEnter and sent in every DisassociateEvent that postDisassociate builds.
	 */
	public String sessionId = "";
	/**
	 * Filled by checkAmIOn only when the configured list is non-empty, so an entry from an earlier
	 * check stays in place if the list later empties.
	 */
	public AmIOnEntry amIOnEntry;
	public ThemisProbeStateMachine stateMachine;


	public LoggingInState(ThemisProbeStateMachine stateMachine)
	{
		super(LoggingInState.class.getSimpleName() + ": ", stateMachine);
		this.stateMachine = stateMachine;
	}

	@Override
	public void onEnter()
	{
		// The null check stops a repeated entry from subscribing a second listener; onExit clears
		// the field so the next entry subscribes again.
		if (eventListener == null) {
			eventListener = new AuthEventListener();
			EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, eventListener);
			Logger2.info(TAG, new Object[]{"registered for authenticator events"});
		}
		// mPayload must be a ProbeLoginPayload, or this cast throws ClassCastException;
		// postDisassociate makes the same cast.
		ProbeLoginPayload p = (ProbeLoginPayload) mPayload;
		WiFiNetwork net = p.networkConfig;
		AccessType aType = p.connectionInfo;
		HttpResponse2 resp = p.httpResponse;
		// get prefs
		Context context = mAppContext;
		// For a stored value of 0 or more the next counter is 1..1,073,741,824 (64^5): e.g. 41
		// becomes 42, and 1,073,741,824 becomes 1.
		long counter = UserPrefs.getInstance(context).getProbeDialerCounter();
		// wrap around once the counter no longer fits in five base-64 digits
		counter = (counter >= Math.pow(64, 5) ? 0 : counter) + 1;
		SharedPreferences.Editor prefs = UserPrefs.getInstance(context).getEditor();
		prefs.putLong("probe_dialer_counter", counter);
		// The counter is written back before login starts, so a failed or abandoned login still
		// leaves the next entry with a new value.
		prefs.commit();

		String encodedString = CounterEncoder.getEncodedCounter(counter, 5);
		String suffix = ApplicationPrefs.getInstance(context).getClientID();
		// The session id is "0P", then the client ID, then the five-character encoded counter; the
		// NAI string embeds it as well.
		sessionId = "0P" + suffix + encodedString;

		String NAI = String.format("NETCO/%s/probe@netco.example", sessionId);
		AuthService auth = AuthenticatorFactory.getAuthenticator(aType, mAppContext);
		if (null != auth) {
		/*
		 * Setup telemetry accumulators. The structure will look like this:
		 * root -> Authentication -> <specific authentication type>
		 */
			Accumulator root = mAccumulator;
			// An existing "Authentication" node is reused. Each entry adds a fresh child named
			// after the access type.
			Accumulator authAccum = root.getAccumulator("Authentication");
			if (null == authAccum) {
				authAccum = new Accumulator("Authentication");
			}

			Accumulator connAccum = new Accumulator(aType.toString());
			authAccum.addChild(connAccum);

			root.addChild(authAccum);

			connAccum.addChild((AccumulatorNode) new LeafAccumulator("loginStartTimeMillis", Long.toString(System.currentTimeMillis())));
			connAccum.addChild((AccumulatorNode) new LeafAccumulator("NAIString", NAI));
			String directory_id = "";
			// For an access type outside these four, directory_id stays empty and is still
			// recorded; only a log line marks it.
			switch (aType) {
				case FHIS:
					directory_id = "-111";
					break;
				case GIS:
					directory_id = "-108";
					break;
				case FHIS2:
					directory_id = "FH.2";
					break;
				case DS:
					directory_id = "-109";
					break;
				default:
					Logger2.info(TAG, new Object[]{
							CLASS_NAME, "Unknown auth method : ", aType
					});
					break;
			}
			connAccum.addChild((AccumulatorNode) new LeafAccumulator("directoryId", directory_id));
			connAccum.addChild((AccumulatorNode) new LeafAccumulator("sessionId", sessionId));
			connAccum.addChild((AccumulatorNode) new LeafAccumulator("accessProcedure", NetworkUtil.getAccessProcedure(aType)));
			connAccum.addChild((AccumulatorNode) new LeafAccumulator("authMethod", aType.toString()));

			// The authenticator gets the per-type node, so its own telemetry lands beside the
			// values recorded here.
			auth.setAccumulator(connAccum);

			ArrayList<AmIOnEntry> amIonList = Config.getInstance(mAppContext).getAmIOnList();

			// Only the GIS branch reads tokenRequest, taking its label.
			TokenRequest tokenRequest = p.loginInfo;

			switch (aType) {
				case FHIS: {
					// Only this branch catches exceptions; a failure logs the message and
					// disassociates without retry.
					try {
						FhisConfigEntry config = new FhisConfigEntry();
						// The FHIS config pairs the SSID as key with the BSSID as value.
						config.key = net.ssid;
						config.value = net.bssid;
						FhisLoginRequest request = new FhisLoginRequest(config, amIonList);
						auth.login(request);
						Logger2.info(TAG, new Object[]{
								CLASS_NAME, String.format("initiated themis probe login for network=%s with method: %s",
								net.ssid, aType)
						});
					} catch(Exception ex) {
						Logger2.error(TAG, CLASS_NAME, ex.getMessage());
						postDisassociate(false);
					}
				} break;
				case GIS: {
					GisLoginInfo loginInfo = new GisLoginInfo(net.ssid, p.httpResponse,
							tokenRequest.label, NAI, "dummypwd", amIonList);
					// GIS logs in with the NAI and a fixed password, and retries are turned off
					// before login.
					auth.setUserCreds(NAI, "dummypwd", false);
					auth.setAuthRetryEnabled(false);
					auth.login(loginInfo);
					Logger2.info(TAG, new Object[]{
							CLASS_NAME, String.format("initiated themis probe login for network=%s with method: %s", net.ssid, aType)
					});
				} break;
				case FHIS2: {
						ConfigGroup configGroup = new ConfigGroup(net.ssid);
						List<FHISConfig> configs = new LinkedList<>();
						// FHIS2 config choice: a non-empty blob-id set loads configs by id. An
						// empty but dirty set loads them by SSID. Otherwise the group is marked
						// pending with no configs. With no record at all, the group goes out empty
						// and not pending.
						NetworkRecord record = net.currentRecord;
						if (null != record) {
							NetworkRecord.BlobIdSet blobIds = record.blobIds;
							if (null != blobIds)  {
							if (blobIds.getBlobIds().size() > 0) {
								// Blob ID hit
								configs.addAll(Fhis2DbHelper.getInstance(mAppContext).createConfigByID(blobIds.getBlobIds()));
							} else if (blobIds.dirty) {
								// SSID hit
								configs.addAll(Fhis2DbHelper.getInstance(mAppContext).createConfigBySSID(net.ssid));
							} else {
								configGroup.pending = true;
							}
							} else {
								configGroup.pending = true;
							}
						}
						configGroup.configs.addAll(configs);
						auth.login(configGroup);
						Logger2.info(TAG, new Object[]{
								String.format("Initiated probe for network = %s with authMethod = %s", net.ssid, aType)
						});
				} break;
				case DS: {
					// DS passes the HTTP response carried in the payload to the login request.
					LoginRequest loginInfo = new LoginRequest(resp, amIonList);
					auth.setAuthRetryEnabled(false);
					auth.login(loginInfo);
					Logger2.info(TAG, new Object[]{
							CLASS_NAME, String.format("initiated themis probe login for network=%s with method: %s", net.ssid, aType)
					});
				} break;
				// Any other access type gets no login, and the network is disassociated without
				// retry.
				default:
					Logger2.info(TAG, new Object[]{
							CLASS_NAME, String.format("Will not initiate login for %s.. Disassociating", aType)
					});
					postDisassociate(false);
			}
		} else {
			Logger2.error(TAG, "Invalid authenticator for authMethod = ", aType);
			postDisassociate(false);
		}
	}

	@Override
	public void onExit() {
		if (eventListener != null) {
			EventCenter.getInstance().unsubscribe(eventListener);
			eventListener = null;
			Logger2.info(TAG, new Object[]{"unregistered for authenticator events"});
		}
		// This runs on every exit, including when onEnter started no login.
		AuthenticatorFactory.closeAuthenticators();
	}

	@Override
	public void httpInterfaceCallback(RequestData requestData) {
	}

	public final void postDisassociate(boolean retry)
	{
		ProbePayload payload = (ProbeLoginPayload) mPayload;
		StateMachineEvent objDisassociateEvent = new DisassociateEvent(payload.networkConfig, payload.connectionInfo, sessionId, retry);
		// Attaching the accumulator passes this state's telemetry on with the event.
		objDisassociateEvent.mAccumulator = mAccumulator;
		super.postEvent(objDisassociateEvent);
	}

	public final void startPostAuthCheck(int retryCount, boolean connectionOk) {
		// The completion task runs on its own thread, so the caller is not blocked by the check.
		new NamedThread(new ProbeCompletionTask(this, connectionOk, retryCount)).start();
	}

	/**
	 * This static bridge lets code outside the instance run the private check.
	 */
	public static void checkAmIOn(LoggingInState s, int retryCount) {
		s.checkAmIOn(retryCount);
	}

	private void checkAmIOn(int retryCount) {
		boolean connected = false;
		Config config = Config.getInstance(mAppContext);
		List<AmIOnEntry> amIOnList = config.getAmIOnList();

		if (amIOnList.size() > 0) {
			amIOnEntry = amIOnList.get(0);
		}
		Logger2.info(TAG, new Object[]{CLASS_NAME, "starting post-auth am-i-on check"});
		// Without any entry there is nothing to check, and the check counts as failed.
		if (null != amIOnEntry) {
			OMHttpClient amIOn = new OMHttpClient(this, amIOnEntry.userAgent);
			amIOn.followHtmlRedirect = true;
			amIOn.sendHttpRequest(amIOnEntry.url, 0, "", true, 20);

			// Success needs HTTP 200 and a non-empty body containing expectedResponse. A 200 whose
			// body lacks that text counts as not connected.
			if (amIOn.getStatusCode() == HttpURLConnection.HTTP_OK) {
				String responseData = amIOn.getResponseData();
				if (!StringUtils.isNullOrEmpty(responseData) && responseData.contains(amIOnEntry.expectedResponse))
					connected = true;
			}
		}
		// The result is only logged and recorded in telemetry; the method returns nothing to the
		// caller.
		boolean success= connected;
		if (success) {
			Logger2.info(TAG, new Object[]{CLASS_NAME, "post auth success am-i-on check succeeded"});
		} else {
			Logger2.info(TAG, new Object[]{CLASS_NAME, "post auth success am-i-on failed"});
				Accumulator root = mAccumulator;
				Accumulator authAccum = root.getAccumulator("Authentication");

			if (null != authAccum) {
				// Every non-null child under "Authentication" is marked with status 25001,
				// including nodes added on earlier entries.
				for (Accumulator child: (List<Accumulator>) (List) authAccum.children) {
					if (null != child) {
						String key = "connectionStatusCode";
						String val = String.valueOf(25001);
						child.updateValue(key, val);
					}
				}
			}
		}
	}
}
