package app.connection.telemetry;

import android.content.Context;

import app.config.ApplicationPrefs;
import app.config.UserPrefs;
import app.connection.ConnectionManager;
import app.device.state.AppUtils;
import app.device.state.StringUtils;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.AccumulatorManager;
import app.diagnostics.accumulator.LeafAccumulator;
import app.sqm2.ClientUtil;
import app.util.AppHelpers;
import app.wlan.types.ConnectionTrigger;
import logging.connection.ConnectionLogger;
import wifi.network.WiFiNetwork;
import wifi.network.WifiInfo2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
    Connection Accumulator hierarchy:

    ConnectionInfo           - top level node

    - userId                 - user name (with @domain), or cid-<clientId> when there is no user name
    - clientId
    - timestamp              - client id timestamp
    - sdkVersion
    - Mode                   - connection trigger
    - DeviceTime             - device time when the connection is initiated
    - ConnectionStartTime    - GMT time when the connection is initiated
    - ConnectionStartMillis  - Connection start time in milliseconds
    - baseSessionId          - added unless the connection trigger is OS_CONN or UNINITIALIZED
    - DisconnectStartTime    - GMT start time when a connection is disconnecting
    - DisconnectEndTime      - GMT end time when a connection has been disconnected
    - DisconnectEndTimeMillis - Disconnect end time in epochMillis
    - connectReason, source  - user/auto/other

    - connectionFlow         - copies of directoryId, ssid, bssid, authMethod, connectReason, source, baseSessionId

    - NetworkInfo            - network associated with the connection
      clientMacAddress
      directoryId
      ssid
      accessPointMacAddress
      securityMode
      signalStrength
      signalPercentage
      authMethod
      accessProcedure
*/

/**
 * Builds the ConnectionInfo accumulator of a connection and keeps the current one
 */
public class ConnectionAccumulatorHelper {

    private static final String TAG     = "ConnectionAccumulatorHelper";

    public static final String SOURCE = "source";
    public static final String CONNECT_REASON = "connectReason";
    public static final String CLIENT_MAC_ADDRESS   = "clientMacAddress";
    public static final String ACCESS_POINT_MAC_ADDRESS = "accessPointMacAddress";
    public static final String AUTH_METHOD  = "authMethod";
    public static final String SSID         = "ssid";
    public static final String DIRECTORY_ID         = "directoryId";
    public static final String SECURITY_MODE = "securityMode";
    public static final String SIGNAL_STRENGTH  = "signalStrength";
    public static final String SIGNAL_PERCENTAGE = "signalPercentage";
    public static final String TIMESTAMP        = "timestamp";
    public static final String MODE     = "Mode";
    public static final String DEVICE_TIME   = "DeviceTime";
    public static final String SDK_VERSION = "sdkVersion";
    public static final String CONNECTION_START_TIME = "ConnectionStartTime";
    public static final String CONNECTION_START_TIME_MILLIS = "ConnectionStartMillis";
    public static final String DISCONNECT_START_TIME = "DisconnectStartTime";
    public static final String DISCONNECT_END_TIME = "DisconnectEndTime";
    public static final String DISCONNECT_END_TIME_MILLIS = "DisconnectEndTimeMillis";
    public static final String BASE_SESSION_ID = "baseSessionId";
    public static final String USERID = "userId";
    public static final String CLIENTID = "clientId";

    // bssid is a dup accumulator under ConnectionFlow
    private static final String CONNECTION_FLOW = "connectionFlow";
    private static final String BSSID   = "bssid";

    public static final String NETWORK_INFO = "NetworkInfo";

    /**
     * Created by getInstance on first use and shared by every caller afterwards.
     */
    public static ConnectionAccumulatorHelper instance = null;

    /**
     * The current ConnectionInfo accumulator. saveAccumulator and setDisconnectEndTime work on it,
     * and states may replace it.
     */
    public Accumulator accumulator;
    public AccumulatorManager accumulatorManager;

    public Context context;

    public enum AccumulatorSource {
        INHERITED_CONNECTION,
        CONNECTION_REQUEST,
        AMION_RETRY,
        MDS_CONNECTION_REQUEST,
        AMION_DEFERRED
    }

    /**
     * Default constructor
     * @param context application context
     */
    public ConnectionAccumulatorHelper(Context context)
    {
        this.accumulatorManager = AccumulatorManager.getInstance();
        this.context = context;
    }

    /**
     * Get singleton instance - not thread-safe.
     * @param c application context
     * @return ConnectionAccumulatorHelper singleton
     */
    public static ConnectionAccumulatorHelper getInstance(Context c)
    {
        // Only the context of the first call is kept; later contexts are ignored.
        if (instance == null) {
            instance = new ConnectionAccumulatorHelper(c);
        }
        return instance;
    }

    /**
     * Adds the base session id both to the top-level accumulator and to the connection flow node.
     * A null node is skipped.
     */
    public void addSessionId(Accumulator accumulator, Accumulator node, String baseSessionId)
    {
        if (accumulator != null)
        {
            accumulator.addChild(new LeafAccumulator(BASE_SESSION_ID, baseSessionId));
        }
        if (node != null)
        {
            node.addChild(new LeafAccumulator(BASE_SESSION_ID, baseSessionId));
        }
    }

    /**
     * Fills accumulator with the hierarchy above for a Wi-Fi connection. network and accumulator
     * must be non-null, and so must the domain from UserPrefs. A null mode leaves out Mode,
     * connectReason and source.
     */
    public void setConnectionInfo(WiFiNetwork network, ConnectionTrigger mode, Context context, Accumulator accumulator, String baseSessionId) {
        UserPrefs userPrefs = UserPrefs.getInstance(context);
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);

        String userName = userPrefs.getUserName();
        String domain = userPrefs.getDomain();
        String clientId = appPrefs.getClientID();
        String userId = userName;

        if (domain.length() > 0) {
            userId = AppHelpers.concatThreeStrings(userName, "@", domain);
        }

        // Instantiate child accumulator for connection flow
        Accumulator connectionFlowAccumulator = new Accumulator(CONNECTION_FLOW);
        accumulator.addChild(connectionFlowAccumulator);

        // now is used only for DeviceTime; ConnectionStartMillis reads the clock again, so the two
        // may differ slightly.
        long now = System.currentTimeMillis();

        // 0) First instantiate timestamps
        Date currentDate = new Date(now);
        // Local device time, month/day/year with a 24-hour clock, in the default time zone and
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        String deviceTime = sdf.format(currentDate);
        accumulator.addChild(new LeafAccumulator(DEVICE_TIME, deviceTime));

        // GMT time when the connection attempt starts
        String startTime = ClientUtil.getCurrentGmtTime();
        accumulator.addChild(new LeafAccumulator(CONNECTION_START_TIME, startTime));

        // Connection start time in milliseconds, added along with CONNECTION_START_TIME (GMT time)
        String startTimeMillis = Long.toString(System.currentTimeMillis());
        accumulator.addChild(new LeafAccumulator(CONNECTION_START_TIME_MILLIS, startTimeMillis));

        // OS_CONN and UNINITIALIZED connections never get a base session id; other triggers get
        // one only when it is non-empty.
        if (mode != ConnectionTrigger.OS_CONN && mode != ConnectionTrigger.UNINITIALIZED )
        {
            if (!StringUtils.isNullOrEmpty(baseSessionId))
            {
                addSessionId(accumulator, connectionFlowAccumulator, baseSessionId);
            }
        }

        // 1) Instantiate userInfo
        // an anonymous user gets a user id in cid-<clientId> format
        if (StringUtils.isNullOrEmpty(userId))
            userId = String.format("cid-%s", clientId);

        String sdkVersion = AppUtils.getSDKVersion();
        accumulator.addChild(new LeafAccumulator(SDK_VERSION, sdkVersion));
        accumulator.addChild(new LeafAccumulator(USERID, userId));
        accumulator.addChild(new LeafAccumulator(CLIENTID, clientId));

        String timestamp = userPrefs.getClientIDTimestamp();
        accumulator.addChild(new LeafAccumulator(TIMESTAMP, timestamp));

        if (mode != null)
        {
            String mod = mode.toString();
            accumulator.addChild(new LeafAccumulator(MODE, mod));
        }

        // 2) Instantiate networkInfo
        Accumulator networkInfo = new Accumulator(NETWORK_INFO);

        String macAddress = null;
        WifiInfo2 wifiInfo = ConnectionManager.getInstance(this.context).getWifiConnectionInfo();
        if (wifiInfo != null && wifiInfo.capabilities != null)
            macAddress = wifiInfo.capabilities.toLowerCase(Locale.ENGLISH);

        // Added even when no wifi info is available, then with a null value.
        networkInfo.addChild(new LeafAccumulator(CLIENT_MAC_ADDRESS, macAddress));

        String directoryId = network.getDirID();
        // The same leaf object is added under both NetworkInfo and connectionFlow.
        LeafAccumulator dirId = new LeafAccumulator(DIRECTORY_ID, directoryId);
        networkInfo.addChild(dirId);
        connectionFlowAccumulator.addChild(dirId);

        String networkSsid = network.ssid;
        LeafAccumulator ssid = new LeafAccumulator(SSID, networkSsid);
        networkInfo.addChild(ssid);
        // ssid, bssid and auth method are duplicated at connection flow level
        connectionFlowAccumulator.addChild(ssid);

        String bssid = network.bssid;
        // Lower-cased with a fixed locale so the result does not depend on the device language.
        // Both leaves carry this normalized value.
        String bssidNormalized = (bssid != null) ? bssid.toLowerCase(Locale.ENGLISH) : null;
        networkInfo.addChild(new LeafAccumulator(ACCESS_POINT_MAC_ADDRESS, bssidNormalized));

        LeafAccumulator bssidLeaf = new LeafAccumulator(BSSID, bssidNormalized);
        connectionFlowAccumulator.addChild(bssidLeaf);

        // An identified network reports the security mode of its record, others the locally derived value
        String secMode = network.isIpassIdentifiedNetwork() ?
                network.currentRecord.security : // identified, taken from the record
                WiFiNetwork.android2ipassWifiEncryption(network.security); // not identified, use derived value
        networkInfo.addChild(new LeafAccumulator(SECURITY_MODE, secMode));

        String signal = String.valueOf(network.signalLevel);
        networkInfo.addChild(new LeafAccumulator(SIGNAL_STRENGTH, signal));

        // signalStrength keeps the raw level; the percentage is derived from that same level.
        String percent = String.valueOf(ClientUtil.dbmToPercent(network.signalLevel));
        networkInfo.addChild(new LeafAccumulator(SIGNAL_PERCENTAGE, percent));

        // Record the associated auth method and access procedure to the network info
        if (network.currentRecord != null && !network.isExclusive())
        {
            // Auth method and access procedure are recorded only for networks that have a record
            // and are not exclusive.
            updateAuthMethodInfo(network, connectionFlowAccumulator, networkInfo);
        }

        accumulator.addChild(networkInfo);

        // set connect reason
        if (mode != null) {
            String connReason = null;

            // USER_CONN maps to "user", AUTO_CONN to "auto" and any other trigger to "other". The
            // value is written as both connectReason and source, at top level and in
            // connectionFlow.
            switch (mode) {
                case USER_CONN:
                    connReason = "user";
                    break;
                case AUTO_CONN:
                    connReason = "auto";
                    break;
                default:
                    connReason = "other";
            }
            LeafAccumulator conReason = new LeafAccumulator(CONNECT_REASON, connReason);
            accumulator.addChild(conReason);
            connectionFlowAccumulator.addChild(conReason);
            LeafAccumulator endFlowSource = new LeafAccumulator(SOURCE, connReason);
            accumulator.addChild(endFlowSource);
            connectionFlowAccumulator.addChild(endFlowSource);
        }
    }

    /**
     * AMION_RETRY and AMION_DEFERRED save the current accumulator and start a fresh current one.
     * MDS_CONNECTION_REQUEST returns a fresh one without making it current. Any other source
     * returns null.
     */
    public Accumulator getAccumulator(AccumulatorSource accumulatorSource)
    {
        Accumulator currentAccumulator = null;
        ConnectionLogger.i(TAG, "Creating accumulator for ", accumulatorSource);

        if (accumulatorSource == AccumulatorSource.AMION_RETRY || accumulatorSource == AccumulatorSource.AMION_DEFERRED) {
            //save the current accumulator before making a new accumulator
            saveAccumulator();
            //get a new accumulator
            accumulator = new Accumulator("ConnectionInfo");
            // Registered under the same name, so the manager now holds the fresh accumulator; the
            // old one was saved just before.
            accumulatorManager.replaceAccumulator("ConnectionInfo", accumulator);
            currentAccumulator = accumulator;
        }
        else if (accumulatorSource == AccumulatorSource.MDS_CONNECTION_REQUEST) {
            //get a new accumulator, not kept as the current one
            currentAccumulator = new Accumulator("ConnectionInfo");
        }

        return currentAccumulator;
    }

    // Mark end of disconnect
    public void setDisconnectEndTime() {
        // Works on the current accumulator, which must be set. A disconnect start time already
        // present is kept; otherwise start and end are both stamped now.
        Accumulator accumulator = this.accumulator;

        // Set the disconnect start time only if it is not set
        if (StringUtils.isNullOrEmpty(accumulator.getValue(DISCONNECT_START_TIME))) {
            LeafAccumulator disconnectStartAccumulator = new LeafAccumulator(DISCONNECT_START_TIME, ClientUtil.getCurrentGmtTime());
            accumulator.addChild(disconnectStartAccumulator);
        }

        LeafAccumulator disconnectEndAccumulator = new LeafAccumulator(DISCONNECT_END_TIME, ClientUtil.getCurrentGmtTime());
        accumulator.addChild(disconnectEndAccumulator);

        // The disconnect end time in milliseconds as well
        LeafAccumulator disconnectEndAccumulatorMillis = new LeafAccumulator(DISCONNECT_END_TIME_MILLIS, Long.toString(System.currentTimeMillis()));
        accumulator.addChild(disconnectEndAccumulatorMillis);
    }

    // Saving accumulator to file
    public final void saveAccumulator() {
        accumulatorManager.serializeAccumulator(context, accumulator);
    }

    /**
     * This method updates the auth method and access procedure based on the network's record
     */
    public void updateAuthMethodInfo(WiFiNetwork network, Accumulator connectionFlowAccumulator, Accumulator accumulator)
    {
        // currentRecord must be non-null. EAP networks always report "8021x" and take the access
        // procedure from the account protocol, or empty without account info.
        String accessProcedure = StringUtils.null2Empty(network.currentRecord.accessProcedure);
        String authMethod = StringUtils.null2Empty(network.currentRecord.authMethod);

        if( network.supportsEap()) {
            accessProcedure = (network.currentRecord != null && network.currentRecord.accountInfo != null) ? network.currentRecord.accountInfo.protocol : "";
            authMethod = "8021x";
        }

        // Removing first keeps one authMethod leaf per node on repeated calls. An empty value
        // leaves any earlier leaf in place.
        if (!StringUtils.isNullOrEmpty(authMethod)){
            accumulator.removeAccumulator(AUTH_METHOD);
            connectionFlowAccumulator.removeAccumulator(AUTH_METHOD);

            LeafAccumulator authMethodInfo = new LeafAccumulator(AUTH_METHOD, authMethod);
            accumulator.addChild(authMethodInfo);
            connectionFlowAccumulator.addChild(authMethodInfo);
        }

        // accessProcedure goes only into NetworkInfo, never into connectionFlow.
        if (!StringUtils.isNullOrEmpty(accessProcedure)){
            accumulator.removeAccumulator("accessProcedure");
            LeafAccumulator accessProcedureInfo = new LeafAccumulator("accessProcedure", accessProcedure);
            accumulator.addChild(accessProcedureInfo);
        }
    }
}
