/*
 * Provides the shared behaviour of connection states in the ConnectionManager state machine. This
 * includes building and broadcasting connection events, writing diagnostic leaves into the state's
 * accumulator tree, and recording login history. Subclasses call these helpers from their own
 * onEnter after calling super.onEnter, which logs the payload's network properties. Status codes
 * and timestamps are stored as string leaves under mAccumulator, its 'connectionFlow' child and
 * the 'Authentication' subtree built by createAuthAccumulator. recordLoginHistoryAsync passes the
 * work to a LoginHistoryWriter on a new thread, and that writer calls back into
 * computeSessionExpiry and computeGeoHashes.
 */
package app.connection.states;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMRecordConnectionEvent;

import java.util.concurrent.TimeUnit;

import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import auth.AuthRecord;
import app.config.NetworkRecord;
import app.connection.ConnectionManager;
import app.connection.PendingRequest;
import net.zallalio.MdsNetwork;
import net.rentarex.NetworkRequest2;
import wifi.network.WiFiNetwork;
import app.device.state.Logger2;
import app.events.EventCenter;
import app.client.location.geo.hash.GeoHashUtils;
import logging.connection.ConnectionLogger;
import app.statemachine2.State;
import app.wlan.types.AccessType;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import app.sqm2.ClientUtil;

/**
 * Base class contains common attributes and methods for connection state
 * shared among its sub states.
 */
public abstract class BaseConnectionState extends State {
    /**
     * Same object as the manager passed to the superclass constructor, kept with its concrete
     * ConnectionManager type so session ids, connect mode and the wifi manager can be reached
     * without casts.
     */
    public ConnectionManager stateMachine;

    public BaseConnectionState(String name, ConnectionManager mgr) {
        super(name, mgr);
        stateMachine = mgr;
    }

    /**
     * Broadcasts through EventCenter.broadcast rather than broadcastOnMainThread, passing a null
     * third argument to the event. It is static, so it can be called without a state instance.
     */
    public static final void recordConnectionEvent(WiFiNetwork network, ConnectionManager.SwitchReason reason) {

        OMRecordConnectionEvent connectionEvent = new OMRecordConnectionEvent(network, reason, null);
        EventCenter.getInstance().broadcast(connectionEvent);
    }

    public void execute(Runnable runnable) {
        // Hands the runnable to the state machine's execute, which decides where and when it runs.
        stateMachine.execute(runnable);
    }

    /* Broadcast ConnectionEvent, network is PendingRequest */
    public void broadcastConnectionEventDetailed(ConnectionEventType eventType,
                                                    PendingRequest network, int errorCode, Object extraData) {
        OMConnectionEvent connectionEvent;
        ConnectionTrigger connectMode = stateMachine.getConnectMode();

        // A null network throws only when Logger2.logLevel is VERBOSE. At any other level the
        // event is still built and broadcast with a null network.
        if (network == null) {
            if (Logger2.logLevel == Log.VERBOSE) {
                throw new NullPointerException(" network is null while broadcasting: " + eventType); 
            }
        } else {
            // Stamps the event type on the request, so its callback field reflects the last event
            // broadcast for it.
            network.callback = eventType;
        }
       // The event carries both getCurrentSessionId and the raw sessionId field, along with the
       // state's accumulator, so listeners receive the diagnostics gathered so far.
       connectionEvent = new OMConnectionEvent(eventType, network, connectMode,
                errorCode, mAccumulator, stateMachine.getCurrentSessionId(),
                stateMachine.sessionId, extraData);

        //Broadcast this event on the main thread.
        EventCenter.getInstance().broadcastOnMainThread(connectionEvent);
    }

    /**
     * Corner case : connections may get blocked on Android 6.0 and later.
     * @return true if the network is blocked
     */
    public boolean isNetworkBlocked() {
        // Finding if the connection is blocked is supported only from Android version marshmallow
        boolean isNetworkBlocked = false;
        // Below API 23 the check is skipped and the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager conManager = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conManager.getActiveNetworkInfo();

            // All three conditions must hold: an active network exists, its detailed state is
            // BLOCKED, and the screen is interactive. For example, a BLOCKED network while the
            // screen is off yields false.
            isNetworkBlocked = netInfo != null &&
                    netInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED &&
                    ClientUtil.isScreenInteractive(mAppContext);
        }
        return isNetworkBlocked;
    }

    public boolean isNetworkAvailable() {
        return ClientUtil.isInDozeMode(mAppContext);
    }

    public final void broadcastConnectionEvent(ConnectionEventType eventType, PendingRequest network) {
        // Shorthand for the detailed broadcast with error code 0 and no extra data, so this event
        // also goes out on the main thread.
        broadcastConnectionEventDetailed(eventType, network, 0, null);
    }

    public final void broadcastConnectionResultEvent(ConnectionEventType eventType, PendingRequest network, int errorCode) {
        OMConnectionResultEvent connectionEvent;
        // Unlike broadcastConnectionEventDetailed, this neither checks for a null network nor sets
        // its callback. It broadcasts with broadcast rather than broadcastOnMainThread.
        ConnectionTrigger connectMode = stateMachine.getConnectMode();

        connectionEvent = new OMConnectionResultEvent(eventType, network, connectMode,
                errorCode, mAccumulator, stateMachine.getCurrentSessionId(),
                stateMachine.sessionId, null);

        EventCenter.getInstance().broadcast(connectionEvent);
    }

    public void setPossibleFalsePositiveCode(int workingNetworkErrorClass, int falsePositiveErrorClass)
    {
		// Both codes are stored as decimal strings under 'locClass' and 'conn_fp_reasoncode'; for
		// example, 20100 becomes the leaf value "20100".
		String errorClass = Integer.toString(workingNetworkErrorClass);
		addLeafAccumulator(new LeafAccumulator("locClass", errorClass));
		String reasonCode = Integer.toString(falsePositiveErrorClass);
		addLeafAccumulator(new LeafAccumulator("conn_fp_reasoncode", reasonCode));		
    }
    
    /**
     * Records a possible false positive failure for networks that support authentication
     * and have the override flag set.
     * @param net network being processed
     */
    public void evaluatePossibleFalsePositive(WiFiNetwork net) {
        // Networks without authentication support are left untouched and nothing is recorded.
        if (!net.supportsAuthentication()) {
            return;
        }

        // Only when the override flag is set is the network marked user-selected and the fixed
        // code pair 20100 / 20104 recorded.
        if (net.overrideFlag) {
            net.userSelected = true;
            setPossibleFalsePositiveCode(20100, 20104);
        }
    }

    public void setConnectionStatus(Accumulator accumulator, int connectionStatus, int connectionStatusCode) {
        // A null accumulator makes the whole call a no-op.
        if (accumulator != null) {
            LeafAccumulator connectionStatusDiag = new LeafAccumulator("connectionStatus", Integer.toString(connectionStatus));
            accumulator.updateLeafAccumulator(connectionStatusDiag);
            LeafAccumulator connectionStatusCodeDiag = new LeafAccumulator("connectionStatusCode", Integer.toString(connectionStatusCode));
            accumulator.updateLeafAccumulator(connectionStatusCodeDiag);
            // add the status code under the connection flow node as well
            Accumulator connectionFlowAccumulator = getConnectionFlowAccumulator(accumulator);
            if (null != connectionFlowAccumulator) {
                connectionFlowAccumulator.addChild(connectionStatusCodeDiag);
            }
        }
    }

    public Accumulator getConnectionFlowAccumulator(Accumulator accumulator) {
        // Looks up the direct child named 'connectionFlow'. Callers must pass a non-null
        // accumulator and handle a null result.
        return accumulator.getAccumulator("connectionFlow");
    }

    public Accumulator createAuthAccumulator(AuthRecord record, String naiString, String localSessionId) {
        // The 'Authentication' node sits directly under mAccumulator, which must be non-null. It
        // is created on the first call and reused on later ones.
        Accumulator connectionFlowAccumulator = mAccumulator;
        Accumulator authAccumulator = connectionFlowAccumulator.getAccumulator("Authentication");
        if (null == authAccumulator) {
            authAccumulator = new Accumulator("Authentication");
            connectionFlowAccumulator.addChild(authAccumulator);
        }

        // Without a record the child node is named after AccessType.Other. Each call adds a new
        // child under 'Authentication', even if one with the same name already exists.
        AccessType accessType = AccessType.Other;
        if (record != null) {
            accessType = record.accessType;
        }
        Accumulator x8021Accumulator = new Accumulator(accessType.toString());
        authAccumulator.addChild(x8021Accumulator);
        
        // Login start is stamped in epoch milliseconds at the moment this node is built.
        LeafAccumulator loginStartTime = new LeafAccumulator("loginStartTimeMillis", Long.toString(System.currentTimeMillis()));
        x8021Accumulator.addChild(loginStartTime);        

        LeafAccumulator naiStringDiag = new LeafAccumulator("NAIString", naiString);
        x8021Accumulator.addChild(naiStringDiag);

        if (null != record && null != record.network) {
            LeafAccumulator sourceId = new LeafAccumulator("directoryId", record.network.sourceId);
            x8021Accumulator.addChild(sourceId);
        }

        LeafAccumulator sessionId = new LeafAccumulator("sessionId", localSessionId );
        x8021Accumulator.addChild(sessionId);

        if (null != record && null != record.network) {
            NetworkRecord network = record.network;
            String authMethod = network.authMethod;
            String accessProcedure = network.accessProcedure;
            // For X8021, the stored authMethod is replaced by the access type's name, and the
            // access procedure by the account protocol when account info exists. Other access
            // types keep the network record's values.
            if (accessType == AccessType.X8021) {
                NetworkRecord.AccountInfo accountInfo = network.accountInfo;
                authMethod = accessType.toString();
                if (accountInfo != null) {
                    accessProcedure = accountInfo.protocol;
                }
            }
            LeafAccumulator accessProcedureAccumulator = new LeafAccumulator("accessProcedure", accessProcedure);
            x8021Accumulator.addChild(accessProcedureAccumulator);

            LeafAccumulator authMethodAccumulator = new LeafAccumulator("authMethod", authMethod);
            x8021Accumulator.addChild(authMethodAccumulator);
        }

        // Returns the per-attempt node so callers can add more leaves, such as the status written
        // by setConnectionStatus.
        return x8021Accumulator;
    }

    // expiry depends on the access type's ordinal and the login result code; 0 means nothing is recorded
    public long computeSessionExpiry(AccessType accessType, int result, long currentTime) {
        // Worked example: ordinal 3 with result 27052 gives currentTime + 7,776,000,000 ms (90
        // days), and ordinal 5 with 18050 gives + 2,592,000,000 ms (30 days). Ordinals 4, 6, 7, 8
        // and 12 only ever yield + 259,200,000 ms (3 days) or 0. Results of 900000 or more match
        // for ordinals 3, 4, 6, 7, 8 and 12, but not for 5.
        switch (accessType.ordinal()) {
            case 3:
                if (result == 27050 || result == 27051 || result == 27056 || result >= 900000) {
                    return currentTime + TimeUnit.DAYS.toMillis(30);
                }
                if (result == 27052 || result == 27001 || result == 27515 || result == 27100 || result == 27101) {
                    return currentTime + TimeUnit.DAYS.toMillis(90);
                }
                return 0;
            case 4:
            case 6:
            case 7:
            case 8:
                if (result == 17050 || result == 14407 || result >= 900000) {
                    return currentTime + TimeUnit.DAYS.toMillis(3);
                }
                return 0;
            case 5:
                if (result == 18050) {
                    return currentTime + TimeUnit.DAYS.toMillis(30);
                }
                if (result == 18052 || result == 18100) {
                    return currentTime + TimeUnit.DAYS.toMillis(90);
                }
                return 0;
            case 12:
                if (result == 26050 || result == 26000 || result >= 900000) {
                    return currentTime + TimeUnit.DAYS.toMillis(3);
                }
                return 0;
            default:
                return 0;
        }
    }

    public void recordLoginHistoryAsync(Location location, Location otherLocation, AccessType accessType, int reasonCode, String userName) {
        // Each call starts a fresh thread that runs the writer once. Nothing waits for or joins
        // it, so the write can finish after this method returns.
        new Thread(new LoginHistoryWriter(this, accessType, reasonCode, otherLocation, location, userName)).start();
    }

    public final String[] computeGeoHashes(Location location, Location otherLocation) {
        // Each hash uses precision 6, and a null location leaves its slot as an empty string. An
        // exception is logged and leaves any hash already computed in place. The array always has
        // two entries, in argument order.
        String hash1 = "";
        String hash2 = "";
        try {
            if (location != null) {
                hash1 = GeoHashUtils.getGeoHashString(location.getLatitude(), location.getLongitude(), 6);
            }
            if (otherLocation != null) {
                hash2 = GeoHashUtils.getGeoHashString(otherLocation.getLatitude(), otherLocation.getLongitude(), 6);
            }
        } catch (Exception e) {
            ConnectionLogger.error(TAG, e.getMessage());
        }
        return new String[] {hash1, hash2};
    }

    @Override
    public void onEnter() {
        // Everything here is logging, wrapped so that a failure while describing the network never
        // stops the state from being entered.
        try {
            if (mPayload instanceof NetworkRequest2) {
                NetworkRequest2 nr2 = (NetworkRequest2) mPayload;
                PendingRequest pr = nr2.getNetwork();
                // WiFi networks are logged through their own log string and MdsNetwork ones
                // through toString. Other request types log nothing.
                if(pr instanceof WiFiNetwork) {
                    ConnectionLogger.info(TAG, "Network properties : ", ((WiFiNetwork)pr).getLogString());
                } else if(pr instanceof MdsNetwork) {
                    ConnectionLogger.info(TAG, "Mobile network properties : ", pr.toString());
                }
            } else {
                ConnectionLogger.info(TAG, "Wrong payload type");
            }
        } catch(Exception e) {
            ConnectionLogger.error(TAG, "error while printing network properties");
            ConnectionLogger.error(TAG, e.getMessage());
        }
    }
}
