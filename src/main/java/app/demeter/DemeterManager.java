package app.demeter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.ISMCPreferenceProfileManager;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.connection.reporting.SMCVpnInfo;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.sollevel.demeter.HeartbeatRecordService;
import com.sollevel.events.FlightInfoAvailableEvent;
import com.sollevel.events.OMActivityUpdateEvent;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMDemeterPerceptronEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMHeartBeatRecordEvent;
import com.sollevel.events.OMLocaleEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.OMVpnActionEvent;
import com.sollevel.events.UserRatingEvent;

import app.util.AppHelpers;
import app.receiver.EventBus;
import app.receiver.EventListener;
import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.DsPreferences;
import app.config.PreferenceProfile;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import app.wlan.types.NetworkTransport;
import app.demeter.RecordContextBuilder.DeviceInfo;
import app.demeter.RecordContextBuilder.LocationInfo;
import app.demeter.RecordContextBuilder.RecordContext;
import app.demeter.RecordContextBuilder.WifiInfo2;
import telemetry.records.AccessPointRecord;
import telemetry.records.ActiveStartRecord;
import telemetry.records.ActivityRecognitionRecord;
import telemetry.records.ActivityRecord;
import telemetry.records.AppRecord;
import telemetry.records.AssociationRecord;
import telemetry.records.AuthRecord;
import telemetry.records.Record2;
import telemetry.records.CellUsageRecord;
import telemetry.records.DeviceRecord;
import telemetry.records.IpStackRecord;
import telemetry.records.FlightInfoRecord;
import telemetry.records.FlightRecord;
import telemetry.records.GeoRecord;
import telemetry.records.HeartBeatRecord;
import telemetry.records.InActiveRecord;
import telemetry.records.KronosResponseRecord;
import telemetry.records.NetworkRecord;
import telemetry.records.NetworkRecordList;
import telemetry.records.ScanRecord;
import telemetry.records.SessionRecord;
import telemetry.records.SpeedRecord;
import telemetry.records.VpnRecord;
import app.diagnostics.accumulator.Accumulator;
import app.events.EventCenter;
import app.permission.PermissionManager;
import app.provision.ProvisionManager;
import themis.ThemisApResponse;
import app.device.state.ActivityDetectionUtil;
import app.device.state.AppUtils;
import app.device.state.DetectedActivity2;
import app.device.state.DeviceInfoUtil;
import app.device.state.EventThread;
import app.device.state.Logger2;
import app.device.state.NamedThread;
import app.device.state.NumberParser;
import app.device.state.StringUtils;
import app.connection.PendingRequest;
import app.connection.telemetry.NetworkUtil;
import inflight.united.FlightInfo;
import inflight.united.InflightBase;
import inflight.united.UnitedFlightInfo;
import net.ixrino.ConnectivityState;
import net.ixrino.QoeState;
import wifi.network.WiFiNetwork;
import wifi.network.WifiUtil;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DemeterManager extends EventThread
{
    /**
     * Type tags passed both to a record's toEncoded and to recordWriter.createRecordFile, so the
     * encoded name and the file category agree; active and probe records use STATE_ACTIVE,
     * inactive records STATE_INACTIVE, session records TYPE_SESSION and heartbeats TYPE_HEARTBEAT.
     */
    public static String STATE_ACTIVE = "active";
    public static String STATE_INACTIVE = "inactive";
    public static String TYPE_SESSION = "session";
    public static String TYPE_HEARTBEAT = "hb";

    /**
     * Set by the first getInstance call and never reset; the constructor does not assign it, so an
     * instance built directly with new is not the one getInstance returns.
     */
    public static DemeterManager instance;
    /**
     * Wi-Fi and cell byte counters read and reset by the usage, session and association code; the
     * cell counter is only reset after its usage has been stored as a cell record.
     */
    public final TrafficCounters trafficCounter;    
    public Context context;    
    /**
     * Set when the cellular (MDS) transport reports event type 33, cleared by its type 0 and by
     * updateWifiAssociation. While set, handleConnectionStart closes cell usage before leaving the
     * disconnected state, and speed tests taken while disconnected are persisted instead of kept
     * in memory.
     */
    public boolean pendingMdsEvent = false;  
    // 2 while connected, 14 while disconnected, 30 once a session record is open
    public int connectionState; 
    /**
     * Filled from AppUtils first, then overwritten from the package manager when the package
     * lookup succeeds; every device record carries these values.
     */
    public String productName;
    public String productVersion;
    public String packageName;
   
    // AuthStatusCode
    public static String CODE_INHERITED = Integer.toString(14407);
    public static String CODE_PERSONAL = Integer.toString(17408);
    public static String CODE_8021X = Integer.toString(18408);
    public static String CODE_PORTAL_A = Integer.toString(18052);
    public static String CODE_PORTAL_B = Integer.toString(23000);
    public static String CODE_PORTAL_C = Integer.toString(21050);
        
    /**
     * Created in initialize; every record file is written through it, so a handler that runs
     * before initialize finds it null.
     */
    public DemeterRecorder recordWriter;
    /**
     * Uploader whose active flag is cleared on Wi-Fi event types 0 and 45 and cellular event type
     * 33; the upload task reaches it through getCounterHolder.
     */
    public DemeterUploader counterHolder;
    /**
     * Carries provisioning callbacks to ProvisionListener, which re-posts them to this thread as
     * ProvisionEvent.
     */
    public EventBus provisionRegistry;
    /**
     * Kept so uploadRecords can refuse to start a second upload while this thread is still alive.
     */
    public NamedThread uploadThread;    
    /**
     * Mirror of the latest coordinates, updated as a side effect of every getLocationRecord call
     * that finds a fix.
     */
    public Location lastLocation;
    public DeviceRecord deviceRecord;
    /**
     * Supplies the mobile record for heartbeats, scan records and cellular speed tests; null until
     * initialize creates it.
     */
    public MobileRecordHelper mobileInfo;
    /**
     * Replaced by LocationListener on each location event; null means no fix yet, and
     * getLocationRecord then returns null.
     */
    public LocationInfo locationInfo;
    /**
     * Latest built activity-recognition record from ActivityUpdateListener, attached to every scan
     * record; null until the first activity update.
     */
    public ActivityRecognitionRecord scanInfo;
    
    // Records needed for creating "active" or "session" records
    public DeviceRecord.DeviceRecordBuilder deviceBuilder;
    /**
     * Working builder for scanInfo, replaced on each activity update and built once all activities
     * are added.
     */
    public ActivityRecognitionRecord.ActivityRecognitionRecordBuilder authState; 
    
    /**
     * Non-null from saveSessionRecord until a Wi-Fi event type 0 or 45 closes the session; the
     * disconnect handlers test it to choose the session path over the active-record path.
     */
    public SessionRecord.SessionRecordBuilder sessionBuilder;
    /**
     * Rebuilt on each flight info event; its built record is attached to the current auth builder
     * when there is one.
     */
    public FlightInfoRecord.FlightInfoRecordBuilder flightBuilder;
    /**
     * Scan records gathered since the last active, session, probe or inactive record; each of
     * those writers copies and then clears the list.
     */
    public List<ScanRecord> scanRecords;
    /**
     * Filled by addHopOnAccessPoints just before sendDisconnectRecord, which copies and clears it.
     */
    public List<AccessPointRecord> hopOnRecords;
    
	/**
	 * Context for the current connection's active record; handleConnectionStart replaces it, and
	 * the state builders below are inner instances created from it.
	 */
	public RecordContext activeRecords;
    /**
     * These builders hold the steps of one connection until createActiveRecord assembles them.
     * authRecordBuilder is set to null after an active record is written in event types 0 and 33
     * and holds result -1 while the auth outcome is undecided.
     */
    public RecordContext.ActiveState connectionBuilder;
    public RecordContext.AuthState authRecordBuilder;
    public RecordContext.AssociationState associationBuilder;
    public RecordContext.AmIOnState amIOnBuilder;
    /**
     * Accumulates one VPN connection from its start event until flushVpnRecords stores it and
     * replaces this object with a fresh one.
     */
    public WifiInfo2 vpnBuilder;
    
    /**
     * Networks from the latest perceptron event; flushScanRecord turns them into one scan record
     * and then clears the list.
     */
    public List<WiFiNetwork> cachedWifiNetworks;  
    /**
     * Speed tests not yet placed in a record; the active, session and inactive writers copy and
     * clear it.
     */
    public List<SpeedRecord> speedTestRecords;
    /**
     * Latest Wi-Fi user rating, used as radioAccess in the session record and consumed by
     * sendDisconnectRecord; cellular ratings are never kept here.
     */
    public ConnectionRating pendingRating;
    /**
     * Wall-clock time cell records were last attached to an inactive record or collected; 0 means
     * never, which makes them due at once in sendInactiveRecord.
     */
    public long lastCellRecordTime;
    /**
     * True while BatteryReceiver last saw a charging or full status; written into heartbeats as
     * powerSource 1, otherwise 0.
     */
    public boolean reconnecting;
    /**
     * Battery percent from the capacity property on SDK 21 and later, otherwise the last level
     * extra seen by BatteryReceiver.
     */
    public int batteryLevel;
    /**
     * Only set on SDK versions below 21, where the heartbeat is a one-shot alarm; null tells
     * handleConnectionStart there is no alarm to cancel.
     */
    public AlarmManager alarmManager;
    public PendingIntent heartbeatIntent;
    
    /**
     * Pairs a user rating with the transport it rates; rating starts at -1, the same value the
     * record code uses for no rating.
     */
    private class ConnectionRating
    {
        public int rating = -1;
        public NetworkTransport transport;
        
        public ConnectionRating(NetworkTransport transport, int rating)
        {
            this.transport = transport;
            this.rating = rating;
        }
    }
    
    /**
     * Creates the record context and its builders, reads the initial connection state and the
     * package's label and version, then starts the event thread as the very last step, so events
     * posted before initialize run while the recorder, device builder and mobile helper are still
     * null.
     */
    public DemeterManager(Context context)
    {
        super("DemeterManager");
        batteryLevel = 0;
        alarmManager = null;
        heartbeatIntent = null;
        // The auth builder is not created here; it first appears in handleConnectionStart or in
        // Wi-Fi event types 30, 40 and 42.
        activeRecords = new RecordContext();
        connectionBuilder = activeRecords.new ActiveState();
        associationBuilder = activeRecords.new AssociationState(); 
        amIOnBuilder = activeRecords.new AmIOnState(); 
        vpnBuilder = new WifiInfo2();
        scanRecords = new ArrayList<ScanRecord>();
        hopOnRecords = new ArrayList<AccessPointRecord>();
        cachedWifiNetworks = new ArrayList<WiFiNetwork>();     
        speedTestRecords = new ArrayList<SpeedRecord>();
        reconnecting = false;
        lastCellRecordTime = 0;
        this.context = context;
                
        // Seeds connectionState from the Wi-Fi state at construction, so a manager created while
        // connected treats the next disconnect as closing an active connection.
        if (WifiUtil.getsInstance(this.context).isConnected())
        {
            connectionState = 2; //"active"
        }
        else
        {
            connectionState = 14; //"inactive"
        }        
        
        packageName = context.getPackageName();
        productName = AppUtils.getProductName(this.context);
        productVersion = AppUtils.getProductVersion(this.context);        
        // The package manager values override the AppUtils ones; if the package is not found the
        // error is logged and the AppUtils values stay.
        PackageManager pm = context.getPackageManager();
        try
        {
            PackageInfo packageinfo = pm.getPackageInfo(packageName, 0);
            productVersion = packageinfo.versionName;
            
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            // A null ApplicationInfo gives the label "unknown".
            productName = (String) (applicationInfo != null ? pm.getApplicationLabel(applicationInfo) : "unknown");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger2.error("DemeterManager", "NameNotFoundException", e.getMessage());
        } 

        // trafficCounter is final and assigned before the thread starts, so no handler ever sees
        // it null.
        trafficCounter = new TrafficCounters(this.context);        
        super.start();
    }

    /**
     * support singleton pattern
     * @param context
     * @return
     */
    public static DemeterManager getInstance(Context context)
    {
        // The context argument matters only on the first call; later calls return the existing
        // manager whatever context they pass.
        if (instance == null)
        {
            instance = new DemeterManager(context);
        }

        return instance;
    }

    // Give the upload task access to the manager's context and uploader
    public static Context getContext(DemeterManager manager)
    {
        return manager.context;
    }

    /**
     * Static accessor paired with getContext for the upload task; returns null until initialize
     * has created the uploader.
     */
    public static DemeterUploader getCounterHolder(DemeterManager manager)
    {
        return manager.counterHolder;
    }

    /**
     * Rebuilds the cached DeviceRecord
     */
	public void updateDeviceRecord()
    {
        // Goes through getDeviceRecord, so it needs the device builder that initialize creates.
        Logger2.info("DemeterManager", new Object[]{"Updating device record"});
        deviceRecord = getDeviceRecord();
    }
	    
	/**
	 * Builds the recorder, uploader and listeners, subscribes to every bus event this class
	 * handles, restores leftover cell usage and starts the five-minute counter and hourly
	 * heartbeat chains. IS_DEMETER_ENABLED is passed only to the recorder.
	 */
	public void initialize(final boolean IS_DEMETER_ENABLED)
	{		
		recordWriter = new DemeterRecorder(IS_DEMETER_ENABLED, context);
        provisionRegistry = new EventBus();        
        counterHolder = new DemeterUploader(context);
        new DemeterPerceptronController(context);
        lastLocation = new Location("");
        new Location("");
        // The device builder must exist before getDeviceRecord below, which builds into it; every
        // later getDeviceRecord call and handleLocaleEvent reuse this same builder.
        deviceBuilder = (DeviceRecord.DeviceRecordBuilder)RecordUtils.createRecord(0);
                
        provisionRegistry.register(new ProvisionListener());
                    
        /*
         * register event listener
         */
        EventCenter bus = EventCenter.getInstance();        
        // Each listener either wraps its bus event in a private Event and posts it to this thread,
        // or updates fields directly under the manager's lock; onEvent only receives the posted
        // kinds.
        bus.subscribe(OMPreferenceProfileChangeEvent.class, new PreferenceProfileListener());
        bus.subscribe(OMConnectionProgressEvent.class, new ConnectionProgressListener());
        bus.subscribe(OMLocaleEvent.class, new LocaleListener());
        bus.subscribe(OMDemeterPerceptronEvent.class, new PerceptronListener());
        bus.subscribe(OMLocationEvent.class, new LocationListener());
        bus.subscribe(OMThemisProbeEvent.class, new ThemisProbeListener());
        bus.subscribe(OMSpeedTestCompleteEvent.class, new SpeedTestListener());
        bus.subscribe(OMActivityUpdateEvent.class, new ActivityUpdateListener());
        bus.subscribe(UserRatingEvent.class, new UserRatingListener());
        bus.subscribe(OMVpnActionEvent.class, new VpnActionListener());
        bus.subscribe(FlightInfoAvailableEvent.class, new FlightInfoListener());
        bus.subscribe(OMHeartBeatRecordEvent.class, new HeartBeatListener());
        
        // Built once here and cached in deviceRecord; provisioning, preference profile and locale
        // events rebuild it later.
        deviceRecord = this.getDeviceRecord();         
        mobileInfo = new MobileRecordHelper(this.context);
		
	    // A cell snapshot left from an earlier run is appended to the stored cell list and then
	    // cleared, so its usage is kept and not counted twice.
	    CellUsageRecord lastCell = RecordUtils.getLastCellRecord(this.context);
	    if (lastCell != null)
	    {
	        RecordUtils.appendCellRecord(this.context, lastCell);
	        RecordUtils.clearLastCellRecord(this.context);
	    }
	    
	    // BATTERY_CHANGED is a sticky broadcast, so registering delivers the current battery
	    // status at once and fills reconnecting and batteryLevel without waiting for a change.
	    IntentFilter batteryFilters = new IntentFilter();
	    batteryFilters.addAction("android.intent.action.ACTION_POWER_CONNECTED");
	    batteryFilters.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
	    batteryFilters.addAction("android.intent.action.BATTERY_CHANGED");
	    this.context.registerReceiver(new BatteryReceiver(), batteryFilters);
	    
        // Starts the five-minute usage counter chain; handleUsageCounterEvent posts the next event
        // each time it runs.
        this.postDelayedEvent(new UsageCounterIncrementEvent(), 300000L);
        scheduleHeartbeat();
	}
	
	/**
	 * Writes one heartbeat record carrying device, location, mobile, battery and charging data
	 * plus the stored cell usage records newer than the watermark kept in preferences.
	 */
	public final void updateCellUsageHeartbeat()
    {
	    if (DeviceInfoUtil.getAndroidSdkVersion() >= 21)
	    {
	        BatteryManager bm = (BatteryManager) this.context.getSystemService(Context.BATTERY_SERVICE);
	        batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
	    }	
	    
	    HeartBeatRecord.HeartBeatRecordBuilder hbBuilder = (HeartBeatRecord.HeartBeatRecordBuilder)RecordUtils.createRecord(37);	    
	    hbBuilder.timestamp = System.currentTimeMillis();
	    hbBuilder.deviceInfo = this.getDeviceRecord();
	    hbBuilder.gpsRecord = this.getLocationRecord();
	    hbBuilder.mobileRecord = mobileInfo.getMobileRecord();
	    hbBuilder.batteryLevel = batteryLevel;
	    hbBuilder.powerSource = reconnecting ? 1 : 0;
	    
        // The watermark is the start time of the last cell record sent in a heartbeat; it is 0 on
        // first use, so every stored record qualifies.
        long usageTimestamp = this.context.getSharedPreferences("demeter_usage_pref", Context.MODE_PRIVATE)
                .getLong("heartbeat_cell_usages_timestamp", 0);
        List<CellUsageRecord> cellRecords = new ArrayList<CellUsageRecord>();
        // Closes the current cell counter into a stored record first, so the heartbeat includes
        // usage up to this moment.
        this.updateCellUsage();
        List<CellUsageRecord> recordList = RecordUtils.getCellRecords(context);
        if (recordList != null && recordList.size() > 0)
        {
            for (CellUsageRecord cellRecord : recordList)
            {
                // Example: a watermark of 1000 with records starting at 900, 1200 and 1500 sends
                // the last two and leaves the watermark at 1500. The stored list is not cleared
                // here, so inactive and session records still carry these records.
                if (cellRecord.getStartTimeStamp() > usageTimestamp)
                {
                    cellRecords.add(cellRecord);
                    // The watermark is written after each accepted record, so it ends at the start
                    // time of the last accepted record in list order.
                    AppHelpers.putLongPreference(this.context.getSharedPreferences("demeter_usage_pref", Context.MODE_PRIVATE),
                            "heartbeat_cell_usages_timestamp", cellRecord.getStartTimeStamp());
                }
            }
        }
        // append cell usage records
        if (cellRecords.size() > 0)
        {
            hbBuilder.cellUsages.addAll(cellRecords);
        }
	    
	    HeartBeatRecord record = new HeartBeatRecord(hbBuilder);
	    // Create Heartbeat record file
	    String recordName = record.toEncoded(TYPE_HEARTBEAT);
        recordWriter.createRecordFile(this.context, TYPE_HEARTBEAT, recordName);
    }
	
    /**
     * On SDK 21 and later schedules job 100 for HeartbeatRecordService to run between 60 and 65
     * minutes from now and keep it across reboots; scheduling an id that is already pending
     * replaces that job, so each call pushes the heartbeat back. Older devices get a one-shot
     * wake-up alarm one hour out. handleConnectionStart cancels the same id 100, so the two must
     * change together.
     */
    public final void scheduleHeartbeat()
    {
        if (DeviceInfoUtil.getAndroidSdkVersion() >= 21)
        {
            ComponentName serviceName = new ComponentName(this.context, HeartbeatRecordService.class);
            
            JobInfo.Builder builder = new JobInfo.Builder(100, serviceName);
            builder.setPersisted(true);
            builder.setMinimumLatency(3600000L);
            builder.setOverrideDeadline(3900000L);
            builder.setRequiresCharging(false);
            
            JobScheduler jobScheduler = (JobScheduler)this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS)
            {
                Logger2.info("DemeterManager", new Object[]{"HeartBeatRecord job scheduled!"});
            }
            else
            {
                Logger2.error("DemeterManager", "Fail to Schedule HeartBeatRecord job!");
            }            
        }
        else
        {
            alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this.context, HeartbeatReceiver.class);
            // Request code 0 and flags 0 give an equal PendingIntent on every call, which is what
            // alarmManager.cancel in handleConnectionStart has to match.
            heartbeatIntent = PendingIntent.getBroadcast(this.context, 0, intent, 0);
            // ELAPSED_REALTIME counts time spent asleep, and the WAKEUP form wakes the device when
            // the hour is up.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3600000L,
                    heartbeatIntent);
            IntentFilter filter = new IntentFilter();
            this.context.registerReceiver(new HeartBeatListener(), filter);
        }
    }

    /**
     * Opens the session record of a connected network and saves it with its session ids
     */
    public final void saveSessionRecord(WiFiNetwork wNetwork, Accumulator accumulator, final String SESSION_ID, final String BASE_SESSION_ID)
    {
        // Replacing sessionBuilder and moving connectionState to 30 marks the session open: from
        // now on the usage counter refreshes the saved record every five minutes, and the next
        // Wi-Fi disconnect takes the session path.
        sessionBuilder = (SessionRecord.SessionRecordBuilder) RecordUtils.createRecord(30);
        // The Wi-Fi counter is read before the traffic record below is built from it.
        trafficCounter.updateWifiTrafficCounter();
        connectionState = 30;
        long connectionEndTime = ReportUtils.getConnectionEndTime(accumulator);
        NetworkRecord networkRecord = RecordContextBuilder.buildNetworkRecord(wNetwork, accumulator);
        // The session starts when the connection finished, as taken from the accumulator; its end
        // time is provisional until the next counter refresh or the disconnect.
        sessionBuilder.startTime = connectionEndTime;
        sessionBuilder.network = networkRecord;
        sessionBuilder.baseStationId = SESSION_ID;
        sessionBuilder.device = deviceRecord;
        sessionBuilder.gps = this.getLocationRecord();
        long currentTimeMillis = System.currentTimeMillis();
        sessionBuilder.endTime = currentTimeMillis;
        // scanRecords is assigned by reference, not copied; in event type 33 createActiveRecord
        // has just cleared it, so the session's scan list starts empty and fills as scans arrive.
        sessionBuilder.scans = scanRecords;
        sessionBuilder.wifiUsage = RecordContextBuilder.buildTrafficRecord(trafficCounter);
        sessionBuilder.endTime = currentTimeMillis;
        SessionRecord sessionRecord = sessionBuilder.build();
        // commit writes synchronously, so the session ids are stored before the record itself is
        // saved; sendSessionRecord reads them back when writing the file.
        SharedPreferences.Editor editor = this.context.getSharedPreferences("demeter_usage_pref", Context.MODE_PRIVATE).edit();
        editor.putString("base_session_Id", BASE_SESSION_ID);
        editor.putString("session_Id", SESSION_ID);
        editor.commit();
        RecordUtils.saveSessionRecord(this.context, sessionRecord);
    }
	
    /**
     * Writes the session record saved in the preferences, if there is one
     */
    public final void sendSessionRecord()
    {
        // Traffic usages
        Record2 record = null;
        // Gathers stored cell usage and VPN records, including the last VPN snapshot, so the
        // recovered session carries what was recorded after it was saved.
        List<CellUsageRecord> cellRecords = collectCellRecords();
        List<VpnRecord> vpnRecords = RecordUtils.getVpnRecords(this.context);
        VpnRecord lastVpn = null;
        String saved = this.context.getSharedPreferences("demeter_usage_pref", Context.MODE_PRIVATE).
        		getString("last_vpn_record", null);
        if (!StringUtils.isNullOrEmpty(saved))
        {
            lastVpn = VpnRecord.fromJson(saved);
        }
        // The VPN snapshot is appended to the stored list, or becomes a one-element list when
        // nothing is stored.
        if (vpnRecords != null)
        {
            if (lastVpn != null)
            {
                vpnRecords.add(lastVpn);
            }
        }
        else if(lastVpn != null)
        {
            vpnRecords = new ArrayList<VpnRecord>();
            vpnRecords.add(lastVpn);
        }
        String savedSession = this.context.getSharedPreferences("demeter_usage_pref", Context.MODE_PRIVATE)
        		.getString("session_record", null);
        // A missing or empty saved session leaves record null, so nothing is written or cleared; a
        // parse failure is logged with the same result and the saved data stays in place.
        if (!StringUtils.isNullOrEmpty(savedSession))
        {
            try 
            {
                record = SessionRecord.fromJson(new JSONObject(savedSession), cellRecords, vpnRecords);
            } 
            catch (Exception e) 
            {
                RecordUtils.logError("OM.DemeterPrefs", e.getMessage());
            }
        }

        String sessionId = this.context.getSharedPreferences("demeter_usage_pref", Context.MODE_PRIVATE)
        		.getString("session_Id", null);
        String baseId = this.context.getSharedPreferences("demeter_usage_pref", Context.MODE_PRIVATE)
        		.getString("base_session_Id", null);
        // Only when a record was rebuilt are the stored VPN data, the saved session and its ids
        // cleared, before the file is written under the ids read above; stored cell records are
        // left for the next inactive or session record.
        if (record != null)
        {
            RecordUtils.clearLastVpnRecord(context);
            RecordUtils.clearVpnRecords(context);
            RecordUtils.clearSessionRecord(context);
            RecordUtils.clearSessionIds(context);
            String recordName = record.toEncoded(TYPE_SESSION);
			recordWriter.createRecordFile(this.context, TYPE_SESSION, recordName
					, sessionId, baseId);
		}
		
	}
	
	/**
	 * Closes the VPN connection held in vpnBuilder, if it has a host or a name, by stamping its
	 * end time, appending it to the stored list and starting a fresh builder. With neither field
	 * set nothing happens, so a second call right after a flush does nothing.
	 */
	public final void flushVpnRecords()
	{	    
        if (!StringUtils.isNullOrEmpty(vpnBuilder.host) 
                    || !StringUtils.isNullOrEmpty(vpnBuilder.vpnName))
        {
            // The in-progress snapshot is dropped because the finished record that replaces it
            // goes into the stored list.
            RecordUtils.clearLastVpnRecord(context);
            vpnBuilder.endTime = System.currentTimeMillis();
            VpnRecord lastRecord = RecordContextBuilder.buildConnectionRecord(vpnBuilder);

            Context con = context;
            List<VpnRecord> vpnList = RecordUtils.getVpnRecords(con);
            if (vpnList == null)
            {
                vpnList = new ArrayList<VpnRecord>();
            }
            vpnList.add(lastRecord);

            // The whole list is serialized again and overwrites "vpn_records", so after this call
            // that key holds one JSON array of every pending VPN record.
            JSONArray jsonArray = new JSONArray();
            for (VpnRecord rec : vpnList)
            {
                jsonArray.put(rec.getJSONObject());
            }
            SharedPreferences.Editor editor = con.getSharedPreferences(
            		"demeter_usage_pref", Context.MODE_PRIVATE).edit();
            editor.putString("vpn_records", jsonArray.toString());
            editor.commit();

            vpnBuilder = new WifiInfo2();
        }
	}

    /**
     * @return A DeviceRecord with the appropriate information.
     */
    public DeviceRecord getDeviceRecord()
    {
        // Until the app's activated state leaves 0, the record carries the fixed id below instead
        // of the secured device id.
        int  applicationActivatedState = ApplicationPrefs.getInstance(this.context).activatedState;
        Logger2.info("DemeterManager", new Object[]{"applicationState = ", applicationActivatedState});
    
        String deviceId = "123456789";        
        if (applicationActivatedState != 0)
        {
            deviceId = DeviceInfoUtil.getSecuredDeviceId(this.context);
        }

        final String locale = Locale.getDefault().toString();
        final String osVersion = DeviceInfoUtil.getAndroidRelease();        
        Config config = Config.getInstance(context);
        final String prfId = config.getProfileID();
        final String prfVer = config.getProfileVersion();
        // A profile version "3" becomes "V3" and "12" becomes "V12"; a null or empty version
        // becomes "V0".
        final String profileV = (!StringUtils.isNullOrEmpty(prfVer))?
        		String.format("V%1s",prfVer) 
                : "V0";
            
        TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);

        DeviceInfo dInfo = new DeviceInfo();
        // Both operator fields stay "-1" when there is no telephony service.
        String netOpName = "-1";
        String simOpName = "-1";
        if (telephonyManager != null)
        {
            netOpName = telephonyManager.getNetworkOperatorName();
            simOpName = telephonyManager.getSimOperator();
        }
        dInfo.networkOperator = netOpName;
        dInfo.simOperator = simOpName;
        //add location, battery opt flag
        
        PermissionManager lsManager = PermissionManager.getInstance(this.context); 
        // The permission and battery-optimization flags are 1 or 0 on API 23 and later and -1
        // below it, where these APIs do not exist.
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (lsManager.hasLocationPermission())
            {
                dInfo.locationPermission = 1;
            }
            else
            {
                dInfo.locationPermission = 0;
            }
        }
        else
        {
            dInfo.locationPermission = -1;
        }
        
        if (Build.VERSION.SDK_INT >= 23)
        {
            PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(this.packageName))
            {
                dInfo.batteryOptimization = 1; 
            }
            else
            {
                dInfo.batteryOptimization = 0; 
            }
        }
        else
        {
            dInfo.batteryOptimization = -1;  
        }

        dInfo.deviceId = deviceId;
        dInfo.productName = productName;
        dInfo.productVersion = productVersion;
        dInfo.locale = locale;
        dInfo.osVersion = osVersion;
        dInfo.profileId = prfId;
        dInfo.profileVersion = profileV;
        dInfo.manufacturer = Build.MANUFACTURER;
        dInfo.model = Build.MODEL;
        dInfo.sdkVersion = "1.12.1.813";
        dInfo.packageName = packageName;

        DsPreferences dsPref = DsPreferences.getInstance(this.context);
        // The UUID is only set when one is stored and non-empty; otherwise the field keeps its
        // default.
        String id = dsPref.preferences.getString("ixvirio_uuid", "");
        if (!StringUtils.isNullOrEmpty(id))
        {
            dInfo.deviceUuid = id;
        }

        // A failing profile manager is logged and the preference profile fields stay unset; the
        // record is still built and returned.
        try
        {
            ISMCPreferenceProfileManager pManager = SolleVel.getSMCPreferenceProfileManager();
            if (pManager != null)
            {
                ISMCPreferenceProfile pProfile = pManager.getActive();
                if (pProfile != null)
                {
                    dInfo.preferenceProfileId = pProfile.getID();
                    dInfo.preferenceProfileVersion = pProfile.getVersion();
                    dInfo.preferenceProfileName = pProfile.getName();
                    dInfo.preferenceProfileMode = ((PreferenceProfile) pProfile).preferenceTypeName;
                }
            }
        }
        catch (SMCException ex)
        {
            Logger2.error("DemeterManager", "SMCException:", ex.getMessage());
        }

        // Builds into the shared device builder created in initialize.
        return RecordContextBuilder.buildDeviceRecord(this.deviceBuilder, dInfo);        
    }

    /**
     * Broadcasts a forced location request; the answer arrives later through LocationListener, so
     * a record built right after this call still uses the previous fix.
     */
    public final void requestLocation()
    {
        OMLocationRequestEvent event = new OMLocationRequestEvent(0, 0, true);
        event.forceRequest = true;
        EventCenter.getInstance().broadcast(event);
    }

    /**
     * Starts the upload thread when the last upload is more than an hour old
     */
    public final void uploadRecords()
    {
        boolean shouldUpload;
        // Activated state 2 uploads on every call; any other state waits until more than an hour
        // has passed since "last_demeter_upload", so an upload 30 minutes ago skips this one, and
        // a missing value (0) lets it run.
        if (ApplicationPrefs.getInstance(this.context).activatedState != 2)
        {
            long lastUpload = ApplicationPrefs.getInstance(this.context).preferences.getLong("last_demeter_upload", 0L);
            shouldUpload = System.currentTimeMillis() - lastUpload > 3600000L;
        }
        else
        {
            shouldUpload = true;
        }
        if (shouldUpload)
        {
            // Only one upload thread runs at a time; a call while it is still alive does nothing.
            if (uploadThread == null || !uploadThread.isAlive())
            {
                uploadThread = new NamedThread(new LastUploadUpdater(this), "OM.demeter.uploadThread");
                uploadThread.start();
                Logger2.info("DemeterManager", new Object[]{"uploadRecords"});
            }
        }
    }

    /**
     * Handle received event by dispatching it to the matching handler.
     */
    @Override
    public void onEvent(Event appEvent)
    {
        if (appEvent != null)
        {
            // Any exception from a handler is logged with its stack trace and swallowed, so one
            // failing event does not stop the thread from handling later ones.
            try
            {
                Logger2.verbose("DemeterManager", "onEvent:", appEvent.getName());
                if (appEvent instanceof ConnectionEvent)
                {
                    this.handleConnectionEvent((ConnectionEvent) appEvent);
                }
                else if (appEvent instanceof LocaleEvent)
                {
                    this.handleLocaleEvent((LocaleEvent) appEvent);
                }
                else if (appEvent instanceof ProvisionEvent)
                {
                    this.handleProvisionEvent((ProvisionEvent) appEvent);
                }
                else if (appEvent instanceof SpeedTestEvent)
                {
                    this.handleSpeedTestEvent((SpeedTestEvent) appEvent);
                }
                else if (appEvent instanceof UsageCounterIncrementEvent)
                {
                    this.handleUsageCounterEvent((UsageCounterIncrementEvent) appEvent);
                }
                else if (appEvent instanceof VpnActionEvent)
                {
                    this.handleVpnEvent((VpnActionEvent) appEvent);
                }
                else if (appEvent instanceof DemeterPerceptronEvent)
                {
                    this.handlePerceptronEvent((DemeterPerceptronEvent) appEvent);
                }
                else if (appEvent instanceof HeartBeatRecordEvent)
                {
                    // A heartbeat event writes its record and then reschedules, which keeps the
                    // hourly chain going.
                    Logger2.info("DemeterManager", new Object[]{"onHeartBeatRecordEvent.."});
                    updateCellUsageHeartbeat();
                    scheduleHeartbeat();
                }
                else if (appEvent instanceof FlightInfoEvent)
                {
                    this.handleFlightInfo((FlightInfoEvent) appEvent);
                }
            }
            catch (Exception e)
            {
                Logger2.error("DemeterManager", "Exception:", e.getMessage());    
                Logger2.error("DemeterManager", Logger2.getStackTraceString(e));            
            }
        }
    }
	
    /**
     * Assembles the active record for the current connection from the builders, pending scans and
     * speed tests and the location, writes it under the given session ids and empties both lists.
     * Cached networks are flushed first so the latest scan is included.
     */
    public final void createActiveRecord(Accumulator accumulator, final String SESSION_ID, final String BASE_SESSION_ID,
            WiFiNetwork wNetwork)
	{
		String recordName;
		Logger2.verbose("DemeterManager", "createActiveRecord");
		flushScanRecord();
		connectionBuilder.baseSessionId = BASE_SESSION_ID;
		connectionBuilder.networkType = this.getNetworkType(wNetwork);
		connectionBuilder.frequency = wNetwork.frequency;
		activeRecords.activeStartRecord = RecordContextBuilder.buildActiveStartRecord(connectionBuilder);
		// Copies are taken because the shared lists are cleared at the end of this method.
		activeRecords.scanRecords = new ArrayList<ScanRecord>(scanRecords);
		activeRecords.speedRecords = new ArrayList<SpeedRecord>(speedTestRecords);
		activeRecords.locationRecord = this.getLocationRecord();
		activeRecords.endTime = ReportUtils.getConnectionEndTime(accumulator);
		// Association or address-failure handling normally sets the network record; it is built
		// here only when none was set.
		if (activeRecords.networkRecord == null)
		{
		    activeRecords.networkRecord = RecordContextBuilder.buildNetworkRecord(wNetwork, accumulator);
		}
		
		// A null record writes no file, but the lists are still cleared below.
		Record2 rec = RecordContextBuilder.buildActiveRecord(activeRecords);
		if (rec != null)
		{
		    recordName = rec.toEncoded(STATE_ACTIVE);			
	        recordWriter.createRecordFile(this.context, STATE_ACTIVE, recordName, SESSION_ID, BASE_SESSION_ID);
		}
		
		scanRecords.clear();
		speedTestRecords.clear();
	}

    /**
     * Returns null before the first location event. Age is in nanoseconds: a fix taken at elapsed
     * time 5,000,000,000 ns read at 8,000,000,000 ns gives 3,000,000,000. Each call also copies
     * the coordinates into lastLocation.
     */
    public final GeoRecord getLocationRecord()
    {
        if (locationInfo == null)
        {
            return null;
        }
        synchronized (this)
        {
            GeoRecord.GeoRecordBuilder geoBuilder = (GeoRecord.GeoRecordBuilder) RecordUtils.createRecord(1);
            geoBuilder.timestamp = System.currentTimeMillis();
            geoBuilder.addLatitude(locationInfo.latitude);
            geoBuilder.addLongitude(locationInfo.longitude);
            geoBuilder.provider = locationInfo.source;
            geoBuilder.accuracy = locationInfo.accuracy;
            long age = geoBuilder.age = SystemClock.elapsedRealtimeNanos() - locationInfo.elapsedRealtimeNanos;
            geoBuilder.altitude = locationInfo.altitude;
            geoBuilder.bearing = locationInfo.bearing;
            geoBuilder.speed = locationInfo.speed;
            Logger2.info("DemeterManager",
                    new Object[]{"Location:", "Age=", Long.valueOf(age), ", Altitude=", Double.valueOf(locationInfo.altitude),
                    ", Bearing=", Float.valueOf(locationInfo.bearing), ", Speed=", Float.valueOf(locationInfo.speed)});
            double latitude = locationInfo.latitude;
            double longitude = locationInfo.longitude;
            lastLocation.setLatitude(latitude);
            lastLocation.setLongitude(longitude);
            return new GeoRecord(geoBuilder);
        }
    }
	
    /**
     * get network type
     * @param wNetwork
     * @return
     */
    public final int getNetworkType(WiFiNetwork wNetwork)
    {
        // Themis-defined networks are checked first: DNS or REST probes give 0, CACHE gives 1, any
        // other probe -1; a directory network that is not Themis-defined gives 2, and anything
        // else -1.
        int netType;
        if (wNetwork.isThemisDefinedNetwork())
        {
        	if (wNetwork.themisInfo == ThemisApResponse.ProbeType.DNS || wNetwork
        			.themisInfo == ThemisApResponse.ProbeType.REST)
        	{
        		netType = 0;				
			}
        	else if (wNetwork
        			.themisInfo == ThemisApResponse.ProbeType.CACHE)
        	{
				netType = 1;
			}
        	else
        	{
        		netType = -1;
        	}
		}
        else if (wNetwork.isDirectoryNetwork())
        {
            netType = 2;
        }
        else
        {
            netType = -1;
        }
        return netType;
    }

    /**
     * create hopon access point records
     * retrieves points from WiFiNetwork and add these points
     * to list
     */
    public final void addHopOnAccessPoints(WiFiNetwork wNetwork)
    {
        // Appends one record per hop-on access point of the network to hopOnRecords; an empty
        // hop-on list adds nothing.
        AccessPointRecord.AccessPointRecordBuilder apr;
        for (WiFiNetwork.AccessPoint ap : wNetwork.getHopOnAccessPointList())
        {
            apr = new AccessPointRecord.AccessPointRecordBuilder();
            apr.ssid = wNetwork.ssid;
            apr.bssid = ap.bssid;
            // The signal strength is stored as text in the fingerprint field, e.g. -67 becomes
            // "-67.0".
            apr.fingerprintCode = Double.toString(ap.signalStrength);
            hopOnRecords.add(new AccessPointRecord(apr));
        }
    }
	
	/**
	 * Create record for inactive state from the collected scans, speed tests,
	 * cell usages and vpn records.
	 * @param SESSION_ID
	 * @param BASE_SESSION_ID
	 * @param IS_BACKGROUND
	 */
	public final void sendInactiveRecord(final String SESSION_ID, final String BASE_SESSION_ID, final boolean IS_BACKGROUND)
	{
	    // Nothing is written unless scans are pending, or this is a background call and stored
	    // cell records exist; pending speed tests alone never produce a record.
	    List<CellUsageRecord> cellRecords = RecordUtils.getCellRecords(context);
	    if (!scanRecords.isEmpty() || (IS_BACKGROUND && cellRecords != null && cellRecords.size() > 0))
	    {
	        InActiveRecord.InActiveRecordBuilder inaBuilder = (InActiveRecord.InActiveRecordBuilder)RecordUtils.createRecord(14);
	        inaBuilder.scanRecords = new ArrayList<ScanRecord>(scanRecords);
	        // A cellular rating saved by UserRatingListener is used once and then cleared; -1
	        // means none was saved.
	        int latestRating = this.context.getSharedPreferences("demeter_usage_pref", Context.MODE_PRIVATE)
	                .getInt("inactive_cellular_rating", -1);
	        if (latestRating != -1)
	        {
	            inaBuilder.radioAccess = latestRating;
	            RecordUtils.clearInactiveCellularRating(this.context);
	        }
	        inaBuilder.deviceInfo = deviceRecord;
            // combine speed test records 
            List<SpeedRecord> records = speedTestRecords;
            List<SpeedRecord> largeRecords = new ArrayList<SpeedRecord>();
            if (records != null && records.size() > 0)
            {
                largeRecords = new ArrayList<SpeedRecord>(records);
            }
            // Speed tests persisted while disconnected are merged with the in-memory ones, and the
            // key is removed only after its records were added; unparsable JSON is logged and the
            // stored value stays.
            String saved = this.context.getSharedPreferences("demeter_usage_pref", Context.MODE_PRIVATE)
            		.getString("inactive_speed_record", "[]");
            List<SpeedRecord> saveRecords = null;
            try
            {
                saveRecords = SpeedRecord.fromJson(new JSONArray(saved));
            }
            catch (JSONException e)
            {
                RecordUtils.logError("OM.DemeterPrefs", e.getMessage());
            }
            if (saveRecords != null && saveRecords.size() > 0)
            {
                largeRecords.addAll(saveRecords);
                this.context.getSharedPreferences("demeter_usage_pref", Context.MODE_PRIVATE)
                		.edit().remove("inactive_speed_record").commit();
            }
            if (largeRecords.size() > 0)
            {
                inaBuilder.speedRecords = largeRecords;
            }
	        if (scanRecords != null && scanRecords.size() > 0)
	        {
	            scanRecords.clear();
	        }   
	        speedTestRecords.clear();
	        // cell usages go out in the background or at most every four hours
	        boolean cellUsageDue = IS_BACKGROUND || lastCellRecordTime == 0
	                || System.currentTimeMillis() - lastCellRecordTime > 14400000L;
	        // Example: cell usage last sent 3 hours ago in a foreground call is not due; sent 5
	        // hours ago, never sent (0), or any background call is due. When due, the last
	        // snapshot joins the list, the stored list is removed and the counter is reset.
	        if (cellUsageDue && cellRecords != null)
	        {
	            CellUsageRecord lastUsage = RecordUtils.getLastCellRecord(this.context);
	            if (lastUsage != null)
	            {
	                cellRecords.add(lastUsage);
	                RecordUtils.clearLastCellRecord(this.context);
	                trafficCounter.resetCellCounter();
	            }
	            inaBuilder.cellUsages = cellRecords;
	            this.context.getSharedPreferences("demeter_usage_pref", Context.MODE_PRIVATE)
	            		.edit().remove("cell_records").commit();
	            lastCellRecordTime = System.currentTimeMillis();
	        }
	        
	        // Stored VPN records go with the inactive record when present and are then cleared.
	        List<VpnRecord> vpnRecords = RecordUtils.getVpnRecords(this.context);
	        if (vpnRecords != null && vpnRecords.size() > 0)
	        {
	            inaBuilder.vpnRecords = vpnRecords;               
                RecordUtils.clearVpnRecords(this.context);
	        }
	        
            String recordName = new InActiveRecord(inaBuilder, null).toEncoded(STATE_INACTIVE);   
            recordWriter.createRecordFile(this.context, STATE_INACTIVE, recordName, 
            		SESSION_ID, BASE_SESSION_ID);
	    }
	}

    /**
     * create session record after disconnect event 
     */
    public final void sendDisconnectRecord(Accumulator accumulator, final String SESSION_ID, final String BASE_SESSION_ID)
    {
    	// The accumulator's disconnect time is used when present; otherwise the session ends now.
    	long endTime = System.currentTimeMillis();
    	if (accumulator != null)
    	{
    		String time = accumulator.getValue("DisconnectEndTimeMillis");
            if (!StringUtils.isNullOrEmpty(time))
            {
                endTime = NumberParser.getLong(time);
            }
    	}

        // A pending Wi-Fi rating is consumed here, so it applies to this session only; the score
        // stays -1 when there is none.
        int ratingScore = -1;
        if (pendingRating != null)
        {
            ratingScore = pendingRating.rating;
        }
        pendingRating = null; // clean up
        // Flushing first folds the last cached networks into the scans copied below.
        flushScanRecord();
        // sessionBuilder must be non-null here; both callers test it before calling.
        sessionBuilder.radioAccess = ratingScore;
        sessionBuilder.scans = new ArrayList<ScanRecord>(scanRecords);
        sessionBuilder.wifiUsage = RecordContextBuilder.buildTrafficRecord(trafficCounter);
        sessionBuilder.speedTests = new ArrayList<SpeedRecord>(speedTestRecords);
        sessionBuilder.accessPoints = new ArrayList<AccessPointRecord>(hopOnRecords);

        sessionBuilder.endTime = endTime;
        
        // The lists are cleared only after copying, so the next connection starts with nothing
        // pending.
        speedTestRecords.clear();
        scanRecords.clear();
        hopOnRecords.clear();

        // collectCellRecords includes the last snapshot, so once the stored list and snapshot are
        // removed the cell counter is reset to keep that usage from being counted again.
        List<CellUsageRecord> cellRecords = collectCellRecords();
        if (cellRecords != null && cellRecords.size() > 0)
        {
            sessionBuilder.cellUsage = cellRecords;
            this.context.getSharedPreferences("demeter_usage_pref", Context.MODE_PRIVATE)
                    .edit().remove("cell_records").commit();
            if (RecordUtils.getLastCellRecord(this.context) != null)
            {
                RecordUtils.clearLastCellRecord(this.context);
                trafficCounter.resetCellCounter();
            }
        }
        
        List<VpnRecord> vpnRecords = RecordUtils.getVpnRecords(this.context);
        if (vpnRecords != null && vpnRecords.size() > 0)
        {
            sessionBuilder.vpns = vpnRecords;
            RecordUtils.clearVpnRecords(this.context);
        }

        sessionBuilder.device = deviceRecord;
        sessionBuilder.gps = this.getLocationRecord();

        // Clearing the saved session and its ids keeps sendSessionRecord from writing this session
        // a second time.
        RecordUtils.clearSessionRecord(this.context);
        RecordUtils.clearSessionIds(this.context);
        String recordName = sessionBuilder.build().toEncoded(TYPE_SESSION);

        recordWriter.createRecordFile(this.context, TYPE_SESSION, recordName, SESSION_ID, BASE_SESSION_ID);
        
    }

    /**
     * Records a successful address assignment: the association record is attached to the auth
     * builder, the network record is fixed for the active record, and the Wi-Fi counter restarts
     * so session usage counts from here. It needs the auth builder created by
     * handleConnectionStart.
     */
    public final void updateWifiAssociation(Accumulator accumulator, WiFiNetwork wNetwork)
    {
    	pendingMdsEvent = false;
        associationBuilder.status = "ValidIP";
        boolean saveIP = ApplicationPrefs.getInstance(context).reportWiFiIP();
        associationBuilder.frequency = wNetwork.frequency;
        associationBuilder.dhcpRecord = RecordContextBuilder.buildDhcpRecord(accumulator, saveIP);
        // A null accumulator gives an acquired time of 0.
        associationBuilder.dhcpAcquiredTime = (accumulator != null ? NumberParser.getLong(accumulator.getValue("dhcpAcquiredMillis")) : 0);
        authRecordBuilder.associationRecord = RecordContextBuilder.buildAssociationRecord(associationBuilder);
        
        Logger2.info("DemeterManager", new Object[]{wNetwork.toString()});
        activeRecords.networkRecord = RecordContextBuilder.buildNetworkRecord(wNetwork, accumulator);
        trafficCounter.resetWiFiCounter();
    }
    
    /**
     * Starts new active record builders for a wifi connection
     * @param event
     * @param wNetwork
     * @param reset
     */
    public final void handleConnectionStart(ConnectionEvent event, WiFiNetwork wNetwork, boolean reset)
    {
    	// Only a fresh start (reset true) from the disconnected state 14 does the hand-over:
    	// pending cellular usage is closed, the scheduled heartbeat is cancelled and written at
    	// once, and a background inactive record sends what was collected while disconnected.
    	// Event type 45 passes reset false and skips all of this.
    	if (reset && connectionState == 14)
    	{
    	    if(pendingMdsEvent)
            {
    	        updateCellUsage(); 
    	        pendingMdsEvent = false;
            }

            // Cancel scheduled heartbeat
    	    if (DeviceInfoUtil.getAndroidSdkVersion() >= 21)
    	    {
    	        JobScheduler jobScheduler = (JobScheduler)this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    	        // Id 100 is the job that scheduleHeartbeat uses.
    	        jobScheduler.cancel(100);
    	    }
    	    else
    	    {
    	        if (alarmManager != null)
    	        {
    	            alarmManager.cancel(heartbeatIntent);
    	        }
    	    }
    	    
    	    updateCellUsageHeartbeat();
    	    
            this.sendInactiveRecord(event.sessionId, event.baseSessionId, true);
    	}
    		
    	ConnectionTrigger trigger = event.trigger;
    	Accumulator accumulator = event.accumulator;
    	connectionState = 2;
    	
        String mode = ReportUtils.getSessionMode(trigger, wNetwork);
        long startMillis = 0;
        if (accumulator != null)
        {
            startMillis = NumberParser.getLong(accumulator.getValue("ConnectionStartMillis"));
        }
        
        String authMethod = "";
        app.config.NetworkRecord temp = wNetwork.getBestNwRecord();
        if (temp != null)
        {
            authMethod = RecordContextBuilder.getAuthMethodFromNwRecord(temp);
        }

        // A fresh context drops everything from the previous connection, including a network
        // record set during its association.
        activeRecords = new RecordContext();
		connectionBuilder = activeRecords.new ActiveState();
		authRecordBuilder = activeRecords.new AuthState();
        // -1 marks the auth outcome undecided; the disconnect and connected handlers settle it
        // only while it is still -1.
        authRecordBuilder.result = -1;        
        connectionBuilder.startTime = startMillis;
		connectionBuilder.sessionMode = mode;
		connectionBuilder.networkRecord = RecordContextBuilder.buildNetworkRecord(wNetwork, accumulator);
        List<NetworkRecord> networkRecordList = RecordContextBuilder.getNetworkRecordList(this.context);
        // With no stored network list, the scan holds just the current network.
        if ((networkRecordList == null) || (networkRecordList.size() == 0))
        {
            networkRecordList = new ArrayList<NetworkRecord>();
            networkRecordList.add(connectionBuilder.networkRecord);
        }
        NetworkRecordList scanRecord = RecordContextBuilder.buildScanListRecord(networkRecordList);
        connectionBuilder.scanRecord = RecordContextBuilder.buildScanRecord(scanRecord, this.getLocationRecord(), mobileInfo.getMobileRecord(), 
                scanInfo);
        connectionBuilder.deviceRecord = deviceRecord;
        connectionBuilder.authMethod = authMethod;
		connectionBuilder.networkType = this.getNetworkType(wNetwork);
		// The AmIOn builder is not replaced here; Wi-Fi event type 17 creates it.
		associationBuilder = activeRecords.new AssociationState();
		associationBuilder.startTime = startMillis;
    }

    /**
     * Runs under the manager's lock and handles Wi-Fi and cellular (MDS) connection events by
     * event type ordinal. Type 1 starts the builders for triggers other than OS_CONN and
     * UNINITIALIZED and type 11 for those two, so each connection starts once; 11 and 45 record
     * the association, 3 and 13 a failed address, 30 and 33 the auth result, 17, 18, 22 and 34 the
     * AmIOn check, and 0 and 45 close the connection.
     */
    public final void handleConnectionEvent(ConnectionEvent event)
    {
        synchronized(this)
        {        
            final ConnectionEventType CONN_EVENT_TYPE = event.eventType;
            final ConnectionTrigger CONN_TRIGGER = event.trigger;
            final NetworkTransport network = event.transport;
            final Accumulator ACCUMULATOR = event.accumulator;
            if (network == NetworkTransport.WIFI)
            {
                final WiFiNetwork WIFI_NETWORK = (WiFiNetwork) event.network;            
                // event types are told apart by their position in ConnectionEventType
                switch (CONN_EVENT_TYPE.ordinal())
                {
                    // Disconnect: stop the uploader, close the Wi-Fi and cell counters and any VPN
                    // record, then either close the open session or, when only connected (state
                    // 2), write the active record, setting auth result 0 if still undecided.
                    case 0:
                        if (counterHolder != null)
                        {
                            counterHolder.active = false;
                        }
                        trafficCounter.updateWifiTrafficCounter();
                        this.updateCellUsage();
                        this.flushVpnRecords();
                        
                        if (sessionBuilder != null)
                        {
                            Logger2.info("DemeterManager", new Object[]{"HopOn Bssid size ",
                                    Integer.valueOf(WIFI_NETWORK.getHopOnAccessPointList().size())});
                            // Hop-on access points are added before the disconnect record copies
                            // them and cleared from the network afterwards.
                            addHopOnAccessPoints(WIFI_NETWORK);
                            this.sendDisconnectRecord(ACCUMULATOR, event.sessionId, event.baseSessionId);
                            WIFI_NETWORK.clearHopOnAccessPoints();
                            sessionBuilder = null;
                        }
                        else if (connectionState == 2)
                        {
                            if (authRecordBuilder.result == -1)
                            {
                                authRecordBuilder.result = 0;
                                activeRecords.authRecord = RecordContextBuilder.buildAuthRecord(authRecordBuilder, ACCUMULATOR);
                            }
                            //if session record is not generated, generate an active one
                            this.createActiveRecord(ACCUMULATOR, event.sessionId, event.baseSessionId, WIFI_NETWORK);
                            authRecordBuilder = null;
                            this.scheduleHeartbeat();
                        }
                        // Whichever path ran, the manager is in the disconnected state afterwards.
                        connectionState = 14;
                        break;

                    case 1:
                        // A session still saved from before is written out before the new
                        // connection begins.
                        this.sendSessionRecord();
                        if (CONN_TRIGGER != ConnectionTrigger.OS_CONN && CONN_TRIGGER != ConnectionTrigger.UNINITIALIZED)
                        {
                            this.handleConnectionStart(event, WIFI_NETWORK, true);
                        }
                        break;

                    case 3:
                    case 13:
                    {
                        // Failed address: the association is recorded as FailedIP, with the
                        // connection end time standing as its acquired time.
                        associationBuilder.status = "FailedIP";
                        associationBuilder.dhcpAcquiredTime = ReportUtils.getConnectionEndTime(ACCUMULATOR);
                        boolean saveIP = ApplicationPrefs.getInstance(context).reportWiFiIP();
                        associationBuilder.frequency = WIFI_NETWORK.frequency;
                        associationBuilder.dhcpRecord = RecordContextBuilder.buildDhcpRecord(ACCUMULATOR, saveIP);
                        authRecordBuilder.associationRecord = RecordContextBuilder.buildAssociationRecord(associationBuilder);
                        Logger2.info("DemeterManager", new Object[]{WIFI_NETWORK.toString()});
                        activeRecords.networkRecord = RecordContextBuilder.buildNetworkRecord(WIFI_NETWORK, ACCUMULATOR);
                        break;
                    }

                    case 11:
                        if (CONN_TRIGGER == ConnectionTrigger.OS_CONN 
                                || CONN_TRIGGER == ConnectionTrigger.UNINITIALIZED)
                        {
                            this.handleConnectionStart(event, WIFI_NETWORK, true);
                        }
                        requestLocation();
                        updateWifiAssociation(ACCUMULATOR, WIFI_NETWORK);
                        break;

                    // The AmIOn check starts here with a fresh builder; types 18, 22, 33 and 34
                    // fill it in later.
                    case 17:
                        amIOnBuilder = activeRecords.new AmIOnState();
                        amIOnBuilder.startTime = ReportUtils.getAmIOnTime(ACCUMULATOR, true);
                        break;

                    case 18:
                        // Result 0, built as a non-portal check; type 22 builds it as a captive
                        // portal with result 1.
                        amIOnBuilder.result = 0;
                        amIOnBuilder.endTime = ReportUtils.getAmIOnTime(ACCUMULATOR, false);
                        authRecordBuilder.amIOnRecord = RecordContextBuilder.buildAmIOnRecord(amIOnBuilder, false, ACCUMULATOR);
                        break;

                    case 22:
                        amIOnBuilder.method = "captiveportal";
                        amIOnBuilder.result = 1;
                        amIOnBuilder.endTime = ReportUtils.getAmIOnTime(ACCUMULATOR, false);
                        authRecordBuilder.amIOnRecord = RecordContextBuilder.buildAmIOnRecord(amIOnBuilder, true, ACCUMULATOR);
                        break;                        

                    // Both types put the auth result back to undecided.
                    case 29:
                    case 47:
                        authRecordBuilder.result = -1;
                        break;

                    case 30:
                        // The auth builder can be null after an active record was written, so a
                        // fresh one is created before marking result 0.
                        if (authRecordBuilder == null)
                        {
                            authRecordBuilder = activeRecords.new AuthState();
                        }
                        authRecordBuilder.result = 0;
                        activeRecords.authRecord = RecordContextBuilder.buildAuthRecord(authRecordBuilder, ACCUMULATOR);
                        break;

                    // Connected: record the QoE action and inherit source when provided, map the
                    // status code to an AmIOn method, settle auth result 1 if undecided, write the
                    // active record and then open the session record. Because createActiveRecord
                    // runs first and clears the scan list, the session, which holds that list by
                    // reference, does not repeat scans already sent in the active record.
                    case 33:
                    {
                        connectionBuilder.sessionMode = ReportUtils.getSessionMode(CONN_TRIGGER, WIFI_NETWORK);
                        Object extraInfo = event.extraInfo;
                        if (extraInfo != null && extraInfo instanceof QoeState)
                        {
                            connectionBuilder.qoeActionCode = ((QoeState) extraInfo).getQoeActionCode();
                            authRecordBuilder.inheritSource = ((QoeState) event.extraInfo).getInheritSource();
                        }
                        String status = RecordContextBuilder.getConnStatusCode(ACCUMULATOR);
                        if (status != null)
                        {
                            boolean isinternetAvailable = false;
                            if (status.equals(CODE_INHERITED) || status.equals(CODE_PERSONAL)
                                    || status.equals(CODE_8021X) || status.equals(CODE_PORTAL_A))
                            {
                                isinternetAvailable = true;
                                amIOnBuilder.method = "inherited";
                            }
                            else if (status.equals(CODE_PORTAL_B))
                            {
                                isinternetAvailable = true;
                                amIOnBuilder.method = "personal";
                            }
                            else if (status.equals(CODE_PORTAL_C))
                            {
                                isinternetAvailable = true;
                                amIOnBuilder.method = "8021x";
                            }
                            // Any non-null status code sets result 1 and the end time, but only
                            // the six listed codes build an AmIOn record.
                            amIOnBuilder.result = 1;
                            amIOnBuilder.endTime = ReportUtils.getAmIOnTime(ACCUMULATOR,false);
                            if (isinternetAvailable)
                            {
                                authRecordBuilder.amIOnRecord = RecordContextBuilder.buildAmIOnRecord(amIOnBuilder, false, ACCUMULATOR);
                            }
                        }
                        if (authRecordBuilder.result == -1)
                        {
                            authRecordBuilder.result = 1;
                            activeRecords.authRecord = RecordContextBuilder.buildAuthRecord(authRecordBuilder, ACCUMULATOR);
                        }
                        this.createActiveRecord(ACCUMULATOR, event.sessionId, event.baseSessionId, WIFI_NETWORK);
                        authRecordBuilder = null;
                        scheduleHeartbeat();
                        // uploadRecords only starts a thread if its hourly gate allows it.
                        this.uploadRecords();
                        this.saveSessionRecord(WIFI_NETWORK, ACCUMULATOR, event.sessionId, event.baseSessionId);
                        break;
                    }

                    case 34:
                    {
                        Logger2.info("DemeterManager", new Object[]{"connection walled"});
                        // With a ConnectivityState, the AmIOn result becomes 0 only if
                        // connectivity was lost and is otherwise left as it was; with no extra
                        // info or another type it becomes a captive portal with result 1. Either
                        // way the auth result goes back to undecided.
                        Object extraInfo = event.extraInfo;
                        if (extraInfo != null && extraInfo instanceof ConnectivityState)
                        {
                            if (((ConnectivityState) event.extraInfo).isInternetConnectivityLost())
                            {    
                                amIOnBuilder.method = "captiveportal";
                                amIOnBuilder.result = 0;
                                amIOnBuilder.endTime = ReportUtils.getAmIOnTime(ACCUMULATOR, false);
                            }
                        }
                        else
                        {
                            amIOnBuilder.method = "captiveportal";
                            amIOnBuilder.result = 1;
                            amIOnBuilder.endTime = ReportUtils.getAmIOnTime(ACCUMULATOR, false);
                        }
                        authRecordBuilder.result = -1;
                        break;
                    }

                    case 40:
                    case 42:
                    {
                        // Only while connected are the auth result reset and the network record
                        // refreshed; an Integer extra is stored as the context's extra value and,
                        // when a session is open, as its dataRoaming.
                        if (connectionState == 2)
                        {
                            if (authRecordBuilder == null)
                            {
                                authRecordBuilder = activeRecords.new AuthState();
                            }
                            authRecordBuilder.result = -1;
                            Logger2.info("DemeterManager", new Object[]{WIFI_NETWORK.toString()});
                            activeRecords.networkRecord = RecordContextBuilder.buildNetworkRecord(WIFI_NETWORK, ACCUMULATOR);
                        }
                        Object extraInfo = event.extraInfo;
                        if (extraInfo != null && extraInfo instanceof Integer)
                        {
                            activeRecords.extraValue = (Integer) extraInfo;
                            if (sessionBuilder != null)
                            {
                                sessionBuilder.dataRoaming = (Integer) event.extraInfo;
                            }
                        }
                        break;
                    }

                    // Like type 0, the current session or active record is closed, but new
                    // builders start right away without the disconnected hand-over and the
                    // association is recorded, so the manager ends in state 2.
                    case 45:
                        if (counterHolder != null)
                        {
                            counterHolder.active = false;
                        }
                        trafficCounter.updateWifiTrafficCounter();
                        this.updateCellUsage();
                        this.flushVpnRecords();
                        
                        if (sessionBuilder != null)
                        {                       
                            Logger2.info("DemeterManager", new Object[]{"HopOn Bssid size ",
                                    Integer.valueOf(WIFI_NETWORK.getHopOnAccessPointList().size())});
                            addHopOnAccessPoints(WIFI_NETWORK);
                            this.sendDisconnectRecord(ACCUMULATOR, event.sessionId, event.baseSessionId);    
                            WIFI_NETWORK.clearHopOnAccessPoints();
                            sessionBuilder = null;    
                            trafficCounter.resetWiFiCounter();
                        }
                        else if (connectionState == 2)
                        {
                            if (authRecordBuilder.result == -1)
                            {
                                authRecordBuilder.result = 0;
                                activeRecords.authRecord = RecordContextBuilder.buildAuthRecord(authRecordBuilder, ACCUMULATOR);
                            }
                            //if session record is not generated, generate an active one
                            this.createActiveRecord(ACCUMULATOR, event.sessionId, event.baseSessionId, WIFI_NETWORK);  
                            // Unlike type 0, the auth builder is kept here; handleConnectionStart
                            // replaces it right after.
                            authRecordBuilder.result = -1;
                        }
                        
                        this.handleConnectionStart(event, WIFI_NETWORK, false);
                        updateWifiAssociation(ACCUMULATOR, WIFI_NETWORK);
                        break;

                    default:
                        break;
                }        
            }
            else if (network == NetworkTransport.MDS)
            {
                // Cellular: type 0 closes cell usage into a stored record; type 33 stops the
                // uploader and sets pendingMdsEvent for handleConnectionStart and speed tests.
                switch (CONN_EVENT_TYPE.ordinal())
                {   
                    case 0:
                        pendingMdsEvent = false;
                        updateCellUsage();
                        break;
                    case 33:
                        if (counterHolder != null)
                        {
                            counterHolder.active = false;
                        }
                        pendingMdsEvent = true;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs every five minutes: saves the cell counter as JSON under "last_cell_record", refreshes
     * and saves the session record while one is open, then posts the next event.
     */
    public final void handleUsageCounterEvent(UsageCounterIncrementEvent counterIncrementEvent)
    {
        trafficCounter.updateCellTrafficCounter();
        Context con = this.context;
        // The snapshot is overwritten each time and the counter is not reset, so it covers all
        // cell usage since the last reset.
        JSONObject cellUsage = RecordContextBuilder.buildContextRecord(con, trafficCounter).getJSONObject();
        if (cellUsage != null)
        {
            SharedPreferences.Editor editor = con.getSharedPreferences("demeter_usage_pref", Context.MODE_PRIVATE)
                    .edit();
            editor.putString("last_cell_record", cellUsage.toString());
            editor.commit();
        }
        
        if (connectionState == 30) // a session record is open
        {
            trafficCounter.updateWifiTrafficCounter();
            if (sessionBuilder != null)
            {
                final long timestamp = System.currentTimeMillis();
                sessionBuilder.endTime = timestamp;
                // Speed tests, scans and the rating are taken as they stand; the rating is not
                // consumed, so the final disconnect record still uses it.
                sessionBuilder.speedTests = speedTestRecords;
                sessionBuilder.scans = scanRecords;
                sessionBuilder.wifiUsage = RecordContextBuilder.buildTrafficRecord(trafficCounter);
                sessionBuilder.endTime = timestamp;
                
                if (pendingRating != null)
                {
                    sessionBuilder.radioAccess = pendingRating.rating;
                }
                
                sessionBuilder.device = deviceRecord;
                sessionBuilder.gps = this.getLocationRecord();
                
                SessionRecord sRecord = sessionBuilder.build();        
                RecordUtils.saveSessionRecord(context, sRecord);
            }
        }
        
        this.postDelayedEvent(new UsageCounterIncrementEvent(), 300000L);
    }

    /**
     * Maps the access type label to a record layout: "GC.1" and "FLT.2" are cast to FlightInfo,
     * "FLT.1" to UnitedFlightInfo. A null label throws from the string switch, which onEvent logs.
     * Other labels are logged and dropped.
     */
    public final void handleFlightInfo(FlightInfoEvent flightEvent)
    {
        InflightBase infoBase = flightEvent.flightInfo;
        flightBuilder = (FlightInfoRecord.FlightInfoRecordBuilder) RecordUtils.createRecord(35);
        String authCode = ReportUtils.getAccessTypeLabel(infoBase.name);
        int authId = -1;
        switch(authCode)
        {
        case "GC.1":
            authId = 0;
            break;
        case "FLT.1":
            authId = 2;
            break;
        case "FLT.2":
            authId = 1;
            break;
        }
        
        // In both layouts the access type label itself becomes the product id.
        switch(authId)
        {
            case 0: //= "GC.1"
            case 1: //= "FLT.2" 
                FlightInfo skyinfo = (FlightInfo) infoBase;
                AppRecord.AppRecordBuilder appBuilder = (AppRecord.AppRecordBuilder) RecordUtils.createRecord(36);
                String gateway = appBuilder.appName = skyinfo.airlineName;
                appBuilder.activityClass = skyinfo.airlineCode;
                appBuilder.appLabel = skyinfo.airlineCodeIata;
                appBuilder.taskName = skyinfo.tailNumber;
                appBuilder.appName = gateway;
                appBuilder.appVersion = skyinfo.abpVersion;
                appBuilder.fileName = skyinfo.flightNumberInfo;
                appBuilder.sourceInfo = skyinfo.serviceName;
                AppRecord apprecord = new AppRecord(appBuilder);
                flightBuilder.productId = authCode;
                flightBuilder.flightInfo = apprecord;
                break;
                
            case 2: //= "FLT.1"
                UnitedFlightInfo portalInfo = (UnitedFlightInfo) infoBase;
                FlightRecord.FlightRecordBuilder frb = new FlightRecord.FlightRecordBuilder();
                frb.flightId = portalInfo.flightGuid;
                frb.flightNumber = portalInfo.flightNumber;
                frb.airlineName = portalInfo.noseNumber;
                frb.originIata = portalInfo.originIata;
                frb.arrivalIata = portalInfo.arrivalIata;
                frb.departure = portalInfo.departureTime;
                frb.synthetic = portalInfo.synthetic;
                FlightRecord newFlightRec = new FlightRecord(frb, null);
                flightBuilder.productId = authCode;
                flightBuilder.flight1Record = newFlightRec;
                break;
                
            default:
                Logger2.info("DemeterManager", new Object[]{"Invalid Auth method! - ", authCode});
                return;
        }
        // Without a current auth builder, e.g. after an active record has been written, the built
        // flight info is not attached anywhere.
        if (authRecordBuilder == null)
        {
            return;
        }
        authRecordBuilder.flightInfoRecord = flightBuilder.build();
    }

    /**
     * Updates only the language on the shared device builder and rebuilds the cached record; needs
     * the builder created by initialize.
     */
    public final void handleLocaleEvent(LocaleEvent localeEvent)
    {
        synchronized(this)
        {
            deviceBuilder.language = localeEvent.locale;
            deviceRecord = deviceBuilder.build();
        }
    }

    /**
     * Uses RESTART and STOP events to turn cached networks into scan records, and while
     * disconnected sends an inactive record on STOP, or on RESTART when the scans grow too large.
     * Every event with a non-null action replaces the cached networks with its own list; a null
     * action is only logged.
     */
    public final void handlePerceptronEvent(DemeterPerceptronEvent perceptronEvent)
    {
        RecordAction eventType = perceptronEvent.action;
        List<WiFiNetwork> accessPoints = perceptronEvent.accessPoints;
        final String SESSION_ID = perceptronEvent.sessionId;
        final String BASE_SESSION_ID = perceptronEvent.baseSessionId;
        
        if (eventType == null)
        {
            Logger2.error("DemeterManager", "event type cannot be null");
        }
        else  // restart + start + stop
        {
            if (eventType == RecordAction.RESTART)
            {
                // The old cache is flushed before it is replaced below, so each scan record holds
                // the networks of its own scan.
                flushScanRecord();                
                if (connectionState == 14) // is in inactive mode
                {
                    // send early once the collected scans grow beyond 716800 bytes
                    boolean tooLarge = false;
                    // Size is only measured above ten scans. Example: twelve scans serializing to
                    // 800,000 UTF-8 bytes exceed the limit and go out at once as a foreground
                    // inactive record.
                    if (scanRecords.size() > 10)
                    {
                        JSONArray jsonScans = new JSONArray();
                        int i = 0;
                        while (i < scanRecords.size())
                        {
                            jsonScans.put(scanRecords.get(i).getJSONObject());
                            i++;
                        }
                        String tmpStr = jsonScans.toString();
                        int tmpInt = 0;
                        try
                        {
                            if (tmpStr != null)
                            {
                                tmpInt = tmpStr.getBytes("UTF-8").length;
                            }
                        }
                        catch (UnsupportedEncodingException uee)
                        {
                            Logger2.error("DemeterManager", "UnsupportedEncodingException:", uee.getMessage());
                            // An encoding failure counts as just over the limit, so the scans are
                            // sent.
                            tmpInt = 716801;
                        }
                        
                        tooLarge = tmpInt > 716800;
                    }
                    if (tooLarge)
                    {
                        this.sendInactiveRecord(SESSION_ID, BASE_SESSION_ID, false);
                    }
                }              
            }
           
            cachedWifiNetworks = accessPoints;       

            if (eventType == RecordAction.STOP)
            {
                // On STOP the newly cached list is flushed at once.
                flushScanRecord();
                
                if (connectionState == 14) // is in inactive mode
                {
                    this.sendInactiveRecord(SESSION_ID, BASE_SESSION_ID, false);
                }
            }
        }
    }

    /**
     * Builds one speed record from the test stats, tagged Wi-Fi with the network record when the
     * request is a WiFiNetwork and Cellular with the mobile record otherwise, and appends it to
     * the pending list.
     */
    public final void handleSpeedTestEvent(SpeedTestEvent speedtestEvent)
    {
        synchronized(this)
        {
            SMCSpeedTestStats speedStats = speedtestEvent.stats;
            SpeedRecord.SpeedRecordBuilder speedRecord = 
                    (SpeedRecord.SpeedRecordBuilder)RecordUtils.createRecord(29);
            speedRecord.timestamp = System.currentTimeMillis();
            speedRecord.startTime = speedStats.getStartTime();
            
            String networkTypeStr;
            if (speedtestEvent.network != null && speedtestEvent.network instanceof WiFiNetwork)
            {
                networkTypeStr = "Wi-Fi";
                speedRecord.testMode = "Wi-Fi";
                speedRecord.network = RecordContextBuilder.buildNetworkRecord((WiFiNetwork)speedtestEvent.network, null);
            }
            else
            {
                networkTypeStr = "Cellular";
                speedRecord.testMode = "Cellular";
                speedRecord.mobile = mobileInfo.getMobileRecord();                
            }

            speedRecord.gps = this.getLocationRecord();
            // modeFlag carries the forced flag from SpeedTestListener, stored as 1 or 0.
            speedRecord.mobileId = speedtestEvent.modeFlag?1:0;
            URL serverUrl = speedStats.getLatencyServer();
            speedRecord.uri = serverUrl != null ? serverUrl.toString() : "";
            speedRecord.latency = speedStats.getLatency();
            speedRecord.packetLoss = speedStats.getPacketLossPercentage();
            int testType = speedRecord.transport = speedtestEvent.testType;
            speedRecord.scanCount = speedtestEvent.statusCode;
            // Test type 0 from SpeedTestListener (latency only) leaves rates and volumes unset;
            // types 1 and 2 fill them.
            if (testType > 0)
            {   
                speedRecord.downlinkRate = speedStats.getAverageDownloadRate();
                speedRecord.uplinkRate = speedStats.getAverageUploadRate();                
                // The factor is about 1/1,048,576, so 2,097,152 bytes gives about 2.0.
                speedRecord.uploadSpeed = speedStats.getUploadDataBytes() * 9.53674316e-07;
                speedRecord.uploadTime = speedStats.getUploadTimeTaken();                
                speedRecord.downloadSpeed = speedStats.getDownloadDataBytes() * 9.53674316e-07;
                speedRecord.downloadTime = speedStats.getDownloadTimeTaken();
            }
            speedRecord.endTime = speedtestEvent.eventTime;
            
            Logger2.info("DemeterManager", new Object[]{"SpeedTest:", networkTypeStr
            		, "Stats = ", speedStats.toString(), ", ", "Mode = ", Boolean.valueOf(speedtestEvent.modeFlag)
            		, ", TestType = ", Integer.valueOf(speedtestEvent.testType)});
            
            speedTestRecords.add(new SpeedRecord(speedRecord, null));
                       
            // While disconnected with pendingMdsEvent set, the tests are persisted through
            // RecordUtils and the memory list is emptied.
            if(pendingMdsEvent && connectionState == 14) // is in inactive mode
            {
            	RecordUtils.saveInactiveSpeedRecords(this.context, this.speedTestRecords);
            	speedTestRecords.clear();
            }
        }
    }
    
    /**
     * Action ordinal 0 starts a VPN record; a successful start waits for later events, while a
     * failed one is flushed at once. Ordinals 1 and 2 add bandwidth, load and CPU figures; END
     * flushes, the other only saves a "last_vpn_record" snapshot when name and host are both set.
     * Any other ordinal is ignored.
     */
    public final void handleVpnEvent(VpnActionEvent event)
    {
        int ordinal = event.action.ordinal();
        if (ordinal == 0)
        {
            vpnBuilder.startTime = System.currentTimeMillis();
            if (event.vpnInfo != null)
            {
                vpnBuilder.host = event.vpnInfo.getHost();
                vpnBuilder.vpnName = event.vpnInfo.getVpnName();
                vpnBuilder.provider = event.vpnInfo.getProvider();
                vpnBuilder.source = event.vpnInfo.getVpnSource().toString().toLowerCase();
            }
            vpnBuilder.connectionStatus = event.connectionStatus;
            vpnBuilder.description = StringUtils.isNullOrEmpty(event.description) ? "" : event.description;
            if (event.connectionStatus)
            {
                return;
            }
        }
        else
        {
            if (ordinal != 1 && ordinal != 2)
            {
                return;
            }
            vpnBuilder.bandwidth = event.bandwidth;
            vpnBuilder.networkLoad = event.networkLoad;
            vpnBuilder.cpuCount = event.noOfCpuUsed;
           
            if (event.action != OMVpnActionEvent.VpnAction.END)
            {
                if (!StringUtils.isNullOrEmpty(vpnBuilder.vpnName) 
                        && !StringUtils.isNullOrEmpty(vpnBuilder.host))
                {
                    vpnBuilder.endTime = System.currentTimeMillis();
                    VpnRecord lastRecord = RecordContextBuilder.buildConnectionRecord(vpnBuilder);

                    SharedPreferences.Editor editor = this.context.getSharedPreferences(
                    		"demeter_usage_pref", Context.MODE_PRIVATE).edit();
                    editor.putString("last_vpn_record", 
                    		lastRecord.getJSONObject().toString());
                    editor.commit();                
                }
                return;
            }
        }
        this.flushVpnRecords();
    }

    /**
     * Only a completed, successful provisioning rebuilds the device record, which then reads the
     * current activated state and config profile.
     */
    public final void handleProvisionEvent(ProvisionEvent provisionEvent)
    {
        synchronized(this)
        {
            ProvisionManager.ProvisionState state = provisionEvent.provisionState;
            ProvisionManager.ProvisionResult status = provisionEvent.provisionStatus;
            if (state == ProvisionManager.ProvisionState.PROVISION_COMPLETED && status == ProvisionManager.ProvisionResult.SUCCESS)
            {
                deviceRecord = getDeviceRecord();
            }
        }
    }
    
    /**
     * Writes an active record from a context built by ThemisProbeListener, adding pending scans
     * and the location; like createActiveRecord it flushes cached networks first and clears both
     * pending lists afterwards.
     */
    public final void createProbeRecord(RecordContext contextRecord, final String SESSION_ID, final String BASE_SESSION_ID)
    {
        String recordName = "";
        
        Logger2.verbose("DemeterManager", "createActiveRecord for Probe");
        flushScanRecord();

        contextRecord.scanRecords = new ArrayList<ScanRecord>(scanRecords);
        contextRecord.locationRecord = this.getLocationRecord();

        Record2 rec = RecordContextBuilder.buildActiveRecord(contextRecord);        
        if (rec != null)
        {
            recordName = rec.toEncoded(STATE_ACTIVE); 
            recordWriter.createRecordFile(this.context, STATE_ACTIVE, recordName, SESSION_ID, BASE_SESSION_ID);
        }
        
        scanRecords.clear();
        speedTestRecords.clear();
    }

    /**
     * Returns the stored cell records plus the last snapshot, a one-element list when only the
     * snapshot exists, or null when neither does. Nothing is cleared here; callers remove the
     * stores. lastCellRecordTime moves only when a stored list exists.
     */
    public final List<CellUsageRecord> collectCellRecords()
    {
        List<CellUsageRecord> cellRecords = RecordUtils.getCellRecords(context);
        CellUsageRecord lastRec = RecordUtils.getLastCellRecord(this.context);
        if (cellRecords != null)
        {
            if (lastRec != null)
            {
                cellRecords.add(lastRec);
            }
            this.lastCellRecordTime = System.currentTimeMillis();
        }
        else if (lastRec != null)
        {
            cellRecords = new ArrayList<CellUsageRecord>();
            cellRecords.add(lastRec);
        }
        
        return cellRecords;
    }
    
    /**
     * Closes the current cell counter into a stored record: append first, then drop the snapshot
     * it supersedes and reset the counter, so the same bytes do not appear both in the list and in
     * a later snapshot.
     */
    public final void updateCellUsage()
    {
        trafficCounter.updateCellTrafficCounter();
        CellUsageRecord record = RecordContextBuilder.buildContextRecord(this.context, trafficCounter);
        RecordUtils.appendCellRecord(this.context, record);
        RecordUtils.clearLastCellRecord(this.context);        
        trafficCounter.resetCellCounter();
    }

    /**
     * Turns the cached wifi networks into a scan record
     */
    public final void flushScanRecord()
    {
        // An empty cache writes nothing, so flushing twice in a row does not add a duplicate scan.
        if (cachedWifiNetworks.isEmpty())
        {
            Logger2.info("DemeterManager", new Object[]{"CachedWifiNetworks list is empty"});
            return;
        }
        // The cache is copied before conversion; the scan carries the current location, mobile
        // record and latest activity info.
        ScanRecord scanRecord = RecordContextBuilder.buildScanRecord(
                RecordContextBuilder.buildScanListRecord(RecordContextBuilder.buildNetworkRecordList(new ArrayList<WiFiNetwork>(cachedWifiNetworks))),
                this.getLocationRecord(), mobileInfo.getMobileRecord(), scanInfo);
        List<ScanRecord> records = scanRecords;
        if (records != null)
        {
            records.add(scanRecord);
        }
        cachedWifiNetworks.clear();
    }
    
    /**
     * On a successful probe builds a complete standalone context on the caller's thread under the
     * manager's lock: a start record in state "probe", an auth record with the login result and
     * status code, a ValidIP association and a captive portal AmIOn record with result 1, then
     * writes it through createProbeRecord. The probe's message serves as both session ids, and
     * exceptions are logged.
     */
    private class ThemisProbeListener extends EventListener<OMThemisProbeEvent>
    {
        @Override
        public void onEvent(OMThemisProbeEvent event)
        {
            synchronized(DemeterManager.this)
            {
                try
                {
                    if (event != null && event.state == OMThemisProbeEvent.ProbeState.SUCCESSFUL)
                    {              
                        Logger2.debug("DemeterManager", "OMThemisProbeDoneEvent received ");
                        Accumulator accumulator = event.config;
                        WiFiNetwork wNetwork = event.network;
                        String sessionId = event.message;
                        String accessProcedure = NetworkUtil.getAccessProcedure(event.wifiInfo);
                        RecordContext contextRecord = new RecordContext();
                        // The response list stays empty.
                        ArrayList<KronosResponseRecord> responses = new ArrayList<KronosResponseRecord>();
                        long currentTimeMillis = System.currentTimeMillis();
                        int frequency = (int) wNetwork.frequency;
                        NetworkRecord networkRecord = RecordContextBuilder.buildNetworkRecord(wNetwork, accumulator);
                        ScanRecord scanRecord = RecordContextBuilder.buildScanRecord(
                                RecordContextBuilder.buildScanListRecord(RecordContextBuilder.getNetworkRecordList(context)),
                                getLocationRecord(), mobileInfo.getMobileRecord(), scanInfo);
                        DeviceRecord devRecord = deviceRecord;
                        int networkType = getNetworkType(wNetwork);
                        // Missing accumulator values give 0 for the start and DHCP times.
                        long startMillis = accumulator != null ? NumberParser.getLong(accumulator.getValue("ConnectionStartMillis")) : 0L;
                        ActiveStartRecord.ActiveStartRecordBuilder startBuilder = (ActiveStartRecord.ActiveStartRecordBuilder) RecordUtils.createRecord(11);
                        ActiveStartRecord startRecord;
                        if (startBuilder != null)
                        {
                            startBuilder.timestamp = currentTimeMillis;
                            startBuilder.net = networkRecord;
                            startBuilder.bsid = sessionId;
                            startBuilder.scan = scanRecord;
                            startBuilder.device = devRecord;
                            startBuilder.connectionState = "probe";
                            startBuilder.auth = accessProcedure;
                            startBuilder.dataSource = networkType;
                            startBuilder.keyRecords = responses;
                            startBuilder.connectionRate = 0;
                            startBuilder.signalStrength = frequency;
                            startRecord = new ActiveStartRecord(startBuilder);
                        }
                        else
                        {
                            Logger2.error(RecordContextBuilder.TAG, "builder cannot be null");
                            startRecord = null;
                        }
                        contextRecord.activeStartRecord = startRecord;
                        IpStackRecord dhcpRecord = RecordContextBuilder.buildDhcpRecord(accumulator,
                                ApplicationPrefs.getInstance(context).reportWiFiIP());
                        long dhcpMillis = accumulator != null ? NumberParser.getLong(accumulator.getValue("dhcpAcquiredMillis")) : 0L;
                        RecordContext.AuthState loginState = contextRecord.new AuthState();
                        loginState.result = ReportUtils.getLoginResult(accumulator);
                        contextRecord.authRecord = RecordContextBuilder.buildAuthRecord(loginState, accumulator);
                        contextRecord.authRecord.statusCode = ReportUtils.getConnectionStatusCode(accumulator);
                        int assocFrequency = (int) wNetwork.frequency;
                        AuthRecord authRecord = contextRecord.authRecord;
                        AssociationRecord.AssociationRecordBuilder assocBuilder = (AssociationRecord.AssociationRecordBuilder) RecordUtils.createRecord(5);
                        AssociationRecord associationRecord;
                        if (assocBuilder != null)
                        {
                            assocBuilder.startTime = startMillis;
                            assocBuilder.endTime = dhcpMillis;
                            assocBuilder.ips = dhcpRecord;
                            assocBuilder.responseCode = "ValidIP";
                            assocBuilder.signalStrength = assocFrequency;
                            associationRecord = new AssociationRecord(assocBuilder);
                        }
                        else
                        {
                            Logger2.error(RecordContextBuilder.TAG, "assoc builder cannot be null");
                            associationRecord = null;
                        }
                        authRecord.associations = associationRecord;
                        contextRecord.networkRecord = RecordContextBuilder.buildNetworkRecord(wNetwork, accumulator);
                        RecordContext.AmIOnState amIOnState = contextRecord.new AmIOnState();
                        amIOnState.startTime = ReportUtils.getAmIOnTime(accumulator, true);
                        amIOnState.method = "captiveportal";
                        amIOnState.result = 1;
                        amIOnState.endTime = ReportUtils.getAmIOnTime(accumulator, false);
                        contextRecord.authRecord.amIOn = RecordContextBuilder.buildAmIOnRecord(amIOnState, true, accumulator);
                        long probeEndTime = NumberParser.getLong(accumulator.getValue("ProbeEndTime"));
                        // A probe end time of 0 or less falls back to now.
                        contextRecord.endTime = probeEndTime <= 0L ? System.currentTimeMillis() : probeEndTime;
                        createProbeRecord(contextRecord, sessionId, sessionId);
                    }
                }
                catch (Exception e) 
                {
                    Logger2.error("DemeterManager", e);
                }
            }
        }
    }
    
    /**
     * Reads status and level from battery broadcasts; charging or full sets reconnecting and any
     * other status clears it. An intent without these extras yields status -1 and level -1.
     */
    public class BatteryReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int plugStatus = intent.getIntExtra("status", -1);   
            reconnecting = false;
            if (plugStatus == BatteryManager.BATTERY_STATUS_CHARGING 
                    || plugStatus == BatteryManager.BATTERY_STATUS_FULL)
            {
                reconnecting = true;
            }
            batteryLevel = intent.getIntExtra("level", -1);
        }
    }
    
    /**
     * Rebuilds the device record directly on the caller's thread whenever a profile change leaves
     * an active profile; profile manager errors are logged.
     */
    private class PreferenceProfileListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent omEvent)
        {
            OMPreferenceProfileChangeEvent omPreferenceProfileChangeEvent = (OMPreferenceProfileChangeEvent)omEvent;

            try
            {
                ISMCPreferenceProfileManager prManager = SolleVel.getSMCPreferenceProfileManager();
                if ((prManager != null) && (prManager.getActive() != null))
                {
                    DemeterManager.this.deviceRecord = DemeterManager.this.getDeviceRecord();
                }
            }
            catch (SMCException ep)
            {
                Logger2.warn("DemeterManager", "Error in PreferenceProfileChangeReceiver", ep.toString());
            }
        }
    }
    
    /**
     * Wraps the flight info and posts it with no delay, so handleFlightInfo runs on the manager's
     * thread inside onEvent's exception handling.
     */
    private class FlightInfoListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent event)
        {
            FlightInfoAvailableEvent omEvent = (FlightInfoAvailableEvent) event;
            FlightInfoEvent flightInfoEvent = new FlightInfoEvent(omEvent.flightInfo);
            DemeterManager.this._postEvent(flightInfoEvent, 0);     
        }
    }
    
    /**
     * Copies the bus event into a VpnActionEvent and posts it for handleVpnEvent.
     */
    private class VpnActionListener extends EventListener<OMVpnActionEvent>
    {
        @Override
        public void onEvent(OMVpnActionEvent event)
        {
            synchronized(DemeterManager.this)
            {
                VpnActionEvent outEvent = 
                        DemeterManager.this.new VpnActionEvent(event.action, event.vpnInfo, event.connected,
                        		 event.sessionId, event.rxBytes, event.durationMs, event.txBytes);
                DemeterManager.this._postEvent(outEvent, 0);
            }
        }
    }

    /**
     * Handles ratings on the caller's thread under the lock. A Wi-Fi rating stays in pendingRating
     * for the session record; any other transport's rating replaces the saved
     * "inactive_cellular_rating" for the next inactive record and pendingRating is cleared. A null
     * event or category is ignored.
     */
    private class UserRatingListener extends EventListener<UserRatingEvent>
    {       
        @Override
        public void onEvent(UserRatingEvent event)
        {
            synchronized(DemeterManager.this)
            {
                Logger2.info("DemeterManager", new Object[]{"onRatingEvent"});
                if (event != null)
                {
                    NetworkTransport nw = event.ratingCategory;
                    if (nw != null)
                    {
                        pendingRating = DemeterManager.this.new ConnectionRating(nw, event.rating);
                        if (pendingRating.transport == NetworkTransport.WIFI)     
                        {
                            String ssid = event.networkName;
                            String bssid = event.ratingText;
                        } 
                        else
                        {
                            RecordUtils.clearInactiveCellularRating(DemeterManager.this.context);
                            int rating = pendingRating.rating;
                            SharedPreferences.Editor editor = DemeterManager.this.context.
                                    getSharedPreferences("demeter_usage_pref", Context.MODE_PRIVATE).edit();
                            editor.putInt("inactive_cellular_rating", rating);
                            editor.commit();
                            pendingRating = null;                            
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Builds the activity-recognition record attached to scans: one activity record per detection
     * with a type code and a confidence level, plus the moving flag and the event times.
     */
    private class ActivityUpdateListener extends EventListener<OMActivityUpdateEvent>
    {
		@Override
        public void onEvent(OMActivityUpdateEvent event)
        {
			synchronized (DemeterManager.this)
			{
				List<DetectedActivity2> actlist = event.activities;
				boolean isMoving = ActivityDetectionUtil.isMoving;
				authState = new ActivityRecognitionRecord.ActivityRecognitionRecordBuilder();
				authState.isMoving = isMoving;
				
				for (int i = 0; i < actlist.size(); i++)
				{
					DetectedActivity2 acMonitor = actlist.get(i);
					int confidenceLevel = 2;
					int activityType;
					
					// map the detected activity type onto the record's activity code
					if (acMonitor.activity != null)
					{
						// Ordinal 4 has no code and gives -1, the same as an unknown ordinal or a
						// null activity.
						switch (acMonitor.activity.ordinal())
						{
						case 0:
							activityType = 6;
							break;
						case 1:
							activityType = 5;
							break;
						case 2:
							activityType = 2;
							break;
						case 3:
							activityType = 0;
							break;
						case 5:
							activityType = 1;
							break;
						case 6:
							activityType = 3;
							break;
						case 7:
							activityType = 4;
							break;
						default:
							activityType = -1;
						}
					}
					else
					{
						activityType = -1;
					}
					// Confidence 0 to 40 gives level 0 and 41 to 70 level 1; anything else,
					// including above 70 or negative, keeps 2. For example 55 gives 1.
					if (acMonitor.confidence >= 0 && acMonitor.confidence <= 40)
					{
						confidenceLevel = 0;
					}
					else if (acMonitor.confidence >= 41 && acMonitor.confidence <= 70)
					{
						confidenceLevel = 1;
					}
					ActivityRecord.ActivityRecordBuilder activityBuilder = new ActivityRecord.ActivityRecordBuilder();
					activityBuilder.callForwarding = confidenceLevel;
					activityBuilder.dataActivity = activityType;
					ActivityRecord activityRec = new ActivityRecord(activityBuilder);
					authState.addRecord(activityRec);
				}
				
				authState.timestamp = event.timestamp;
				authState.endTime = event.elapsedTime;
				// scanInfo is replaced only once every activity has been added.
				scanInfo = authState.build();
			}
        }
    }

    /**
     * Turns provisioning callbacks into posted ProvisionEvents; handleProvisionEvent then acts
     * only on a successful completion.
     */
    private class ProvisionListener implements EventBus.EventReceiverListener
    {
        @Override
        public void onProvisionCallback(OMProvisionEvent omProvisionEvent)
        {
            Logger2.info("DemeterManager", new Object[]{"onProvisionCallback"});
            if (omProvisionEvent != null)
            {
                final ProvisionManager.ProvisionState PROVISION_STATE = omProvisionEvent.provisionState;
                final ProvisionManager.ProvisionResult PROVISION_RESULT = omProvisionEvent.provisionResult;
                DemeterManager.this._postEvent(new ProvisionEvent(PROVISION_STATE, PROVISION_RESULT), 0);
            }
        }
    }

    /**
     * Ignores the event's content and posts the default locale read at the moment of receipt.
     */
    private class LocaleListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent event)
        {
            OMLocaleEvent omLocaleEvent = (OMLocaleEvent) event;
            Logger2.info("DemeterManager", new Object[]{"received locale change event"});
            if (omLocaleEvent != null)
            {
                String locale = Locale.getDefault().toString();
                DemeterManager.this._postEvent(new LocaleEvent(locale), 0);
            }
        }
    }

    /**
     * Copies each location event into a new LocationInfo, parsing latitude and longitude from
     * strings; getLocationRecord reads it for every record.
     */
    private class LocationListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent event)
        {
            OMLocationEvent locationEvent = (OMLocationEvent) event;
            if (locationEvent != null)
            {
                locationInfo = new LocationInfo();
                locationInfo.latitude = Double.parseDouble(locationEvent.latitude);
                locationInfo.longitude = Double.parseDouble(locationEvent.longitude);
                locationInfo.source = locationEvent.provider;
                locationInfo.accuracy = locationEvent.getAccuracy();
                locationInfo.elapsedRealtimeNanos = locationEvent.elapsedRealtimeNanos;
                locationInfo.altitude = locationEvent.getAltitude();
                locationInfo.bearing = locationEvent.bearing;
                locationInfo.speed = locationEvent.speed;
            }
        }
    }

    /**
     * Copies the bus event's fields into a DemeterPerceptronEvent and posts it for
     * handlePerceptronEvent.
     */
    private class PerceptronListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent event)
        {
            OMDemeterPerceptronEvent perceptronEvent = (OMDemeterPerceptronEvent)event;
            DemeterPerceptronEvent dEvent = new DemeterPerceptronEvent(perceptronEvent.items,
            perceptronEvent.sessionId,
            perceptronEvent.location,
            perceptronEvent.perceptron,
            perceptronEvent.count);

            DemeterManager.this._postEvent(dEvent, 0);
        }
    }

    /**
     * Maps the test mode to a type: LATENCY_ONLY gives 0, MINI_TEST 1 and any other mode 2;
     * handleSpeedTestEvent fills rates only for types above 0.
     */
    private class SpeedTestListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent omEvent)
        {
            OMSpeedTestCompleteEvent event = (OMSpeedTestCompleteEvent)omEvent;
            if (event != null)
            {
                int testType = 2;
                ISMCPreferenceProfile.EnumSpeedTestMode mode = event.mode;                
                if(mode == ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY)
                    testType = 0;
                else if(mode == ISMCPreferenceProfile.EnumSpeedTestMode.MINI_TEST)
                    testType = 1;
                
                SpeedTestEvent e = 
                        new SpeedTestEvent(event.stats, testType, event.forced, event.connectionType, event.endTime, event.statusCode);
                DemeterManager.this._postEvent(e, 0);
            }
        }
    }

    /**
     * Copies the progress event into a ConnectionEvent and posts it, so handleConnectionEvent runs
     * on the manager's thread.
     */
    private class ConnectionProgressListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent event)
        {
            OMConnectionEvent prog = (OMConnectionProgressEvent) event;
            if (prog != null)
            {
                DemeterManager.ConnectionEvent connectionEvent =
                		DemeterManager.this.new ConnectionEvent(prog.connectionPhase, prog.connectionResult,
                        prog.connectionDetails, prog.connectionStatus, prog.errorCode, prog.analyticsData, prog.connectionName,
                        prog.baseSessionId, prog.extra);

                DemeterManager.this._postEvent(connectionEvent, 0);
            }
        }
    }
    
    /**
     * Posts a HeartBeatRecordEvent, which onEvent answers by writing a heartbeat and rescheduling.
     */
    private class HeartBeatListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent event)
        {
            OMHeartBeatRecordEvent hearBeatRecordEvent = (OMHeartBeatRecordEvent)event;
            
            DemeterManager.this._postEvent(DemeterManager.this.new HeartBeatRecordEvent(), 0);
        }        
    }

    /**
     * Carries no data; its type alone selects the heartbeat branch in onEvent.
     */
    private class HeartBeatRecordEvent extends Event
    {
        public HeartBeatRecordEvent()
        {
            super("HeartBeatRecordEvent");
        }        
    }

    /**
     * Holds the provisioning state and result that handleProvisionEvent checks.
     */
    private class ProvisionEvent extends Event
    {
        public ProvisionManager.ProvisionState provisionState;
        public ProvisionManager.ProvisionResult provisionStatus;

        public ProvisionEvent(ProvisionManager.ProvisionState state, ProvisionManager.ProvisionResult status)
        {
            super("ProvisionEvent");
            provisionState = state;
            provisionStatus = status;
        }
    }

    private class LocaleEvent extends Event
    {
        public String locale;

        public LocaleEvent(String locale)
        {
            super("LocaleEvent");
            this.locale = locale;
        }
    }
    
    /**
     * Inputs for handleVpnEvent: the action, VPN details, start status, description and the load
     * figures.
     */
    private class VpnActionEvent extends Event
    {
        public OMVpnActionEvent.VpnAction action;
        public SMCVpnInfo vpnInfo;
        public boolean connectionStatus;
        public String description;
        public double bandwidth;
        public double noOfCpuUsed;
        public double networkLoad;
        
        public VpnActionEvent(OMVpnActionEvent.VpnAction action,
                SMCVpnInfo vpnInfo, boolean connectionStatus,
                String description, double bandwidth, double noOfCpuUsed, double networkLoad)
        {
            super("VpnActionEvent");
            this.action = action;
            this.vpnInfo = vpnInfo;
            this.connectionStatus = connectionStatus;
            this.description = description;
            this.bandwidth = bandwidth;
            this.noOfCpuUsed = noOfCpuUsed;
            this.networkLoad = networkLoad;
        }
    }

    /**
     * Holds the networks, session ids and action that handlePerceptronEvent reads.
     */
    private class DemeterPerceptronEvent extends Event
    {
        public final List<WiFiNetwork> accessPoints;
        public final String sessionId;
        public final String baseSessionId;
        public final RecordAction action;

        public DemeterPerceptronEvent(List<WiFiNetwork> accessPoints, final String SESSION_ID, 
                final String BASE_SESSION_ID, RecordAction eventType, int count)
        {
            super("DemeterPerceptronEvent");
            this.accessPoints = accessPoints;
            sessionId = SESSION_ID;
            baseSessionId = BASE_SESSION_ID;
            action = eventType;
        }
    }

    /**
     * Carries no data; each handled instance posts the next one five minutes later.
     */
    private class UsageCounterIncrementEvent extends Event
    {
        public UsageCounterIncrementEvent()
        {
            super("UsageCounterIncrementEvent");
        }
    }

    /**
     * Holds the flight info that handleFlightInfo matches to a record layout by its access type
     * label.
     */
    private class FlightInfoEvent extends Event
    {
        public final InflightBase flightInfo;

        public FlightInfoEvent(InflightBase flightInfo)
        {
            super("FlightInfoEvent");
            this.flightInfo = flightInfo;
        }
    }

    /**
     * testType is 0, 1 or 2 as set by SpeedTestListener, and network is a WiFiNetwork for Wi-Fi
     * tests.
     */
    private class SpeedTestEvent extends Event
    {
        public final SMCSpeedTestStats stats;
        public final int testType;
        public final boolean modeFlag;
        public final int statusCode;
        public final PendingRequest network;
        public final long eventTime;

        public SpeedTestEvent(SMCSpeedTestStats speedTestStats, int testType, boolean modeFlag, PendingRequest network, long eventTime, int statusCode)
        {
            super("SpeedTestEvent");
            stats = speedTestStats; 
            this.testType = testType;
            this.modeFlag = modeFlag;
            this.statusCode = statusCode;
            this.network = network;
            this.eventTime = eventTime;
        }
    }
    
    /**
     * One connection step for handleConnectionEvent; transport chooses the Wi-Fi or cellular
     * branch and eventType's ordinal the case.
     */
    private class ConnectionEvent extends Event
    {
        public final ConnectionEventType eventType;
        public final PendingRequest network;
        public final ConnectionTrigger trigger;       
        public final NetworkTransport transport;
        public final Accumulator accumulator;
        public final String sessionId;
        public final String baseSessionId;
        public final Object extraInfo;
        
        public ConnectionEvent(ConnectionEventType eventType, PendingRequest connReq, 
                ConnectionTrigger trigger, NetworkTransport con, int statusCode, final Accumulator ACC, 
                final String SESSION_ID, final String BASE_SESSION_ID, Object oExtraInfo)
        {
            super("ConnectionEvent");
            this.eventType = eventType;
            network = connReq;
            this.trigger = trigger;
            transport = con;
            accumulator = ACC;
            sessionId = SESSION_ID;
            baseSessionId = BASE_SESSION_ID;
            extraInfo = oExtraInfo;
        }
    }
}
