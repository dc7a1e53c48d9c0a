/*
 * Central holder of the connection-manager policy objects, each loading its own part of the
 * profile's XML policy files. initialize loads every policy, subscribes three event listeners to
 * EventCenter and then broadcasts OMPolicyLoadedEvent; reinit reloads the policies later using the
 * context and event handler kept from initialize. The query methods read the maps the policies
 * fill. The listeners route pre-connect, pre-login and connection-progress events to the roaming
 * policy and to the Wi-Fi session limiter. The shared state is the single instance, the static
 * context and the per-domain StoreInfo map behind getPolicyIds.
 */
package connection.policy;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.ApplicationPrefs;
import app.config.AuthCredential;
import app.config.CmPolicyLoader;
import app.config.Config;
import app.config.NonPortalCurationLoader;
import app.config.PolicyEntry;
import app.config.StoreInfoParser;
import inflight.policy.InflightPolicyManager;
import app.connection.ConnectionManager;
import wifi.network.WiFiNetwork;
import app.events.EventCenter;
import app.handlers.DeviceEventHandler;
import app.receiver.EventListener;
import app.device.state.Logger2;
import app.wlan.types.AccessType;
import app.wlan.types.ConnectionTrigger;
import app.wlan.types.NetworkTransport;

import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMPolicyLoadedEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.events.OMProceedConnectEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * CMPolicyManager loads the connection manager policies.
 * It provides method calls for other modules so that any of the policies can be verified,
 * e.g. getTimeout (networkName, type).
 */

public class CMPolicyManager implements PolicyListener {

    /**
     * Single shared manager, created on the first getInstance call and returned by every later
     * one.
     */
    public static CMPolicyManager instance = null;    
    /**
     * Static, so one context is shared by the whole class; setContext and initialize both
     * overwrite it, and reinit and the event handlers read it.
     */
    public static Context context = null;
    
    public DeviceEventHandler eventHandler = null;

    /**
     * StoreInfo entries keyed by domain name, filled through StoreInfoListener while
     * loadCustomPolicies parses the policy files; a repeated domain keeps the last entry parsed.
     */
    public Map<String, StoreInfo> policyInfos = new HashMap<String, StoreInfo> ();
   
    public PartnerRoamingPolicy roamingPolicy = new PartnerRoamingPolicy();
    public TimeoutPolicy timeoutPolicy = new TimeoutPolicy();
    public TLSPolicy tlsPolicy = new TLSPolicy();
    public GlobalPolicy globalPolicy = new GlobalPolicy();
    public GlobalPolicyManager errorPolicy = new GlobalPolicyManager();
    public InflightPolicyManager connectionConfig = new InflightPolicyManager();
    public ExclusionPolicy exclusionPolicy = new ExclusionPolicy();
    public GlobalPolicyLoader networkPolicy = new GlobalPolicyLoader(context);
    public NonPortalCurationLoader sessionPolicy = new NonPortalCurationLoader (context);
    public CmPolicyLoader profilePolicy = new CmPolicyLoader();
    
    /**
     * The three listener objects are created once here, so the unsubscribe and subscribe calls in
     * initialize always act on the same instances; their constructor argument is ignored.
     */
    public CMPolicyManager ()
    {
        connectionProgressListener = new ConnectionProgressEventHandler (null);
        preConnectListener = new PreConnectEventHandler (null);
        preLoginListener = new PreLoginEventHandler (null);
    }
    
    /**
     * Creates the manager on first use; later calls return the same object.
     */
    public static CMPolicyManager getInstance ()
    {
        if (null == instance)
        { 
            instance = new CMPolicyManager ();
        }
        return instance;
    }
    
    public void setContext(Context ctx)
    {
    		context = ctx;
    }
    
    public boolean isRoaming (WiFiNetwork wifi)
    {
        return roamingPolicy.isRoaming (wifi);
    }

    /**
     * Lets the roaming policy process the pre-connect event and, unless the event handler
     * takes the network over, lets the connection proceed.
     */
    public final void handlePreConnect (OMPreConnectEvent event)
    {
        // A fresh handler is built for each pre-connect event and handed to the roaming policy
        // together with the event.
        PreLoginHandler preLoginHandler = new PreLoginHandler (this);
        if (roamingPolicy.processPreconnectEvent (event, preLoginHandler))
        {
            WiFiNetwork wc = event.network;
            ConnectionTrigger cd = event.connectionDetails;
            
            // When no event handler has been set, nothing is broadcast and the connection does not
            // proceed from here.
            if (eventHandler != null && !eventHandler.handlePreConnectEvent(wc))
            {
                EventCenter.getInstance ().broadcast (new OMProceedConnectEvent (wc, cd));
            }
        }
    }

    /**
     * @return the flag of the error policy entry for this ssid and status, false if none matches
     */
    public boolean shouldProcessError (String ssid, GlobalPolicyManager.TrustStatus trusted)
    {
        List<GlobalPolicyManager.TrustEntry> list = errorPolicy.ruleMap.get (ssid);
        if (null != list)
        {
            // Only the first entry whose status equals the requested one counts: entries (status
            // A, flag true) then (status A, flag false) give true for status A, and an unknown
            // ssid gives false.
            for (GlobalPolicyManager.TrustEntry info : list)
            {
                if (info.status == trusted)
                {
                    return info.trusted;
                }
            }
        }
        return false;
    }

    /**
     * @return the flag of the auto-redirect entry for this ssid and mode, false if none matches
     */
    public boolean isAutoRedirectEnabled (String ssid, GlobalPolicy.RedirectMode rule)
    {
        List<PolicyEntry> list = globalPolicy.autoRedirectPolicies.get (ssid);
        if (null != list)
        {
            // As in shouldProcessError, the first entry with the requested rule decides and later
            // duplicates are ignored.
            for (PolicyEntry entry : list)
            {
                if (entry.rule == rule)
                {
                    return entry.enabled;
                }
            }
        }
        return false;
    }

    /**
     * Returns the timeout configured for the SSID if any, else the default timeout of the type.
     */
    public TimeoutPolicy.TimeoutEntry getTimeout (String ssid, TimeoutPolicy.AuthType type)
    {
        TimeoutPolicy policy = timeoutPolicy;
        // The key combines ssid and type through buildKey, so per-network entries are stored per
        // SSID and auth type pair.
        String key = policy.buildKey (ssid, type);
        TimeoutPolicy.TimeoutEntry entry = policy.timeoutsByNetwork.get (key);
        // With no per-network entry for the pair, the default entry of that type is returned; if
        // the type has no default either, the result is null.
        return entry == null ? policy.timeoutsByType.get (type) : entry;
    }

    /**
     * Returns the TLS protocols configured for the SSID, or null if none.
     */
    public String[] getTLSProtocols (String ssid)
    {
    		return tlsPolicy.tlsProtocols.get(ssid);
    }

    /**
     * Initializes all the policies at startup.
     */
    public void initialize (Context context, DeviceEventHandler eventHandler)
    {
        // context is static, so this assignment changes it for the whole class, not only this
        // instance.
        this.context = context;
        this.eventHandler = eventHandler;
        roamingPolicy.loadPolicy (context, eventHandler);
        timeoutPolicy.initialize (context);
        tlsPolicy.initialize (context);
        globalPolicy.initialize (context);
        errorPolicy.initialize (context);
        connectionConfig.initialize (context);
        exclusionPolicy.initialize (context);
        networkPolicy.initialize();
        sessionPolicy.initialize();
        loadProfilePolicy(context);
        // Each listener is removed before it is added again, so a repeated initialize re-registers
        // the same three objects rather than adding new ones beside them.
        EventCenter.getInstance ().unsubscribe (connectionProgressListener);
        EventCenter.getInstance ().unsubscribe (preConnectListener);
        EventCenter.getInstance ().unsubscribe (preLoginListener);
        EventCenter.getInstance ().subscribe (OMConnectionProgressEvent.class, connectionProgressListener);
        EventCenter.getInstance ().subscribe (OMPreConnectEvent.class, preConnectListener);
        EventCenter.getInstance ().subscribe (OMPreLoginEvent.class, preLoginListener);
        // Parses the custom policy files into policyInfos; unlike reinit, the map is not cleared
        // first, so entries from an earlier load stay unless a file redefines the same domain.
        loadCustomPolicies(context);
        // Broadcast last, so subscribers of OMPolicyLoadedEvent see every policy already loaded.
        EventCenter.getInstance ().broadcast (new OMPolicyLoadedEvent ());
    }
    /**
     * Re-initializes policies at later point of time other than startup.
     */
	public void reinit ()
    {
        // Uses the context and eventHandler stored by initialize, so initialize must have run
        // first; subscriptions made there are left as they are.
        roamingPolicy.loadPolicy (context, eventHandler);
        // Cleared so domains no longer present in the policy files drop out before
        // loadCustomPolicies refills the map.
        policyInfos.clear ();
        loadCustomPolicies(context);
        tlsPolicy.initialize (context);
        timeoutPolicy.initialize (context);
        globalPolicy.initialize (context);
        connectionConfig.initialize (context);
        exclusionPolicy.initialize (context);
        networkPolicy.initialize();
        sessionPolicy.initialize();
        loadProfilePolicy(context);
        
        // Read after all policies are reloaded; nothing happens below while limiting is enabled or
        // no timer is scheduled.
        WifiSessionLimiter limiter = WifiSessionLimiter.getInstance(context);
        
        if (!limiter.enabled)
        {
            // session limits are off: cancel a timer that is still scheduled
        	if (limiter.scheduled)
            {
                limiter.cancelAlert();
                Intent intent = new Intent("com.iPass.OpenMobile.intent.Session");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
        
        // Sent as in initialize, once everything above has been reloaded.
        EventCenter.getInstance ().broadcast (new OMPolicyLoadedEvent ());
    }
    

	/**
	 * Builds a query-string fragment with one "&policyid=<id>" pair per StoreInfo whose id is
	 * non-empty, e.g. ids "A" and "" give "&policyid=A"; with no entries the result is the empty
	 * string.
	 */
	public String getPolicyIds ()
    {
        StringBuilder policyIds = new StringBuilder();
        
        if (null != policyInfos)
        {
            // Pairs follow HashMap iteration order, so their order across domains is not fixed.
            for (StoreInfo info : policyInfos.values ())
            {
                String policyId = info.buildPolicyId ();
                if (policyId.length () > 0)
                {
                    policyIds.append ("&policyid=").append (policyId);
                }
            }
        }
        Logger2.i ("OM.CMPolicyManager", "Returning policyids= " + policyIds.toString ());
        return policyIds.toString ();
    }

    /**
     * Inner class, so instances are created through a manager, as StoreInfoListener does with
     * parent.new StoreInfo.
     */
    class StoreInfo
    {
        public String head;
        public String tail;
        public String middle;

        /**
         * Parameters come in the order head, tail, middle; domainName and the handler are accepted
         * but not stored.
         */
        public StoreInfo (String domainName, String head, String tail, String middle, PreLoginHandler prLoginHandler)
        {
            this.head = head;
            this.tail = tail;
            this.middle = middle;
        }

        /**
         * Joins the parts as head, middle, tail, e.g. head "ab", middle "12" and tail "z" give
         * "ab12z".
         */
        public final String buildPolicyId ()
        {
            return head + middle + tail;
        }
    }    
    
    /**
     * Each file name listed in the directories config is looked up in the profile directory and,
     * if present, parsed with StoreInfoParser, whose callbacks add entries to policyInfos. A
     * failure in one file is logged and the loop moves on to the next.
     */
    public final void loadCustomPolicies (Context context)
    {
        for (String sp : Config.getInstance (context).directoriesConfig.policyFiles)
        {
            FileInputStream spFS = null;
            try
            {
                String loadedFrom = (null != Config.profileDir ? 
                        Config.profileDir.toString () : null);
                // With a null profile directory, java.io.File treats the name as a path on its
                // own, resolved against the working directory.
                File storeInfoFile = new File (loadedFrom, sp);

                if (storeInfoFile.exists ())
                {
                    try
                    {
                        spFS = new FileInputStream (storeInfoFile);
                        StoreInfoParser parser = new StoreInfoParser (new StoreInfoListener (this), sp);
                        parser.readXML (spFS);
                    }
                    catch (Exception e)
                    {
                        Logger2.e ("OM.CMPolicyManager", "Exception:", e.getMessage ());
                    }
                    finally
                    {
                        // Runs whether or not parsing failed, and accepts a stream that was never
                        // opened.
                        closeStream (spFS);
                    }
                }
            }
            catch (Exception e)
            {
                Logger2.e ("OM.CMPolicyManager", "Exception :", e.getMessage ());
            }
        }
    }    
    
    /**
     * Closes the stream if there is one; a failure to close is logged instead of thrown.
     */
    public final void closeStream (FileInputStream is)
    {
        if (null != is)
        {
            try
            {
               is.close ();
            }
            catch (IOException e)
            {
                Logger2.e ("OM.CMPolicyManager", "IOException: ", e.getMessage ());
            }
        }
    }    
  
    public PreConnectEventHandler preConnectListener;

    /**
     * Subscribed for OMPreConnectEvent in initialize and forwards each event to handlePreConnect;
     * a null event is ignored.
     */
    private class PreConnectEventHandler extends EventListener
    {
        public PreConnectEventHandler (PreLoginHandler unused)
        {
            // empty constructor
        }

        @Override
        public void onEvent (OMEvent event)
        {
            OMPreConnectEvent preConnectEvent = (OMPreConnectEvent)event;
            if (null != preConnectEvent)
            {
                handlePreConnect (preConnectEvent);
            }
        }
    }

    public ConnectionProgressEventHandler connectionProgressListener;

    /**
     * Subscribed for OMConnectionProgressEvent and forwards each event to onConnectionProgress.
     */
    private class ConnectionProgressEventHandler extends EventListener
    {
        public ConnectionProgressEventHandler (PreLoginHandler unused)
        {
            // empty constructor
        }

        @Override
        public void onEvent (OMEvent event)
        {
            OMConnectionProgressEvent connectionProgressEvent = (OMConnectionProgressEvent)event;
            if (null != connectionProgressEvent)
            {
                onConnectionProgress (connectionProgressEvent);
            }
        }
    }    
    
    public PreLoginEventHandler preLoginListener;

    /**
     * Subscribed for OMPreLoginEvent and hands each event straight to the roaming policy.
     */
    private class PreLoginEventHandler extends EventListener
    {
        public PreLoginEventHandler (PreLoginHandler unused)
        {
            // empty constructor
        }

        @Override
        public void onEvent (OMEvent event)
        {
            OMPreLoginEvent preLoginEvent = (OMPreLoginEvent)event;
            if (null != preLoginEvent)
            {
                CMPolicyManager.this.roamingPolicy.processPreloginEvent (preLoginEvent);
            }
        }
    }

    /**
     * Reacts to two connection phases, told apart by enum ordinal: phase 0 on Wi-Fi cancels the
     * session-limit alert and sends the session intent, and phase 33 on Wi-Fi starts, resumes or
     * ends session-limit control depending on the error code. Other phases and non-Wi-Fi
     * transports do nothing.
     */
    public final void onConnectionProgress(OMConnectionProgressEvent connectionProgress)
    {
        
        // Cases match the ordinal, not the constant, so adding, removing or reordering constants
        // of the phase enum changes which phases reach each case.
        int connectionPhase = connectionProgress.connectionPhase.ordinal();
        
        switch(connectionPhase)
        {
            case 0:
            {
                NetworkTransport conType = connectionProgress.connectionStatus;                
                if(conType != NetworkTransport.WIFI)
                    break;
                Logger2.i("OM.CMPolicyManager", "network disconnected");
                WifiSessionLimiter limiter = WifiSessionLimiter.getInstance(context);
                limiter.cancelAlert();
                Intent intent = new Intent("com.iPass.OpenMobile.intent.Session");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                break;
            }
            case 33:
            {
                NetworkTransport conType = connectionProgress.connectionStatus;
                Logger2.i("OM.CMPolicyManager", "connection type is ",conType);
                if (conType != NetworkTransport.WIFI)
                    break;
                // Only reached for Wi-Fi transport; the result is then used as a WiFiNetwork.
                WiFiNetwork wiFinetwork = (WiFiNetwork)connectionProgress.connectionResult;
                String dirId = wiFinetwork.getDirID();
                // directory record of the network's directory
                AuthCredential credential = Config.getInstance(context).getDirectoryRecord(dirId);
                // Stays false when the directory has no record, so session limits then depend only
                // on the enabled and exclusive checks.
                boolean certEnabled = false;
                if ( null != credential)
                    certEnabled = credential.certificateEnabled;
                WifiSessionLimiter limiter = WifiSessionLimiter.getInstance(context);
               
                // Session control applies only when the limiter is enabled, the directory record
                // does not enable certificates and the network is not exclusive; the first branch
                // needs GIS access with error 17050, the second any access type with error 0x4400.
                if( wiFinetwork.getAccessType()==AccessType.GIS && connectionProgress.errorCode == 17050 )
                {
                	if (limiter.enabled && !certEnabled && !wiFinetwork.isExclusive())
                	{
                		Logger2.i("OM.CMPolicyManager", "Starting wifi session control");
                		// eventHandler is dereferenced here, so this path needs the handler set by
                		// initialize.
                		limiter.startControl(eventHandler.getWifiSessionLimitHandler(), true);
                	}
                	else 
                	{
                		Logger2.i("OM.CMPolicyManager", "Session limits is not applied");
                	}
                }
                else if( connectionProgress.errorCode == 0x4400 )
                {
                	if(limiter.enabled && !certEnabled && !wiFinetwork.isExclusive())
                	{
                		// Stored timeout point, read with 0 as the default when none has been
                		// saved, and compared below with SystemClock.elapsedRealtime.
                		long timeoutAt = ApplicationPrefs.getInstance(limiter.context).prefs.getLong("session_limit_timeout", 0L);
                		// Subtracting the gap between timeout and alert times gives the alert
                		// point. Example: stored 10,000,000, timeout time 3,600,000 and alert time
                		// 3,000,000 give 9,400,000; at elapsed time 9,500,000 the session counts
                		// as over-used, at 9,000,000 control resumes.
                		timeoutAt -= (limiter.getTimeoutTime() - limiter.getAlertTime());
                		
                		Logger2.i("OM.WIFISessionLimit",String.format("timeout at = %d, " +" passed time = %d ", timeoutAt, SystemClock.elapsedRealtime()));
                		// A result of 0 or below, such as the unsaved default minus a positive
                		// gap, never counts as over-used, so control resumes.
                		boolean isOverUsed = timeoutAt > 0 && timeoutAt < SystemClock.elapsedRealtime();
                		if ( !isOverUsed )
                		{
                			Logger2.i("OM.CMPolicyManager", "Starting wifi session control for remeaning time");
                			// Passes false here, unlike the true used for a fresh start above.
                			limiter.startControl(eventHandler.getWifiSessionLimitHandler(), false);
                		}
                		else
                		{
                			Logger2.i("OM.CMPolicyManager", "Session Limit already exceeded, disconnecting from the network");
                			// Over-used: the timer is marked unscheduled and the alert dismissed,
                			// auto-connect is turned off, the network is disconnected with the
                			// DISABLE reason and the session intent is sent.
                			limiter.scheduled = false;
                			limiter.alertDismissed = true;
                        	Config.getInstance(limiter.context).autoConnectDisabled = true;
                			ConnectionManager.getInstance(limiter.context).disconnect(ConnectionManager.SwitchReason.DISABLE, true, null);
                			Intent intent = new Intent("com.iPass.OpenMobile.intent.Session");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                		}
                	}
                	else
                	{
                		Logger2.i("OM.CMPolicyManager", "Session limits is not applied");
                	}
                }
        
                break;
            }
        }
    }    
    /**
     * Looks for the default CmPolicyLoader file in the app profile location only and parses it
     * with the loader's own parser.
     */
    public final void loadProfilePolicy(Context context)
    {
        Config m_config = Config.getInstance(context);
        File profileFile;
        Config.ConfigFileLocation[] searchList = { Config.ConfigFileLocation.AppProfile};
        profileFile = m_config.findConfigFile (searchList, 
                CmPolicyLoader.defaultPolicyFile);
        
        CmPolicyLoader l = profilePolicy;
        // Cleared before the lookup, so a missing file or a failed parse leaves the ids empty or
        // partly filled rather than holding the previous load.
        l.policyIds.clear ();
        
        if (profileFile != null && profileFile.exists ())
        {
            FileInputStream fis = null;

            try
            {
                fis = new FileInputStream (profileFile);
                l.policyParser.readXML (fis);
            }
            catch (Exception e)
            {
                Logger2.e (l.tag, "Exception:", e.getMessage ());
            }
            finally
            {
                l.closeStream (fis);
            }
        }
    }

}
