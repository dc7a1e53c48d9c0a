/*
 * Handles entry into and exit from the state of a live mobile data connection. On entry it makes
 * this state's accumulator the current ConnectionInfo record and fills it with user, client and
 * connection-status leaves. When the request carries a network, it also adds carrier details. It
 * then announces the connection, reports the device online over "mobile" and, on newer SDKs, marks
 * it eligible for probing. On exit it withdraws probe eligibility and saves the helper's current
 * accumulator, which is the one set on entry unless something replaced it since.
 */
package app.connection.states;

import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProbeEligibleEvent;

import app.config.ApplicationPrefs;
import app.config.UserPrefs;
import app.connection.ConnectionManager;
import app.connection.telemetry.ConnectionAccumulatorHelper;
import app.device.state.DeviceInfoUtil;
import app.device.state.StringUtils;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import app.events.EventCenter;
import app.util.AppHelpers;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionStatus2;
import net.zallalio.MdsNetwork;
import net.zallalio.request.MdsNetworkRequest;
import net.rentarex.NetworkRequest2;

public class MdsConnectedState extends BaseConnectionState {

    public MdsConnectedState(ConnectionManager connectionManager) {
        super("MdsConnectedState", connectionManager);
    }

    @Override
    public void onEnter() {
        super.onEnter();

        // A null payload leaves mdsNetwork null, so the carrier leaves below are skipped and the
        // CONNECTED broadcast receives a null network.
        NetworkRequest2 request = (MdsNetworkRequest)mPayload;
        MdsNetwork mdsNetwork = null;

        if (request != null) {
            mdsNetwork = (MdsNetwork) request.network;
        }

        // make this state's accumulator the current ConnectionInfo accumulator
        ConnectionAccumulatorHelper helper = ConnectionAccumulatorHelper.getInstance(mAppContext);
        helper.accumulator = mAccumulator;
        helper.accumulatorManager.replaceAccumulator("ConnectionInfo", helper.accumulator);

        UserPrefs userPrefs         = UserPrefs.getInstance(mAppContext);
        ApplicationPrefs appPrefs   = ApplicationPrefs.getInstance(mAppContext);

        String userName     = userPrefs.getUserName();
        String domain       = userPrefs.getDomain();
        String userId       = userName;

        // domain must not be null here; a user "user" in domain "example" gets the userId
        // "user@example", while an empty domain keeps the bare user name.
        if (domain.length() > 0) {
            userId = AppHelpers.concatThreeStrings(userName, "@", domain);
        }

        Accumulator connectionData = mAccumulator;

        connectionData.addChild(new LeafAccumulator("userId", userId));
        connectionData.addChild(new LeafAccumulator("clientId", appPrefs.getClientID() ));
        connectionData.addChild(new LeafAccumulator("timestamp", userPrefs.getClientIDTimestamp() ));
        // The status "1" and code 14407 written as leaves match the values passed to
        // setConnectionStatus below, so both places report the same status.
        connectionData.addChild(new LeafAccumulator("connectionStatus", "1") );
        connectionData.addChild(new LeafAccumulator("connectionStatusCode", String.valueOf(14407)) );

        //mds connection accumulator details
        if (mdsNetwork != null) {
            connectionData.addChild(new LeafAccumulator ("country",      mdsNetwork.networkCountryIso));
            connectionData.addChild(new LeafAccumulator ("networkId",    mdsNetwork.simOperator));
            connectionData.addChild(new LeafAccumulator ("networkName",  mdsNetwork.simOperatorName));
            // The numeric network type is turned into text through StringUtils before it is
            // stored.
            connectionData.addChild(new LeafAccumulator ("networkType",  StringUtils.networkType2String(mdsNetwork.networkType)));
            connectionData.addChild(new LeafAccumulator ("roamingIndicator", Boolean.toString(mdsNetwork.roaming)));
        }

        //set connection status
        setConnectionStatus(mAccumulator, 1, 14407);

        broadcastConnectionEvent(ConnectionEventType.CONNECTED,
                mdsNetwork);
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(
                ConnectionStatus2.ONLINE, "mobile"));
        // Probe eligibility is only broadcast above SDK 21, and onExit uses the same test, so a
        // true is always paired with a false.
        if (DeviceInfoUtil.getAndroidSdkVersion() > 21) {
            EventCenter.getInstance().broadcast(new OMProbeEligibleEvent(true));
        }
    }

    @Override
    public void onExit() {
        if (DeviceInfoUtil.getAndroidSdkVersion() > 21) {
            EventCenter.getInstance().broadcast(new OMProbeEligibleEvent(false));
        }
        // This writes out the accumulator that onEnter installed in the shared helper.
        ConnectionAccumulatorHelper.getInstance(mAppContext).saveAccumulator();
    }
}
