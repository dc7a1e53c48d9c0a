package com.fendatro.smartconnect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.fendatro.smartconnect.connection.ISMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCConnectionManager;
import com.fendatro.smartconnect.connection.reporting.ISMCReporting;
import com.fendatro.smartconnect.credential.ISMCCredentialManager;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.service.KeepAliveService;

import app.util.AppHelpers;
import themis.ThemisKeyExchanger;
import app.provision.ClientInitializer;
import app.provision.ProvisionManager;
import app.provision.AuthorizationManager;
import app.device.state.CopyableFile;
import app.device.state.TtsInitListener;
import app.device.state.Logger2;
import app.device.state.AppUtils;
import app.device.state.BatteryStatusMonitor;
import app.handlers.BaseHandler;
import app.handlers.DeviceEventHandler;
import aca.registration.AcaController;
import aca.registration.AcaRegistrationManager;
import app.analytics.ClientTracker;
import app.analytics.CoreTrackerService;
import auth.IseelAccessHelper;
import app.resources2.RawResIds;
import app.resources2.BoolResIds;
import app.config.NetworkListStore;
import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.DataMigration;
import app.demeter.RecordUtils;
import app.sqm2.ClientUtil;
import app.sqm.SqmHelper;
import app.events.EventCenter;
import openmobile.session.amionhistory.AmIOnHistoryDatabase;
import app.permission.PermissionManager;
import app.permission.PermissionRequestCallback;

import java.io.File;

import org.slf4j.LoggerFactory;

/**
 * References to core SMC client components, such as the connection manager and status provider.  Also provides
 * client initialisation, and Android system event integration.
 */
public class SolleVel {
	
	public static final String TAG = "SolleVel";
    
    public static boolean mIsInitialized;
    
    //SDK use variable
    public static SMCConnectionManager sSMCConnectionManager;
    public static ClientTracker mClientTracker;
    public static Context sContext;
    public static SMCReporting sSMCReporting;
    public static SMCUsageTracker sSMCUsageTracker;
    public static ProvisionManager sProvisionManager;
    public static SMCDeviceStatusCheckManager sSMCDeviceStatusCheckManager;
    public static ApplicationPrefs sApplicationPref;

    /**
     * Must be called before obtaining a reference to any SMC client components, such as the connection manager
     * or status provider.  This method also takes a Context used for the lifetime of the singletons created,
     * which is usually the global application context.
     *
     * @param sdkLicenseKey The SmartConnect SDK license key
     * @param context A Context object used during the lifetime of the singletons created; usually the global app context
     * @param callback callback object to get initialization status
     * @param clearProfileOnUpgrade true if you want to clear profiles on upgrade  
     * @throws SMCException 
     */
    public static synchronized void initialize(String sdkLicenseKey, Context context, final BaseHandler callback,boolean clearProfileOnUpgrade) throws SMCException {
    	
    	// Only null is rejected; any non-null Context is kept as sContext and handed to every
    	// singleton created below.
    	if (context == null){
    		throw new SMCException("Provide context object is not of Application Context");
    	}
    	
        // sContext is set before the key check, so once a call has failed on an empty key,
        // checkSdkInitialization no longer throws.
        sContext = context;
        
        // The prefs instance is created once and kept, so later calls with a different Context
        // reuse the first one.
        if (sApplicationPref == null) {
        	 sApplicationPref = ApplicationPrefs.getInstance(sContext);
        }
        
        //Validate sdkLicenseKey
        if(sdkLicenseKey == null || sdkLicenseKey.isEmpty()) {
        	throw new SMCException("Provided SDK key is null or empty");
        }
        
        // The key is written on every call, including repeated calls that skip the block below.
        // commit() writes synchronously before continuing.
        SharedPreferences.Editor keyEditor = sApplicationPref.prefs.edit();
        keyEditor.putString("sdk_key", sdkLicenseKey);
        keyEditor.commit();

        // This block runs once per process. A repeated call only refreshes sContext and the stored
        // key.
        if (!mIsInitialized) {
        	
        	//Initialize Logback Logger    
			final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
			final JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(loggerContext);
			try {
				// A bad or unreadable logback resource is printed and ignored, and initialization
				// carries on with logback's existing configuration.
				configurator.doConfigure(context.getResources()
						.openRawResource(RawResIds.logback));
			} catch (JoranException e) {
				e.printStackTrace();
			}

			Logger2.createInstance(sContext, true);
			Logger2.info(TAG, "initialize entered, is already initialized "
					+ mIsInitialized);
			Logger2.info(TAG, "SDK version:", AppUtils.getSDKVersion());
        	
            //Initialize Event Center
			EventCenter.getInstance().initialize(sContext);
            // load keys in memory
            ClientUtil.appContext = sContext;
            ClientUtil.generateRsaKeyPair();

            //Register Callback
            DeviceEventHandler handler;
            // A callback that is not a DeviceEventHandler is ignored and replaced by a
            // CoreCallback, the same as passing null.
            if (callback == null) {
            	handler = new CoreCallback(context);
            } else if (callback instanceof DeviceEventHandler) {
                handler = (DeviceEventHandler)callback;
            } else {
                handler = new CoreCallback(context);
            }

            // Update the bundled configs before the connection manager is created
            Config.getInstance(sContext);
            
            // A missing AppVersionCode reads as 0, so a first install counts as a version change.
            // For example, 0 stored and 42 current means the bundled configs are extracted. If
            // getVersionCode fails it returns 0, and then nothing is extracted.
            int prevAppVersion = sApplicationPref.prefs.getInt("AppVersionCode", 0);
            int newAppVersion = getVersionCode();
            if (prevAppVersion != newAppVersion) {
                Logger2.info(TAG, String.format("App version changed from = %d to %d", prevAppVersion, newAppVersion));

                extractBundledConfigResources(handler);
                // The new version code is stored only after extraction has been attempted.
                // Extraction logs its own migration errors, so a failed migration still stores the
                // version.
                sApplicationPref.setLastUpdate(0L);
                sApplicationPref.storeCurrentAppVersionCode();
            }
            
            //Create Connection Manager
            sSMCConnectionManager = SMCConnectionManager.getInstance(sContext);
            SMCUtil.mContext = context;
            SMCUtil.mSMCConnectionManager = sSMCConnectionManager;
            
          //Start Device Status Check
            sSMCDeviceStatusCheckManager = SMCDeviceStatusCheckManager.getInstance(sContext);
            
          //Create ProvisionManager
            sProvisionManager = ProvisionManager.getInstance(sContext);
            // The callbacks are reassigned on every first-time initialize. ClientInitializer and
            // AuthorizationManager are only created if no instance exists yet.
            sProvisionManager.setProvisionManagerCallback(handler);
            if (ClientInitializer.instance == null) {
                ClientInitializer.instance = new ClientInitializer(sContext, handler);
            }
            if (AuthorizationManager.instance == null) {
                AuthorizationManager.instance = new AuthorizationManager(context);
            }
            AuthorizationManager.activationListener = handler;
            
          //Create SMC Reporting
            sSMCReporting = new SMCReporting(sContext);

            //Initialize ISEEL Client
            IseelAccessHelper.getInstance(context).initialize(context);

            //Initialize Analytics
            if(!AppUtils.isAnalyticsDisabled(sContext)) {
            	// A new ClientTracker is built each time this block runs, while an existing
            	// CoreTrackerService instance is reused and re-initialized with it.
            	mClientTracker = new ClientTracker(sContext, false);
            	if (CoreTrackerService.instance == null) {
            	    CoreTrackerService.instance = new CoreTrackerService();
            	}
            	CoreTrackerService.instance.initialize(sContext, mClientTracker);
            } else {
            	Logger2.info(TAG, "Analyitcs is disabled for this package");
            }
            
            //Initiate Automatic Device Registration Check
            AcaRegistrationManager.getInstance(sContext).statusCallback = handler;
            if (AcaController.instance == null) {
                AcaController.instance = new AcaController(sContext);
            }

            BatteryStatusMonitor.init();

            //Initialize ThemisKeyExchanger
            ThemisKeyExchanger.getInstance(sContext);

            // Initialize the am i on history
            AmIOnHistoryDatabase.getInstance(sContext);

            // This depends on sContext and on Logger2 having been created above.
            setLogLevel();
            // The flag is set before the state handling and migration below. If any later step
            // throws, the core still counts as initialized and a retry skips this block.
            mIsInitialized = true;
            
          //Get Provisioning status and start monitoring the state change
            if (sApplicationPref.activatedState == 3) {
                Config.clearDirectories();
            } else if (sApplicationPref.activatedState == 2) {
                sProvisionManager.loadSMCManagerData();
            }

            // upgrade earlier version to this new one (if any)
            DataMigration dataMigration = DataMigration.getInstance(sContext);
            dataMigration.handleUpgrade(clearProfileOnUpgrade);
            
            // When true, every first-time initialize broadcasts a purge provision event and marks
            // ACA as deactivated, not only after a version change. The two-argument overload
            // always passes true.
            if (clearProfileOnUpgrade) {
            	sendProvisionEvent(true);
            	AcaRegistrationManager.getInstance(sContext).sdkDeactivated = true;
            }
            
            //start keepalive service for background processing
            if (allowBackgroundService()) {
            	Logger2.info(TAG, "Starting Notification Service");
            	context.startService(new Intent(context, KeepAliveService.class));
            }
            
        } else {
            Logger2.warn(TAG, "Core was already initialized");
        }
        Logger2.info(TAG, "initialize exit");
    }

    /**
     * Passes a null callback, so a CoreCallback is used, and clearProfileOnUpgrade is true.
     */
    public static synchronized void initialize(String sdkLicenseKey, Context context) throws SMCException {
        initialize(sdkLicenseKey, context, null, true);
    }
  
    /**
     * Returns an instance of ISMCConnectionManager to the client.
     * @throws SMCException
     * @return ISMCConnectionManager
     */
    public static ISMCConnectionManager getConnectionManager() throws SMCException {
    	
    	checkSdkInitialization();
    	
        return sSMCConnectionManager;
    }
     
    /**
     * Returns an instance of ISMCCredentialManager to the client.
     * @return ISMCCredentialManager if SDK is in activated state; null otherwise
     * @throws  SMCException. Please check if SolleVel is initialized 
     */
    public static ISMCCredentialManager getSMCCredentialManager() throws SMCException {

        ISMCCredentialManager credentialManager;
        checkSdkInitialization();

        // A suspended SDK counts as activated, so the manager is returned while suspended too.
        if (isActivated()) {
        	credentialManager = sProvisionManager.smcStateStore;
        } else {
        	credentialManager =  null;
        }
        return credentialManager;
    }

    /**
     * Returns an instance of ISMCPreferenceProfileManager to the client.
     * @return ISMCPreferenceProfileManager if SDK is in activated state; null otherwise
     * @throws SMCException  Please check if SolleVel is initialized
     */
    public static ISMCPreferenceProfileManager getSMCPreferenceProfileManager() throws SMCException {
        ISMCPreferenceProfileManager preferenceProfileManager;
        checkSdkInitialization();

        if (isActivated()) {
        	preferenceProfileManager =  sProvisionManager.smcDataStore;
        } else {
        	preferenceProfileManager = null;
        }
        return preferenceProfileManager;
    }

    /**
     * Returns the rating manager to the client.
     * @return ISMCRating if SDK is in activated state; null otherwise
     * @throws SMCException if SDK is not initialized
     */
    public static ISMCRating getSMCRatingManager() throws SMCException {
        checkSdkInitialization();
        if (isActivated()) {
            return sSMCConnectionManager.getSMCRatingManager();
        }
        return null;
    }
    
    /**
     * Returns an instance of ISMCReporting to the client.
     * @throws SMCException
     * @return ISMCReporting
     */
    public static ISMCReporting getSMCReporting() throws SMCException {
    	
    	checkSdkInitialization();
    	
        return sSMCReporting;
    }
    
    /**
	 * Returns an instance of SMCUsageTracker to the client.
	 * 
	 * @return SMCUsageTracker
	 */
    public static SMCUsageTracker getUsageTracker() {

        // Needs no initialization; the tracker is created lazily on first request.
        if (sSMCUsageTracker == null) {
        	sSMCUsageTracker = new SMCUsageTracker();
        }
        return sSMCUsageTracker;
    }
    
    /**
     * Returns an instance of ISMCDeviceStatusCheckManager to the client.
     * @throws SMCException
     * @return ISMCDeviceStatusCheckManager
     */
    public static ISMCDeviceStatusCheckManager getDeviceCheckManager() throws SMCException {
    	
    	checkSdkInitialization();
    	
        return sSMCDeviceStatusCheckManager;
    }

    public static void setLogLevel() {

        // Reads sContext, so this throws a NullPointerException if called before initialize or
        // setsContext.
        boolean prodMode = sContext.getResources().getBoolean(BoolResIds.production_build);
        Logger2.info(TAG, "debug build=", (prodMode) ? "OFF" : "ON");
        // Production builds get level 4, all others level 3.
        int logLevel = prodMode ? 4 : 3;
        Logger2.info(TAG, "LogLevel to bet set=", Integer.toString(logLevel));

        Logger2.logLevel = logLevel;
        Logger2.info("OM.Log", AppHelpers.wrapStringBuilder("setting log level to ").append(Integer.toString(Logger2.logLevel)).toString());
        // Level 2 enables spoken log output
        if (Logger2.logLevel == 2) {
            Logger2.textToSpeech = new TextToSpeech(Logger2.appContext, new TtsInitListener());
        } else {
            TextToSpeech textToSpeech = Logger2.textToSpeech;
            if (textToSpeech != null) {
                textToSpeech.shutdown();
            }
        }
    }

    public static boolean allowBackgroundService() {
        // The stop_notification flag lets partners disallow the background service.
        boolean stopNotification = sContext.getResources().getBoolean(BoolResIds.stop_notification);
        int currentVersion = Build.VERSION.SDK_INT;
        // Both the device API level and the app's target API must be below 26 (O). From O on,
        // Android limits starting background services.
        if (currentVersion < Build.VERSION_CODES.O
                && AppUtils.getTargetVersion(sContext) < Build.VERSION_CODES.O
                && !stopNotification) {
            Logger2.info(TAG, "Background service allowed");
            return true;
        }
        Logger2.info(TAG, "Background Service not allowed");
        return false;
    }
       
    /**
     * Retrieves the current activation state
     * @return 4 if the SDK is activated or suspended, 0 otherwise
     * @throws SMCException
     */
    
    public static int getActivationStatus() throws SMCException {   	
    	
    	checkSdkInitialization();
    	
        int status = 0;
        
        // Both activated (2) and suspended (3) map to 4; every other state maps to 0.
        if (sApplicationPref.activatedState == 2 || sApplicationPref.activatedState == 3) {
        	status = 4;
        }
	        
        return status;

    }
    
   /**
    * Retrieves SMC activation status of SDK.
    * @return true if SDK is in activated or suspended state
    * @return false otherwise
    * @throws SMCException if SDK is not initialized
    */
    public static boolean isActivated() throws SMCException {    	
    	
    	checkSdkInitialization();
    	
        boolean isActivated = false;
        
        if (sApplicationPref.activatedState == 2 || sApplicationPref.activatedState == 3) {
        	isActivated = true;
        }
        
        return isActivated;
    }

    /**
     * check's whether SDK is being suspended or not
     * @return true if SDK is in suspended state
     * @return false if SDK is not in suspended state
     * @throws SMCException SMCException if SDK is not initialized
     */
    public static boolean isSuspended() throws SMCException  {
        checkSdkInitialization();
        boolean issuspended = false;
        if (sApplicationPref.activatedState == 3) {
            issuspended = true;
        }
        return issuspended;
    }
      
    /**
     * Resumes the SDK if it is suspended.
     */
    public static synchronized void resume() throws SMCException  {
        checkSdkInitialization();

    	//Only a suspended SDK is resumed
    	if(sApplicationPref.activatedState ==  3) {
            // Device status 3 blocks this resume; the resume(boolean) overload has no such check.
            if ( sApplicationPref.getDeviceStatus() != 3) {
                forceResume(false);
            }
    	}
      
    }

    /**
     * resume SDK from suspension
     */
    public static synchronized void resume(boolean clearOldData) {
        // No initialization or state check is made. This resumes whatever the current state is,
        // and throws a NullPointerException if initialize has not run.
        forceResume(clearOldData);
    }

    public static void forceResume(boolean clearOldData) {

        Logger2.info(TAG, "Enter resume state of SDK");
        // This reverses suspend(): directories and manager data are restored before the state
        // changes, so listeners of the event at the end see a loaded SDK.
        Config.loadDirectories();

        sSMCConnectionManager.onResumeState();

        sProvisionManager.loadSMCManagerData();

        NetworkListStore listStore = NetworkListStore.getInstance(sContext);
        listStore.clearCache();

        // clearOldData forces the activated state and resets the device status and suspend index.
        // Otherwise the state saved by suspend() is restored, or 1 if none was saved.
        if (clearOldData) {
            sApplicationPref.setDeviceStatus(0);
        	sApplicationPref.resetAcaSuspendIndex();
            // ACA registration check will be called.
            sApplicationPref.setActivatedState(2);
        } else {
            sApplicationPref.setActivatedState(sApplicationPref.prefs.getInt("pre_suspension_state", 1));
        }

        // if restored from persistent storage, invalidate current demeter uploaded time.
        if (sApplicationPref.activatedState == 3) {
            // invalidate current demeter uploaded time.
            SharedPreferences.Editor prefsEditor = sApplicationPref.prefs.edit();
            prefsEditor.putLong("last_demeter_upload", 0L);
            prefsEditor.commit();
        }

        // The SQM receiver is started only for the activated state. A missing ClientInitializer is
        // logged and resume still completes.
        if (sApplicationPref.activatedState == 2) {
            try {
                ClientInitializer clientInitializer = ClientInitializer.instance;
                if (clientInitializer == null) {
                    throw new Exception("ClientInitializer is not initialized");
                }
                SqmHelper.getInstance(clientInitializer.context).initReceiver();
            } catch (Exception e) {
                Logger2.error(TAG, e.getMessage());
            }
        }

        // purge is false, so listeners get the new state without their data being cleared.
        sendProvisionEvent(false);
        Logger2.info(TAG,"***Resumed Service****");            
    }

    /**
     * Suspends the SDK if it is activated.
     */
    public static synchronized void suspend() throws SMCException {

        checkSdkInitialization();
    	
    	//Check if SDK is already suspended
    	if(sApplicationPref.activatedState == 3) {
    		// Repeated suspend calls are no-ops. States other than 2 and 3 are also left
    		// unchanged.
    		return;
    	}
    	
    	//Do not suspend the SDK unless it is activated
    	if(sApplicationPref.activatedState == 2) {
    		Logger2.info(TAG, "Enter suspend state of SDK");
    		
    		//Stop all the components and suspend.
    		Config.clearDirectories();
    		
    		sSMCConnectionManager.onSuspendState();
    		
    		NetworkListStore listStore = NetworkListStore.getInstance(sContext);
    		listStore.clearCache();

            try {
                ClientInitializer clientInitializer = ClientInitializer.instance;
                if (clientInitializer == null) {
                    throw new Exception("ClientInitializer is not initialized");
                }
                clientInitializer.onSuspendState();
            } catch (Exception e) {
                Logger2.error(TAG, e.getMessage());
            }
    		
    		//Persist the activated state 
			SharedPreferences.Editor prefsEditor = sApplicationPref.prefs.edit();
			// This must be saved before setActivatedState(3), so it holds 2 for forceResume to
			// restore.
			prefsEditor.putInt("pre_suspension_state", sApplicationPref.activatedState);
			prefsEditor.commit();
			
			sApplicationPref.setActivatedState(3);
    		
    		sendProvisionEvent(false);
    		
    		Logger2.info(TAG,"***Suspended Service****");
    		
    	}
    
    }
    
    /**
     * Returns the version code of the application package, or 0 if it cannot be read.
     */
   public static int getVersionCode()  throws SMCException  {
	   
	   // This throws if sContext is unset. initialize sets sContext first, so its own call passes.
	   checkSdkInitialization();
	   
        int clientVersion = 0;

        try{
            // Any failure, such as a missing package, leaves 0.
            clientVersion = sContext.getPackageManager().getPackageInfo(sContext.getApplicationInfo().packageName, 0).versionCode;
        } catch(Exception e) {
            Logger2.error(TAG, AppHelpers.appendExceptionMessage(e, AppHelpers.wrapStringBuilder("Exception: ")));
        }

        Logger2.info(TAG, AppHelpers.concatInt("Application Data Version:", clientVersion));
        return clientVersion;

    }
     
    public static synchronized void deactivate() {
    	
        Logger2.info(TAG, "Deactivate entry");
        // No initialization check is made; sProvisionManager is null until initialize has run.
        sProvisionManager.deactivate(true);
        Logger2.info(TAG, "Deactivate exit");
    }
    
    /**
     * Method to extract the client config zip file (these are partner configurations from the
     * partnerconfig file).
     * @param config the config object in use
     */
    public static void extractClientConfig(Config config) {
    	
    	final String targetDir = config.makeConfigPath(Config.ConfigRoot.Bundle,
                Config.ConfigKind.OmClientConfig, "omclientconfig");
        final File clientConfig = new CopyableFile(new File(targetDir).getParent());
        // Existence only chooses the log message; the resource is always extracted over the
        // target.
        if (clientConfig.exists()) {
        	Logger2.debug(TAG, "replacing omclientconfig.zip contents.");
        } else {
        	Logger2.debug(TAG, "extracting fresh omclientconfig.zip.");
        }
        
        //Extract resource
        ClientUtil.extractRawResource(sContext, RawResIds.omclientconfig, targetDir);
    }

    /**
     * Deprecated. Extracts logs without a callback.
     * Use #extractLogs(final ISMCLoggerCallback loggerCallback) method instead
 	 * @throws SMCException 
     */
    @Deprecated
    public static void extractLogs() throws SMCException {
    	checkSdkInitialization();
    	RecordUtils.startLoggerThread(sContext, (ISMCLoggerCallback) null);	
	}


    /**
     * Client can register the ISMCLoggerCallback by self object to extract the logs with more
     * feasibility.
     * @param loggerCallback ISMCLoggerCallback object
     * @throws SMCException
     */
	public static void extractLogs(final ISMCLoggerCallback loggerCallback)
			throws SMCException {
		checkSdkInitialization();
    	RecordUtils.startLoggerThread(sContext, loggerCallback);	
	}

    /**
     * Method to extract the bundled config zip file into a temporary directory.
     * @param context the Context in use
     * @return target directory where the OM configuation will be extracted
     */
    public static CopyableFile extractOmConfigToTemp(Context context) {
        final String targetTempDir = context.getDir("temp_omconfig", Context.MODE_PRIVATE).getPath();
        final CopyableFile targetFile = new CopyableFile(targetTempDir);

        //Extract resource
        ClientUtil.extractRawResource(sContext, RawResIds.omconfig, targetFile.getPath() + File.separator + "omconfig.zip");
        return targetFile;
    }

    /**
     * Extracts the bundled partner config zip file into a temporary directory.
     * @param context the Context in use
     * @return target directory where the partner configuation will be extracted
     */
    public static CopyableFile extractPartnerConfigToTemp(Context context) {
        final String targetTempDir = context.getDir("temp_partnerconfig", Context.MODE_PRIVATE).getPath();
        final CopyableFile targetFile = new CopyableFile(targetTempDir);

        //Extract resource
        ClientUtil.extractRawResource(sContext, RawResIds.partnerconfig, targetFile.getPath() + File.separator + "partnerconfig.zip");
        return targetFile;
    }

    public static void checkSdkInitialization() throws SMCException {

		// Only sContext is checked, not mIsInitialized, so setsContext alone or an initialize that
		// failed on the key makes this pass.
		if(sContext == null) {
			throw new SMCException("SolleVel is not initialized!");
		}
	}

    public static void extractBundledConfigResources(DeviceEventHandler callback) {

        final Config config = Config.getInstance(sContext);

        extractClientConfig(config);
        final CopyableFile omConfigTempFilesDir = extractOmConfigToTemp(sContext);
        final CopyableFile partnerConfigTempFilesDir = extractPartnerConfigToTemp(sContext);

        final Context context = sContext;

        try {
            String app_omConfigDir = context.getDir("omconfig", Context.MODE_PRIVATE).getPath();
            CopyableFile targetFile =  new CopyableFile(app_omConfigDir);

            Logger2.info("OM.OMConfigMigrator", "app_omConfigDir=",targetFile, ", tempOmConfigFilesDir="
                    ,omConfigTempFilesDir, " ,tempPartnerConfigFilesDir=",partnerConfigTempFilesDir);
            //Migrate old files if any
            ClientUtil.migrateOmConfig(context, config, omConfigTempFilesDir, targetFile);

            //Migrate old files if any
            ClientUtil.migrateOmConfig(context, config, omConfigTempFilesDir, targetFile);
            // This uses both temp extractions made above, so it must come after them and before
            // they are deleted.
            ClientUtil.migratePartnerConfig(context, config, omConfigTempFilesDir, partnerConfigTempFilesDir, targetFile, callback);

            //Delete old ZipFiles
            ClientUtil.deleteFiles(new File[] {omConfigTempFilesDir, partnerConfigTempFilesDir, targetFile});
        } catch (Exception e) {
            // Errors are logged and not rethrown, so initialize continues.
            Logger2.error("OM.OMConfigMigrator", AppHelpers.appendExceptionMessage(e, AppHelpers.wrapStringBuilder("Exception occurred while migrating files")));
        }
    }


    public static void sendProvisionEvent(boolean purge) {

        ProvisionManager provisionManager = SolleVel.sProvisionManager;
        // Always reports a completed, successful provisioning and overwrites the manager's state
        // and result fields, whatever happened before.
        ProvisionManager.ProvisionState provisionState = ProvisionManager.ProvisionState.PROVISION_COMPLETED;
        ProvisionManager.ProvisionResult provisionResult = ProvisionManager.ProvisionResult.SUCCESS;

        // Set state and results of provisioning operation
        provisionManager.provisionState = provisionState;
        provisionManager.provisionResult = provisionResult;

        // This uses ProvisionManager.appContext rather than sContext.
        boolean forceAutoConnectInd = Config.getInstance(ProvisionManager.context).hasForceAutoConnectDir();

        OMProvisionEvent provisionEvent = new OMProvisionEvent(provisionState, provisionResult, forceAutoConnectInd, purge);

        EventCenter.getInstance().broadcast(provisionEvent);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws SMCException {
        checkSdkInitialization();
        PermissionManager.getInstance(sContext).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void setPermissionCallback(PermissionRequestCallback callback) throws SMCException {
        checkSdkInitialization();
        PermissionManager.getInstance(sContext).setPermissionRequestCallback(callback);
    }

    public static void removePermissionsCallback() throws SMCException {
        checkSdkInitialization();
        PermissionManager.getInstance(sContext).removeRequestCallback();
    }

    public static Context getApplicationContext() throws SMCException {
        checkSdkInitialization();
        return sContext;
    }

    public static void setsContext(Context sContext) {
        // This bypasses initialize; checkSdkInitialization then passes even though no components
        // exist.
        SolleVel.sContext = sContext;
    }

    public static void setsApplicationPref(ApplicationPrefs sApplicationPref) {
        SolleVel.sApplicationPref = sApplicationPref;
    }
}
