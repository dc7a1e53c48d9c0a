/*
 * Checks whether the account's dynamically derived iSEEL credentials are accepted by a remote
 * verification URL, and stores the outcome as a boolean preference. Provisioning, account-change
 * and connection events arrive through listeners registered in initialize. The handlers copy
 * configuration into shared fields and start worker threads. Each thread runs shouldValidate,
 * derives an NAI and a password through AuthRecord, posts them as XML, and parses the reply in a
 * callback created for that request. NAIs reported by auth events are stored encrypted in a
 * private preferences file, then re-sent and cleared when a Wi-Fi connection comes up.
 */
package auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.NetworkRecord;
import app.config.ResponseCodeXmlHandler;
import app.config.UserPrefs;
import app.connection.CredentialInfo;
import app.device.state.AppConstants;
import app.device.state.AppUtils;
import app.device.state.CounterEncoder;
import app.device.state.NaiUtils;
import app.device.state.NamedThread;
import app.device.state.StringUtils;
import app.receiver.EventBus;
import app.receiver.EventListener;
import app.events.EventCenter;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;
import app.provision.ProvisionManager.ProvisionResult;
import app.provision.ProvisionManager.ProvisionState;
import app.sqm.IseelDiagHelper;
import app.sqm2.ClientUtil;
import app.util.AppHelpers;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.NetworkTransport;
import logging.connection.ConnectionLogger;

import com.cytaren.aca.AcaDynamicPasswordJni;
import com.sollevel.events.OMAccountChangeEvent;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMISEELAuthEvent;
import com.sollevel.events.OMProvisionEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Construct the object through getInstance, then call initialize once. The constructor only stores
 * the Context, while initialize creates the NAI cache and subscribes the listeners that drive
 * every validation path.
 */
public class IseelAccessHelper
{
	// Singleton instance
    public static IseelAccessHelper instance;
	
	/**
	 * Each trigger has one entry point: OnAccountChange comes from account events and is the only
	 * one that can use unverified credentials. OnProfileUpdate comes from provisioning,
	 * OnFailedAttempts from replaying cached NAIs, and OnConnectionSuccess from a deferred
	 * recheck. Default is the callback's starting value.
	 */
	enum ValidationTrigger
    {
	    Default , OnAccountChange , OnProfileUpdate , OnFailedAttempts , OnConnectionSuccess        
    }
	
	public Context context;
	/**
	 * Stays false until a successful provisioning event loads it. While it is false,
	 * shouldValidate returns false and auth-event NAIs are not cached.
	 */
	public boolean iseelSupported;
	/**
	 * Loaded from settings on provisioning. sendVerificationRequest sends nothing while it is null
	 * or empty.
	 */
	public String iseelUrl;
	/**
	 * Read only for OnAccountChange triggers, where it switches credential lookup to the
	 * unverified user-preference fields.
	 */
	public boolean useUnverifiedCredentials;
	public NaiCache naiCache;
	/**
	 * Set when a check is deferred for lack of internet or gets a non-200 reply. The next
	 * CONNECTED event clears it and starts an OnConnectionSuccess validation.
	 */
	public boolean recheckPending = false;
	/**
	 * publicKey, keyVersion and algorithm are null until provisioning, and they are passed
	 * unchanged to AuthRecord.getAuthCreds.
	 */
	public String publicKey;
	public String keyVersion;
	public String algorithm;
    // 0 means the application is not activated
    public int activationState = 0;
	/**
	 * Created with the object so that initialize can register it on its own EventBus.
	 */
	public ProvisionListener provisionListener = new ProvisionListener();
	/**
	 * Updated only by ConnectionListener: true on CONNECTED, false on DISCONNECTED or
	 * CONNECTION_FAILED. When it is false, shouldValidate defers the check.
	 */
	public boolean hasInternet = false;
	
	/**
	  * <p>Initializes iSEEL credentials validation helper.</p>
	  */
	public void initialize(Context context)
	{
	    // The context must be assigned before the NaiCache is built, because the cache constructor
	    // opens its preferences file through the outer context.
	    this.context = context;
	    naiCache = new NaiCache();
	    EventCenter.getInstance().subscribe(OMConnectionResultEvent.class, new ConnectionListener());
	    EventCenter.getInstance().subscribe(OMAccountChangeEvent.class, new AccountChangeListener());
	    EventCenter.getInstance().subscribe(OMISEELAuthEvent.class, new AuthEventListener());
	    // The listener is registered on the EventBus instance it owns, so it receives provisioning
	    // callbacks only through that bus.
	    provisionListener.eventRegistry.register(provisionListener);
        ConnectionLogger.info("OM.ISEELAccessHelper", new Object[] { "Initialized ISEELAccessHelper" });
	}
	
	/**
	  * <p>Returns the single instance of this class.</p>
	  * @param context context
	  * @return the single object of this class
	  */
	public static synchronized IseelAccessHelper getInstance(Context context)
	{
	    // The method is synchronized, so concurrent first calls still create only one instance.
	    if (instance == null)
	    {
	        instance = new IseelAccessHelper(context);
	    }
	    return instance;
	}
	
	public IseelAccessHelper(Context context)
	{
		this.context = context;
		ConnectionLogger.info("OM.ISEELAccessHelper", new Object[] {String.format("ISEELAccessResponseHelper instance %d", hashCode())});
	}
		
	/**
	 *  <p>Starts the iSEEL verification task on a worker thread.</p>
	 * @param triggerVal : validation event trigger
	 * @param profilePinValue profile pin value
	 */
	public void startValidationThread(ValidationTrigger triggerVal, String profilePinValue)
    {
        (new NamedThread(new AuthCallbackTask(triggerVal, profilePinValue), "validate_iseel_key")).start();
    }
	
	/**
	  * <p>Validates iSEEL key: pre-requisites, requesting credentials and invoking the web request.</p>
	  * @param triggerVal : validation event trigger
	  * @param profilePinValue profile pin value
	  */
	public void initiateValidation(ValidationTrigger triggerVal, String profilePinValue)
	{
	    try
	    {
	        ConnectionLogger.info("OM.ISEELAccessHelper", new Object[] {String.format("initiating iSEEL verification:%s", new Object[] {triggerVal.toString() })  });
	        // Returning early here does not queue a retry, apart from the recheckPending flag that
	        // shouldValidate may have set.
	        if (!shouldValidate())
	        {
	            ConnectionLogger.info("OM.ISEELAccessHelper", new Object[] {"prerequisites not met. Will verify iSEEL later."  });
	            return;
	        }
	        UserPrefs userPrefs = UserPrefs.getInstance(context);
	        String userName = userPrefs.getUserName();
	        String password = userPrefs.getPassword();
	        String domain = userPrefs.getDomain();
	        String prefix = NaiUtils.getPrefix(context);
	        
            // Only account-change checks may switch to the unverified credential set. Other
            // triggers always use the saved user name, password, domain and prefix.
            if (triggerVal == ValidationTrigger.OnAccountChange)
            {
                boolean passUnverifiedCredentials = useUnverifiedCredentials;
                
                ConnectionLogger.debug("OM.ISEELAccessHelper", String.format("using %s credentials for iSEEL validation", 
                        new Object[] {passUnverifiedCredentials ? "unverified":"saved"  })  );
                if (passUnverifiedCredentials)
                {                   
                    userName  = userPrefs.getUnverifiedUserName();
                    password  = userPrefs.getUnverifiedPassword();		
                    domain    = userPrefs.getUnverifieddomain();
                    prefix    = userPrefs.getUnverifiedPrefix();
                }
            }
            // Empty user names and passwords are replaced with fixed placeholder strings so that
            // credential derivation still gets non-empty input.
            if (StringUtils.isNullOrEmpty(userName))
            {
                userName = "android_user";
            }
            if (StringUtils.isNullOrEmpty(password))
            {
                password = "android_password";
            }       
            // Filled by getAuthCreds. Only the "NAI" and "PASSWORD" entries are read afterwards.
            HashMap<String, String> outCredentials = new HashMap<String, String>();	                        
	        // When derivation fails, nothing is sent and recheckPending is left untouched, so no
	        // automatic retry follows.
	        if (requestCredentials(prefix, userName, password, domain, outCredentials, profilePinValue))
	        {
	            sendVerificationRequest(triggerVal, outCredentials.get("NAI"), outCredentials.get("PASSWORD"));
	        }
	        else
	        {
	            ConnectionLogger.error("OM.ISEELAccessHelper", "failed to get credentials for iSEEL validation");
	        }   
	    }
	    catch (Exception e)
	    {
	        ConnectionLogger.error("OM.ISEELAccessHelper", "error initiating iSEEL verification");
	        ConnectionLogger.error("OM.ISEELAccessHelper", String.format("ErrorMessage: %s StackTrace: %s", 
	            new Object[] {e.getMessage(),e.getStackTrace()}));
	    }
	    finally{
	        ConnectionLogger.info("OM.ISEELAccessHelper", new Object[] {String.format("iSEEL initiation completed:%s",  
	            new Object[] { triggerVal.toString() }) });
	    }
	}
	
	/**
	  * <p>Returns true if pre-requisites are met for iSEEL validation. </p>
	  * @return true: if all pre-requisites are met.
	  */
	public boolean shouldValidate()
	{
	    boolean validationPending = false;
	    // The checks run in this order: activation, profile support, domain or prefix presence,
	    // internet, then dynamic-password capability. The first failing check decides the result,
	    // and only the internet check sets recheckPending.
	    if (activationState == 0)
	    {
	        ConnectionLogger.info("OM.ISEELAccessHelper", new Object[] {"iSEEL validation not required: application not activated"});
	    }
	    else if (!iseelSupported)
	    {
	        ConnectionLogger.info("OM.ISEELAccessHelper", new Object[] {"iSEEL validation not required: profile does not support ISEEL" });
	    }
	    else
	    {
	        Context context = this.context;
	        UserPrefs userPrefs = UserPrefs.getInstance(context);
	        // The saved credentials count as usable when the domain is set, or when the prefix is
	        // non-empty or contains a domain. Only when all of these are missing are the
	        // unverified fields consulted.
	        if (StringUtils.isNullOrEmpty(userPrefs.getDomain()) && !NaiUtils.isDomainPresent(NaiUtils.getPrefix(context))
	                && StringUtils.isNullOrEmpty(NaiUtils.getPrefix(context)))
	        {
	            // Example: saved domain and prefix are empty, but the unverified prefix is
	            // non-empty. validationPending then becomes true, and the check continues to the
	            // internet test.
	            if (StringUtils.isNullOrEmpty(userPrefs.getUnverifieddomain()) && !NaiUtils.isDomainPresent(userPrefs.getUnverifiedPrefix())
	                    && StringUtils.isNullOrEmpty(userPrefs.getUnverifiedPrefix()))
	            {
	                ConnectionLogger.info("OM.ISEELAccessHelper", new Object[] {"unverified domain/prefix field is also empty"});
	            }
	            else
	            {
	                validationPending = true;
	            }
	            if (!validationPending)
	            {
	                ConnectionLogger.info("OM.ISEELAccessHelper", new Object[] {"no iSEEL validation now: domain/prefix field is empty"});
	            }
	        }
	        else
	        {
	            validationPending = true;
	        }
	        if (validationPending)
	        {
	            if (!hasInternet)
	            {
	                ConnectionLogger.info("OM.ISEELAccessHelper", new Object[] { "no iSEEL validation now: no internet" });
	                // Marks the check for retry, so the next CONNECTED event runs it with the
	                // OnConnectionSuccess trigger.
	                recheckPending = true;
	                validationPending = false;
	            }
	        }
	        // A client that can authenticate with a dynamic password skips validation, but unlike
	        // the no-internet case this does not set recheckPending.
	        if (validationPending && UserPrefs.getInstance(context).canDoDynamicPasswordAuth()) {
	            ConnectionLogger.info("OM.ISEELAccessHelper", new Object[] { "no iSEEL validation : client can do dynamic password authentication" });
	            validationPending = false;
	        }
	    }
	    // True only when the app is activated, iSEEL is supported, some domain or prefix exists,
	    // internet is up, and dynamic-password auth is unavailable.
	    return validationPending;
	}
	
	/**
	   * <p>Requests credentials to be calculated from Aca and returns whether this succeeded.</p>
	   * @param prefix prefix
	   * @param userName username 
	   * @param password password
	   * @param domain domain
	   * @param outCredentials output credentials
	   * @param profilePinValue profile pin value
	   */
	public boolean requestCredentials(String prefix, String userName, String password, String domain, Map<String, String> outCredentials, String profilePinValue)
	{
	    Context context = this.context;
	    Config config = Config.getInstance(context);
	    String input = config.accountsConfig.authFormat;
	    
	    // The dialer counter is stored in the default shared preferences, and a missing value
	    // counts as 0. It is encoded before being passed to the credential generator.
	    long dialerCounter = PreferenceManager.getDefaultSharedPreferences(context).getLong("dialerCounter", 0);
        String counterObjectString = CounterEncoder.getEncodedCounter(dialerCounter, 3);
        String clientId = ApplicationPrefs.getInstance(context).getClientID();
        // Empty PIN, client ID and counter values are replaced with fixed digit strings of 10, 5
        // and 3 zeros so that every argument to getAuthCreds is non-empty.
        if (StringUtils.isNullOrEmpty(profilePinValue))
        {
            profilePinValue = "0000000000";
        }
        
        if (StringUtils.isNullOrEmpty(clientId))
        {
            clientId = "00000";
        } 
        if (StringUtils.isNullOrEmpty(counterObjectString))
        {
            counterObjectString = "000";
        }
        // A null map is replaced with a local one so getAuthCreds always has a target. In that
        // case the caller receives only the boolean result.
        if (outCredentials == null)
        {
            outCredentials = new HashMap<String, String>();
        }        
        // The record is built with the configured auth format, the usid flag and the iSeel
        // password mode. The credentials are then computed through the native
        // AcaDynamicPasswordJni helper together with the provisioned key data.
        AuthRecord authRecord = new AuthRecord(true, Config.getInstance(context).directoriesConfig.usidEnabled, input, NetworkRecord.PasswordMode.iSeel);
        CredentialInfo credInfo = new CredentialInfo(prefix, userName, password, domain, false);
        return authRecord.getAuthCreds(new AcaDynamicPasswordJni(), context, Config.getInstance(context), UserPrefs.getInstance(context), profilePinValue,
                clientId, counterObjectString, credInfo, true, outCredentials, publicKey, keyVersion, algorithm);
	}
	
	/**
	   * <p>Sends http-request for iSEEL validation</p>
	   * @param triggerVal : Type of invoking iSEEL validation
	   * @param nai NAI string
	   * @param password password
	   */
	public void sendVerificationRequest(ValidationTrigger triggerVal, String nai, String password)
	{
	    // The NAI is checked before the URL, so a request missing both logs only the NAI error.
	    // Neither case sends a request or changes any flag.
	    if (StringUtils.isNullOrEmpty(nai))
	    {
	        ConnectionLogger.error("OM.ISEELAccessHelper", "Will not check iseel validity, NAI string is empty");
	    }
	    else if (StringUtils.isNullOrEmpty(this.iseelUrl))
	    {
	        ConnectionLogger.error("OM.ISEELAccessHelper", "iSEEL verification URL is missing/empty. Will not verify iSEEL configuration.");
	    }
	    else
	    {
	        // The body has the form
	        // <authenticationRequest><credentials><nai>CDATA</nai><password>CDATA</password></credentials></authenticationRequest>.
	        // Both values are wrapped in CDATA, so markup characters inside them are not parsed as
	        // XML.
	        StringBuilder builder = new StringBuilder();
	        builder.append("<authenticationRequest>");
	        builder.append("<credentials>");
	        builder.append("<nai>");
	        builder.append("<![CDATA[");
	        builder.append(nai);
	        AppHelpers.appendFourStrings(builder, "]]>", "</nai>", "<password>", "<![CDATA["); 
	        AppHelpers.appendFourStrings(builder, password, "]]>", "</password>", "</credentials>");
	        builder.append("</authenticationRequest>");
	            
	        ConnectionLogger.info("OM.ISEELAccessHelper", new Object[] { "checking iSEEL for nai: ", 
	        AppUtils.getLogFilteredString(nai, 2) });
	        // Each request gets its own callback, so the NAI and trigger logged and used in the
	        // reply belong to that request even when several replies arrive together.
	        ValidationCallback callback = new ValidationCallback(AppConstants.appName);
	        callback.naiString = nai;
	        callback.trigger = triggerVal;
	        callback.request.sendHttpRequest(this.iseelUrl, 1, builder.toString(), 0);
	    }
	}
	
	/**
	 * Moves the replay off the event thread, because it decrypts preferences and starts network
	 * requests.
	 */
	public void replayFailedNais()
	{
	    (new NamedThread(new AuthStartTask(), "iseel_replayFailedNAIs")).start();
	}
	
	/**
	  * <p>Iterates failed NAI-requests and spawns http-request for iSEEL verification.</p>
	  */
	public void replayFailedRecords()
	{
	    // When the prerequisites fail, the method returns before touching the cache, so cached
	    // NAIs are kept for a later attempt.
	    if (!shouldValidate())
	    {
	        return;
	    }
	      // Locking the cache object here also covers the cache's own synchronized methods, which
	      // lock the same object and so run reentrantly on this thread.
	      synchronized (naiCache)
	      {
	          try
	          {
	              HashMap<String, String> failedNATStrings = naiCache.getAllNais();
	              // getAllNais returns null when any entry fails to decrypt. The finally block
	              // still clears the cache in that case, so those NAIs are dropped.
	              if (failedNATStrings == null)
	              {
	                  return;
	              }
	              int count = failedNATStrings.size();
	              if (count == 0)
	              {
	                  return;
	              }
	              ConnectionLogger.info("OM.ISEELAccessHelper", new Object[] {
	                      String.format("rechecking failed nai strings. Cached NAI count: %d",
	                            new Object[] { count })
	                  });
	              // Each NAI in the cache gets one OnFailedAttempts request, and the replies
	              // arrive asynchronously after the cache has been cleared.
	              for (Map.Entry<String, String> nai : failedNATStrings.entrySet())
	              {
	                  String key   = nai.getKey();
	                  String value = nai.getValue();
	                  sendVerificationRequest(ValidationTrigger.OnFailedAttempts, key, value);
	              }
	          }
	          catch (Exception e)
	          {
                  ConnectionLogger.error("OM.ISEELAccessHelper", "Error creating failed iseel diagnostic records");
                  ConnectionLogger.error("OM.ISEELAccessHelper", String.format("Error: %s StackTrace: %s", 
                      new Object[] {e.getMessage(),e.getStackTrace()}));
	          }
	          finally
	          {
	              // The clear runs on every path inside the try, including the empty-cache returns
	              // and exceptions. A failed replay therefore does not stay queued.
	              naiCache.clear();
	          }
	      }
	}
	
	public void handleIseelResponse(String response, String nai)
	{
	    InputStream inputStream = null;
	    try
	    {
	        ResponseCodeXmlHandler handler = new ResponseCodeXmlHandler();
	        // The bytes are produced with the platform default charset before the XML handler
	        // reads them.
	        inputStream = new ByteArrayInputStream(response.getBytes());
	        handler.readXML(inputStream);
	        String responseCode = handler.responseCode;
	        ConnectionLogger.info("OM.ISEELAccessHelper", new Object[] {
	                String.format("iSEEL check result for nai:%s responseCode=%s",
	                    new Object[] { AppUtils.getLogFilteredString(nai, 2), responseCode })
	            });
	        // The previous value is read before saveKeysValidFlag overwrites it, so the code can
	        // detect a change from invalid to valid.
	        boolean wasValid   = UserPrefs.getInstance(context).isISEELKeysValid();
	        boolean currentVal = ResponseCodeChecker.isSuccessResponse(responseCode);
	        
	        saveKeysValidFlag(currentVal);
	        // A diagnostic record is created for every failure and for each change from invalid to
	        // valid. Examples: previously valid with code "50" gives no record; code "4" gives a
	        // record; previously invalid with "50" gives a record.
	        if (!currentVal || currentVal && !wasValid)
	        {
	            IseelDiagHelper.getInstance(context).createRecord(responseCode, nai);
	        }
	        else
	        {
	            ConnectionLogger.info("OM.ISEELAccessHelper", new Object[] { String.format(
	                    "Not creating iSEEL diag record; previous Enabled=%s, current enable=%s",
	                        new Object[] { wasValid, currentVal  }) });
	        }
	    }
        catch (Exception e)
        {
            ConnectionLogger.error("OM.ISEELAccessHelper", "Error parsing iseel web response");
            ConnectionLogger.error("OM.ISEELAccessHelper", String.format("Error: %s StackTrace: %s", 
                new Object[] {e.getMessage(), e.getStackTrace() }));
        }
	    finally
	    {
	        closeStream(inputStream);
	    }
	}
	
	public void closeStream(InputStream inputStream)
    {
        // Accepts null so the finally block in handleIseelResponse can call it even when the
        // stream was never created. Close failures are only logged.
        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
                ConnectionLogger.error("OM.ISEELAccessHelper", "IOException: " , e.getMessage());
            }
        }
    }
	
	private void saveKeysValidFlag(boolean currentVal)
    {
        UserPrefs prefs = UserPrefs.getInstance(context);
        SharedPreferences.Editor editor = prefs.getEditor();
        editor.putBoolean("iseel_keys_valid", currentVal);
        // commit writes synchronously, so the flag is stored before the caller goes on to create
        // diagnostics or trigger a recheck.
        editor.commit();
    }
	
	/**
	  * <p>Response for http request for iSEEL validation</p>
	  *
	  */
	private class ValidationCallback implements HttpInterfaceCallback
	{
		public OMHttpClient request = null;
		public String naiString;
		/**
		 * Overwritten by sendVerificationRequest with the real trigger, which decides whether a
		 * non-200 reply schedules a recheck.
		 */
		public IseelAccessHelper.ValidationTrigger trigger = IseelAccessHelper.ValidationTrigger.Default;
				
		public ValidationCallback(String threadName)
		{
		    // The HTTP client calls this object back when the request completes. Responses are not
		    // logged by the client, and the request is sent as application/xml.
		    request = new OMHttpClient(this, threadName);
		    request.contentType = "application/xml";
		    request.logResponseData = false;
		}
		
		@Override
		public void httpInterfaceCallback(RequestData requestData)
		{
		    // Locking the callback keeps the status code and response body of one reply from being
		    // read while another callback invocation runs on the same object.
		    synchronized (this)
		    {
		        int statusCode = request.getStatusCode();
		        ConnectionLogger.info("OM.ISEELAccessHelper", new Object[] {
		                String.format("iSEEL check result: http status code:%d for nai:%s type:%s ",
		                    new Object[] { statusCode, AppUtils.getLogFilteredString(naiString, 2), trigger.toString()  })
		            });
		        // Any status other than 200 marks the keys invalid without parsing a body. Only
		        // account-change and profile-update checks are scheduled for a recheck on the next
		        // connection.
		        if (statusCode != 200) 
		        {
	                ConnectionLogger.info("OM.ISEELAccessHelper", new Object[] { "failed to get response, resetting iSEEL enabled as false" });
	                saveKeysValidFlag(false);                   
	                if (trigger == IseelAccessHelper.ValidationTrigger.OnAccountChange || trigger == IseelAccessHelper.ValidationTrigger.OnProfileUpdate)
	                {
	                    recheckPending = true;
	                }			        
		        }
		        else
		        {
		            // A 200 reply is passed on for XML parsing, and the response code in the body
		            // decides validity.
		            String response = request.getResponseData();
		            ConnectionLogger.debug("OM.ISEELAccessHelper", String.format("processing iSEEL resposne stream: %s", new Object[] { response }));
		            handleIseelResponse(response, naiString);
		        }
		    }        
		}
	}
	
	/**
	  * <p>Listener that caches the NAI string of an iSEEL auth event.</p>
	  */
	private class AuthEventListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent event)
        {        
	        // Caching is skipped when iSEEL is unsupported or when the event reports it was raised
	        // on app boot.
	        OMISEELAuthEvent eventObj = (OMISEELAuthEvent)event;
	        IseelAccessHelper.this.cacheNaiString(eventObj.naiString, eventObj.password, eventObj.calledOnAppBoot);
	    }
	}
	
	private class ConnectionListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent event)
        {
            // The event is cast to the result event type but read through the connection-event
            // fields for phase, transport and name.
            OMConnectionEvent connectionEvent = (OMConnectionResultEvent) event;
            ConnectionEventType eventType = connectionEvent.connectionPhase;
            if (eventType == ConnectionEventType.CONNECTED)
            {
                // Internet is marked available before the replay and recheck run, because both go
                // through shouldValidate.
                IseelAccessHelper.this.setConnected(true);
                NetworkTransport transport = connectionEvent.connectionStatus;
                // Cached NAIs are replayed only on Wi-Fi connections, while a pending recheck runs
                // on any connected transport.
                if (transport == NetworkTransport.WIFI)
                {
                    IseelAccessHelper.this.replayFailedNais();
                }
                if (IseelAccessHelper.this.recheckPending)
                {
                    ConnectionLogger.info("OM.ISEELAccessHelper", new Object[] { "previous iSEEL check didn't succeed, rechecking now" });
                    // The flag is cleared before the thread starts, so a second CONNECTED event
                    // does not start a duplicate recheck. The connection name is passed in the
                    // profilePinValue argument.
                    IseelAccessHelper.this.recheckPending = false;
                    IseelAccessHelper.this.startValidationThread(ValidationTrigger.OnConnectionSuccess, connectionEvent.connectionName);
                }
            }
            else if (eventType == ConnectionEventType.DISCONNECTED || eventType == ConnectionEventType.CONNECTION_FAILED)
            {
                // Both disconnection and a failed connection mark internet as unavailable, which
                // defers later checks.
                IseelAccessHelper.this.setConnected(false);
            }
        }
    }
	
	private class AccountChangeListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent event)
        {
            // An empty PIN makes requestCredentials use its all-zero default PIN.
            IseelAccessHelper.this.startValidationThread(ValidationTrigger.OnAccountChange, "");
        }
    }
	
	private class ProvisionListener implements EventBus.EventReceiverListener
	{    
	    /**
	     * Owned by this listener; initialize registers the listener on it.
	     */
	    public EventBus eventRegistry = new EventBus();
	    
	    @Override
	    public void onProvisionCallback(OMProvisionEvent notification)
	    {
	        ProvisionState state = notification.provisionState;
	        ProvisionResult result = notification.provisionResult;
	        // Only a completed and successful provisioning event reloads state. All other states
	        // and results are ignored.
	        if (state == ProvisionState.PROVISION_COMPLETED && result == ProvisionResult.SUCCESS)
	        {
	            ConnectionLogger.info("OM.ISEELAccessHelper", new Object[] { "provision completed event received, will initiate iSEEL validation" });                    
	            // The stored flag is reset to false before revalidation, so it reads invalid until
	            // the new check receives a success code.
	            saveKeysValidFlag(false);
	            publicKey = Config.getInstance(context).directoriesConfig.publicKey;
	            keyVersion = Config.getInstance(context).directoriesConfig.keyVersion; 
	            algorithm = Config.getInstance(context).directoriesConfig.algorithm;
	            iseelSupported = Config.getInstance(context).directoriesConfig.supported;
	            iseelUrl = Config.getInstance(context).settings.iseelVerificationUrl;
	            boolean passUnverifiedCredentials = Config.getInstance(context).directoriesConfig.usidEnabled;
	            
	            useUnverifiedCredentials = Config.getInstance(context).isCheckCredEnabled();
	            // All fields read by shouldValidate and requestCredentials are assigned before the
	            // validation thread starts, so that thread sees the new profile.
	            activationState = ApplicationPrefs.getInstance(context).activatedState;
	            startValidationThread(ValidationTrigger.OnProfileUpdate, "");
	        }
	    }
	}
	
	private void cacheNaiString(String naiString, String password, boolean isCalledAppBoot)
    {        
        // The write goes to a worker thread because putNai encrypts the password and commits
        // preferences synchronously.
        if (iseelSupported && !isCalledAppBoot)
        {
            (new NamedThread(new ISEELFailureTask(naiString, password), "iseel_cache_nai_string")).start();
        }
    }
	
	// Setter for the internet connectivity flag
	private void setConnected(boolean connectedState)
	{
	    this.hasInternet = connectedState;
	}
	
	/**
	  * <p>Task that inserts a NAI string for iSEEL validation in a shared-preference store.</p>
	  *
	  * @see Runnable
	  * @see Thread
	  *
	  */
	private class ISEELFailureTask implements Runnable
	{
		private String userName;
		private String password;
		
	    public ISEELFailureTask(String userName, String password)
	    {
	        this.userName = userName;
	        this.password = password;
	    }   

	    public void run()
	    {
	        // A repeated NAI overwrites its earlier entry, so the cache holds at most one password
	        // per NAI.
	        naiCache.putNai(userName, password);
        }
    }
	
	/**
	  * <p>Task that iterates through cached NAI strings for iSEEL validation.</p>
	  *
	  * @see Runnable
	  * @see Thread
	  */
	private class AuthStartTask implements Runnable
	{
        public void run()
        {
            // Runs the replay, including its shouldValidate check, on this worker thread.
            replayFailedRecords();
        }
    }
	
	/**
	  * <p>Task that checks for pre-requisites in a worker thread and initiates iSEEL validation 
	  * procedure.</p>
	  *
	  * @see Runnable
	  * @see Thread
	  */
	private class AuthCallbackTask implements Runnable
	{
        private ValidationTrigger triggerVal;
        private String profilePinValue;
	    
	    public AuthCallbackTask(ValidationTrigger trigger, String profilePinValue)
	    {
	        this.triggerVal = trigger;
	        this.profilePinValue = profilePinValue;
	    }
	    
	    public void run()
	    {
            // Any exception is caught and logged inside initiateValidation, so the thread ends
            // normally.
            initiateValidation(triggerVal, profilePinValue);
	    }
	}
	
	/**
	  * <p>Helper class for iSEEL response codes</p>
	  *
	  */
	private static class ResponseCodeChecker
	{
		/**
		 * Contains the codes 3 through 7. They map to false, which is also the result for any
		 * other code except 50.
		 */
		public static final List<Integer> responseCodes = new ArrayList<Integer>();
		
		static
		{
			responseCodes.add(3);
			responseCodes.add(4);
			responseCodes.add(5);
			responseCodes.add(6);
			responseCodes.add(7);
		}
		
		public static boolean isSuccessResponse(String responseCode)
		{
		    boolean enabled = false;
		    try
		    {
		        if (!StringUtils.isNullOrEmpty(responseCode))
		        {
	                // The code is trimmed before parsing, so " 50 " counts as success. Non-numeric
	                // text throws, is logged, and gives false.
	                int responseCodeValue = Integer.valueOf(responseCode.trim()).intValue();
                    // 50 is the only code that yields true.
                    if (responseCodeValue == 50)
                    {
                        enabled = true;
                    }
                    else if (responseCodes.contains(responseCodeValue))
                    {
                        enabled = false;
                    }
		        }
		    }
            catch (Exception e)
            {
                ConnectionLogger.error("OM.ISEELAccessHelper", "exception while parsing iSEEL response code");
                ConnectionLogger.error("OM.ISEELAccessHelper", e.getMessage());
            }
		    return enabled;
		}
	}
	
	/**
	  * <p>Helper class that caches NAI strings for iSEEL validation.</p>
	  */
	class NaiCache
	{
	    public SharedPreferences prefs = null;

	    public NaiCache()
	    {
	        // Encrypted passwords and their key share one private preferences file, with each NAI
	        // used as the entry name.
	        prefs = context.getSharedPreferences("cached_nai_strings", Context.MODE_PRIVATE);
	    }	    
	    
        public String getOrCreateKey()
        {
            // The key is stored in the same file as the cache entries, under a reserved name that
            // getAllNais skips.
            String key = prefs.getString("cache_string_instance", null);
            try
            {                
                if (StringUtils.isNullOrEmpty(key))
                {
                    key = ClientUtil.generateAesKey();
                }
            }
            catch (NoSuchAlgorithmException e)
            {
                ConnectionLogger.error("OM.ISEELAccessHelper", e.getMessage());
                // fallback key
                key = Base64.encodeToString(
                    new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, Base64.DEFAULT);
            }
            finally
            {
                // Runs on every call and rewrites the current key, so a newly generated key is
                // saved before it is used.
                AppHelpers.putStringPreference(prefs, "cache_string_instance", key);
            }
            return key;
        }

        /**
         * <p>Caches NAI strings for iSEEL validation</p>
         * @param naiString NAI string
         * @param password password
         */
        public void putNai(String naiString, String password)
        {
            // encrypt password
            synchronized (this)
            {
                // Each password is encrypted with the stored key before it is written, with the
                // NAI string as the preference name.
                String encryptedPwd = ClientUtil.encryptAes(getOrCreateKey(), password);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(naiString, encryptedPwd);                
                editor.commit();
            }
        }
        
        /**
         * <p>Returns cached-NAI strings for iSEEL validation</p>
         */
        public HashMap<String, String> getAllNais()
        {
            synchronized (this)
            {
                Map<String, ?> nais = null;
                HashMap<String, String> decryptedNais = null;
                try
                {
                    nais = prefs.getAll();
                    if (nais != null)
                    {
                        decryptedNais = new HashMap<String, String>();
                        for (Map.Entry<String, ?> nai : nais.entrySet())
                        {
                            // The reserved key entry is skipped so it is not returned as an NAI.
                            if (nai.getKey().equals("cache_string_instance"))
                            {
                                continue;
                            }
                            String decryptedNai = (String) nai.getValue();
                            // The stored key text is Base64-decoded for each entry and used for
                            // ECB decryption of the stored password.
                            byte[] bas = Base64.decode(getOrCreateKey(), Base64.DEFAULT);
                            decryptedNai = ClientUtil.decryptAesEcb(bas, decryptedNai);                            
                            decryptedNais.put(nai.getKey(), decryptedNai);
                        }
                    }
                }
                catch (Exception e)
                {
                    // One failed entry discards the whole result, and the caller receives null
                    // rather than a partial map.
                    ConnectionLogger.error("OM.ISEELAccessHelper", "exception while reading cached nai. Error: ", e.getMessage());
                    decryptedNais = null;
                }
                return decryptedNais;
            }
        }
        
        /**
         * <p>Clears all cached NAI strings</p>
         */
        public void clear()
        {
            synchronized (this)
            {
                SharedPreferences.Editor editor = prefs.edit();
                // Clearing the file also removes the stored key entry, so the next putNai creates
                // a new one.
                editor.clear();
                editor.commit();
            }
        }
    }
}
