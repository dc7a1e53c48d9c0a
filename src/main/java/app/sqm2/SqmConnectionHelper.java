/*
 * Turns connection progress events into SQM connection records on an EventThread and, for a live
 * Wi-Fi session, keeps a stop record refreshed with traffic counts. Published progress events are
 * copied into ConnectionProgressEvent objects and queued for onEvent. onEvent acts on the
 * connection state through the shared fields startRecordPending, reconnecting, pendingAccumulator,
 * currentConnection and trafficCounter. CONNECTED writes a start record, starts the uploader and
 * schedules a CounterIncrementEvent that re-posts itself every DELAY_INTERVAL. A disconnect writes
 * the stop record with the counted bytes and resets that state. writeConnectionRecord flushes any
 * stop record left in preferences before it builds new records from the event's Accumulator.
 */
package app.sqm2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMLocationEvent;

import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.UserPrefs;
import app.connection.ConnectionManager;
import app.connection.PendingRequest;
import app.device.state.EventThread;
import app.device.state.Logger2;
import app.device.state.NumberParser;
import app.device.state.StringUtils;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.AccumulatorNode;
import app.events.EventCenter;
import app.receiver.EventListener;
import app.sqm.SqmDataCollector;
import app.sqm.SqmHelper;
import app.usage2.WifiUsageCounter;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import app.wlan.types.NetworkTransport;
import connection.policy.WifiSessionLimiter;
import net.ixrino.ConnectivityState;
import wifi.network.WiFiNetwork;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SqmConnectionHelper extends EventThread
{
    static final String TAG = "SMC.SQMConnectionHelper";
    private static final String WRITER_TAG = "SMC.SQMConnectionRecordWriter";
    /**
     * Gap between refreshes of the traffic counter and the stored stop record: 15 * 1000 = 15000
     * ms.
     */
    private static final long DELAY_INTERVAL = DateUtils.SECOND_IN_MILLIS * 15;

    /**
     * Set to true by a start record or a CONNECTED_WALLED failure record, and set to false when a
     * stop record or failure ends the session. While it is true, a second CONNECTED writes no
     * start record.
     */
    public boolean startRecordPending = false;
    /**
     * Set by RE_LOGIN and read at the next disconnect, where it gives reason 1 unless the
     * session-limit alert was dismissed.
     */
    public boolean reconnecting = false;

    /**
     * Accumulator of the live session. The periodic refresh acts only while this field and
     * currentConnection are both non-null.
     */
    public Accumulator pendingAccumulator;
    public WiFiNetwork currentConnection;
    /**
     * Counts bytes from RECEIVED_IP or CONNECTED onward. Its totals go into the stop record, and
     * it is set to null when the session ends.
     */
    public WifiUsageCounter trafficCounter;

    public Context context;
    public ConnectionProgressHandler progressHandler;
    public LocationEventHandler locationListener;
    public SqmUploader uploader;

    /**
     * Last location, as "lat,long" with a source of "GPS" or "Other". It is copied into every
     * record and stays null until the first location event.
     */
    private String latLong;
    private String source;

    /**
     * mLogEvents is turned off and the location listener is subscribed before super.start(), so
     * the thread starts with every field already set.
     */
    public SqmConnectionHelper (Context ctx)
    {
        super("SMC.SQMConnectionHelper");
        this.context = ctx;
        mLogEvents = false;

        uploader = new SqmUploader(context);
        locationListener = new LocationEventHandler();
        EventCenter.getInstance().subscribe(OMLocationEvent.class, locationListener);
        super.start();
    }

    public static SqmConnectionHelper instance;

    /**
     * Lazily creates one shared helper. Because the method is synchronized, concurrent first calls
     * still create only one instance, and the Context passed on any later call is ignored.
     */
    public static synchronized SqmConnectionHelper getInstance(Context ctx)
    {
        if (instance == null)
        {
            instance = new SqmConnectionHelper(ctx);
        }
        return instance;
    }

    private class LocationEventHandler extends EventListener
    {
        @Override
        public void onEvent(OMEvent event)
        {
            OMLocationEvent loc = (OMLocationEvent)event;
            // Any provider other than one equal to "GPS" ignoring case, including a null or empty
            // one, is stored as "Other".
            source = (StringUtils.isNullOrEmpty(loc.provider) || !loc.provider.equalsIgnoreCase("GPS")) ?
                    "Other" : "GPS";
            latLong = loc.latitude + "," + loc.longitude;
        }
    }

    public class ConnectionProgressHandler extends EventListener
    {
        @Override
        public void onEvent(OMEvent event)
        {
            // Copies the published event's fields into a ConnectionProgressEvent and queues it for
            // onEvent with no delay.
            OMConnectionEvent cnpe = (OMConnectionProgressEvent)event;
            ConnectionProgressEvent evt = new ConnectionProgressEvent(cnpe.connectionPhase,
                    cnpe.connectionStatus, cnpe.connectionDetails, cnpe.connectionResult, cnpe.errorCode, cnpe.analyticsData, cnpe.extra);
            _postEvent(evt, 0L);
        }
    }

    /**
     * Fixed snapshot of one progress event. connectionInfo is cast to WiFiNetwork only when
     * networkType is WIFI.
     */
    private class ConnectionProgressEvent extends Event
    {
        public final ConnectionEventType connectionState;
        public final NetworkTransport networkType;
        public final ConnectionTrigger connectionMode;
        public final PendingRequest connectionInfo;
        public final int errorCode;
        public final Accumulator accumulator;
        public final Object extra;

        ConnectionProgressEvent(ConnectionEventType connectionState, NetworkTransport networkType,
                               ConnectionTrigger connectionMode, PendingRequest connectionInfo, int errorCode,
                                Accumulator accumulator, Object extra)
        {
            super("ConnectionProgressEvent");
            this.connectionState = connectionState;
            this.networkType = networkType;
            this.connectionMode = connectionMode;
            this.connectionInfo = connectionInfo;
            this.errorCode = errorCode;
            this.accumulator = accumulator;
            this.extra = extra;
        }
    }

    /**
     * Carries no data. When handled, it reads the shared session fields and refreshes the stop
     * record.
     */
    private class CounterIncrementEvent extends Event
    {
        public CounterIncrementEvent()
        {
            super("CounterIncrementEvent");
        }
    }

    @Override
    public void onEvent(Event event)
    {
        if (event instanceof ConnectionProgressEvent)
        {
            ConnectionProgressEvent progressEvent = (ConnectionProgressEvent)event;
            // Any progress event cancels the scheduled refresh, even one the suspended check below
            // then ignores. CONNECTED and CONNECTED_WALLED schedule the refresh again when they
            // need it.
            if (hasDelayedEvent())
            {
                removeDelayedEvent();
                pendingAccumulator = null;
            }

            final ConnectionEventType connectionState = progressEvent.connectionState;
            final NetworkTransport networkType = progressEvent.networkType;
            final ConnectionTrigger connectionMode = progressEvent.connectionMode;
            final int errorCode = progressEvent.errorCode;
            final Accumulator accumulator = progressEvent.accumulator;

            ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);

            if (prefs.isSuspended() && !(connectionState == ConnectionEventType.CONNECTED || connectionState == ConnectionEventType.DISCONNECTED))
            {
                // While suspended only connect and disconnect events are handled.
                return;
            }

            if (networkType.equals(NetworkTransport.WIFI))
            {
                WiFiNetwork connectionInfo = (WiFiNetwork)progressEvent.connectionInfo;
                switch (connectionState)
                {
                    case ASSOCIATION_FAILED:
                    case LOGIN_FAILED:
                    case IP_CONFIG_FAILED:
                    case CERTIFICATE_EXPIRED:
                    case AMION_FAILED:
                        // Connections marked pendingRecheck get no failure record.
                        if (connectionInfo.pendingRecheck)
                        {
                            Logger2.info(TAG, "UserProbe connection found. Not creating SQM record");
                            break;
                        }
                        // OS-initiated connections get a failure record only for LOGIN_FAILED. For
                        // example, OS_CONN with ASSOCIATION_FAILED writes nothing, while OS_CONN
                        // with LOGIN_FAILED writes one.
                        if (connectionMode == ConnectionTrigger.OS_CONN && connectionState != ConnectionEventType.LOGIN_FAILED)
                        {
                            Logger2.info(TAG, "Not creating SQM Records for " + connectionState.toString() + " since connection mode is " + connectionMode.toString());
                            break;
                        }
                        Logger2.info(TAG, "creating SQM record for state: ", connectionState.toString());
                        writeConnectionRecord(accumulator, connectionInfo, SqmHelper.CompletionStatus.FAILURE);
                        // A failure ends the session, so the next CONNECTED can write a start
                        // record again.
                        startRecordPending = false;
                        break;

                    case RECEIVED_IP:
                        // Starts a fresh byte counter at address assignment and replaces any
                        // earlier one, so later stop records count traffic from this point.
                        trafficCounter = new WifiUsageCounter(context);
                        break;

                    case CONNECTION_CANCELLED:
                        if (connectionInfo.pendingRecheck)
                        {
                            Logger2.info(TAG, "UserProbe connection found. Not creating SQM record");
                            break;
                        }
                        // 23003 is the status code of a cancelled connection
                        if (errorCode == 23003)
                        {
                            // Only this code writes a CANCEL record and ends the session. Any
                            // other code leaves every field unchanged.
                            writeConnectionRecord(accumulator, connectionInfo, SqmHelper.CompletionStatus.CANCEL);
                            startRecordPending = false;
                        }
                        break;

                    case CONNECTED_WALLED:
                        Object obj = progressEvent.extra;
                        // A ConnectivityState extra marks a connectivity report for the current
                        // connection, and this path never writes a failure record.
                        if (obj != null && obj instanceof ConnectivityState)
                        {
                            ConnectivityState state = (ConnectivityState)obj;
                            // Losing internet closes the session with a stop record carrying the
                            // bytes counted so far. The session state is cleared even when no
                            // counter exists to write that record.
                            if (state.isInternetConnectivityLost())
                            {
                                if (trafficCounter != null)
                                {
                                    trafficCounter.updateIncremental();
                                    SqmConnectionRecordWriter rw = new SqmConnectionRecordWriter(context);
                                    // -1500: internet connectivity lost while still connected
                                    rw.onConnectionStopped(-1500, accumulator, connectionInfo, trafficCounter.getBytesTx(), trafficCounter.getBytesRx());
                                    ClientUtil.clearStopRecord(context);
                                }
                                startRecordPending = false;
                                trafficCounter = null;
                            }
                            break;
                        }
                        // When there is no ConnectivityState, networks for which
                        // isIpassIdentifiedNetwork() is true and OS-initiated connections get no
                        // record here.
                        if (connectionInfo.isIpassIdentifiedNetwork() || connectionMode == ConnectionTrigger.OS_CONN)
                        {
                            break;
                        }
                        if (connectionInfo.pendingRecheck)
                        {
                            Logger2.info(TAG, "UserProbe connection found not creating SQM record");
                            break;
                        }
                        // Records the walled connection as a failure but keeps the session open.
                        // It marks a start as pending and schedules the refresh, so a later
                        // CONNECTED writes no start record, and a disconnect writes a stop record
                        // if a counter exists.
                        writeConnectionRecord(accumulator, connectionInfo, SqmHelper.CompletionStatus.FAILURE);
                        pendingAccumulator = accumulator;
                        startRecordPending = true;
                        postDelayedEvent(new CounterIncrementEvent(), DELAY_INTERVAL);
                        break;

                    // These two states write a failure record with no pendingRecheck or
                    // connection-mode check, and each ends the session.
                    case PRE_AUTH_RESULT_ACTION:
                        writeConnectionRecord(accumulator, connectionInfo, SqmHelper.CompletionStatus.FAILURE);
                        startRecordPending = false;
                        break;

                    case NETWORK_REQUEST_BLOCKED:
                        Logger2.info(TAG, "creating SQM record for state: ", connectionState.toString());
                        writeConnectionRecord(accumulator, connectionInfo, SqmHelper.CompletionStatus.FAILURE);
                        startRecordPending = false;
                        break;

                    case CONNECTED:
                        // A start record already written for this session means the next record
                        // must be its stop record, so a repeated CONNECTED is ignored.
                        if (startRecordPending)
                        {
                            Logger2.info(TAG, "Cannot create start record as stop record is next");
                            break;
                        }
                        // These three fields define the live session that the refresh and the
                        // disconnect branch read.
                        pendingAccumulator = accumulator;
                        currentConnection = connectionInfo;
                        startRecordPending = true;
                        Logger2.info(TAG, "creating SQM record for state: ", connectionState.toString());
                        writeConnectionRecord(accumulator, connectionInfo, SqmHelper.CompletionStatus.SUCCESS); // create start record

                        AsyncTask uploadTask = uploader.task;
                        // Starts a new upload of queued records unless one is running. A finished
                        // or not-yet-started task is replaced.
                        if (uploadTask == null || uploadTask.getStatus() != AsyncTask.Status.RUNNING)
                        {
                            Logger2.info("SMC.SQMUploader", "Starting SQM connection record upload");
                            uploader.task = uploader.new UploadTask(uploader.context);
                            uploader.task.execute(new String[]{"SQM", "Queued/SQMConnection"});
                        }

                        SqmConnectionRecordWriter writer = new SqmConnectionRecordWriter(context);
                        // Stores a stop record with zero bytes at once, so one exists before the
                        // first refresh. Each refresh then replaces it with current counts.
                        String m = writer.buildRecordXml(1, accumulator, connectionInfo, 0, 0);
                        ClientUtil.setStopRecord(m, context);
                        // Keeps a counter created at RECEIVED_IP so that bytes since address
                        // assignment stay counted.
                        if (trafficCounter == null)
                        {
                            trafficCounter = new WifiUsageCounter(context);
                        }
                        postDelayedEvent(new CounterIncrementEvent(), DELAY_INTERVAL);
                        break;

                    case DISCONNECTING:
                    case DISCONNECTED:
                        uploader.cancelUpload();
                        int reason = 0;

                        // Stop reason is 5 when the session-limit alert was dismissed, otherwise 1
                        // after RE_LOGIN, otherwise 0. A dismissed alert wins when both hold.
                        if (WifiSessionLimiter.getInstance(context).alertDismissed)
                        {
                            reason = 5;
                        }
                        else if (reconnecting)
                        {
                            reason = 1;
                        }
                        // State is cleared on both DISCONNECTING and DISCONNECTED, so when both
                        // arrive only the first writes a stop record.
                        reconnecting = false;
                        pendingAccumulator = null;
                        currentConnection = null;
                        // A stop record needs a pending start and a counter. For example, a
                        // disconnect right after a failure record writes none.
                        if (startRecordPending && trafficCounter != null)
                        {
                            trafficCounter.updateIncremental();
                            Logger2.info(TAG, "creating SQM record for state: ", connectionState.toString());
                            SqmConnectionRecordWriter wr = new SqmConnectionRecordWriter(context);
                            wr.onConnectionStopped(reason, accumulator, connectionInfo, trafficCounter.getBytesTx(), trafficCounter.getBytesRx());
                            ClientUtil.clearStopRecord(context);
                        }
                        startRecordPending = false;
                        trafficCounter = null;
                        break;

                    case RE_LOGIN:
                        reconnecting = true;
                        break;
                }
            }
            else if (networkType.equals(NetworkTransport.MDS))
            {
                // A mobile data connection cancels any upload. Other MDS states are ignored.
                if (connectionState == ConnectionEventType.CONNECTED)
                {
                    uploader.cancelUpload();
                }
            }
        }
        else if (event instanceof CounterIncrementEvent)
        {
            // Refreshes the traffic counter and the stored stop record
            if (pendingAccumulator != null && currentConnection != null)
            {
                // The loop continues only while a non-empty record is built. A null counter or an
                // empty record ends it until the next CONNECTED or CONNECTED_WALLED event
                // schedules it again.
                if (trafficCounter != null)
                {
                    trafficCounter.updateIncremental();
                    SqmConnectionRecordWriter wr = new SqmConnectionRecordWriter(context);
                    String record = wr.buildRecordXml(1, pendingAccumulator, currentConnection, trafficCounter.getBytesTx(), trafficCounter.getBytesRx());
                    if (!StringUtils.isNullOrEmpty(record))
                    {
                        // The old stop record is cleared before the new one is stored.
                        ClientUtil.clearStopRecord(context);
                        ClientUtil.setStopRecord(record, context);
                        postDelayedEvent(new CounterIncrementEvent(), DELAY_INTERVAL);
                    }
                }
            }
        }
    }

    /**
     * Unsubscribes the progress handler if one is set and cancels any scheduled refresh. The
     * location listener stays subscribed.
     */
    public void uninitialize()
    {
        if (progressHandler != null)
        {
            EventCenter.getInstance().unsubscribe(progressHandler);
            progressHandler = null;
        }
        removeDelayedEvent();
    }

    /**
     * Writes one record, or one per authentication attempt, from accumulator. status changes the
     * output only when it is CANCEL, and then only for the last attempt.
     */
    public final void writeConnectionRecord(Accumulator accumulator, WiFiNetwork connectionInfo, SqmHelper.CompletionStatus status)
    {
        SharedPreferences prefs = context.getSharedPreferences("sqm_prefs", Context.MODE_PRIVATE);
        // A stop record left in sqm_prefs is written as a connection/wifi record and cleared
        // before anything else. This happens even when accumulator turns out to be null.
        String stopRecord = prefs != null ? prefs.getString("stop_record", null) : null;
        if (!StringUtils.isNullOrEmpty(stopRecord))
        {
            Logger2.info(TAG, "Creating pending stop record");
            Context ctx = context;
            SqmDataCollector.class.getSimpleName();
            new LinkedList<>();
            SqmConnectionRecord pendingRecord = new SqmConnectionRecord();
            SqmDataCollector collector = SqmDataCollector.getInstance(ctx);
            pendingRecord.setRecType("connection");
            pendingRecord.setSubRecType("wifi");
            collector.writeSQMRecord(pendingRecord, stopRecord);
            ClientUtil.clearStopRecord(context);
        }

        SqmConnectionRecordWriter writer = new SqmConnectionRecordWriter(context);
        // Location is copied once, so every record from this call carries the same pair even if a
        // location event updates the fields meanwhile.
        String latLong = this.latLong;
        String source = this.source;
        // A null accumulator writes nothing beyond the flushed stop record.
        if (accumulator == null)
        {
            Logger2.error(WRITER_TAG, "Accumulator is null!");
            return;
        }

        SqmConnectionRecord record = writer.record;
        // The writer's record is cleared first, so no attribute from an earlier use carries over.
        record.clear();
        Config config = Config.getInstance(writer.context);
        record.setAttribute("stage", "start");
        record.setAttribute("startTime", accumulator.getValue("ConnectionStartTime"));
        record.setAttribute("sdkVersion", accumulator.getValue("sdkVersion"));
        String clientId = accumulator.getValue("clientId");
        // A missing client ID, or one equal to the value compared here, is replaced by the stored
        // client ID, unless the stored one equals that value too.
        if (clientId == null || clientId.equals("00000"))
        {
            String prefsClientId = ApplicationPrefs.getInstance(writer.context).getClientID();
            if (!prefsClientId.equals("00000"))
            {
                clientId = prefsClientId;
            }
        }
        record.setAttribute("clientId", clientId);
        String userId = accumulator.getValue("userId");
        // A missing or default user ID is rebuilt as userName@domain from user preferences; for
        // example, name and corp give name@corp. With an empty domain, the accumulator's value is
        // kept, even when null.
        if (userId == null || userId.equals("cid-00000"))
        {
            UserPrefs userPrefs = UserPrefs.getInstance(writer.context);
            String userName = userPrefs.getUserName();
            String domain = userPrefs.getDomain();
            if (domain.length() > 0)
            {
                userId = userName + "@" + domain;
            }
        }
        record.setAttribute("userId", userId);
        record.setAttribute("timestamp", UserPrefs.getInstance(writer.context).getClientIDTimestamp());
        record.setAttribute("companyid", config.getCompanyID());
        record.setAttribute("profileId", config.getProfileID());

        Accumulator networkInfo = accumulator.getAccumulator("NetworkInfo");
        // Without NetworkInfo, the network attributes and the link trace are skipped, but the
        // record is still written.
        if (networkInfo == null)
        {
            Logger2.error(WRITER_TAG, "NetworkInfoAccumulator is null!");
        }
        else
        {
            record.setAttribute("clientMacAddress", networkInfo.getValue("clientMacAddress"));
            record.setAttribute("accessPointMacAddress", connectionInfo.bssid);
            record.setAttribute("securityMode", networkInfo.getValue("securityMode"));
            record.setAttribute("ssid", networkInfo.getValue("ssid"));
            // Signal level is converted from dBm to a percentage before it is stored.
            record.setAttribute("signalStrength", String.valueOf(ClientUtil.dbmToPercent(connectionInfo.signalLevel)));
            String networkSsid = networkInfo.getValue("ssid");
            writer.traces.addLinkTrace(networkSsid, connectionInfo.signalLevel, networkInfo.getValue("securityMode"), networkInfo.getValue(connectionInfo.bssid));
            record.setAttribute("accessProcedure", networkInfo.getValue("accessProcedure"));
            record.setAttribute("authMethod", networkInfo.getValue("authMethod"));
            record.setAttribute("directoryId", networkInfo.getValue("directoryId"));
        }
        record.setAttribute("connectReason", accumulator.getValue("connectReason"));
        record.setAttribute("locClass", accumulator.getValue("locClass"));
        record.setAttribute("baseSessionId", accumulator.getValue("baseSessionId"));
        record.setAttribute("index", "0");
        record.setAttribute("latlong", latLong);
        record.setAttribute("source", source);
        record.setAttribute("linkSpeed", accumulator.getValue("linkSpeed"));
        record.setAttribute("frequency", accumulator.getValue("frequency"));
        // sessionId and baseSessionId both take the accumulator's baseSessionId.
        record.setAttribute("sessionId", accumulator.getValue("baseSessionId"));
        record.setAttribute("connectionStatus", accumulator.getValue("connectionStatus"));
        String statusCode = accumulator.getValue("connectionStatusCode");
        record.setAttribute("connectionStatusCode", statusCode);
        record.setAttribute("endTime", accumulator.getValue("ConnectionEndTime"));

        // Each non-null DHCPInfo child adds one IP trace to the diagnostics.
        List<Accumulator> dhcpInfos = accumulator.getAllAccumulators("DHCPInfo");
        if (dhcpInfos != null)
        {
            for (Accumulator dhcpInfo : dhcpInfos)
            {
                if (dhcpInfo != null)
                {
                    String nic = dhcpInfo.getValue("NIC");
                    String dns = dhcpInfo.getValue("DNS1");
                    String dhcp = dhcpInfo.getValue("DHCP");
                    String gateway = dhcpInfo.getValue("Gateway");
                    writer.traces.addIpTrace(nic, dns, dhcp, gateway);
                }
            }
        }

        List<Accumulator> amIOnTraces = accumulator.getAllAccumulators("AmIOnTrace");
        if (amIOnTraces != null)
        {
            for (Accumulator trace : amIOnTraces)
            {
                if (trace != null)
                {
                    String url = trace.getValue("URL");
                    String userAgent = trace.getValue("UserAgent");
                    String responseData = trace.getValue("ResponseData");
                    // A StatusCode that is missing or not an integer is read as 0.
                    int responseCode = NumberParser.getInteger(trace.getValue("StatusCode"));
                    boolean proxyUsed = Boolean.parseBoolean(trace.getValue("ProxyUsed"));
                    ConnectionManager manager = ConnectionManager.getInstance(writer.context);
                    // Connection state is read now, not taken from the trace. The first flag is
                    // false while Wi-Fi is connected and true while login is required or in
                    // progress. In any other state the trace is dropped.
                    if (manager.isWifiConnected())
                    {
                        writer.traces.addAmIOnTrace(false, url, userAgent, responseData, responseCode, proxyUsed);
                    }
                    else if (manager.isWifiRequiresLogin() || manager.isLoggingIn())
                    {
                        writer.traces.addAmIOnTrace(true, url, userAgent, responseData, responseCode, proxyUsed);
                    }
                }
            }
        }

        // Login poll traces come from the top-level accumulator here and again from each
        // authentication attempt below.
        writer.addLoginPollTraces(accumulator);
        String ssid = connectionInfo.ssid;
        writer.logSqmCode(statusCode, ssid);

        Accumulator authAccumulator = accumulator.getAccumulator("Authentication");
        if (authAccumulator != null)
        {
            // One record is written per authentication attempt
            Iterator<AccumulatorNode> iterator = authAccumulator.children.iterator();
            while (iterator.hasNext())
            {
                Accumulator auth = (Accumulator)iterator.next();
                // authRecord is the same object as writer.record, so fillRecord works on the
                // record that already holds the session attributes set above.
                SqmConnectionRecord authRecord = writer.record;
                try
                {
                    if (auth != null)
                    {
                        writer.fillRecord(authRecord, auth, accumulator, ssid);
                        List<Accumulator> loginTraces = auth.getAllAccumulators("AuthLoginURLTrace");
                        if (loginTraces != null)
                        {
                            for (Accumulator loginTrace : loginTraces)
                            {
                                if (loginTrace != null)
                                {
                                    loginTrace.getValue("URL");
                                }
                            }
                        }
                        writer.addAuthTraces(auth);
                        writer.addLoginPollTraces(auth);
                        List<Accumulator> errorTraces = auth.getAllAccumulators("ErrorTrace");
                        if (errorTraces != null)
                        {
                            for (Accumulator errorTrace : errorTraces)
                            {
                                if (errorTrace != null)
                                {
                                    String code = errorTrace.getValue("Code");
                                    String detail = errorTrace.getValue("Detail");
                                    writer.traces.addErrorTrace(code, detail);
                                }
                            }
                        }
                        // connectionDiagnostics is set only when traces exist and render to
                        // non-empty text.
                        if (writer.traces.hasEntries())
                        {
                            String diagnostics = writer.traces.toString();
                            if (diagnostics.length() > 0)
                            {
                                authRecord.setAttribute("connectionDiagnostics", diagnostics);
                            }
                        }
                    }
                    else
                    {
                        Logger2.error(WRITER_TAG, "Invalid AuthAccumulator");
                    }
                }
                catch (Exception e)
                {
                    // An error while filling one attempt is only logged, and that attempt's record
                    // is still written below.
                    Logger2.error(WRITER_TAG, e.getMessage());
                }
                // For a cancelled connection, only the last attempt gets status 0 and code 23003.
                if (status == SqmHelper.CompletionStatus.CANCEL && !iterator.hasNext())
                {
                    writer.record.setAttribute("connectionStatus", "0");
                    writer.record.setAttribute("connectionStatusCode", String.valueOf(23003));
                    writer.record.setAttribute("ConnectionEndTime", accumulator.getValue("ConnectionEndTime"));
                }
                writer.writeRecord(writer.record);
            }
        }
        else
        {
            // With no Authentication accumulator, a single record is written, carrying diagnostics
            // from the session-level traces.
            if (writer.traces.hasEntries())
            {
                String diagnostics = writer.traces.toString();
                if (diagnostics.length() > 0)
                {
                    writer.record.setAttribute("connectionDiagnostics", diagnostics);
                }
            }
            writer.writeRecord(writer.record);
        }
    }
}
