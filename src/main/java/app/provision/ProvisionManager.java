/*
 * Runs provisioning of a device profile, its periodic updates and deactivation, as a process-wide
 * singleton. A provision or update call sends an HTTP request, and ProvisionHttpCallback routes
 * the reply by status code. Each 200 reply goes to handleHttpResponse, which picks its step from
 * the shared provisionState field, so every request sets that field to the step its reply belongs
 * to. Downloaded resources pass through onDownloadStatusNotify and processDownloadedData, and the
 * configuration swap and activation recording then run as tasks on ActivationHandler. A
 * StateMachine gates requests; connectivity, screen and a five-minute timer trigger update checks,
 * and failed updates are retried with hour-based backoff.
 */
package app.provision;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMScreenEvent;

import app.resources2.StringResIds;
import app.device.state.AppConstants;
import app.device.state.CopyableFile;
import app.device.state.DeviceInfoUtil;
import app.device.state.Logger2;
import app.device.state.NaiFormatter;
import app.device.state.NamedThread;
import app.device.state.StringUtils;
import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.DsPreferences;
import app.config.NetworkListStore;
import app.config.ProfileBuilder;
import app.config.ProfileParser;
import app.config.SecurePrefStore;
import app.config.UpdateResponseParser;
import app.config.UserPrefs;
import app.config.DownloadableResource;
import app.blacklist.BlacklistDatabase;
import app.handlers.DeviceEventHandler;
import app.wlan.types.ActivationMode;
import app.wlan.types.IpAssignment;
import app.sqm.ActivationConfirmRecord;
import app.sqm2.ClientUtil;
import app.sqm2.SqmConnectionHelper;
import app.demeter.DemeterManager;
import app.demeter.RecordUtils;
import app.events.EventCenter;
import app.receiver.EventListener;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;
import app.network.NetworkService;
import app.cert.CertificateManager;
import app.wifi.db.WifiNetworkHelper;
import aca.registration.AcaResponse;
import themis.ThemisHandler;
import fhis.cache.Fhis2DbHelper;
import fhis.cache.FhisDbHelper;
import connection.policy.CMPolicyManager;
import net.zallalio.MdsUtil;
import wifi.network.WifiUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both Handler subclasses are built in the constructor with the no-argument Handler constructor,
 * so they bind to the Looper of the constructing thread. The first getInstance call must therefore
 * happen on a thread that has a Looper, such as the main thread, or Handler construction throws.
 */
public class ProvisionManager implements app.provision.DownloadStatus {

    private static final String TAG = "SMC.ProvisionManager";

    /**
     * Gate for every request: only IDLE and UPDATE_PENDING let a provision or update start, and
     * its updatePending flag decides whether a failure is retried with backoff.
     */
    public StateMachine stateMachine;
    public ProfileManager smcDataStore;
    public CredentialManager smcStateStore;
    /**
     * True while the current job is an update rather than a first provisioning. It suppresses
     * activation-confirm records, activation-log flushes and the PIN save, and it makes a reply
     * with no resources report PROFILE_UP_TO_DATE.
     */
    public boolean isUpdate;
    /**
     * Handler passed to processDownloadedData; sendStatus posts message 6 to it once the swap task
     * finishes, and does nothing while it is null.
     */
    public Handler callbackHandler;
    public ApplicationPrefs prefs;
    /**
     * Static, so one provider callback serves the singleton; it supplies update URL parameters and
     * partner-file listing and receives the update and deactivation notifications.
     */
    public static DeviceEventHandler providerCallback;
    /**
     * Read once from resources in the constructor and sent as the X-OM-ACA-Key request header on
     * provisioning requests.
     */
    public final String acaKey;
    /**
     * Step the next HTTP 200 reply is handled as; the callback reads it at reply time, so each
     * request sets it to the step its reply belongs to. sendProvisionIntent also overwrites it
     * with every broadcast state.
     */
    public ProvisionState provisionState;
    public ProvisionResult provisionResult;
    /**
     * Credentials passed to doProvision; when set, processDownloadedData validates them against
     * the update configuration before any record is loaded. checkForUpdate clears them because
     * updates never apply credentials.
     */
    public ProfileCredentials pendingParams;
    /**
     * When set, the swap task posts a RestartTask that kills the process once the new
     * configuration is in place.
     */
    public boolean restartRequested;

    //Location parameters
    public String latitude;
    /**
     * Latitude and longitude are kept as the strings last received in an OMLocationEvent and go
     * into the activation-confirm record; activate asks for a fresh location before each request.
     */
    public String longitude;

    //activation variables
    public String pin;
    /**
     * Together with pin, kept from the last doProvision call so a retry after HTTP 403 and the
     * activation-confirm record reuse them; onActivationRecorded stores the PIN in UserPrefs after
     * a first provisioning.
     */
    public String profileEmail;
    /**
     * Saved as last_successful_act_token by ActivateTask on a first provisioning recorded from the
     * download path, then reset to empty.
     */
    public String activationToken;
    /**
     * Copies the last activate flag; when it is true, a job reply with no resources reports
     * INVALID_PROFILE_MODE instead of starting the PIN-authorized request.
     */
    public boolean customMode;
    /**
     * Runs deactivation, activation recording, configuration swap and restart tasks, in the order
     * they were posted, on the Looper of the thread that built the manager.
     */
    public ActivationHandler activationHandler;
    /**
     * Sent as the test parameter of the PIN-authorized profile URL; doProvision also passes it as
     * the third argument of activate.
     */
    public boolean testMode;
    /**
     * Task started on downloadThread by startDownloadThread; it is built once in the constructor
     * with this manager.
     */
    public Runnable downloadRunnable;
    public static final Object LOCK = new Object();

    /**
     * Static and set by the constructor; the static FHIS extract methods use it to reach their
     * database helpers.
     */
    public static Context context;
    public static ProvisionManager instance;
    public String profileId;

    public boolean autoConnectRegistered;

    // Default update interval
    public static long UPDATE_INTERVAL_MS = 24 * 60 * 60 * 1000L;
    /**
     * UPDATE_INTERVAL_MS is 24 hours, 86,400,000 ms, the minimum age of the last update before
     * isUpdateDue answers yes. This multiplier is the wait in hours before the next pending retry:
     * scheduleRetry doubles it up to 8, and an update started from IDLE resets it to 1.
     */
    public int retryMultiplierHours;
    /**
     * Time of the last failure that scheduled a retry; zero lets runPendingUpdates start at once,
     * and doUpdate resets it to zero.
     */
    public long lastRetryTime;
    public LocationListener2 locationListener;
    public PeriodicUpdateHandler periodicHandler;
    /**
     * Parsed reply of the job request; its jobResources and hasProfile steer both the download and
     * onDownloadStatusNotify.
     */
    public UpdateResponseParser profileResponse = null;
    /**
     * Only one download thread runs at a time; startDownloadThread replaces this reference only
     * after the previous thread has ended.
     */
    public NamedThread downloadThread = null;
    /**
     * Activation type sent with activation-confirm records: Code for a profile-id activation, API
     * when credentials were supplied, Generic when the user's profile id differs from the
     * installed one.
     */
    public ActivationConfirmRecord.ActivationType provisionSource;
    /**
     * Mode passed to doProvision and echoed in every OMActivationEvent.
     */
    public ActivationMode activationEvent = ActivationMode.NONE;
    /**
     * Inside this class the simple name DownloadStatus means the nested enum below, not the
     * app.provision.DownloadStatus interface the class implements. onProvisionFailed reports a
     * finished download unless this field is still NONE.
     */
    public DownloadStatus activationState = DownloadStatus.NONE;

    public ProvisionManager(Context ctx)
    {
        lastRetryTime = 0;
        locationListener = new LocationListener2();
        periodicHandler = new PeriodicUpdateHandler();
        retryMultiplierHours = 1;
        autoConnectRegistered = false;
        testMode = false;

        profileResponse = null;
        activationEvent = ActivationMode.NONE;
        activationState = DownloadStatus.NONE;
        pin = "";
        profileEmail = "";

        latitude = "";
        longitude = "";

        context = ctx;
        activationToken = "";
        customMode = false;
        provisionState = ProvisionState.NONE;
        provisionResult = ProvisionResult.NONE;
        activationHandler = new ActivationHandler();
        downloadRunnable = new ProfileDownloadTask(this);

        prefs = ApplicationPrefs.getInstance(context);
        // setState cannot leave OFFLINE, so the connectivity call below is the only way the new
        // machine reaches IDLE. Until a connected state is seen, doProvision takes its offline
        // branch and activate refuses.
        stateMachine = new StateMachine();

        // The state machine starts offline; apply the current connectivity
        stateMachine.onConnectivityStateChange(
                MdsUtil.isMdsConnected(context)
                        || WifiUtil.getsInstance(context).isConnected());

        // Profile id of the installed configuration; doProvision replaces it when it receives a
        // non-empty one.
        profileId = Config.getInstance(ctx).getProfileID();
        RecordUtils.logInfo(TAG, "register BCR");
        if(!autoConnectRegistered)
        {
            // Connectivity and screen events both end in checkPeriodicUpdate, so a reconnect or
            // screen-on can start a due or pending update before the timer fires.
            EventCenter.getInstance().subscribe(OMConnectivityEvent.class, new ConnectivityListener());
            EventCenter.getInstance().subscribe(OMScreenEvent.class,new ScreenListener());
            autoConnectRegistered = true;
        }

        // Set up periodic check for updates
        periodicHandler.sendEmptyMessageDelayed(
                PeriodicUpdateHandler.PERIODIC_UPDATE_MSG, 1000 * 60 * 5);

        // Registers an ACTION_TIME_CHANGED receiver; the wrapper object itself is not stored.
        new TimeChangeReceiver(context);

        // registering for location events
        EventCenter.getInstance().subscribe(OMLocationEvent.class, locationListener);
        // Read once here; the singleton keeps this header value for every later request.
        acaKey = ctx.getResources().getString(StringResIds.aca_key_value);
    }

    /**
     * Synchronized so that concurrent first calls build only one manager. The context given on the
     * first call is kept, and the ctx of later calls is ignored.
     */
    public synchronized static ProvisionManager getInstance(Context ctx) {
        if (instance == null) {
            RecordUtils.logInfo(TAG, "new instance");
            instance = new ProvisionManager(ctx);
        }
        return instance;
    }

    /**
     * Handles a successful HTTP response for the given provisioning state.
     */
    public static void handleHttpResponse(ProvisionManager manager, OMHttpClient response, ProvisionState state) {
        // Only a call whose step equals the manager's current provisionState is processed; any
        // other is logged and dropped.
        if (manager.provisionState != state) {
            RecordUtils.logError(TAG, "State mismatch! Discarding state: " + state.toString());
            return;
        }
        String responseData = response.getResponseData();
        switch (state) {
            // First reply of the authorized path: the PIN was accepted, and the session cookie
            // this reply set must go with the profile request.
            case REQUEST_AUTHORIZED: {
                Config config = Config.getInstance(context);
                ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);
                String cv = context.getString(StringResIds.ipass_configuration_version);
                StringBuilder sb;
                String tail;
                // For an update the whole URL comes from config.getUpdateUrl and the builder stays
                // empty; for a first provisioning it is built from the PIN URL. Example: client id
                // c1, profile id 42 and test off give pinURL?id=c1&profileid=42.V0&test=false.
                if (manager.isUpdate) {
                    sb = new StringBuilder();
                    tail = config.getUpdateUrl(appPrefs.getClientID(), providerCallback);
                } else {
                    sb = new StringBuilder();
                    sb.append(config.settings.getProfilePinURL());
                    sb.append("?id=");
                    sb.append(URLEncoder.encode(appPrefs.getClientID()));
                    sb.append("&profileid=");
                    sb.append(URLEncoder.encode(manager.profileId + ".V0"));
                    sb.append("&test=");
                    tail = manager.testMode ? "true" : "false";
                }
                // Both branches end with the zip-accept flag and the configuration version, so the
                // example becomes
                // pinURL?id=c1&profileid=42.V0&test=false&acceptszip=true&cv=<version>.
                String url = sb.append(tail).append("&acceptszip=true&cv=").append(cv).toString();
                try {
                    // The Set-Cookie header of the authorize reply is stored for the profile URL
                    // so the follow-up request carries the session. Any exception here ends the
                    // job as INVALID_PIN in IDLE.
                    CookieSyncManager.createInstance(context).sync();
                    CookieManager.getInstance().setCookie(url, response.getResponseHeader("Set-Cookie"));
                } catch (Exception e) {
                    RecordUtils.logError(TAG, "Exception occured :" + e.getMessage());
                    manager.stateMachine.setState(ManagerState.IDLE);
                    manager.sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
                    return;
                }
                RecordUtils.logInfo(TAG, "sendHttpRequest to download profile");
                response.requestHeaders.put("X-OM-ACA-Key", manager.acaKey);
                // Reuses the same client and callback, so the next reply again reaches
                // httpInterfaceCallback, now handled as the step set just below. Request type 0
                // with no body matches the profile-finder request.
                response.sendHttpRequest(url, 0, null, 0);
                manager.setProvisionState(ProvisionState.JOB_REQUEST_SUCCESS);
                return;
            }
            // Reply to the job request, reached from the finder path, the authorized path or an
            // update; it lists the resources to download.
            case JOB_REQUEST_SUCCESS: {
                manager.profileResponse = new UpdateResponseParser("", responseData);
                // An invalid reply ends the job here only for a pending update, which is retried
                // after backoff; otherwise the resource check below still runs on the parsed
                // reply.
                if (!manager.profileResponse.valid) {
                    RecordUtils.logError(TAG, "DOWNLOAD_FAILED");
                    if (manager.stateMachine.updatePending) {
                        manager.stateMachine.setState(ManagerState.UPDATE_PENDING);
                        manager.scheduleRetry();
                        manager.sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.FAILED);
                        return;
                    }
                }
                // Resources are fetched on the download thread, which reports through
                // onDownloadStatusNotify; the state machine stays in its current phase until then.
                if (manager.profileResponse.jobResources.size() != 0) {
                    RecordUtils.logInfo(TAG, "Resources found");
                    manager.startDownloadThread();
                    return;
                }
                // With no resources the check counts as an update, so isUpdateDue waits another
                // full interval.
                ApplicationPrefs.getInstance(context).setLastUpdate(System.currentTimeMillis());
                manager.stateMachine.setState(ManagerState.IDLE);
                if (manager.isUpdate) {
                    RecordUtils.logInfo(TAG, "PROFILE_UP_TO_DATE");
                    RecordUtils.logInfo(TAG, "The next update is scheduled to run after  "
                            + (UPDATE_INTERVAL_MS / 3600000L) + " hours");
                    manager.sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.PROFILE_UP_TO_DATE);
                } else if (!manager.customMode) {
                    RecordUtils.logInfo(TAG, "NO_RESOURCES");
                    manager.activate(manager.profileId, manager.pin, true);
                } else {
                    RecordUtils.logInfo(TAG, "INVALID_MODE");
                    manager.sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.INVALID_PROFILE_MODE);
                }
                return;
            }
            // Any other step is unexpected here; the job ends in IDLE and the stored state and
            // result are broadcast again.
            default:
                RecordUtils.logError(TAG, String.format("unknown detailed state %s", state.toString()));
                manager.stateMachine.setState(ManagerState.IDLE);
                manager.sendProvisionIntent(manager.provisionState, manager.provisionResult);
        }
    }

    /**
     * Starts the profile download thread unless one is already running.
     */
    public final synchronized void startDownloadThread() {
        // Synchronized on the manager so two job replies cannot start two threads; a finished
        // thread is replaced by a new one running the same runnable.
        if (downloadThread == null || !downloadThread.isAlive()) {
            downloadThread = new NamedThread(this.downloadRunnable, "OM.ProvisionMgr.downloadThread");
            downloadThread.start();
        }
    }
    /**
     * Used to abort the download thread whenever deactivation is performed
     */
    public void abortDownloadIfInProgress() {
        // Only sets the thread's interrupt flag and does not wait; the download stops only where
        // the task reacts to the interrupt.
        if (downloadThread != null && downloadThread.isAlive()) {
            RecordUtils.logInfo(TAG, "abortDownloadIfInProgress: download is in progress aborting download");
            downloadThread.interrupt();
        } else {
            RecordUtils.logInfo(TAG, "abortDownloadIfInProgress: download is not in progress not doing anything");
        }
    }

    /**
     * Manually checks for and kicks off update, if no update in progress
     *
     * @return status
     */
    public ProvisionStatus doUpdate() {
        synchronized (this) {
            // Clearing the retry timestamp lets a manual update run even inside a backoff window.
            // Passing true treats it as timer-driven, so a failure still marks it pending and
            // schedules retries.
            lastRetryTime = 0;
            return checkForUpdate(true);
        }
    }
    /**
     * Progress of the activation download; onProvisionFailed only tests it against NONE.
     */
    public enum DownloadStatus {
        NONE,
        PROCESSING,
        SUCEEDED,
        FAILED
    }

    /**
     * Status returned by provisioning and update requests
     */
    public enum ProvisionStatus {
        NONE, STATUS_UPDATE_IN_PROGRESS, STATUS_PROVISION_IN_PROGRESS, STATUS_CONFIGURATION_IN_PROGRESS, STATUS_BUSY, STATUS_PROVISION_SUCCESSFUL, STATUS_PROVISION_FAILED, STATUS_NO_UPDATES, STATUS_UPDATE_INTERNAL_ERROR, STATUS_NOT_POSSIBLE, STATUS_INTERNAL_ERROR, STATUS_INVALID_PROFILE, STATUS_INCOMPATIBLE_DOMAIN, STATUS_INCOMPATIBLE_PREFIX, STATUS_SERVER_ERROR, STATUS_ACTIVATION_ERROR, STATUS_INVALID_PIN, STATUS_INVALID_PROFILE_MODE
    }
    /**
     * A variety of states indicating the progress of various steps and the result at the end of download intent
     */
    public enum ProvisionResult {
        NONE, SUCCESS, FAILED, INTERNAL_ERROR, INVALID_PROFILEID, INCOMPATIBLE_USERNAME, INCOMPATIBLE_DOMAIN, INCOMPATIBLE_PASSWORD, INCOMPATIBLE_PREFIX, INCOMPATIBLE_AUTO_CONNECT, SERVER_ERROR, ACTIVATION_ERROR, NO_INTERNET_CONNECTION, INVALID_PIN, INVALID_PROFILE_MODE, PROFILE_UP_TO_DATE
    }

    /**
     * Internal phases of the manager; only IDLE and UPDATE_PENDING accept new provision or update
     * requests.
     */
    private enum ManagerState {
        IDLE, UPDATE_PENDING, UPDATE_ACTIVE, PROVISION_ACTIVE, OFFLINE

    }

    public enum ProvisionState {
        //REQUEST_AUTHORIZED - PROFILE, & PIN OK. Continue
        //CERTIFICATE_INSTALL_PENDING - The intent signals that certificates need to be installed.
        //PROVISION_COMPLETED - Provisioning procedure completed.
        NONE, REQUEST_AUTHORIZED, JOB_REQUEST_SUCCESS, DOWNLOADED_RESOURCES, CERTIFICATE_INSTALL_PENDING, PROVISION_COMPLETED
    }

    // Losing connectivity moves the machine to the offline state and keeps the pending flag.
    // On reconnecting it moves to UPDATE_PENDING if an update was pending, otherwise to IDLE.
    static class StateMachine {
        /**
         * Current phase, read directly by the manager's switch statements.
         */
        ManagerState state;
        /**
         * Kept while offline, so an update requested by the timer runs after reconnecting; cleared
         * whenever the machine is set to IDLE.
         */
        boolean updatePending;

        StateMachine() {
            state = ManagerState.OFFLINE;
            updatePending = false;
        }

        void onConnectivityStateChange(boolean connected) {
            if (connected) {
                if (state == ManagerState.OFFLINE) {
                    // Example: offline with updatePending true, then connected, gives
                    // UPDATE_PENDING, so the next check runs the pending update; with the flag
                    // false the result is IDLE.
                    state = updatePending ? ManagerState.UPDATE_PENDING : ManagerState.IDLE;
                }
            } else {
                setState(ManagerState.OFFLINE);
            }

        }

        void setState(ManagerState state) {
            // OFFLINE is sticky: every setState call is ignored while offline, and only
            // onConnectivityStateChange(true) leaves it.
            if (this.state != ManagerState.OFFLINE) {
                this.state = state;
                if (state == ManagerState.IDLE) {
                    updatePending = false;
                }
            }
        }

    }

    /**
     * Callback Interface used for reporting back download events
     */
    public interface DownloadCallback {
        /**
         * In an event of download failure, this callback method will be called
         */
        void onDownloadFail();

        /**
         * In an event of download success, this callback method will be called
         */
        void onDownloadSucess();
    }

    /**
     * Posts the wipe to ActivationHandler, so it runs on that Looper after tasks already queued. A
     * plain deactivation is skipped for a client at activated state 0, while a full reset always
     * runs. true builds a task with fullReset set, false one with provisionOnly set.
     */
    public void deactivate(boolean fullReset) {
        ActivationHandler handler = activationHandler;
        if (prefs.activatedState != 0 || fullReset) {
            handler.post(handler.new DeactivateTask(fullReset));
        }
    }

    public ProvisionStatus doProvision(String profileId, String pin, String email, boolean test,
                                       ProfileCredentials params, boolean restart, ActivationMode mode) {
        RecordUtils.logEntry();
        synchronized (this) {
            // The PIN is logged only as * or null.
            RecordUtils.logInfo(TAG, String.format("doProvision: profileId=%s pin=%s test=%s config[%s] restart=%s",
                    profileId, pin != null ? "*" : "null", Boolean.valueOf(test),
                    params == null ? "" : params.toString(), Boolean.valueOf(restart)));
            // Activated state codes as this class uses them: 0 after deactivation, 1 after a
            // default-bundle activation, 2 activated, 3 handled as suspended.
            int activatedState = ApplicationPrefs.getInstance(context).activatedState;
            ProvisionStatus status = ProvisionStatus.NONE;
            // Stored before the phase check, so even a refused call changes the mode echoed in
            // later activation events.
            activationEvent = mode;
            switch (stateMachine.state) {
                case IDLE:
                case UPDATE_PENDING:
                    // Parameters are stored before the branch, so the later download path sees
                    // them through pendingParams.
                    pendingParams = params;
                    restartRequested = restart;
                    isUpdate = false;
                    profileEmail = email;
                    // A profile id starts a full activation. doProvision passes the test flag as
                    // the third argument of activate, so a test run begins with the PIN-authorized
                    // request and a normal run with the profile-finder request.
                    if (!StringUtils.isNullOrEmpty(profileId)) {
                        this.profileId = profileId;
                        this.pin = pin;
                        testMode = test;
                        provisionSource = ActivationConfirmRecord.ActivationType.Code;
                        status = activate(profileId, pin, test);
                    } else if (pendingParams != null) {
                        if (activatedState == 2) {
                            if (!pendingParams.hasCredentials()) {
                                RecordUtils.logError(TAG, "No provision parameters supplied");
                                // Returns success early when no credentials were supplied,
                                // skipping the final log.
                                return ProvisionStatus.STATUS_PROVISION_SUCCESSFUL;
                            }
                            provisionSource = ActivationConfirmRecord.ActivationType.API;
                            ProvisionResult result = pendingParams.validate(Config.getInstance(context), UserPrefs.getInstance(context));
                            sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, result);
                            status = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
                            // A successful credential change restarts the process through
                            // RestartTask so the new settings are loaded.
                            if (result == ProvisionResult.SUCCESS) {
                                activationHandler.restart();
                            }
                        } else if (activatedState == 3) {
                            RecordUtils.logInfo(TAG, "SDK is in suspended state, not performing update");
                        } else {
                            if (pendingParams != null && pendingParams.hasCredentials()) {
                                RecordUtils.logError(TAG, "Cannot provision credentials to unactivated client");
                            } else {
                                RecordUtils.logError(TAG, "Invalid profile id");
                                logStatus("INVALID_PROFILE_ID");
                            }
                            status = ProvisionStatus.STATUS_INVALID_PROFILE;
                        }
                    }
                    // With no profile id and no parameters, nothing is sent and NONE is returned.
                    break;
                case UPDATE_ACTIVE:
                case PROVISION_ACTIVE:
                    // A running job refuses new provisioning, and none of the arguments is stored.
                    status = ProvisionStatus.STATUS_BUSY;
                    break;
                case OFFLINE:
                    // Offline, only a credential-only call on an activated client proceeds,
                    // because validation needs no network. A profile id, even an empty string,
                    // returns STATUS_NOT_POSSIBLE, since only null is treated as absent here.
                    pendingParams = params;
                    restartRequested = restart;
                    isUpdate = false;
                    if (profileId == null) {
                        if (ApplicationPrefs.getInstance(context).activatedState == 2) {
                            if (pendingParams != null && pendingParams.hasCredentials()) {
                                ProvisionResult result = pendingParams.validate(Config.getInstance(context), UserPrefs.getInstance(context));
                                sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, result);
                                status = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
                                if (result == ProvisionResult.SUCCESS) {
                                    activationHandler.restart();
                                }
                            } else {
                                RecordUtils.logError(TAG, "No provision parameters supplied");
                                status = ProvisionStatus.STATUS_PROVISION_SUCCESSFUL;
                            }
                        } else {
                            RecordUtils.logError(TAG, "Cannot provision credentials to unactivated client");
                            logStatus("FAIL");
                            status = ProvisionStatus.STATUS_INVALID_PROFILE;
                        }
                    } else {
                        RecordUtils.logError(TAG, "Cannot provision profile in OFFLINE state");
                        logStatus("FAIL");
                        status = ProvisionStatus.STATUS_NOT_POSSIBLE;
                    }
                    break;
                default:
                    status = ProvisionStatus.STATUS_NOT_POSSIBLE;
            }
            RecordUtils.logInfo(TAG, String.format("doProvision: state_machine=%s status=%s",
                    stateMachine.state.toString(), status.toString()));
            return status;
        }
    }


    /**
     * Handles the result of a profile download.
     *
     * @param status  is download status
     */
    public void onDownloadStatusNotify(DownloadResult status) {
        RecordUtils.logInfo(TAG, "Download Status: " + status.toString());

        // Starts as INTERNAL_ERROR, so an invalid configuration, or a failed download not
        // explained by being offline, ends with that result.
        ProvisionResult resultCode = ProvisionResult.INTERNAL_ERROR;

        if (status == DownloadResult.DOWNLOAD_SUCCESSFUL) {
            // Works on the update configuration instance, which SwapDbTask later makes current.
            Config cfg = Config.getUpdateInstance(context);

            // save cust files if any
            try {
                // Extract Custom files from zip
                if (profileResponse.hasProfile()) {
                    // Custom archives are unpacked into the Profile_update Custom directory first,
                    // then bundle files shadowed by custom ones are removed. A failure here is
                    // only logged, and the load below still runs.
                    migrateConfigFiles(cfg, getCustomDir().getPath());

                    // Delete all configuration directories that have the same name
                    // in the custom directory
                    synchronizeConfigFiles(cfg);
                }
            } catch (Exception e) {
                RecordUtils.logError(TAG, "Exception: ", e.getMessage());
            }

            // Loads the update configuration; its valid flag separates an unreadable profile from
            // one built for another platform.
            cfg.loadConfig(true, true);

            // Distinguish xml parsing fail vs invalid profileId
            if (!cfg.valid) {
                RecordUtils.logError(TAG, "invalid configuration found!!");
            } else {

                ProfileParser profileParser = cfg.profileConfig;
                String targetPlatform = null;
                boolean flag = false;

                if (profileParser != null) {
                    targetPlatform = profileParser.getPlatform();
                }
                // Only a profile whose platform is Android, ignoring case, is applied; a null,
                // empty or other platform gives INVALID_PROFILEID.
                if (!StringUtils.isNullOrEmpty(targetPlatform) && targetPlatform.equalsIgnoreCase("Android")) {
                    flag = true;
                } else {
                    Logger2.error("OM.Config", targetPlatform + " profile request is invalid");
                }
                if (flag) {
                    boolean hasDirectory = false;
                    // These flags record whether a Directory or a Policy resource was among the
                    // job resources; both are passed on to processDownloadedData.
                    for (DownloadableResource dl : profileResponse.jobResources) {
                        if (dl.label.equals("Directory")) {
                            hasDirectory = true;
                            break;
                        }
                    }

                    boolean hasPolicy = false;
                    for (DownloadableResource dl : profileResponse.jobResources) {
                        if (dl.label.equals("Policy")) {
                            hasPolicy = true;
                            break;
                        }
                    }
                    // forceSwap false means the swap task does not record the activation itself,
                    // because onActivationRecorded below does. asynch true becomes the swap task's
                    // resume flag.
                    resultCode = processDownloadedData(hasDirectory, hasPolicy, profileResponse.hasProfile(), false, null, true, null);
                } else {
                    resultCode = ProvisionResult.INVALID_PROFILEID;
                    logStatus("INVALID_PROFILE_ID");
                }

            }
        } else {
            // Only DOWNLOAD_FAILED while the machine is offline is reported as no connection;
            // other failures keep INTERNAL_ERROR.
            if (status == DownloadResult.DOWNLOAD_FAILED && stateMachine.state == ManagerState.OFFLINE) {
                resultCode = ProvisionResult.NO_INTERNET_CONNECTION;
            }
            RecordUtils.logError(TAG, "Failed to download");
            logStatus("FAIL");
            // A failed first provisioning is confirmed to the server as NotActivated;
            // sendActivationConfirm sends nothing during updates.
            sendActivationConfirm(profileId, "0.000", pin, profileEmail, "NotActivated");
        }

        // SUCCESS here means the update data was loaded and the swap task posted; the swap itself
        // has not run yet.
        if (resultCode == ProvisionResult.SUCCESS) {
            RecordUtils.logInfo(TAG, "provisioned successfully");
            RecordUtils.logInfo(TAG, "The next update will run after  "
                    + (UPDATE_INTERVAL_MS / (3600 * 1000)) + " hours");
            // Posts an ActivateTask after the already-posted swap task, so on the handler's queue
            // the swap runs first; the PIN is stored now.
            onActivationRecorded(false, false);
            stateMachine.setState(ManagerState.IDLE);

        } else {
            // A failed pending update backs off and stays pending; other failures go to IDLE. The
            // failure is broadcast in both cases, while a success is broadcast later by the swap
            // task.
            if (stateMachine.updatePending) {
                stateMachine.setState(ManagerState.UPDATE_PENDING);
                scheduleRetry();

            } else {
                stateMachine.setState(ManagerState.IDLE);
            }
            sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, resultCode);

        }
    }

    /**
     * Loads the downloaded data into the update configuration and schedules the configuration swap
     *
     * @return result of the processing
     */
    public ProvisionResult processDownloadedData(boolean hasDirectory,
                                                 boolean hasPolicy, boolean hasProfile, boolean forceSwap,
                                                 Handler callbackHandler, boolean asynch, DownloadCallback callback) {
        // Kept for sendStatus, which the swap task calls when it finishes.
        this.callbackHandler = callbackHandler;
        // Announces that resources arrived before any of them is applied.
        sendProvisionIntent(ProvisionState.DOWNLOADED_RESOURCES, ProvisionResult.SUCCESS);
        ProvisionResult result = ProvisionResult.SUCCESS;
        WifiNetworkHelper nwH = WifiNetworkHelper.getInstance(context);
        try {
            Config cfg = Config.getUpdateInstance(context);
            UserPrefs up = UserPrefs.getInstance(context);
            setLogValidity(true);
            // begin transaction
            nwH.beginTransaction();
            if (pendingParams != null) {

                provisionSource = ActivationConfirmRecord.ActivationType.API;

                // Supplied credentials are checked against the new configuration. A mismatch stops
                // before any record is loaded, and the callback hears onDownloadFail once, because
                // the return skips the code after the finally block.
                result = pendingParams.validate(cfg, up);
                if (result != ProvisionResult.SUCCESS) {
                    RecordUtils.logError(TAG, "Failed to apply the configuration");
                    if (callback != null)
                        callback.onDownloadFail();

                    return result;
                }
            }
            RecordUtils.logInfo(TAG, "Loading directory data");
            // Failure to load the directory records ends with INTERNAL_ERROR.
            if (!nwH.loadRecords())
            {
                result = ProvisionResult.INTERNAL_ERROR;

                if (callback != null)
                    callback.onDownloadFail();

                return result;
            }

            if (hasPolicy) {
                // A blacklist that fails to load is left out of the swap by clearing hasPolicy,
                // without failing the whole load.
                if (!BlacklistDatabase.loadBlacklistNetworkRecords(context)) {
                    Logger2.log(5, TAG, RecordUtils.logTarget, new Object[]{"Failed to load black list records"});
                    hasPolicy = false;
                }
            }
            // register custom certificates for installation
            File certDir = getCustomDir();


            // Certificates in the custom directory are only registered here; onActivationRecorded
            // later announces CERTIFICATE_INSTALL_PENDING when any are registered.
            new CertificateManager(context).registerCertDirForInstall(certDir);


            // uncompress site notify (global notification zip file)
            extractGlobalNotifications(cfg);
            // Both database extractions share one try, so a failure in the first skips the second;
            // neither failure stops the swap.
            try {
                extractFHIS2DB(context, cfg);
                extractFhisSqliteFromZip(context, cfg);
            } catch (Exception e) {
                RecordUtils.logError(TAG, e.getMessage());
            }
            // Posted, not run: the swap happens on ActivationHandler after this method returns.
            // forceSwap becomes the task's recordActivation flag and asynch its resumeSmc flag.
            activationHandler.swapDbConfig(hasDirectory, hasPolicy, forceSwap, asynch, callback);


        } finally {
            // Runs even after an early return, so the transaction end and the after-upgrade log
            // always happen.
            if (result == ProvisionResult.SUCCESS) {
                RecordUtils.logInfo(TAG, "Successfully loaded directory data");
                RecordUtils.logInfo(TAG, "The next update will run after  "
                        + (UPDATE_INTERVAL_MS / (3600 * 1000)) + " hours");
                stateMachine.setState(ManagerState.IDLE);
                nwH.setTransactionSuccessful();
            }
            nwH.endTransaction();
            setLogValidity(false);
        }

        if (callback != null && result != ProvisionResult.SUCCESS) {
            callback.onDownloadFail();
        }
        return result;
    }

    /**
     * Reads the installed configuration, not the update one, and the network record count; the
     * flag only picks the before or after label.
     */
    public final void setLogValidity(boolean before) {
        int recordCount = WifiNetworkHelper.getInstance(context).getRecordCount();
        boolean isValid = Config.getInstance(context).valid;
        StringBuilder sb = new StringBuilder("Valid config ");

        RecordUtils.logInfo(TAG,
                sb.append(before ? "before" : "after").append(" upgrade: ").append(Boolean.toString(isValid)).append(", record count = ")
                        .toString(), recordCount);
    }

    /**
     * Synchronize partner xml config files between the delta bundle and the bundle.
     *
     * @param config is the Configuration object
     */
    public final void synchronizeConfigFiles(Config config) {
        // Runs for the OM and the partner configuration kinds in turn.
        Config.ConfigKind[] kinds = {Config.ConfigKind.OmConfig, Config.ConfigKind.PartnerConfig};
        String src;
        CopyableFile sourceDir;
        CopyableFile destDir;

        for (Config.ConfigKind kind : kinds) {

            // The destination is the bundle copy in the installed configuration; the source is the
            // custom copy in the configuration passed in.
            String destPath = Config.getInstance(context).makeConfigPath(Config.ConfigRoot.Bundle, kind, "");
            destDir = new CopyableFile(destPath);

            src = config.makeConfigPath(Config.ConfigRoot.Custom, kind, "");
            sourceDir = new CopyableFile(src);
            if (sourceDir.exists()) {
                // Only files the filter accepts, with the custom directory as its reference, are
                // deleted from the bundle directory; the null check covers a directory that cannot
                // be listed.
                String[] fileList = destDir.list((new ExistingFileFilter(this, sourceDir)));
                if (fileList != null) {
                    for (String fileKey : fileList) {
                        File existingFile = new File(destDir, fileKey);
                        if (existingFile.exists()) {
                            existingFile.delete();
                        }
                    }
                }
                RecordUtils.logInfo(TAG, "Synchronize files src=", sourceDir, ", Dest=", destDir);
            } else {
                // Without a custom directory of this kind, the bundle directory of the same kind
                // is deleted.
                if (destDir.exists()) {
                    destDir.delete();
                    RecordUtils.logInfo(TAG, "Deleting " + destDir);
                }
            }
        }
    }

    /**
     * Sends the activation request; the response is handled in the HTTP callback
     *
     * @param profileId is profile id of the server
     * @param pin       is pin number of the device placed with the server
     * @param callerLogFlag  sends the authorized PIN request when true, otherwise the profile finder request
     * @return confirmation of the job request
     */
    public final ProvisionStatus activate(String profileId, String pin, boolean callerLogFlag) {
        synchronized (this) {
            RecordUtils.logInfo(TAG, "activate: entering with state: " + stateMachine.state);
            // Asks for a location fix first, so LocationListener2 can refresh latitude and
            // longitude before the activation confirm is sent.
            EventCenter.getInstance().broadcast(new OMLocationRequestEvent(0, 0, true));
            switch (stateMachine.state) {
                case UPDATE_PENDING:
                case IDLE:
                    // Remembers which path ran, so a job reply without resources knows whether the
                    // PIN path is still to come.
                    customMode = callerLogFlag;
                    String httpRequest;
                    if (callerLogFlag) {

                        // Form body; for example profile 42 with PIN 1234 gives
                        // profileid=42.V0&pin=1234.
                        httpRequest = ProvisionManager.buildActivationQuery(profileId, ".V0", pin);
                        ProfileBuilder profileSet = Config.getInstance(context).settings;
                        // The update URL template has its activation placeholder replaced by the
                        // activation server from the server configuration.
                        String updateUrl = profileSet.profileUrls.updateUrl.replace(profileSet.activationPlaceholder, profileSet.serverConfig.activationServer);
                        // PROVISION_ACTIVE makes doProvision answer STATUS_BUSY until the job
                        // ends.
                        stateMachine.setState(ManagerState.PROVISION_ACTIVE);

                        provisionState = ProvisionState.REQUEST_AUTHORIZED;
                        ProvisionHttpCallback provCb = new ProvisionHttpCallback();
                        provCb.provisionHttpResponse.requestHeaders.put("X-OM-ACA-Key", acaKey);
                        // Clearing the cookie store means the cookie copied in handleHttpResponse
                        // comes from this reply.
                        provCb.provisionHttpResponse.httpClient.getCookieStore().clear();
                        // Request type 1 carries the form body; the reply is handled as
                        // REQUEST_AUTHORIZED.
                        provCb.sendHttpRequest(updateUrl, 1, httpRequest);
                    } else {
                        // Profile-finder request: profile " 42 " becomes
                        // finderURL?targetplatform=Android&targetclass=<class>&profileid=42&acceptszip=true&cv=<version>,
                        // with no suffix and no PIN. It skips authorization, so its reply goes
                        // straight to JOB_REQUEST_SUCCESS.
                        String cv = context.getString(StringResIds.ipass_configuration_version);

                        // build profile and pin together for sending to the server
                        StringBuilder sb = new StringBuilder();
                        sb.append(Config.getInstance(context).settings.getProfileFinderURL());
                        sb.append("?targetplatform=");
                        sb.append("Android");
                        sb.append("&targetclass=");
                        sb.append(context.getString(StringResIds.target_class));
                        sb.append("&profileid=");
                        sb.append(URLEncoder.encode(profileId.trim()));
                        sb.append("&acceptszip=true");
                        sb.append("&cv=");
                        sb.append(cv);

                        httpRequest = sb.toString();
                        stateMachine.setState(ManagerState.PROVISION_ACTIVE);
                        provisionState = ProvisionState.JOB_REQUEST_SUCCESS;
                        ProvisionHttpCallback provCb = new ProvisionHttpCallback();
                        provCb.provisionHttpResponse.requestHeaders.put("X-OM-ACA-Key", acaKey);
                        provCb.sendHttpRequest(httpRequest, 0, null);

                    }
                    return ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;

                default:
                    // Any other phase, including OFFLINE, is refused without sending anything.
                    return ProvisionStatus.STATUS_NOT_POSSIBLE;
            }
        }
    }

    /**
     * Trims the profile, appends the suffix and URL-encodes both values; for example profile " 42
     * ", suffix .V0 and pin "a b" give profileid=42.V0&pin=a+b. A null or empty profile yields an
     * empty string, and otherwise pin must be non-null.
     */
    public static String buildActivationQuery(String profile, String suffix, String pin) {
        StringBuffer request = new StringBuffer();
        if (StringUtils.isNullOrEmpty(profile)) {
            RecordUtils.logError(TAG, "profile ID is empty!!");
        } else {
            String id = URLEncoder.encode(profile.trim() + suffix);
            String encPin = URLEncoder.encode(pin);
            request.append("profileid=" + id);
            request.append("&pin=" + encPin);
        }
        return request.toString();
    }

    /**
     * Activation logs are flushed only during a first provisioning; a failed flush is logged and
     * swallowed.
     */
    public final void logStatus(String value) {
        try {
            // ActivatedFail flag flush.
            if (!isUpdate)
                RecordUtils.flushActivationLogs(value);
        } catch (Exception e) {
            RecordUtils.logError(TAG, e.getMessage());
        }
    }

    /**
     * Starts an update request when the phase allows it and reports the outcome as a
     * ProvisionStatus; the caller holds the manager lock for the whole decision.
     */
    public final ProvisionStatus checkForUpdate(boolean isTimerEvent) {
        synchronized (this) {
            // updates are only allowed in the regular activated state
            if (ApplicationPrefs.getInstance(context).activatedState != 2) {
                RecordUtils.logVerbose(TAG, "Updates not allowed in default mode");
                return ProvisionStatus.NONE;
            }
            // Updates never apply supplied credentials, so any left over from a provision are
            // dropped.
            pendingParams = null;
            boolean isFromTimer = isTimerEvent;
            RecordUtils.logInfo(TAG, "checkForUpdate: entering with state: " + stateMachine.state);

            switch (stateMachine.state) {
                case IDLE:
                case UPDATE_PENDING:
                    restartRequested = false;
                    isUpdate = true;
                    // From IDLE a new cycle starts: backoff resets to one hour, and only a
                    // timer-driven check becomes pending. From UPDATE_PENDING an earlier pending
                    // flag is kept.
                    if (stateMachine.state == ManagerState.IDLE) {
                        retryMultiplierHours = 1;
                        stateMachine.updatePending = isFromTimer;
                    } else {
                        stateMachine.updatePending = isFromTimer || stateMachine.updatePending;
                    }

                    Config cfg = Config.getInstance(context);
                    ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
                    ProvisionHttpCallback cb = new ProvisionHttpCallback();
                    // Cookies from an earlier session are dropped before the update request.
                    cb.provisionHttpResponse.httpClient.getCookieStore().clear();

                    String cv = context.getString(StringResIds.ipass_configuration_version);
                    // The URL comes from the configuration, built with the client id and provider
                    // callback, plus the zip-accept flag and the configuration version.
                    String profileUrl = cfg.getUpdateUrl(prefs.getClientID(), providerCallback)
                            + "&acceptszip=true"
                            + "&cv=" + cv;
                    RecordUtils.logInfo(TAG, "sendHttpRequest to download profile");
                    cb.sendHttpRequest(profileUrl, 0, null);

                    // The reply is handled as JOB_REQUEST_SUCCESS, the same step as the finder
                    // request.
                    provisionState = ProvisionState.JOB_REQUEST_SUCCESS;
                    return ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;

                case OFFLINE:
                    // Offline, a timer-driven check is remembered as pending, so reconnecting
                    // moves the machine to UPDATE_PENDING; a manual check is refused.
                    if (isFromTimer) {
                        stateMachine.updatePending = true;
                        if (stateMachine.state == ManagerState.IDLE) {
                            retryMultiplierHours = 1;
                            stateMachine.setState(ManagerState.UPDATE_PENDING);
                        }
                        return ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
                    }
                    return ProvisionStatus.STATUS_NOT_POSSIBLE;
                case UPDATE_ACTIVE:
                    RecordUtils.logInfo(TAG, "An update is already in progress");
                    // A running update absorbs the request; a timer request only raises the
                    // pending flag.
                    stateMachine.updatePending = isFromTimer || stateMachine.updatePending;
                    return ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
                case PROVISION_ACTIVE:
                    return ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
                default:
                    return ProvisionStatus.STATUS_NOT_POSSIBLE;
            }
        }
    }

    public void setProvisionManagerCallback(DeviceEventHandler callback) {
        providerCallback = callback;
    }

    /**
     * Schedules the launch intent and exits the process.
     *
     * @param launchIntent   is the intent to launch the application activity to be started once a restart is done
     * @param waitTime       time to wait before restart
     */
    public void doRestart(Intent launchIntent, long waitTime) {
        // Schedules the launch intent waitTime ms from now on the wall clock and then exits the
        // process; with a null intent it only exits. For example, waitTime 100 starts the activity
        // about 100 ms after the exit.
        try {
            if (context != null) {
                RecordUtils.logInfo(TAG, "doing Restart");
                if (context != null) {
                    if (launchIntent != null) {
                        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0,
                                launchIntent, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + waitTime, mPendingIntent);
                    }
                    // System.exit does not return, so nothing after a restart runs in this
                    // process.
                    System.exit(0);
                }
            } else {
                RecordUtils.logInfo(TAG, "doRestart:Was not able to restart application, Context null");
            }
        } catch (Exception e) {
            RecordUtils.logError(TAG, "Was not able to restart application");
        }
    }

    public final void noOpContextCheck() {
        if (context == null) {
        }
    }

    public final void resetProvisionState() {
        // Called at the end of deactivation so the next job starts from NONE.
        provisionState = ProvisionState.NONE;
        provisionResult = ProvisionResult.NONE;
    }

    /**
     * Callback for provisioning HTTP responses
     */
    private class ProvisionHttpCallback implements HttpInterfaceCallback {
        /**
         * Each callback owns its own client; activate and checkForUpdate clear its cookie store
         * before sending.
         */
        OMHttpClient provisionHttpResponse = null;

        ProvisionHttpCallback() {
            provisionHttpResponse = new OMHttpClient(this, AppConstants.appName);
        }

        public void httpInterfaceCallback(RequestData httpRequestResponse) {
            // Locks this callback object, not the manager, so reply handling is not serialized
            // with activate or checkForUpdate.
            synchronized (this) {
                int errCode = provisionHttpResponse.getStatusCode();
                switch (errCode) {
                    case HttpURLConnection.HTTP_OK:
                        // The step is the provisionState at reply time; an unexpected value such
                        // as PROVISION_COMPLETED reaches the default case of handleHttpResponse.
                        handleHttpResponse(ProvisionManager.this, provisionHttpResponse, provisionState);
                        return;
                    // A 403 with no PIN ends as INVALID_PIN. With a PIN the request is repeated on
                    // the authorized path; IDLE is set first because activate sends only from IDLE
                    // or UPDATE_PENDING, and that also clears updatePending.
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        if (StringUtils.isNullOrEmpty(pin)) {
                            RecordUtils.logInfo(TAG, "no pin");
                            ApplicationPrefs.getInstance(context).setLastUpdate(System.currentTimeMillis());
                            stateMachine.setState(ManagerState.IDLE);
                            sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
                            sendActivationConfirm(profileId, "0.000", pin, profileEmail, "NotActivated");
                        } else {
                            RecordUtils.logInfo(TAG, "Authorizing the request");
                            stateMachine.setState(ManagerState.IDLE);
                            activate(profileId, pin, true);
                            return;
                        }
                        break;
                    // 401 and 404 both end as INVALID_PIN with a NotActivated confirm;
                    // onProvisionFailed then runs after the switch.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        RecordUtils.logInfo(TAG, "pin mismatch");
                        stateMachine.setState(ManagerState.IDLE);
                        sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
                        sendActivationConfirm(profileId, "0.000", pin, profileEmail, "NotActivated");
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        RecordUtils.logInfo(TAG, "not found");
                        stateMachine.setState(ManagerState.IDLE);
                        sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
                        sendActivationConfirm(profileId, "0.000", pin, profileEmail, "NotActivated");
                        break;
                    // Any other status is an activation error; a negative code, logged as a socket
                    // exception, becomes SERVER_ERROR.
                    default:
                        ProvisionResult resultCode = ProvisionResult.ACTIVATION_ERROR;
                        onProvisionFailed();

                        if (errCode < 0) {
                            resultCode = ProvisionResult.SERVER_ERROR;
                            RecordUtils.logError(TAG,
                                    "socket exception: " + provisionHttpResponse.errorMessage);
                        } else {
                            RecordUtils.logError(TAG,
                                    "server error: " + provisionHttpResponse.getStatusCode());
                        }
                        // A pending update backs off; other jobs return to IDLE so a new request
                        // can start.
                        if (stateMachine.updatePending) {
                            stateMachine.setState(ManagerState.UPDATE_PENDING);
                            scheduleRetry();

                        } else {
                            stateMachine.setState(ManagerState.IDLE);
                        }

                        sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, resultCode);
                        return;
                }
                // Reached by the 403-without-PIN, 401 and 404 cases after their result was
                // broadcast.
                onProvisionFailed();
            }
        }

        public void sendHttpRequest(String httpRequest, int requestType, String content) {
            provisionHttpResponse.sendHttpRequest(httpRequest, requestType, content, 0);
        }
    }


    /**
     * Every broadcast result also becomes the stored step and result, which the callback reads on
     * the next reply and the default case of handleHttpResponse rebroadcasts. The event also
     * carries whether the installed configuration has a force auto-connect directory.
     */
    public void sendProvisionIntent(ProvisionState state, ProvisionResult result) {
        provisionState = state;
        provisionResult = result;
        boolean hasForceDir = Config.getInstance(context).hasForceAutoConnectDir();
        OMProvisionEvent event = new OMProvisionEvent(state, result, hasForceDir, false);
        EventCenter.getInstance().broadcast(event);
    }

    /**
     * Sends only the empty message 6 to the handler saved by processDownloadedData; nothing
     * happens when none was saved.
     */
    public void sendStatus(ProvisionState state, ProvisionResult result) {
        Handler handler = this.callbackHandler;
        if (handler != null) {
            handler.sendEmptyMessage(6);
        }

    }

    public final void setProvisionState(ProvisionState state) {
        provisionState = state;
    }

    /**
     * Records the activation and stores the PIN after a non-update provisioning.
     */
    public final void onActivationRecorded(boolean callbackNeeded, boolean synch) {
        // synch true runs the ActivateTask on the calling thread; false posts it to the handler.
        activationHandler.recordActivationEvent(callbackNeeded, synch);

        // The PIN is saved only for a first provisioning recorded from onDownloadStatusNotify; the
        // swap task's call passes callbackNeeded true and skips this.
        if (!callbackNeeded && !isUpdate) {
            UserPrefs up = UserPrefs.getInstance(context);
            String currentPin = this.pin;
            SharedPreferences.Editor editor = up.getEditor();
            editor.putString("pin", currentPin);
            editor.commit();
        }
        // Registered certificates are announced as CERTIFICATE_INSTALL_PENDING with SUCCESS, after
        // the activation task was run or posted.
        if (!CertificateManager.registeredCerts.isEmpty()) {

            sendProvisionIntent(ProvisionState.CERTIFICATE_INSTALL_PENDING, ProvisionResult.SUCCESS);
            RecordUtils.logInfo(TAG, "certificates are pending to be installed");
        }
    }

    /**
     * All activation work shares this one Looper, so deactivation, recording, swap and restart
     * tasks run one at a time in posting order.
     */
    public class ActivationHandler extends Handler {
        public void recordActivationEvent(boolean callbackNeeded, boolean synch) {
            if (synch) {
                RecordUtils.logInfo(TAG, "calling ActivateEvent synchronously..");
                ActivateTask task = new ActivateTask(callbackNeeded);
                task.run();
            } else {
                RecordUtils.logInfo(TAG, "calling ActivateEvent asynchronously..");
                ActivateTask task = new ActivateTask(callbackNeeded);
                post(task);
            }
        }

        /**
         * Wipes provisioning data in a fixed order: stop the download, clear network stores,
         * delete private directories, clear preferences, reset the activated state, then notify.
         */
        public class DeactivateTask implements Runnable {

            public boolean fullReset;
            public boolean provisionOnly;
            public boolean restart;
            public Intent restartIntent;

            /**
             * true selects a full reset that ends with handleDeactivated; false a provision-only
             * deactivation that notifies handleProvisionDeactivated. Neither restarts.
             */
            public DeactivateTask(boolean value) {
                if (value) {
                    fullReset = true;
                } else {
                    provisionOnly = true;
                }
            }
            /**
             * Provision-only flag, optional restart and the intent launched after it; fullReset
             * stays false, so all preferences are cleared.
             */
            public DeactivateTask(boolean value,boolean status, Intent intent) {
                provisionOnly = value;
                restart = status;
                restartIntent = intent;
            }

            @Override
            public void run() {
                RecordUtils.logInfo(TAG, "deactivation - start");

                // The download is interrupted before the stores it writes to are deleted.
                abortDownloadIfInProgress();
                try {
                    RecordUtils.logInfo(TAG, "clearing network records/cache");
                    // delete network records
                    WifiNetworkHelper.getInstance(context).handleDeactivation();
                    // remove cached network lists
                    NetworkListStore.getInstance(context).clearCache();
                } catch (Exception ignore) {
                    // A failure while clearing network stores is logged, and the wipe continues.
                    RecordUtils.logError(TAG, "clearNetworkStores: " + ignore.getMessage());
                }

                if (providerCallback != null) {
                    providerCallback.deleteHotspotDb(context);
                }

                // Delete profile & database & shared_pref Directory to clear the preferences, and database
                for (String dirName : new String[]{"Profile", "databases", "shared_prefs"}) {
                    try {
                        // Profile, databases and shared_prefs under getDir are deleted one by one,
                        // so one failure does not stop the others.
                        if (!new CopyableFile(context.getDir(dirName, Context.MODE_PRIVATE).toString()).delete()) {
                            RecordUtils.logError(TAG, String.format(
                                    "failed to delete directory - %s", dirName));
                        } else {
                            RecordUtils.logInfo(TAG, String.format(
                                    "deleted directory - %s", dirName));
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                        RecordUtils.logError(TAG,String.format(
                                "Error deleting directory - %s", dirName));
                    }
                }

                boolean allButActivationFailures  = fullReset;
                RecordUtils.logInfo(TAG, "clearing preferences");
                // A full reset removes only the listed keys, so any key outside the list survives;
                // otherwise the whole application and user preference files are cleared.
                if (allButActivationFailures) {
                    ApplicationPrefs appPrefs = prefs;
                    SharedPreferences.Editor appEdit = appPrefs.prefs.edit();
                    // Keys listed twice, such as notification_uuid, are harmless, because removing
                    // a key twice has the same effect as once.
                    String[] keys = {
                            "SimulateEclair", "SimulateWifiOnly", "client_activated", "config_updated",
                            "app_data_version", "activated_state", "notification_uuid", "show_account_settings",
                            "aca_migration_attempt_ts", "preference_profile_id", "cfc_regcheck_ts", "client_base_version",
                            "dialerId", "GUID", "performing_silent_provision", "hsf_google_api_key",
                            "json_log_dncs", "last_bundle_extracted", "last_demeter_upload", "last_onnet_sent_cal",
                            "last_successful_act_token", "lastupdate", "notification_uuid", "onnet_success_counter",
                            "onnet_failure_counter", "onnet_success_mac_addrs", "onnet_failure_mac_addrs", "sdk_base_version",
                            "AppVersionCode", "8021x_cert_suffix", "THEMIS_PROBE_CACHE_TS", "show_account_settings",
                            "last_db_maintenance_ts", "FirstLaunchDone", "wifi_ip_reporting", "pre_suspension_state",
                            "dialer_data_key", "fhis_debug_setting", "fhis_debug_mode", "ds_debug_mode",
                            "dialerCounter", "old_logs_deleted", "ACAMigrated", "AutoAssigned",
                            "UserSelected", "CRED_TYPE", "cred_verified", "prefix",
                            "passwd", "ACTIVATION_EMAIL", "username", "temp_prefix",
                            "temp_username", "temp_passwd", "temp_domain", "cred_state",
                            "savepwd", "auto_connect", "auto_connect_new", "timestamp",
                            "usage_start_date", "mds_usage_warning", "mds_usage_limit", "mds_usage_unit",
                            "report_interval", "pin", "email", "profile_id",
                            "scan_notify_enable_state", "scan_notify_snooze_state", "next_scan_notify_time", "white_list_db",
                            "hotspot_distance_unit", "hotspot_offline_data_on", "hsf_site_type_filter", "last_search_hsf_preview_time",
                            "offline_download_status", "offline_regions_status", "offline_update_retry_hours", "whats_new_display_launch",
                            "registration_id", "settings_language", "auth_check_result", "previous_auth_check_result",
                            "previous_auth_check_NAI", "vpn_pref", "themis_min_threshold_ps", "credentials_checked",
                            "internet_detection", "app_version", "using wifi_a.db", "debugging",
                            "log_level", "null", "test_profile", "launch_time",
                            "using blnwrk_a.db", "all_notify_enable_state", "important_notify_enable_state", "using false_networks_a.db",
                            "using hotspot_a.db", "appVersion", "iseel_keys_valid", "credentials_checked_remaining_retry",
                            "credentials_verified_time", "probe_dialer_counter", "vpn_app_permission", "vpn_mode",
                            "vpn_location", "ThemisDnsAPQueryLastCallTime", "ThemisDnsAPQueryTtml", "ThemisRestAPQueryLastCallTime",
                            "ThemisRestAPQueryTtml", "errorcode_bssid", "aca_suspend_index", "device_status",
                            "aca_reissue_attempt_ts"
                    };
                    for (String key : keys) {
                        appEdit.remove(key);
                    }
                    appEdit.commit();

                    // User preferences lose only the hash and counter values, and the domain and
                    // password are reset separately; the Themis key is removed too.
                    SharedPreferences.Editor userEdit = UserPrefs.getInstance(appPrefs.context).getEditor();
                    userEdit.remove("hashValue");
                    userEdit.remove("counterValue");
                    userEdit.commit();
                    UserPrefs.getInstance(appPrefs.context).clearDomain();
                    UserPrefs.getInstance(appPrefs.context).setPassword("");
                    appPrefs.deleteThemisKey();

                } else {
                    // Remove the preferences, and database
                    SharedPreferences.Editor appEdit =  ProvisionManager.this.prefs.prefs.edit();
                    appEdit.clear();
                    appEdit.commit();
                    // Remove the preferences, and database
                    UserPrefs userPrefs = UserPrefs.getInstance(context);
                    userPrefs.getEditor().clear();
                    userPrefs.getEditor().commit();
                }
                prefs.cleanExclusiveNetwork();
                // The referrer token is set to NotFound rather than removed; the other stores
                // below are cleared entirely.
                SharedPreferences.Editor refMgmtPrefs = prefs.context.getSharedPreferences("referrer_activation_token", Context.MODE_MULTI_PROCESS).edit();
                refMgmtPrefs.putString("referrer_activation_token", "NotFound");
                refMgmtPrefs.commit();
                prefs.cleanExclusiveNetworkEx();
                SharedPreferences.Editor profPref = prefs.context.getSharedPreferences("preferred_pref", Context.MODE_PRIVATE).edit();
                profPref.clear();
                profPref.commit();
                SharedPreferences.Editor lPref = prefs.context.getSharedPreferences("log_pref", Context.MODE_PRIVATE).edit();
                lPref.clear();
                lPref.commit();
                SharedPreferences secPrefs = SecurePrefStore.getInstance(context).prefs;
                // The secure store's preferences are cleared only when present.
                if (secPrefs != null) {
                    SharedPreferences.Editor secPrefsEdit = secPrefs.edit();
                    secPrefsEdit.clear();
                    secPrefsEdit.commit();
                }
                SharedPreferences.Editor dsPref = DsPreferences.getInstance(context).preferences.edit();
                dsPref.clear();
                dsPref.commit();
                SharedPreferences preferences = context.getSharedPreferences("oaa_pref", Context.MODE_PRIVATE);
                if(preferences != null){
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.clear();
                    editor.commit();
                }
                // State 0 is written after all preference wipes, so it is not erased by them.
                prefs.setActivatedState(0);
                DemeterManager.getInstance(context).updateDeviceRecord();

                // remove any cached data from themis
                NetworkService networkService = NetworkService.getInstance(context);
                // Themis cache rows are deleted and its query and key-exchange timestamps set to
                // 0, but only when a post-processor exists.
                if (networkService.postProcessor != null) {
                    RecordUtils.logInfoMessage("OM.NetworkService", "Deleting Themis cached data");
                    ThemisHandler themis = networkService.postProcessor;
                    themis.cache.deleteAll();
                    String[] themisKeys = {
                            "ThemisDnsAPQueryTtml", "ThemisRestAPQueryTtml", "ThemisDnsKeyExchangeTtml",
                            "ThemisRestKeyExchangeTtml", "ThemisDnsKeyExchangeLastCallTime", "ThemisDnsAPQueryLastCallTime",
                            "ThemisRestAPQueryLastCallTime", "ThemisRestKeyExchangeTtml"
                    };
                    for (String key : themisKeys) {
                        themis.appActivation.prefs.edit().putLong(key, 0L).commit();
                    }
                }
                SqmConnectionHelper.getInstance(context).uninitialize();
                // handleProvisionDeactivated runs only for the provision-only variant;
                // handleDeactivated below runs only for a full reset.
                if(provisionOnly){
                    if (providerCallback != null) {
                        providerCallback.handleProvisionDeactivated();
                    }
                }

                resetProvisionState();
                // doRestart exits the process, so when restart is set the rest of this method,
                // including the end log, does not run.
                if(restart){
                    doRestart(restartIntent,100);
                }
                if (providerCallback != null && allButActivationFailures) {
                    providerCallback.handleDeactivated();
                }
                RecordUtils.logInfo(TAG, "deactivation - end");
            }
        }
        /**
         * activated holds callbackNeeded: true when the swap task records the activation, false
         * when onDownloadStatusNotify does.
         */
        private class ActivateTask implements Runnable {
            public boolean activated;

            public ActivateTask(boolean callbackNeeded) {
                activated = callbackNeeded;
            }

            public void run() {

                RecordUtils.logInfo(TAG, "running ActivateEvent");
                // A first provisioning recorded from the download path keeps the activation token
                // as the last successful one, then clears it.
                if (!activated) {
                    noOpContextCheck();
                    if (!StringUtils.isNullOrEmpty(activationToken)) {
                        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);
                        appPrefs.prefs.edit().putString("last_successful_act_token", activationToken).commit();
                    }
                    activationToken = "";
                }
                // Only a client not yet at state 2 or 3 changes state; recording for an active or
                // suspended client leaves it unchanged.
                if (prefs.activatedState != 2 && prefs.activatedState != 3) {
                    if (activated) {
                        // A default bundle stops at state 1 and returns, skipping the
                        // provision-source check below. Otherwise the client becomes active, and
                        // doUpdate fetches the configuration at once.
                        if(prefs.isDefaultBundle()) {
                            prefs.setActivatedState(1);
                            RecordUtils.logInfo(TAG, "activated default profile");
                            return;
                        }
                        onActivationSuccess(activated);
                        prefs.setActivatedState(2);
                        doUpdate();
                    } else {
                        onActivationSuccess(activated);
                        prefs.setActivatedState(2);
                        logStatus("SUCCESS");
                        RecordUtils.logInfo(TAG, "activated successfully");
                    }
                }
                try {
                    if (!isUpdate) {
                        String userProfileId = UserPrefs.getInstance(context).getProfileID();
                        // A user profile id that differs from the installed one marks the source
                        // Generic for later confirms.
                        if (userProfileId != null && !Config.getInstance(context).getProfileID().equals(userProfileId)) {
                            provisionSource = ActivationConfirmRecord.ActivationType.Generic;
                        }
                    }
                } catch (Exception e) {
                    RecordUtils.logError(TAG, e.getMessage());
                }
            }
        }

        /**
         * The kill runs after all tasks queued before it.
         */
        public void restart() {
            post(new RestartTask());
        }

        /**
         * Parameter names differ from the task's: callbackNeeded becomes recordActivation and
         * stopService becomes resumeSmc.
         */
        public void swapDbConfig(boolean swapDb, boolean swapBlacklist, boolean callbackNeeded, boolean stopService, DownloadCallback callback) {
            Runnable swapDbTask = new SwapDbTask(swapDb, swapBlacklist, callbackNeeded, stopService, callback);
            post(swapDbTask);
        }

        private class RestartTask implements Runnable {
            public void run() {
                RecordUtils.logInfo(TAG, "RESTARTING...");
                // Killing the process's own pid ends it; nothing after this runs.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }

        /**
         * Makes the downloaded configuration current, then reports success through the callback,
         * the handler and a broadcast.
         */
        private class SwapDbTask implements Runnable {

            public boolean swapDb;
            public boolean swapBlacklist;
            public boolean recordActivation;
            public boolean resumeSmc;
            public DownloadCallback callback;

            SwapDbTask(boolean db, boolean blacklist, boolean callbackNeeded, boolean resume, DownloadCallback callbackFunc) {
                swapDb = db;
                swapBlacklist = blacklist;
                recordActivation = callbackNeeded;
                resumeSmc = resume;
                callback = callbackFunc;
            }

            public void run() {

                try {
                    RecordUtils.logInfo(TAG, String.format("swapDbConfig: swapDb=%s", swapDb));
                    if (swapBlacklist) {
                        RecordUtils.logInfo(TAG, "Swap BlacklistNetwork DB");
                        // The blacklist is swapped only when it loaded; the configuration
                        // instances are always swapped.
                        BlacklistDatabase.swapInstances(context);
                    }
                    Config.swapInstances(context);
                    // Cached network lists are cleared because they came from the old
                    // configuration.
                    NetworkListStore.getInstance(context).clearCache();

                    providerCallback.handleUpdate();

                    // reinitialize policy manager so that it registers any new policies
                    CMPolicyManager.getInstance().reinit();

                    // The swap counts as the last update, restarting the 24-hour interval.
                    prefs.setLastUpdate(System.currentTimeMillis());
                    // send activation confirmation
                    Config config = Config.getInstance(context);
                    String profile = config.getProfileID();
                    String version = config.getProfileVersion();

                    // The confirm uses the new configuration's profile id and version;
                    // sendActivationConfirm sends nothing during updates.
                    sendActivationConfirm(profile, version, pin, profileEmail, "Activated");
                } catch (Exception e) {
                    // Any exception in the swap is logged, and the finally block still runs.
                    RecordUtils.logError(TAG, e.getMessage());
                } finally {
                    // When asked, the activation is recorded synchronously here, which for a new
                    // client can call doUpdate on this thread; the machine then goes to IDLE.
                    if (recordActivation) {
                        // Record event now..
                        onActivationRecorded(true, true);
                        stateMachine.setState(ManagerState.IDLE);
                    }
                    boolean hibernationState = false;
                    // The resume call runs only when the client is at state 3 and the caller asked
                    // for it.
                    if (ApplicationPrefs.getInstance(context).activatedState == 3) {
                        hibernationState = true;
                    }
                    if (hibernationState && resumeSmc) {
                        SolleVel.resume(true);
                    }
                    // ProfileManager and CredentialManager are rebuilt against the swapped
                    // configuration.
                    loadSMCManagerData();
                    if (callback != null) {
                        callback.onDownloadSucess();
                    }
                    // Handler message, callback and broadcast all report success before any
                    // requested restart is posted.
                    sendStatus(ProvisionState.PROVISION_COMPLETED, ProvisionResult.SUCCESS);
                    sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.SUCCESS);

                    if (restartRequested)
                        restart();
                }
            }
        }
    }

    public final void sendActivationConfirm(String profileId, String profileVersion, String pin, String email, String status) {
        // Only a first provisioning reports to the server; updates send nothing.
        if (!isUpdate) {

            String bundleClass = context.getString(StringResIds.target_class);
            String appName = context.getString(StringResIds.entity_name);
            String ver = context.getString(StringResIds.ipass_internal_version_number);

            String guid = DeviceInfoUtil.getSecuredDeviceId(context);
            String companyId = Config.getInstance(context).getCompanyID();

            //Build NAI
            String authformat = Config.getInstance(context).accountsConfig.authFormat;
            UserPrefs user_prefs = UserPrefs.getInstance(context);
            NaiFormatter naiFormatter = new NaiFormatter();
            naiFormatter.authFormat = authformat;
            naiFormatter.user = user_prefs.getUserName();
            naiFormatter.custPrefix = user_prefs.getPrefix();
            // The NAI is the plain user name unless both the domain and the user name are set;
            // then NaiFormatter builds it from the auth format, prefix and domain.
            String nai = user_prefs.getUserName();
            if (!StringUtils.isNullOrEmpty(user_prefs.getDomain()) && !StringUtils.isNullOrEmpty(nai)) {
                naiFormatter.domain = user_prefs.getDomain();
                nai = naiFormatter.naiString(Config.getInstance(context));
            }

            ActivationConfirmRecord record = new ActivationConfirmRecord();
            record.setAttribute("bundleClass", bundleClass);
            record.setAttribute("name", appName);
            record.setAttribute("platform", "Android");
            record.setAttribute("version", ver);
            record.setAttribute("profileId", profileId);
            record.setAttribute("profileVersion", profileVersion);
            record.setAttribute("pin", pin);
            record.setAttribute("companyId", companyId);
            record.setAttribute("email", email);
            record.setAttribute("guid", guid);
            record.setAttribute("nai", nai);
            record.setAttribute("status", status);
            record.setAttribute("lat", latitude);
            record.setAttribute("lng", longitude);
            // The record is sent with provisionSource, as set by doProvision,
            // processDownloadedData or ActivateTask.
            record.sendActivationConfirmRecord(context, provisionSource);
        }
    }

    private class LocationListener2 extends EventListener {

        @Override
        public void onEvent(OMEvent event) {
            // Subscribed only to OMLocationEvent, so the cast holds; the coordinates are stored as
            // the event's strings.
            OMLocationEvent omLocationEvent = (OMLocationEvent) event;
            if (omLocationEvent != null) {
                latitude = omLocationEvent.latitude;
                longitude = omLocationEvent.longitude;
            }
        }
    }

    private class ScreenListener extends EventListener {
        @Override
        public void onEvent(OMEvent event) {
            OMScreenEvent omScreenEvent = (OMScreenEvent) event;
            // Screen-on triggers the same check as the periodic timer.
            if (omScreenEvent != null && omScreenEvent.screenOn) {
                checkPeriodicUpdate();
            }
        }
    }

    private class ConnectivityListener extends EventListener{
        @Override
        public void onEvent(OMEvent event) {
            OMConnectivityEvent omConnectivityEvent = (OMConnectivityEvent) event;
            if (omConnectivityEvent != null) {
                handleConnectivityEvent(omConnectivityEvent);
            }
        }
    }

    public final void handleConnectivityEvent(OMConnectivityEvent connEvent) {
        if (connEvent != null) {
            // 1: connection established, 2: connection lost
            switch (connEvent.type.ordinal()) {
                case 1:
                    stateMachine.onConnectivityStateChange(true);
                    break;
                case 2:
                    stateMachine.onConnectivityStateChange(false);
                    break;
            }
        }

        RecordUtils.logInfo(TAG, "Status:", connEvent.type,
                ", Network Type:", connEvent.message,
                ", State: ", stateMachine.state);

        // Checking right after a reconnect lets a pending update start without waiting up to five
        // minutes for the timer.
        checkPeriodicUpdate();
    }

    /**
     * Registers a TimeSetReceiver for ACTION_TIME_CHANGED and hands it this wrapper, which reaches
     * the manager through provisionManager.
     */
    class TimeChangeReceiver {
        public BroadcastReceiver receiver = null;
        public final ProvisionManager provisionManager = ProvisionManager.this;

        TimeChangeReceiver(Context context) {
            receiver = new TimeSetReceiver(this);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
            context.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Same decisions as the periodic handler: only a client at state 2 updates. IDLE starts an
     * update when one is due, UPDATE_PENDING retries after backoff, and other phases wait.
     */
    public final void checkPeriodicUpdate() {
        if (ApplicationPrefs.getInstance(context).activatedState != 2) {
            RecordUtils.logVerbose(TAG, "Updates not allowed in default mode");
            return;
        }
        switch (stateMachine.state) {
            case IDLE:
                if (isUpdateDue()) {
                    RecordUtils.logInfo(TAG, "Initiating auto-update");
                    getInstance(context).doUpdate();
                }
                break;
            case UPDATE_PENDING:
                runPendingUpdates();
                break;
            case UPDATE_ACTIVE:
                RecordUtils.logInfo(TAG, "Active Update is in progress");
                break;
            case OFFLINE:
                break;
            default:
                RecordUtils.logInfo(TAG, "unknown state");
        }
    }

    /**
     * Never due in doze mode. Otherwise due once UPDATE_INTERVAL_MS has passed since the last
     * update: a last update at T is due from T + 86,400,000 ms. A last update in the future, after
     * a clock change, gives a negative difference and is not due.
     */
    public final boolean isUpdateDue() {
        if (ClientUtil.isInDozeMode(context))
            return false;
        boolean updateRequired = false;
        long timeLast = ApplicationPrefs.getInstance(context).getLastUpdate();
        updateRequired = (System.currentTimeMillis() - timeLast) >= UPDATE_INTERVAL_MS;
        return updateRequired;
    }

    public final void runPendingUpdates() {
        // A retry waits retryMultiplierHours after the last failure; for example, a failure at T
        // with multiplier 4 waits until T + 14,400,000 ms. With no recorded failure the update
        // runs at once.
        if (lastRetryTime != 0) {
            long lastRetry = lastRetryTime + retryMultiplierHours * 3600 * 1000L; // ms
            if (System.currentTimeMillis() < lastRetry) {
                return;
            }
            RecordUtils.logInfo(TAG, "Initiating pending retry updates ..");
        } else {
            RecordUtils.logInfo(TAG, "Initiating pending updates ..");
        }
        // true keeps the request marked pending, so another failure schedules the next retry.
        checkForUpdate(true);
    }

    /**
     * Doubles the wait, capped at eight hours: a cycle starting at 1 waits 2, 4, 8, 8 hours after
     * successive failures, until checkForUpdate from IDLE resets it to 1.
     */
    public final void scheduleRetry() {
        lastRetryTime = System.currentTimeMillis();
        retryMultiplierHours = retryMultiplierHours * 2;
        if (retryMultiplierHours >= 8) {
            retryMultiplierHours = 8;
        }
        RecordUtils.logInfo(TAG, "The next update retry will run after "
                + retryMultiplierHours + " hours");
    }

    class PeriodicUpdateHandler extends Handler {
        private static final int PERIODIC_UPDATE_MSG = 2;

        @Override
        public void handleMessage(Message msg) {
            // Holds the manager lock for the whole tick so the tick does not interleave with
            // activate, doProvision or checkForUpdate.
            synchronized (ProvisionManager.this) {
                super.handleMessage(msg);
                if (msg.what == PERIODIC_UPDATE_MSG) {
                    ManagerState currentState = stateMachine.state;
                    RecordUtils.logInfo(TAG, "Received PERIODIC_UPDATE_MSG. Current state = ",
                            currentState);
                    if (ApplicationPrefs.getInstance(context).activatedState != 2) {
                        RecordUtils.logVerbose(TAG, "Updates not allowed in default mode");
                        return;
                    }
                    switch (currentState) {
                        case IDLE:
                            if (isUpdateDue()) {
                                RecordUtils.logInfo(TAG, "Initiating daily updates ..");
                                getInstance(context).doUpdate();
                            }
                            break;
                        case UPDATE_PENDING:
                            runPendingUpdates();
                            break;
                        case UPDATE_ACTIVE:
                            RecordUtils.logInfo(TAG, "Active Update is in progress");
                            break;
                        case OFFLINE:
                            break;
                        default:
                            RecordUtils.logInfo(TAG, "unknown state");
                    }
                    // Re-arms only when no tick is queued, so handling a message never stacks
                    // several five-minute timers.
                    if (!hasMessages(PERIODIC_UPDATE_MSG)) {
                        sendEmptyMessageDelayed(
                                PERIODIC_UPDATE_MSG, 1000 * 60 * 5);
                    }
                }
            }
        }
    }

    /**
     * On activation successful.
     */
    public final void onActivationSuccess(boolean eclairEnabled) {
        // Broadcasts success with the stored activation mode; auto-assigned users also get an ACA
        // success event with the device id, profile id and company id. A failed broadcast is only
        // logged.
        try {
            RecordUtils.logInfo(TAG, "onActivationSuccess");
            // Notify app components about the event
            EventCenter.getInstance().broadcast(new OMActivationEvent(activationEvent, true, eclairEnabled));
            // notify the ACA state only for auto assigned users
            if (UserPrefs.getInstance(context).getCredType() == IpAssignment.AUTO_ASSIGNED) {
                AcaResponse response = new AcaResponse();
                response.profile.setGuid(DeviceInfoUtil.getSecuredDeviceId(context));
                Config instance = Config.getInstance(context);
                response.profile.setProfileid(instance.getProfileID());
                response.profile.setCustomerid(instance.getCompanyID());

                OMAcaStateChangeEvent event = new OMAcaStateChangeEvent(OMAcaStateChangeEvent.StateChangeType.aca_success, response, IpAssignment.AUTO_ASSIGNED);
                EventCenter.getInstance().broadcast(event);
            }
        } catch (Exception e) {
            RecordUtils.logError(TAG, "onActivationEvent failed to send event " + e);
        }
    }

    /**
     * On activation failure
     */

    public final void onProvisionFailed() {

        try {
            RecordUtils.logInfo(TAG, "onProvisionFailed");
            // Notify app components about the event
            logStatus("FAIL");
            // The download counts as completed unless activationState is still NONE.
            boolean hasDownloadCompleted = true;
            if (activationState == DownloadStatus.NONE) {
                hasDownloadCompleted = false;
            }
            int activatedState = ApplicationPrefs.getInstance(context).activatedState;
            // Failure events go out only while the client is at state 0 or 1; an activated client
            // failing an update sends no activation event.
            if (activatedState == 0 || activatedState == 1) {
                EventCenter.getInstance().broadcast(new OMActivationEvent(activationEvent, false, hasDownloadCompleted));
            }
        } catch (Exception e) {
            RecordUtils.logError(TAG, "onActivationEvent failed to send event " + e);
        }
    }

    public static void extractFHIS2DB(Context context, Config config) {
        // Holds the helper's lock and closes its database first, so the file is replaced while no
        // helper has it open.
        synchronized (Fhis2DbHelper.LOCK) {
            // The helper comes from the static manager context; the target directory comes from
            // the context argument.
            SQLiteOpenHelper dbHelper = Fhis2DbHelper.getInstance(ProvisionManager.context).dbHelper;
            if (dbHelper != null) {
                dbHelper.close();
            }

            ArrayList<String> paths = new ArrayList<String>();

            // List order is in decreasing order of priority
            paths.add(config.makeConfigPath(Config.ConfigRoot.Profile, Config.ConfigKind.None, ""));
            paths.add(config.makeConfigPath(Config.ConfigRoot.Bundle, Config.ConfigKind.OmClientConfig, ""));
            for (String path : paths) {
                // The first existing fhis21.sqlite.zip wins: the profile directory before the
                // bundle's client configuration directory.
                File file = new CopyableFile(path + "fhis21.sqlite.zip");
                if (file.exists()) {
                    RecordUtils.logInfo(TAG, "FHIS2 file ", file, " exists");
                    // The zip is copied into the app's databases directory, the old database
                    // deleted, the archive extracted there and the copy removed. A copy failure is
                    // logged, and extraction is still attempted.
                    String dataDir = context.getApplicationInfo().dataDir + "/databases/";
                    CopyableFile dbZip = new CopyableFile(dataDir + "fhis21.sqlite.zip");
                    if (dbZip.exists()) {
                        dbZip.delete();
                    }
                    try {
                        dbZip.copyFile(file);
                    } catch (Exception e) {
                        RecordUtils.logError(TAG, "Exception", e.getMessage());
                    }
                    File fhisDbFile = new File(dataDir, "fhis21.sqlite");
                    if (fhisDbFile.exists()) {
                        fhisDbFile.delete();
                    }
                    ClientUtil.extractZip(dbZip.toString(), dataDir);
                    if (dbZip.exists())
                        dbZip.delete(); // Delete FHIS2 zip file
                    RecordUtils.logDebug(TAG, "Done loadFHIS2DBConfig()");
                    break; // Pick only the first file found in priority order
                }
            }
        }
    }

    /**
     * Same replacement as extractFHIS2DB, but for fhis.sqlite, with the custom directory searched
     * before the profile and bundle ones.
     */
    public static void extractFhisSqliteFromZip(Context context, Config config) {
        synchronized (FhisDbHelper.LOCK) {
            SQLiteOpenHelper dbHelper = FhisDbHelper.getInstance(ProvisionManager.context).dbHelper;
            if (dbHelper != null) {
                dbHelper.close();
            }

            ArrayList<String> paths = new ArrayList<String>();

            // List order is in decreasing order of priority
            paths.add(config.makeConfigPath(Config.ConfigRoot.Custom, Config.ConfigKind.None, ""));
            paths.add(config.makeConfigPath(Config.ConfigRoot.Profile, Config.ConfigKind.None, ""));
            paths.add(config.makeConfigPath(Config.ConfigRoot.Bundle, Config.ConfigKind.OmClientConfig, ""));
            for (String path : paths) {
                File file = new CopyableFile(path + "fhis.sqlite.zip");
                if (file.exists()) {
                    RecordUtils.logInfo(TAG, file, " exists");
                    String dataDir = context.getApplicationInfo().dataDir + "/databases/";
                    CopyableFile dbZip = new CopyableFile(dataDir + "fhis.sqlite.zip");
                    if (dbZip.exists())
                        dbZip.delete();
                    try {
                        dbZip.copyFile(file);
                    } catch (Exception e) {
                        RecordUtils.logError(TAG, "Exception", e.getMessage());
                    }

                    File fhisDbFile = new File(dataDir, "fhis.sqlite");
                    if (fhisDbFile.exists()) {
                        fhisDbFile.delete();
                    }
                    ClientUtil.extractZip(dbZip.toString(), dataDir);
                    if (dbZip.exists())
                        dbZip.delete(); // Delete FHIS zip file
                    RecordUtils.logDebug(TAG, "Done loadFHISDBConfig()");
                    break; // Pick only the first file found in priority order
                }
            }
        }
    }

    /**
     * Rebuilds both stores so they read the newly swapped configuration.
     */
    public void loadSMCManagerData() {
        smcDataStore = new ProfileManager(context);
        smcStateStore = new CredentialManager(context);
    }

    /**
     * Extracts the omconfig and partnerconfig archives found in destDir and moves the
     * partner files out of the custom omconfig directory.
     *
     * @param config  is config object
     * @param destDir is the directory holding the archives and receiving their contents
     */
    public final void migrateConfigFiles(Config config, String destDir) {
        // Maps each archive to a sibling directory: destDir /d gives /d/omconfig.zip extracted
        // into /d/omconfig, and /d/partnerconfig.zip into /d/partnerconfig.
        Map<String, String> mapping = new HashMap<String, String>();
        StringBuilder customPath = new StringBuilder(destDir);
        customPath.append(File.separator).append("omconfig.zip");

        String omConfigZipFileCompletePath = customPath.toString();
        String partnerConfigZipCompletePath = new StringBuilder(destDir)
                .append(File.separator).append("partnerconfig.zip").toString();

        mapping.put(partnerConfigZipCompletePath, new StringBuilder(destDir)
                .append(File.separator).append("partnerconfig").toString());
        mapping.put(omConfigZipFileCompletePath, destDir + File.separator + "omconfig");

        // omconfig is handled before partnerconfig, and a missing archive is skipped.
        for (String zipFileCompletePath : new String[] { omConfigZipFileCompletePath, partnerConfigZipCompletePath }) {
            CopyableFile zipFile = new CopyableFile(zipFileCompletePath);
            if (zipFile.exists()) {
                String destinationDir = mapping.get(zipFileCompletePath);
                ClientUtil.extractZip(zipFileCompletePath, destinationDir);

                // In a partner branded app, move the partner files out of /omconfig
                if (zipFileCompletePath.equals(omConfigZipFileCompletePath)) {
                    Config.ConfigRoot root = Config.ConfigRoot.Custom;
                    DeviceEventHandler dce = ProvisionManager.providerCallback;
                    CopyableFile omk_dir = new CopyableFile(config.makeConfigPath(root, Config.ConfigKind.OmConfig, ""));
                    // Partner files are chosen by ClientUtil with the provider callback and copied
                    // from the custom OM directory into the custom partner directory; nothing is
                    // copied when the list is empty.
                    List<String> files = ClientUtil.listPartnerFiles(omk_dir, dce);
                    if (files.size() > 0) {
                        String partnerDir = config.makeConfigPath(root, Config.ConfigKind.PartnerConfig, "");
                        ClientUtil.copyFilesTo(omk_dir, new CopyableFile(partnerDir), files);
                        Logger2.info("OM.OMConfigMigrator", new Object[]{"Migrated partner files to " + partnerDir});
                    }
                }
            }
        }
    }

    /**
     * Unpacks GlobalNotifications.zip in place in the profile directory when present; the archive
     * itself is kept.
     */
    public final void extractGlobalNotifications(Config config) {
        String destinationPath = config.makeConfigPath(Config.ConfigRoot.Profile, Config.ConfigKind.None, "");
        String zipFilePath = destinationPath + "GlobalNotifications.zip";
        File globalNotificationsXmlZip = new File(zipFilePath);

        if (globalNotificationsXmlZip.exists()) {
            String message = "Unzipping " + zipFilePath;
            RecordUtils.logInfo(TAG, message);
            ClientUtil.extractZip(zipFilePath, destinationPath);
        }
    }

    /**
     * Returns the app's private Profile_update directory plus /Custom. getDir creates the parent
     * directory if needed, but the Custom child is not created here.
     */
    public final File getCustomDir() {
        File profileDir = context.getDir("Profile_update", Context.MODE_PRIVATE);
        String profileDirPath = profileDir.getAbsolutePath();
        StringBuilder custom_path_cookie = new StringBuilder();
        custom_path_cookie.append(profileDirPath);
        custom_path_cookie.append("/");
        custom_path_cookie.append("Custom");

        return new File(custom_path_cookie.toString());
    }

}
