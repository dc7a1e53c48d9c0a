/*
 * Runs a server registration check for devices whose credentials were auto-assigned and applies
 * the returned status to the SDK and to stored device state. A listener registered in the
 * constructor receives connection-progress events, and onConnectionEvent decides from stored
 * timestamps whether a check is due. doRegistrationCheck builds the URL in
 * getRegistrationCheckUrl, adds the key header and sends the request. httpInterfaceCallback then
 * passes the response body to handleRegistrationStatus, which saves the check time and calls
 * applyDeviceStatus. All of these steps read and write the shared ApplicationPrefs held in
 * settings.
 */
package aca.registration;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.sollevel.events.OMAcaSuspendedEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.events.wifi.ACADeviceRegistrationChangedEvent;

import app.resources2.StringResIds;
import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.ProfileBuilder;
import app.config.ServerConfigParser;
import app.config.UserPrefs;
import app.demeter.RecordUtils;
import app.device.state.AppConstants;
import app.device.state.AppUtils;
import app.device.state.DeviceInfoUtil;
import app.device.state.NaiUtils;
import app.device.state.StringUtils;
import app.events.EventCenter;
import app.handlers.DeviceEventHandler;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;
import app.receiver.EventListener;
import net.zallalio.MdsNetwork;
import app.provision.ProvisionManager;
import app.wlan.types.NetworkTransport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

/**
 * To detect the status of an activation and provide an immediate callback to event the state to the caller
 */
public class AcaRegistrationManager implements HttpInterfaceCallback
{
        public Context context;
        
        public OMHttpClient httpClient = null;
        /**
         * Counts qualifying connected events still to skip; starting at 1 means the first such
         * event after construction does no check unless the device is suspended.
         */
        public int nRegistrationChecks = 1;
        
        /**
         * Filled from the aca_key_value string resource on each check and sent as the X-OM-ACA-Key
         * header; static, so it is shared by every instance.
         */
        public static String cfcAuthKey;
        
        /**
         * Receives the mapped status code after every applyDeviceStatus call; while null, the code
         * is only logged as an error.
         */
        public DeviceEventHandler statusCallback;
        
        public ApplicationPrefs settings;
        
        /**
         * Passed unchanged to ProvisionManager.deactivate whenever a status leads to deactivation;
         * nothing in this class sets it.
         */
        public boolean sdkDeactivated;
        
        /**
         * Forwards every OMConnectionProgressEvent published through EventCenter to
         * onConnectionEvent.
         */
        private class ConnectionEventListener extends EventListener
        {
                @Override
                public void onEvent(OMEvent event)
                {
                        // The listener is subscribed only for OMConnectionProgressEvent, so the
                        // cast matches what EventCenter delivers to it.
                        OMConnectionProgressEvent ev = (OMConnectionProgressEvent) event;
                        if (ev != null)
                        {
                                onConnectionEvent(ev);
                        }   
                }
        }
               
        /**
         * Builds the shared instance on first use with the given context; later calls return it
         * and ignore their argument.
         */
        public static AcaRegistrationManager getInstance(Context context)
        {
                if (instance == null)
                        instance = new AcaRegistrationManager(context);
                return instance;
        }
        
        public void onConnectionEvent(OMConnectionProgressEvent data)
        {
                // Only phase ordinal 33, the connected phase, is handled; this case has no break
                // and falls through to the empty default.
                switch (data.connectionPhase.ordinal())
                {
                case 33: // connected phase
                {      
                        // Checks run on Wi-Fi, or on MDS only while the MdsNetwork result reports
                        // no roaming; every other transport is just logged.
                        if (data.connectionStatus == NetworkTransport.WIFI || 
                                   (data.connectionStatus == NetworkTransport.MDS && !((MdsNetwork) data.connectionResult).roaming))
                        {
                        
                                boolean deviceActivated =  (ApplicationPrefs.getInstance(context).activatedState == 2);
                                boolean deviceSuspended = (settings.getDeviceStatus() == 3);
                                // activatedState 2 and device status 3 (the code
                                // getMappedDeviceStatusCode gives for SUSPENDED) are the only
                                // states eligible for a check, and only with auto-assigned
                                // credentials.
                                if ((deviceActivated || deviceSuspended) && UserPrefs.getInstance(context).isAutoAssignedCredentials())
                                {
                                       // A suspended device skips this gate without using up the
                                       // counter, so its first connect can still trigger a check.
                                       if (nRegistrationChecks > 0 && !deviceSuspended)
                                       {
                                                
                                               RecordUtils.logInfo("OM.AcaRegistrationManager", "skipping first registration to avoid profile update collision");
                                               nRegistrationChecks--;
                                               return;
                                       }
                                       
                                       boolean doRegCheck = false;
                                       SharedPreferences prefs = ApplicationPrefs.getInstance(context).prefs;
                                   // A suspended device is rechecked on a new calendar day or on a
                                   // Fibonacci backoff within the same day; any other device is
                                   // rechecked at most once per 24 hours.
                                   if (settings.getDeviceStatus() == 3) {
                                       long lastCheckTimestamp = prefs.getLong("cfc_regcheck_ts", 0); // timestamp required for checking registration check
                                       long timeStamp = System.currentTimeMillis();
                                       Calendar calPrevTS = Calendar.getInstance(); //to store previous event time
                                       Calendar calTS = Calendar.getInstance(); //to store current event time
                                       int daysDiff = 0;
                                       calPrevTS.setTimeInMillis(lastCheckTimestamp);
                                       // Compares only the largest calendar field that differs:
                                       // year, then month, then day of month.
                                       int diffChecker = Calendar.YEAR;
                                       if(calTS.get(Calendar.YEAR) == calPrevTS.get(Calendar.YEAR)) {
                                           diffChecker = Calendar.MONTH;
                                           if(calTS.get(Calendar.MONTH) == calPrevTS.get(Calendar.MONTH)){
                                               diffChecker = Calendar.DAY_OF_MONTH;
                                           }
                                       }

                                       // Example: last check 31 March and now 1 April gives MONTH
                                       // 2 and 3, a difference of 1, so a check is due. A stored
                                       // timestamp of 0 falls in 1970, so the year difference
                                       // makes the first check happen right away.
                                       daysDiff = calTS.get(diffChecker) - calPrevTS.get(diffChecker);
                                       if (daysDiff > 0) {
                                           // A new day restarts the backoff, so the next same-day
                                           // retry waits with index 1 again.
                                           settings.resetAcaSuspendIndex();
                                           doRegCheck = true;
                                       } else {
                                       RecordUtils.logInfo("OM.AcaRegistrationManager", "Current timestamp:", String.valueOf(timeStamp),
                                               " Last check timestamp:", String.valueOf(lastCheckTimestamp));
                                       int currIndx = settings.prefs.getInt("aca_suspend_index", 1);
                                       // With the index starting at 1, the required gaps are
                                       // fibonacci(1..6) = 1, 1, 2, 3, 5 and 8 hours. Once the
                                       // index reaches 7, no further checks happen until the day
                                       // changes.
                                       if ((currIndx <= 6) && (timeStamp - lastCheckTimestamp >= fibonacci(currIndx) * MILLI_HOURS_1)) {
                                           doRegCheck = true;
                                           RecordUtils.logInfo("OM.AcaRegistrationManager", "Need to do registration check");
                                           SharedPreferences.Editor editor = settings.prefs.edit();
                                           // The index rises only when a check is made, so each
                                           // successful trigger moves the next gap one step along
                                           // the sequence.
                                           editor.putInt("aca_suspend_index", currIndx + 1);
                                           editor.commit();
                                       }
                                       }
                                   } else {
                                       long lastCheckTimestamp = prefs.getLong("cfc_regcheck_ts", 0); // timestamp required for checking registration check
                                       long timeStamp = System.currentTimeMillis();
                                       RecordUtils.logInfo("OM.AcaRegistrationManager", "Current timestamp:", String.valueOf(timeStamp), " Last check timestamp:", String.valueOf(lastCheckTimestamp));
                                           // The interval is measured from the time that
                                           // handleRegistrationStatus saves, so a check that gets
                                           // no usable response does not reset the clock.
                                           if (timeStamp - lastCheckTimestamp >= MILLI_DAY_24)
                                           {
                                               doRegCheck = true;
                                               RecordUtils.logInfo("OM.AcaRegistrationManager", "Need to do registration check");
                                       }
                                   }

                                       if (doRegCheck)
                                       {
                                    // The count is also incremented inside doRegistrationCheck, so
                                    // a check started here adds two to the count.
                                    RecordUtils.incrementActivationCount();
                                               doRegistrationCheck();
                                       }
                                       
                                }
                        }
                        else
                        {
                                RecordUtils.logInfo("OM.AcaRegistrationManager", "connected to network type other than Wi-Fi");
                        }
                }               
                default:
                        break;
                }
        }

    /**
     * Perform registration check for ACA sign on
     */
    public synchronized void doRegistrationCheck()
    {
        // Repeats the eligibility test because this method is public and can be called outside
        // onConnectionEvent. It also refuses to send a request when the user name, domain or
        // device id is empty.
        boolean deviceActivated = (settings.activatedState == 2);
        boolean deviceSuspended = (settings.getDeviceStatus() == 3);
        if (!(deviceActivated || deviceSuspended) || !(UserPrefs.getInstance(context).isAutoAssignedCredentials())
                || hasMissingCredentials())
        {
            RecordUtils.logInfo("OM.AcaRegistrationManager", "Un-activated or non-CFC client - skipped registration check");
            return;
        }

            RecordUtils.logInfo("OM.AcaRegistrationManager", "Performing aca Registration Check");
            RecordUtils.incrementActivationCount();

        String url;
        try
        {
            url = getRegistrationCheckUrl();
            logRegistrationCheckUrl(url);
        }

        catch (UnsupportedEncodingException e)
        {
            RecordUtils.logError("OM.AcaRegistrationManager", "error formatting URL parameters");
            return;
        }

        // Turns off response, URL and POST-data logging on the client, so the request URL and the
        // key header are not written to the log by the client itself.
        httpClient.logResponseData = false;
        httpClient.logUrl = false;
        httpClient.logPostData = false;

        // The key is read again from resources on every call and put into the client's persistent
        // header map, replacing any earlier value.
        cfcAuthKey = context.getResources().getString(StringResIds.aca_key_value);
        httpClient.requestHeaders.put("X-OM-ACA-Key", cfcAuthKey);
            // The result comes back through httpInterfaceCallback. Both that method and this one
            // lock the same object, so a response is processed while no new request is being set
            // up.
            httpClient.sendHttpRequest(url, 0, null, 0);
    }

    /**
     * Example: user a, domain b.com and device id X give "?guid=X&username=a%40b.com" appended to
     * the profile check URL. Both values are URL-encoded as UTF-8, so the '@' becomes %40.
     */
    public String getRegistrationCheckUrl() throws UnsupportedEncodingException
    {
        String deviceId = DeviceInfoUtil.getSecuredDeviceId(context);
        UserPrefs userPrefs = UserPrefs.getInstance(context);
        final String extendedUserName = URLEncoder.encode(userPrefs.getUserName() + "@" + userPrefs.getDomain(), "UTF-8");
        String parameters = String.format("?guid=%s&username=%s", URLEncoder.encode(deviceId, "UTF-8"), extendedUserName);

        StringBuilder registrationCheckUrlBuilder = new StringBuilder();

        ProfileBuilder config = Config.getInstance(context).settings;
        String urlBase = config.profileUrls.cfcRegistrationCheckUrl;
        String activationServerUrl = config.serverConfig.activationServer;
        ServerConfigParser overrideConfig = config.overrideConfig;
        // A non-empty activation server in the override config wins over the server config value.
        if (overrideConfig != null)
        {
            String activationServerOverrideUrl = overrideConfig.activationServer;
            if (!StringUtils.isNullOrEmpty(activationServerOverrideUrl))
                activationServerUrl = activationServerOverrideUrl;
        }
        String activationPlaceholder = config.activationPlaceholder;
        // The activation server URL is put in place of every occurrence of the configured
        // placeholder in the profile URL.
        String verifiedUrl = urlBase.replace(activationPlaceholder, activationServerUrl);
        registrationCheckUrlBuilder.append(verifiedUrl).append(parameters);

        return registrationCheckUrlBuilder.toString();
    }

    /**
     * This logs the link used to check the ACA registration, with the user name obfuscated.
     */
    public final void logRegistrationCheckUrl(String regCheckUrl)
    {
        try
        {
            UserPrefs userPrefs = UserPrefs.getInstance(context);
            String extendedUserName = userPrefs.getUserName() + "@" + userPrefs.getDomain();
            RecordUtils.logFilteredRecord(2, "OM.AcaRegistrationManager", "doRegistrationCheck url: " + AppUtils
                    .obfuscateParam(regCheckUrl, extendedUserName, 2, true));
        }
        catch (Exception e)
        {
            RecordUtils.logError("OM.AcaRegistrationManager", e.getMessage());
        }
    }

    /**
     * @return true if the device has not been activated against ACA because some credentials are missing
     */
    public final boolean hasMissingCredentials()
    {
        // Logs only whether each value is empty, never the values themselves.
        UserPrefs userPrefs = UserPrefs.getInstance(context);
        String userName = userPrefs.getUserName();
        String domain = userPrefs.getDomain();
        String deviceId = DeviceInfoUtil.getSecuredDeviceId(context);
        RecordUtils.logInfo("OM.AcaRegistrationManager", "userName empty: ", StringUtils.isNullOrEmpty(userName), " domain empty: ",
                StringUtils.isNullOrEmpty(domain), " deviceId empty: ", StringUtils.isNullOrEmpty(deviceId));
        return StringUtils.isNullOrEmpty(userName) || StringUtils.isNullOrEmpty(domain) || StringUtils.isNullOrEmpty(deviceId);
    }

        /**
         * Ignores a null or empty response body, so neither the timestamp nor the device state
         * changes and the next check is still due.
         */
        public final void handleRegistrationStatus(String status)
        {
            if(StringUtils.isNullOrEmpty(status)) {
                return;
            }
            long timeStamp = System.currentTimeMillis();
            RecordUtils.logInfo("OM.AcaRegistrationManager", "Registration status:", status, ", saving current timestamp: ", String.valueOf(timeStamp));
            // Saving the time before applying the status means any non-empty body, even one not
            // matched by applyDeviceStatus, restarts the 24-hour interval.
            settings.saveCfcRegCheckTS(timeStamp);
            applyDeviceStatus(status, false);

            EventCenter.getInstance().broadcast(new ACADeviceRegistrationChangedEvent(status));
        }

    /**
     * Apply the Device Status received
     * 
     * @param deviceStatus
     *            , the received device status
     * @param reIssue
     *            , is this device status update from ACA Re issue call
     */
    public void applyDeviceStatus(String deviceStatus, boolean reIssue)
    {

        boolean needCertUpdate = false;

        // Matching is case-insensitive because of toUpperCase; strings that match no case still go
        // on to the callback with code 0.
        switch (deviceStatus.toUpperCase())
        {
        case "REGISTERED":
            settings.resetAcaSuspendIndex();
            int currentAcaStatus = settings.getDeviceStatus();
            settings.setDeviceStatus(1);
            // The SDK is resumed only when moving out of the suspended state. If the stored
            // credentials are empty after resuming, an ACA reissue is requested.
            if (currentAcaStatus == 3)
            {
                RecordUtils.logInfo("OM.AcaRegistrationManager", "Resuming SDK as device is registered");
                try
                {
                    SolleVel.resume();
                    needCertUpdate = true;
                    // areCredentialsSet is reached only after resume succeeds; an SMCException
                    // skips both it and needCertUpdate.
                    if (!NaiUtils.areCredentialsSet(context)) {
                        RecordUtils.logInfo("OM.AcaRegistrationManager", "Credentials are empty.Sending Aca reissue event");
                        EventCenter.getInstance().broadcast(new OMRequestAcaReissueEvent());
                    }
                }
                catch (SMCException e)
                {
                    RecordUtils.logError("OM.AcaRegistrationManager",
                            e.getMessage());
                }
            }
            if (reIssue)
            {
                settings.saveACAReissueAttemptTS(0); // clear timestamp
            }
            break;

        case "SUSPENDED":
        {
            // The suspend call runs only on a change into the suspended state. The stored status
            // becomes 3 even if suspend throws.
            if (settings.getDeviceStatus() != 3)
            {
                RecordUtils.logInfo("OM.AcaRegistrationManager", "Suspending SDK as device is suspended");
                try
                {
                    SolleVel.suspend();
                    needCertUpdate = true;
                }
                catch (SMCException e)
                {
                    // SMC Suspend Failed
                    RecordUtils.logError("OM.AcaRegistrationManager", e.getMessage());
                }
                settings.setDeviceStatus(3);
            }
            // The suspended event is broadcast on every SUSPENDED response, including repeats.
            EventCenter.getInstance().broadcast(new OMAcaSuspendedEvent());
            if (reIssue)
            {
                settings.saveACAReissueAttemptTS(0); // clear timestamps
            }
            break;
        }

        case "DEVICE_NOT_FOUND":
        {
            // Outside a reissue, the credential checker decides the outcome: REJECTED deactivates
            // and sets status 2, AUTHENTICATED sets status 1, and any other result leaves the
            // state as it was.
            if (!reIssue)
            {
                settings.resetAcaSuspendIndex();

                if (AcaCredentialChecker.instance == null)
                {
                    AcaCredentialChecker.instance = new AcaCredentialChecker(context);
                }
                AcaCredentialChecker checker = AcaCredentialChecker.instance;
                String deviceStatus1;
                deviceStatus1 = checker.performAcaCredentialCheck();
                // The credential check runs synchronously here, while the caller still holds the
                // lock from httpInterfaceCallback.
                if (deviceStatus1.equals("REJECTED"))
                {
                    RecordUtils.logInfo("OM.AcaRegistrationManager", "Deactivating SDK as Credentials are rejected");
                    OMForceCollectLogsEvent event =
                            new OMForceCollectLogsEvent(null, "activation", "DEVICE_NOT_FOUND");
                    EventCenter.getInstance().broadcast(event);
                    ProvisionManager.getInstance(context).deactivate(sdkDeactivated);
                    settings.setDeviceStatus(2);
                    break;
                }
                if (deviceStatus1.equals("AUTHENTICATED"))
                {
                    settings.setDeviceStatus(1);
                    break;
                }
            }
            else
            {
                // During a reissue, DEVICE_NOT_FOUND always clears the reissue timestamp and
                // deactivates.
                settings.saveACAReissueAttemptTS(0);
                RecordUtils.logInfo("OM.AcaRegistrationManager", "Deactivating SDK as DEVICE_NOT_FOUND in aca reissue");
                OMForceCollectLogsEvent event =
                        new OMForceCollectLogsEvent(null, "activation", "DEVICE_NOT_FOUND");
                EventCenter.getInstance().broadcast(event);
                ProvisionManager.getInstance(context).deactivate(sdkDeactivated);
                settings.setDeviceStatus(2);
            }
            break;
        }
        case "UNKNOWN":
            RecordUtils.logInfo("OM.AcaRegistrationManager", "Device Status is unknown");
            // Only a reissue keeps a note of UNKNOWN, saving the attempt time and flushing
            // activation logs under REISSUE.
            if (reIssue)
            {
                RecordUtils.logInfo("OM.AcaRegistrationManager", "Saving aca reissue attempt time stamp");
                RecordUtils.flushActivationLogs("REISSUE");
                settings.saveACAReissueAttemptTS(System.currentTimeMillis());
            }
            break;

        // Deactivates on every UN_REGISTERED response, whatever the current state or reissue flag.
        case "UN_REGISTERED":
            RecordUtils.logInfo("OM.AcaRegistrationManager", "Deactivating SDK as device is unregistered");
            OMForceCollectLogsEvent omForceLogEvent =
                    new OMForceCollectLogsEvent(null, "activation", "DEVICE_UNREGISTERED");
            EventCenter.getInstance().broadcast(omForceLogEvent);
            ProvisionManager.getInstance(context).deactivate(sdkDeactivated);
            settings.setDeviceStatus(2);
            break;

        default:
            break;
        }

        // The code comes from the server string and not from the stored state. DEVICE_NOT_FOUND
        // and UNKNOWN therefore report 0 even when the device was just deactivated.
        int errorCode = getMappedDeviceStatusCode(deviceStatus.toUpperCase());
        if (statusCallback != null)
            statusCallback.handleDeviceRegistrationStatusChange(errorCode, needCertUpdate);
        else
            RecordUtils.logError("OM.AcaRegistrationManager", "launchAcaSuspendedActivity : Callback is null!");
    }

    /**
     * Maps the upper-case status names to 1, 2 and 3, the same numbers that setDeviceStatus stores
     * for them; every other string gives 0.
     */
    public static int getMappedDeviceStatusCode(String deviceStatus)
    {
        int statusCode;
        switch (deviceStatus)
        {
        case "UN_REGISTERED":
            statusCode = 2;
            break;
        case "REGISTERED":
            statusCode = 1;
            break;
        case "SUSPENDED":
            statusCode = 3;
            break;
        default:
            statusCode = 0;
            break;
        }
        return statusCode;
    }

    @Override
    public void httpInterfaceCallback(RequestData requestData)
    {
        synchronized (this)
        {
            // Any status other than 200 is only logged, so no timestamp is saved and the next
            // connected event can retry.
            int statusCode = httpClient.getStatusCode();
            if (statusCode != 200)
            {
                RecordUtils.logError("OM.AcaRegistrationManager", "http error code " + statusCode);
            }
            else
            {
                RecordUtils.logInfo("OM.AcaRegistrationManager", "processing authorization resposne stream");
                String responseStr = httpClient.getResponseData();

                handleRegistrationStatus(responseStr);
            }
        }
    }

    /**
     * Naive recursion; the inputs stay at 6 or below, so the cost is small. n = 0 gives 0, and
     * negative n returns n unchanged.
     */
    public int fibonacci(int n)
    {
        return n <= 1 ? n : fibonacci(n - 1) + fibonacci(n - 2);
    }

    /**
     * One hour in milliseconds, the unit for the suspended-state backoff.
     */
    private static final long MILLI_HOURS_1 = 1000L * 60 * 60;

    /**
     * Twenty-four hours in milliseconds, the minimum gap between checks when not suspended.
     */
    private static final long MILLI_DAY_24 = 1000L * 60 * 60 * 24;

    /**
     * Set by getInstance, or directly from outside; the constructor itself does not set it.
     */
    public static AcaRegistrationManager instance;

    /**
     * Every construction subscribes a new listener, so building more than one instance leads to
     * more than one check path per connection event.
     */
    public AcaRegistrationManager(Context context)
    {
        RecordUtils.logInfo("OM.AcaRegistrationManager", String.format("AcaRegistrationManager instance %d", this.hashCode()));
        this.context = context;
        httpClient = new OMHttpClient(this, AppConstants.appName);
        // Subscribes before settings is assigned; an event delivered during this gap would reach
        // onConnectionEvent while settings is still null.
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, new ConnectionEventListener());
        settings = ApplicationPrefs.getInstance(context);
        RecordUtils.logInfo("OM.AcaRegistrationManager", "Initialized AcaRegistrationManager");
    }

}
