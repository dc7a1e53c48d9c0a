/*
 * Runs a one-shot device activation against a server and reports progress to a caller-supplied
 * Handler. Each public activate call stores the handler, builds a new state machine and posts a
 * start event that carries the URL and one of a token, a credential or voucher data. Entering the
 * request-progress state posts JSON over HTTP and parses the reply with Gson; on success it posts
 * a download event. The download state fetches and unpacks the listed resources into the private
 * Profile_update directory and hands them to ProvisionManager, whose success callback stores the
 * returned credentials and client ID before the done event is posted. All status goes out as
 * Message.what codes through postMessage, so an activate call must come before any state work.
 */
package com.fendatro.smartconnect.activation;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.credential.SMCCredential;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.statemachine.StateMachineEvent;

import app.resources2.StringResIds;
import app.sqm2.ClientUtil;
import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.UserPrefs;
import app.ixvirio.DsRegData;
import app.ixvirio.DsRegistrar;
import app.provision.ProvisionManager;
import app.demeter.RecordUtils;
import aca.registration.AcaRegistrationManager;
import app.statemachine2.State;
import app.statemachine2.StateMachine;
import app.statemachine2.StatePayload;
import app.device.state.CopyableFile;
import app.device.state.DeviceInfoUtil;
import app.device.state.JsessionIdUtil;
import app.device.state.Logger2;
import app.device.state.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationManager
{
    public static String TAG = "OM.ActivationManager";
    
    /**
     * Timeouts are in seconds, and postRequest applies the chosen value to both the connect and
     * the read timeout. Token, credential and voucher requests use MEDIUM (60); OpenID requests
     * use LONG (90).
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 20;
    public static final int MEDIUM_CONNECT_TIMEOUT = 60;
    public static final int LONG_CONNECT_TIMEOUT = 90;
    
    /**
     * Status strings a voucher redeem reply may carry. getMappedStatusCode turns each one into a
     * numeric Message.what; the four validation and null-response statuses, and any status not
     * listed, all become 211.
     */
    public static final String SDK_VALIDATION_EXCEPTION = "SDK_VALIDATION_EXCEPTION" ;
    public static final String SDK_KEY_INVALID = "SDK_KEY_INVALID" ;
    public static final String SDK_KEY_NULL = "SDK_KEY_NULL";
    public static final String USER_SUSPENDED = "USER_SUSPENDED" ;
    public static final String APP_ID_NULL = "APP_ID_NULL" ;
    public static final String KEYVALIDATE_RESPONSE_NULL = "KEYVALIDATE_RESPONSE_NULL" ;
    public static final String VOUCHER_VALIDATE_API_RESPONSE_NULL = "VOUCHER_VALIDATE_API_RESPONSE_NULL" ;
    public static final String VOUCHER_SETUP_UNAVAILABLE = "VOUCHER_SETUP_UNAVAILABLE";
    public static final String VOUCHER_INVALID = "VOUCHER_INVALID";
    public static final String VOUCHER_EXPIRED = "VOUCHER_EXPIRED";
    public static final String VOUCHER_SUSPENDED = "VOUCHER_SUSPENDED";
    public static final String USER_EMAIL_IN_USE = "USER_EMAIL_IN_USE";
    public static final String USER_REGISTRATION_FAILURE = "USER_REGISTRATION_FAILURE";
    /**
     * Header name sent on every postRequest call. Its value, X_OM_ACA_KEY_VAL, is read once from a
     * string resource in the constructor.
     */
    public final String X_OM_ACA_KEY = "X-OM-ACA-Key";

    /**
     * Replaced by each activate call, so only the most recent activation's machine receives
     * events. The private send helpers always post to whichever machine is current at the time of
     * the call.
     */
    public ActivationStateMachine mStateMachine;
    public final Context mAppContext;
    public ProvisionManager mProvisionManager;
    public UserPrefs mUserPref;
    public ApplicationPrefs mApplicationPref;
    /**
     * Target of every postMessage. The activate calls set it and each new call overwrites it, so
     * the progress and errors of every state go to the most recent caller's handler. It is also
     * passed on to ProvisionManager.processDownloadedData.
     */
    public Handler mStatusHandler;
    public static ActivationManager mInstance;
    public final String X_OM_ACA_KEY_VAL;
    
    /**
     * Creates the shared instance on first use. The context given on the first call is the one
     * kept; the context argument of later calls is ignored.
     */
    public static ActivationManager getInstance(Context context)
    {
        if(mInstance == null)
        {
            mInstance = new ActivationManager(context);
        }

        return mInstance;
    }
    
    /**
     * Looks up the shared ProvisionManager, user preferences and application preferences once, so
     * every state reads and writes through the same objects. The header value comes from the
     * resources of the given context.
     */
    public ActivationManager(Context context)
    {
        mAppContext = context;
        mProvisionManager = ProvisionManager.getInstance(mAppContext);
        mUserPref = UserPrefs.getInstance(mAppContext);
        mApplicationPref = ApplicationPrefs.getInstance(mAppContext);
        X_OM_ACA_KEY_VAL = mAppContext.getResources().getString(StringResIds.aca_key_value);
    }
    
    /**
     * The three overloads differ only in which payload field they fill. The event constructor
     * wraps the arguments in an ActivationRequestEventPayload, which
     * ActivationRequestProgressState reads on entry.
     */
    private void sendActivationRequestStartEvent(ActivationRequestType activationType, String url, SMCVoucherData voucherData)
    {
        mStateMachine.postEvent(new ActivationRequestStartEvent(activationType ,url, voucherData));
    }
    
    private void sendActivationRequestStartEvent(ActivationRequestType activationType, String url, SMCCredential  credential)
    {
        mStateMachine.postEvent(new ActivationRequestStartEvent(activationType ,url, credential));
    }
    
    private void sendActivationRequestStartEvent(ActivationRequestType activationType, String url, String  token)
    {
        mStateMachine.postEvent(new ActivationRequestStartEvent(activationType ,url, token));
    }
    
    /**
     * Moves the machine from the request state to the download state. It is posted only after a
     * reply whose status is exactly SUCCESS.
     */
    private void sendActivationResponseDownloadEvent(ResponseDownloadType responseDownloadType, ActivationResponse activationResponse)
    {
        mStateMachine.postEvent(new ResponseDownloadEvent(responseDownloadType, activationResponse));
    }
    
    /**
     * Posted from onDownloadSucess after the credentials and preferences are stored. It moves the
     * machine to RequestDoneState.
     */
    private void sendActivationDoneEvent(ActivationResponse activationResponse)
    {
        mStateMachine.postEvent(new ActivationRequestDoneEvent(activationResponse));
    }
    
    /**
     * Every entry point follows one pattern: keep the handler, build a fresh machine, then post
     * the start event. The handler must be stored before the event is posted, because entering the
     * request state immediately sends message 1 through it.
     */
    public void activateCredential(String url,SMCCredential credential, Handler smcHandler)
    {
        Logger2.i(TAG, "starting credential activate");
        mStatusHandler = smcHandler;
        mStateMachine = new ActivationStateMachine(mAppContext, TAG);
        sendActivationRequestStartEvent(ActivationRequestType.CREDENTIAL, url, credential);
    }
    
    /**
     * OpenID tokens are sent with activationType openid and LONG_CONNECT_TIMEOUT. activateToken
     * sends activationType token with MEDIUM_CONNECT_TIMEOUT. In both cases the token is carried
     * in credentialsInfo.token.
     */
    public void activateOpenId(String url,String  token, Handler smcHandler)
    {
        Logger2.i(TAG, "Starting OpenId activation");
        mStatusHandler = smcHandler;
        mStateMachine = new ActivationStateMachine(mAppContext, TAG);
        sendActivationRequestStartEvent(ActivationRequestType.OPENID, url, token);
    }
    
    public void activateToken(String url,String  token, Handler smcHandler)
    {
        Logger2.i(TAG, "starting token activate");
        mStatusHandler = smcHandler;
        mStateMachine = new ActivationStateMachine(mAppContext, TAG);
        sendActivationRequestStartEvent(ActivationRequestType.TOKEN, url, token);
    }
    
    /**
     * Voucher activation takes two steps. First the voucher is redeemed at url; then the token
     * from a successful redeem is activated at the configured SDK activation server URL.
     */
    public void activateVoucher(String url,SMCVoucherData voucherData, Handler smcHandler )
    {
        Logger2.i(TAG, "Starting voucher activation");
        mStatusHandler = smcHandler;
        mStateMachine = new ActivationStateMachine(mAppContext, TAG);
        sendActivationRequestStartEvent(ActivationRequestType.VOUCHER, url, voucherData);
    }
    
    public class ActivationStateMachine extends StateMachine
    {
        public RequestDoneState mRequestDoneState;
        public IdleState mIdleState;
        public ActivationRequestProgressState mRequestProgressState;
        public ResponseDownloadState mResponseDownlodState;
        public ExitState mExitState;
        public ActivationStateMachine(Context context, String ownerName)
        {
            super(context, "ActivationStateMachine", ownerName);
            super.start();
        }

        @Override
        public void createStates()
        {
            mIdleState = new IdleState(this);
            mRequestProgressState = new ActivationRequestProgressState(this);
            mResponseDownlodState = new ResponseDownloadState(this);
            mRequestDoneState = new RequestDoneState(this);
            mExitState = new ExitState(this);
        }

        @Override
        public String getOwnerName()
        {
            return null;
        }
        
        @Override
        public app.statemachine2.State getFinalState()
        {
            return mExitState;
        }

        @Override
        public app.statemachine2.State getInitialState()
        {
            return mIdleState;
        }

        /**
         * Each row reads event class, source state, target state: Idle to RequestProgress on
         * start, RequestProgress to ResponseDownload on download, and ResponseDownload to
         * RequestDone on done. Failures never post an event, so a failed activation leaves the
         * machine in the state where it failed until the next activate call replaces it. No row
         * leads into ExitState.
         */
        @Override
        public void initializeTransitionTable()
        {
            addTransition(ActivationRequestStartEvent.class, mIdleState, mRequestProgressState);
            addTransition(ResponseDownloadEvent.class, mRequestProgressState, mResponseDownlodState);
            addTransition(ActivationRequestDoneEvent.class, mResponseDownlodState, mRequestDoneState);
        }
        
        /**
         * Matches on the exact runtime class, so a subclass of one of these events returns false.
         * The three handlers all return true and do no work of their own; the real work happens in
         * the states' onEnter methods.
         */
        @Override
        public boolean onEvent(StateMachineEvent event) 
        {
            Class eventClass = event.getClass();
            if(eventClass.equals(ActivationRequestStartEvent.class)) 
            {
                return onActivationRequestStart();
            }
            else if(eventClass.equals(ResponseDownloadEvent.class))
            {
                return onResponseDownloadEvent();
            }
            else if(eventClass.equals(ActivationRequestDoneEvent.class))
            {
                return onRequestDone();
            }
            return false;
        }

        private boolean onActivationRequestStart()
        {
            return true;
        }
        
        private boolean onResponseDownloadEvent()
        {
            return true;
        }
        
        private boolean onRequestDone()
        {
            return true;
        }
    }

    /**
     * Only ACTIVATION is acted on by ResponseDownloadState. An UPDATE payload enters the state,
     * posts message 2 and then does nothing further.
     */
    enum ResponseDownloadType 
    {
        ACTIVATION, UPDATE
    }
    
    /**
     * Selects the branch taken in ActivationRequestProgressState.onEnter. It also decides the
     * activationType string sent in sdkInfo: CREDENTIAL sends email, OPENID sends openid, and
     * TOKEN and the second voucher step send token.
     */
    enum ActivationRequestType 
    {
        TOKEN, CREDENTIAL, OPENID, VOUCHER
    }
    
    /**
     * Exactly one of credential, token or voucher data is set, depending on the constructor used,
     * and the other two stay null. Readers must pick the field that matches mRequestType.
     */
    private class ActivationRequestEventPayload extends StatePayload
    {
        public ActivationRequestType mRequestType;
        public String mUrl;
        public SMCCredential mCredential;
        public String mToken;
        public SMCVoucherData mVoucherData;
        
        public ActivationRequestEventPayload(ActivationRequestType activationType,String url, SMCVoucherData voucherData)
        {
            mRequestType = activationType;
            mVoucherData = voucherData;
            mUrl = url;
        }
        
        public ActivationRequestEventPayload(ActivationRequestType activationType, String url, SMCCredential credential)
        {
            mRequestType = activationType;
            mCredential = credential;
            mUrl = url;
        }
        
        public ActivationRequestEventPayload(ActivationRequestType activationType, String url, String token)
        {
            mRequestType = activationType;
            mToken = token;
            mUrl = url;
        }

        public ActivationRequestType getActivationType()
        {
            return mRequestType;
        }
        
        public String getUrl()
        {
            return mUrl;
        }
        
        public SMCCredential getCredential()
        {
            return mCredential;
        }
        
        public String getToken()
        {
            return mToken;
        }
        
        public SMCVoucherData getVoucherData()
        {
            return mVoucherData;
        }
    }
    
    /**
     * Starting state. It has no behaviour of its own and leaves only on
     * ActivationRequestStartEvent.
     */
    class IdleState extends BaseActivationState
    {
        public IdleState(StateMachine stateMachine)
        {
            super("IdleState", stateMachine);
        }
    }
    
    /**
     * Performs its HTTP calls with the blocking OkHttp execute inside onEnter. The thread that
     * enters this state is therefore held for each request's duration, and a voucher activation
     * makes two requests in a row.
     */
    private class ActivationRequestProgressState extends BaseActivationState
    {
        public ActivationRequestProgressState(StateMachine stateMachine)
        {
            super("ActivationRequestProgressState", stateMachine);
        }

        /**
         * Posts 1 first, then builds and sends the request that matches the payload type and
         * parses the reply into an ActivationResponse. A non-null response with status exactly
         * SUCCESS posts the download event. Any other non-empty status posts -1 with the status
         * text, and a null or status-less response posts -2 UNKNOWN_ERROR. Voucher failures return
         * early with their own codes and skip that shared check.
         */
        @Override
        public void onEnter()
        {
            String jsonResponse = null;
            Logger2.i(TAG, "ActivationRequestProgressState.onEnter");
            postMessage(1, null);
            
            // If the payload is missing or of another type, nothing beyond message 1 is sent and
            // the machine stays in this state.
            if(mPayload != null && mPayload instanceof ActivationRequestEventPayload)
            {
                ActivationRequestEventPayload activationEventPayload =  (ActivationRequestEventPayload)mPayload;
                ActivationResponse activationResponse = null;
                VoucherActivationResponse voucherResponse = null;
                
                switch(activationEventPayload.getActivationType())
                {
                    case TOKEN :{
                        // A null or empty reply leaves activationResponse null, and the shared
                        // check below reports that as -2.
                        jsonResponse = startTokenActivation(activationEventPayload.getUrl(),activationEventPayload.getToken());
                        if(!StringUtils.isNullOrEmpty(jsonResponse))
                        {
                           activationResponse = parseResponse(jsonResponse);    
                        }   
                        break;
                    }
                    
                    case CREDENTIAL:{
                        // Credentials are sent with activationType email and an empty token. The
                        // server's answer then goes through the shared status check.
                        jsonResponse = postRequest((activationEventPayload.getUrl()), 
                                getCredentialPostParams(activationEventPayload.getCredential()).toString(), MEDIUM_CONNECT_TIMEOUT);
                        if(!StringUtils.isNullOrEmpty(jsonResponse))
                        {
                            activationResponse = parseResponse(jsonResponse);    
                        }
                        break;
                    }
                    
                    case OPENID:{
                        jsonResponse = postRequest(activationEventPayload.getUrl(), 
                                getOpenIdPostParams(activationEventPayload.getToken()).toString(), LONG_CONNECT_TIMEOUT);
                        if(!StringUtils.isNullOrEmpty(jsonResponse))
                        {
                            activationResponse = parseResponse(jsonResponse);    
                        }
                        break;
                    }
                    
                    case VOUCHER:{
                        // Each early return in this branch posts its own code and skips the shared
                        // check below, so the caller receives exactly one failure message.
                        String voucherPostParams = null;
                        String acaToken = null;
                        String voucherUrl = activationEventPayload.getUrl();
                        SMCVoucherData voucherdata = activationEventPayload.getVoucherData();
                        // An empty voucher code is rejected locally with 210 before any network
                        // call is made.
                        if(StringUtils.isNullOrEmpty(voucherdata.getVoucherCode())){
                            Logger2.e("Voucher is empty");
                            postMessage(210, "Voucher cannot be empty");
                            return;
                        }
                        else{
                            voucherPostParams = getVoucherPostData(voucherdata);
                            Logger2.v(TAG, "Post param");
                            String response = postRequest(voucherUrl, voucherPostParams, MEDIUM_CONNECT_TIMEOUT);
                            // A null or empty redeem reply skips this whole block.
                            // activationResponse stays null, and the shared check reports -2.
                            if(!StringUtils.isNullOrEmpty(response)){
                                voucherResponse = parseVoucherResponse(response);
                                try{
                                    // A redeem reply that cannot be parsed posts -1 here, while
                                    // the shared check uses -2 for its unknown errors.
                                    if(voucherResponse == null){
                                        Logger2.e(TAG, "Activation failed because of unknown error");
                                        postMessage(-1, "UNKNOWN_ERROR");
                                        return;
                                    }
                                    else{
                                                String status = voucherResponse.getStatus();
                                                // If voucher status is not valid
                                                if(StringUtils.isNullOrEmpty(status))
                                                {
                                                    Logger2.e(TAG, "Activation failed because of redeem failed");
                                                    postMessage(211, "REDEEM FAILED");
                                                    return;
                                                }
                                                else
                                                {
                                                    Logger2.i(TAG, "Voucher Status:", status);
                                                    // The voucher status is compared ignoring case. A
                                                    // successful redeem with an empty token leaves
                                                    // activationResponse null, so the caller gets -2
                                                    // from the shared check.
                                                    if(status.equalsIgnoreCase("Success")){
                                                        Config config = Config.getInstance(mAppContext);
                                                        acaToken = voucherResponse.getAcaToken();
                                                        //check if ACA token is empty
                                                        if(!StringUtils.isNullOrEmpty(acaToken)){
                                                            Logger2.i(TAG, "Token is not empty. Proceeding with Token Activation.");
                                                            // The token activation goes to the configured
                                                            // activation server, not to the voucher URL. Its
                                                            // reply is then parsed exactly like a TOKEN
                                                            // activation.
                                                            String acaUrl = config.getSdkActivationServerURL();
                                                            jsonResponse = startTokenActivation(acaUrl,acaToken);
                                                            if(!StringUtils.isNullOrEmpty(jsonResponse))
                                                            {
                                                               activationResponse = parseResponse(jsonResponse);    
                                                            }
                                                        }
                                                    }
                                                    else{
                                                        // For a non-success status, the server's message
                                                        // text becomes Message.obj alongside the mapped
                                                        // code. For example, status VOUCHER_EXPIRED sends
                                                        // what=206.
                                                        String errorReason = voucherResponse.getMessage();
                                                        Logger2.e(TAG, "Activation failed because of " + errorReason);
                                                        int errorId = getMappedStatusCode(status);
                                                        postMessage(errorId, errorReason);
                                                        return;
                                                    }
                                                }
                                    }
                                }
                                catch(Exception e){
                                    Logger2.e(TAG, "Exception Occured due to:", e.getMessage());
                                }
                            }
                        }
                        break;
                    }
                    default:{
                       break; 
                    }
                }
                
                if(activationResponse != null)
                {
                    String status = activationResponse.getStatus();
                    if(!StringUtils.isNullOrEmpty(status))
                    {
                        // The match is exact and case-sensitive. Any other non-empty status,
                        // including text in different case, is posted as -1 with the status as the
                        // message object.
                        if(status.equals("SUCCESS"))
                        {
                            sendActivationResponseDownloadEvent(ResponseDownloadType.ACTIVATION, activationResponse);
                        }
                        else
                        {
                            Logger2.e(TAG, "Activation failed because of " + status);
                            postMessage(-1, status);
                        } 
                    }
                    else
                    {
                        Logger2.e(TAG, "Activation failed because of unknow error");
                        postMessage(-2, "UNKNOWN_ERROR");
                    }
                }
                else
                {
                    Logger2.e(TAG, "Activation failed because of unknow error");
                    postMessage(-2, "UNKNOWN_ERROR");
                }
                
            }
                
        }
        
        /**
         * Maps a voucher failure status to a Message.what code. The known account and voucher
         * states get 201 to 209; the four validation and null-response statuses and anything
         * unrecognised all give 211. For example, USER_EMAIL_IN_USE gives 208 and an unlisted
         * status gives 211. It is called only with a non-empty status, because a switch on a null
         * String throws NullPointerException.
         */
        private int getMappedStatusCode(String status) {
			switch (status) {
	    		case USER_SUSPENDED:
	    			return 201;
	    		case SDK_KEY_INVALID:
	    			return 202;
	    		case SDK_KEY_NULL:
	    			return 203;
	    		case VOUCHER_SETUP_UNAVAILABLE:
	    			return 204;
	    		case VOUCHER_INVALID:
	    			return 205;
	    		case VOUCHER_EXPIRED:
	    			return 206;
	    		case VOUCHER_SUSPENDED:
	    			return 207;
	    		case USER_EMAIL_IN_USE:
	    			return 208;
	    		case USER_REGISTRATION_FAILURE:
	    			return 209;
	    		case VOUCHER_VALIDATE_API_RESPONSE_NULL:
	    			return 211;
	    		case KEYVALIDATE_RESPONSE_NULL:
	    			return 211;
	    		case SDK_VALIDATION_EXCEPTION:
	    			return 211;
	    		case APP_ID_NULL:
	    			return 211;
	    		default:
	    			return 211;
			}
		}

		@Override
        public void onExit()
        {
            // Do nothing
        }
        
        /**
         * Gathers everything the activation body needs from preferences, string resources, the
         * package name, the default locale and Build fields, then leaves the layout to
         * getPostData. The stored sdk_key defaults to an empty string when absent. The DS
         * registration fields are URL-decoded one by one; if a decode throws, the fields already
         * decoded are kept and the rest stay null.
         */
        private JSONObject getJsonParams(String activationType, SMCCredential credential , String key)
        {
            String sdkKey = mApplicationPref.prefs.getString("sdk_key", "");
            String appId = mAppContext.getPackageName();
            String locale = Locale.getDefault().toString();
            String product = "Android";
            String name = mAppContext.getString(StringResIds.entity_name);
            String version = mAppContext.getString(StringResIds.ipass_internal_version_number);
            String cv = mAppContext.getString(StringResIds.ipass_configuration_version);
            String guid = DeviceInfoUtil.getSecuredDeviceId(mAppContext);
            String manufacturer = StringUtils.XmlEscape(Build.MANUFACTURER);
            String model = StringUtils.XmlEscape(Build.MODEL);
            DsRegData dsRegData = getDsRegData();
            String type = null;
            String encKey = null;
            String uuid = null;
            String sig = null;
            String countryCode = null;
            if (null != dsRegData)
            {
                try
                {
                    // type
                    type = URLDecoder.decode(dsRegData.type, "UTF-8");

                    // encKey
                    encKey = URLDecoder.decode(dsRegData.encKey, "UTF-8");

                    // uuid
                    uuid = URLDecoder.decode(dsRegData.uuid, "UTF-8");

                    // Signature
                    sig = URLDecoder.decode(dsRegData.sig, "UTF-8");

                    // countryCode
                    countryCode = URLDecoder.decode(dsRegData.country, "UTF-8");
                }
                catch (Exception e)
                {
                    Logger2.e(TAG, e.getMessage());
                }
            }

            // Only the guid, the domain (when present), the manufacturer and the model are logged,
            // never the user name or password.
            if (credential != null && !StringUtils.isNullOrEmpty(credential.getDomain()))
            {
                Logger2.i(TAG, "Guid = ", guid, ", Domain = ", credential.getDomain() , ",  Manufacturer = ", manufacturer, ",  Model = ", model);
            }
            else
            {
                Logger2.i(TAG, "Guid = ", guid , ",  Manufacturer = ", manufacturer, ",  Model = ", model);
            }

            return getPostData(guid, sdkKey, appId, locale, product, name, version, manufacturer, model, activationType, credential, key, type, encKey, uuid, sig, countryCode, cv);
        }
        
        /**
         * Credential activation sends activationType email and an empty token string.
         * credentialsInfo then carries the user name, the password and an optional prefix.
         */
        private JSONObject getCredentialPostParams(SMCCredential credential)
        {
            return getJsonParams("email", credential, "");
        }
        
        /**
         * Queries a fresh DsRegistrar with two empty arguments. Any exception is logged and yields
         * null, in which case getJsonParams leaves every DS field null.
         */
        private DsRegData getDsRegData()
        {
            DsRegData dsRegData = null;
            try
            {
                DsRegistrar dsRegistrar = new DsRegistrar(mAppContext);
                Logger2.d(TAG, "Getting DSReg data start...");
                dsRegData = dsRegistrar.getDSRegData("", "");
                Logger2.d(TAG, "DSReg data End...");
            }
            catch (Exception e)
            {
                Logger2.e(TAG, e.getMessage());
            }
            return dsRegData;
        }
        
        /**
         * With no credential, getCredentialsInfo sends an empty userName, password and prefix, and
         * puts the token in credentialsInfo.token.
         */
        private JSONObject getOpenIdPostParams(String openIdToken)
        {
            return getJsonParams("openid", null, openIdToken);
        }
        
        private JSONObject getTokenPostParams(String token)
        {
            return getJsonParams("token", null, token);
        }
        
        /**
         * Builds the nested body with the keys credentialsInfo, deviceInfo, productInfo, sdkInfo
         * and dsRequest. The parameters dsEncryptedDialerID, dsDLW and dsCountryID are written
         * under the keys encKey, sig and countryCode. A JSONException is logged and the partly
         * filled object is still returned, so the request is sent anyway.
         */
        private JSONObject getPostData(String guid, String sdkKey, String appId, String locale, String platform, String name,
                String version, String manufacturer, String model, String activationType, SMCCredential credential, String key,
                                        String dsType, String dsEncryptedDialerID, String dsUUID, String dsDLW, String dsCountryID, String cv)
        {
            JSONObject postData = new JSONObject();
            try
            {
                postData.put("credentialsInfo", getCredentialsInfo(credential, key));
                postData.put("deviceInfo", getDeviceInfo(guid, manufacturer, model));
                postData.put("productInfo", getProductInfo(locale, platform, name, version, cv));
                postData.put("sdkInfo", getSDKInfo(sdkKey, appId, activationType));
                postData.put("dsRequest", getDSRequest(dsType, dsEncryptedDialerID, dsUUID, dsDLW, dsCountryID));
            }
            catch(JSONException jsonException)
            {
                Logger2.e(TAG, "Error in getPostData: ", jsonException.getMessage());
            }
            
            return postData;
        }
        
        /**
         * Builds the flat redeem body from the voucher data, the package name and the stored
         * sdk_key, and returns it already serialised. Unlike the activation body, it has no
         * device, product or DS sections. A JSONException is logged with an empty message and the
         * partial object is still serialised.
         */
        private String getVoucherPostData(SMCVoucherData voucherData){
            JSONObject voucherDataObject = new JSONObject();
            try{
                voucherDataObject.put("appId", mAppContext.getPackageName());
                voucherDataObject.put("customer", voucherData.getCompanyId());
                voucherDataObject.put("emailaddress" , voucherData.getEmail());
                voucherDataObject.put("firstName", voucherData.getFirstName());
                voucherDataObject.put("lastName", voucherData.getLastName());
                voucherDataObject.put("targetplatform", "Android");
                voucherDataObject.put("voucher", voucherData.getVoucherCode());
                voucherDataObject.put("key", ApplicationPrefs.getInstance(mAppContext).prefs.getString("sdk_key", ""));
            }
            catch(JSONException voucherException){
                Logger2.e(TAG, "");
            }
            return voucherDataObject.toString();
        }
        
        private JSONObject getDeviceInfo(String guid, String manufacturer, String model)
        {
            JSONObject deviceinfo = new JSONObject();
            try
            {
                deviceinfo.put("guid", guid);
                deviceinfo.put("manufacturer", manufacturer);
                deviceinfo.put("model", model);
            }
            catch(JSONException jsonException)
            {
                Logger2.e(TAG, "Error in getDeviceInfo:" + jsonException.getMessage());
            }
            
            return deviceinfo;
        }
        
        /**
         * productClass is a fixed literal. platform is the literal Android passed from
         * getJsonParams, and cv comes from the configuration-version string resource.
         */
        private JSONObject getProductInfo(String locale,String platform,String name, String version, String cv)
        {
            JSONObject productInfo = new JSONObject();
            try
            {
                productInfo.put("locale", locale);
                productInfo.put("platform", platform);
                productInfo.put("name", name);
                productInfo.put("version", version);
                productInfo.put("cv", cv);
                productInfo.put("productClass", "OPEN_MOBILE");

            }
            catch(JSONException jsonException)
            {
                Logger2.e(TAG, "Error in getProductInfo:" + jsonException.getMessage());
            }
            
            return productInfo;
        }
        
        /**
         * userName becomes user@domain when a domain is set; for example, user jo with domain corp
         * gives jo@corp. prefix is added only when non-empty. A null credential still writes all
         * three keys as empty strings. The token key is always written, and it is empty for
         * credential activation.
         */
        private JSONObject getCredentialsInfo(SMCCredential credential, String key)
        {
            JSONObject credentialInfo = new JSONObject();
            try
            {
                if(credential != null)
                {
                    if(StringUtils.isNullOrEmpty(credential.getDomain()))
                    {
                        credentialInfo.put("userName", credential.getUserName());
                    }
                    else
                    {
                        credentialInfo.put("userName", 
                                credential.getUserName() + "@" + credential.getDomain());
                    }
                    
                    credentialInfo.put("password", credential.getPassword());
                    
                    if(!StringUtils.isNullOrEmpty(credential.getPrefix()))
                    {
                        credentialInfo.put("prefix", credential.getPrefix());
                    }
                }
                else
                {
                    credentialInfo.put("userName", "");
                    credentialInfo.put("password", "");
                    credentialInfo.put("prefix", "");
                }
                
                credentialInfo.put("token", key);
                
            }
            catch(JSONException jsonException)
            {
                Logger2.e(TAG, "Error in getCredentialsInfo:" + jsonException.getMessage());
            }
            
            return credentialInfo;
        }
        
        /**
         * activationType is always one of the literals passed by the parameter helpers: email,
         * openid or token.
         */
        private JSONObject getSDKInfo(String sdkKey, String appId, String activationType)
        {
            JSONObject sdkInfo = new JSONObject();
            try
            {
                sdkInfo.put("key", sdkKey);
                sdkInfo.put("appId", appId);
                sdkInfo.put("activationType", activationType);
            }
            catch(JSONException jsonException)
            {
                Logger2.e(TAG, "Error in getSDKInfo:" + jsonException.getMessage());
            }
            
            return sdkInfo;
        }
        
        /**
         * org.json's put removes the key when the value is null, so any DS field left null by
         * getJsonParams is simply absent from dsRequest. The same holds for null arguments in the
         * other section builders.
         */
        private JSONObject getDSRequest(String dsType, String dsEncryptedDialerID, String dsUUID, String dsDLW, String dsCountryID)
        {
            JSONObject dsRequestInfo = new JSONObject();
            try
            {
                dsRequestInfo.put("type", dsType);
                dsRequestInfo.put("encKey", dsEncryptedDialerID);
                dsRequestInfo.put("uuid", dsUUID);
                dsRequestInfo.put("sig", dsDLW);
                dsRequestInfo.put("countryCode", dsCountryID);
            }
            catch (JSONException jsonException)
            {
                Logger2.e(TAG, "Error in getDSRequest" + jsonException.getMessage());
            }
            
            return dsRequestInfo;
        }
        
        /**
         * Used both for TOKEN activations and for the second step of a redeemed voucher. It always
         * uses MEDIUM_CONNECT_TIMEOUT and activationType token.
         */
        private String startTokenActivation(String url,String token)
        {
            String response = postRequest(url, getTokenPostParams(token).toString(), MEDIUM_CONNECT_TIMEOUT);
            
            return response;
            
        }
        
        /**
         * Creates a new client on each call, with the given seconds as both the connect and the
         * read timeout, and posts the JSON with the extra header. The HTTP status code is not
         * examined, so any reply body is returned as text for the caller to parse. The Set-Cookie
         * header value is passed to JsessionIdUtil on every reply. An IOException is logged and
         * yields null, which callers treat like an empty reply.
         */
        private String postRequest(String url, String parameter, int connectTimeout)
        {
            String respJson = null;
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(connectTimeout, TimeUnit.SECONDS)
                    .build();
                    
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), parameter);
            Request request = new Request.Builder()
                  .url(url)
                  .addHeader(X_OM_ACA_KEY, X_OM_ACA_KEY_VAL)
                  .post(body)
                  .build();
        
            try {
                Response response = client.newCall(request).execute();
                if(response != null)
                {
                    if(response.headers() != null)
                    {
                        JsessionIdUtil.setCookieString(response.headers().get("Set-Cookie"));    
                    }
                    ResponseBody responseBody = response.body();
                    if (responseBody != null)
                    {
                        respJson = responseBody.string();
                    }
                }
            } catch (IOException e) {
                Logger2.e(TAG, e.getMessage());
            }
            return respJson; 
        }
        
        /**
         * Gson maps JSON keys to ActivationResponse fields by name, and malformed JSON is logged
         * and returns null. Keys missing from the reply leave their fields null, so a reply
         * without status is reported by onEnter as -2.
         */
        private ActivationResponse parseResponse(String jsonString)
        {
            ActivationResponse ActivationResponse = null;
            try
            {
                ActivationResponse = new Gson().fromJson(jsonString, ActivationResponse.class);
            }
            catch(JsonSyntaxException e)
            {
                Logger2.e(TAG, e.getMessage());
            }
            
            return ActivationResponse;
        }
        
        /**
         * Follows the same contract for the redeem reply: malformed JSON gives null, which onEnter
         * reports as -1.
         */
        private VoucherActivationResponse parseVoucherResponse(String jsonString)
        {
            VoucherActivationResponse voucherActivationResponse = null;
            try
            {
                voucherActivationResponse = new Gson().fromJson(jsonString, VoucherActivationResponse.class);
            }
            catch(JsonSyntaxException e)
            {
                Logger2.e(TAG, e.getMessage());
            }
            
            return voucherActivationResponse;
        }
    }
    
    /**
     * Downloads the resources named in a successful activation reply, then lets ProvisionManager
     * process them and report back through onDownloadSucess or onDownloadFail. mActivationResponse
     * holds the reply between onEnter and that callback.
     */
    private class ResponseDownloadState extends BaseActivationState implements ProvisionManager.DownloadCallback
    {
        public ActivationResponse mActivationResponse;

        public ResponseDownloadState(StateMachine stateMachine)
        {
            super("ResponseDownloadState", stateMachine);
        }
        
        @Override
        public void onEnter()
        {
            Logger2.i(TAG, "ActivationResponseDownloadState.onEnter");
            // Cancels any download ProvisionManager already has running before this one starts.
            mProvisionManager.abortDownloadIfInProgress();
            
            postMessage(2, null);
            
            if ((mPayload != null) && (mPayload instanceof ResponseDownloadEventPayload))
            {
                ResponseDownloadEventPayload responseDownloadPayload = (ResponseDownloadEventPayload)mPayload;
                CopyableFile prDir = new CopyableFile(mAppContext.getDir("Profile_update", Context.MODE_PRIVATE).toString());
                ResponseDownloadType responseDownloadType = responseDownloadPayload.getResponseDownloadType();
                mActivationResponse = responseDownloadPayload.getActivationResponse();
                
                boolean isProfileAttached = false;
                boolean isDirectoryAttached = false;
                boolean isPolicyAttached = false;
                boolean isResponseDownloadSuccess = true;
                
                // Only the ACTIVATION type is processed. The reply must carry a profile with
                // jobdata, since both are dereferenced here without a check.
                if(responseDownloadType.ordinal() == ResponseDownloadType.ACTIVATION.ordinal())
                {
                    // download each resource and extract the compressed ones
                    List<Resource> resourceList = mActivationResponse.getProfile().getJobData().getResources();
                    
                    // With a null or empty resource list, the directory is left untouched and
                    // processDownloadedData is still called with all three attachment flags false.
                    if(resourceList != null && resourceList.size() >= 1 )
                    {
                        try
                        {
                            // Wipes and recreates Profile_update so that files left from an
                            // earlier run are not processed with this one. A failure here posts -1
                            // and stops.
                            Logger2.i(TAG, "Cleaning Profile_update directory");
                            prDir.delete();
                            prDir.mkdirs();
                        }
                        catch(Exception e)
                        {
                            Logger2.e(TAG, e.getMessage());
                            postMessage(-1, null);
                            return;
                        }
                        
                        // keeps the previous file name when a URL has no '/'
                        String fname = "";
                        for(Resource resource : resourceList)
                        {
                            // The resource names Directory, Policy and Profile set the matching
                            // flag passed to processDownloadedData. Resources with other names are
                            // still downloaded but set no flag.
                            String rtype = resource.getName();
                            boolean success = false;
                            
                            if(rtype.equals("Directory"))
                            {
                                isDirectoryAttached = true;
                            }
                            else if(rtype.equals("Policy"))
                            {
                                isPolicyAttached = true;
                            }
                            else if(rtype.equals("Profile"))
                            {
                                isProfileAttached = true;
                            }
                            
                            String resspath = resource.getUrl();
                            // encode spaces in the URL
                            resspath = resspath.replace(" ", "%20");
                    
                            File objDir = new File(mAppContext.getDir("Profile_update", Context.MODE_PRIVATE), "");
                            if (!objDir.exists())
                            {
                                Logger2.e("ResourceDownloader", "Failed to create directory");
                                success = false;
                            }
                            else
                            {
                                int fnpos = resspath.lastIndexOf('/');
                                if (fnpos >= 0)
                                {
                                    fname = resspath.substring(fnpos+1);
                                }
                                String outFilename = objDir.getAbsolutePath() + "/" + fname;
                                // The download blocks until it finishes. A false result marks the
                                // whole download as failed.
                                success = RecordUtils.httpGetToFile(resspath, outFilename);
                                if (success)
                                {
                                    Logger2.i("ResourceDownloader", "Downloaded " + outFilename);
                                }
                                else
                                {
                                    Logger2.e("ResourceDownloader", "FAILED TO DOWNLOAD " + outFilename);
                                }
                                  
                            }
                            
                            // The loop stops at the first failed download or extraction. Files
                            // already fetched stay in the directory, and -1 is posted below.
                            if(!success)
                            {
                                isResponseDownloadSuccess = false;
                                Logger2.e(TAG, String.format("download failed %s",resource.getUrl()));
                                break;
                            }
                            else
                            {
                                // extract only if compressed is true 
                                if(resource.getCompressed().equals("true"))
                                {
                                    // Only the exact string true triggers extraction. The archive
                                    // is unpacked from Profile_update back into Profile_update,
                                    // using the name just downloaded.
                                    success = ClientUtil.extractZipFromDir(mAppContext, "Profile_update", fname,  "Profile_update");
                                    if(!success)
                                    {
                                        Logger2.e(TAG, "Error while extracting the zip file");
                                        isResponseDownloadSuccess = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if(!isResponseDownloadSuccess)
                    {
                        postMessage(-1, null);
                        return;
                    }
                    
                    // Passes mStatusHandler and this state as the callback. The outcome arrives
                    // through onDownloadSucess or onDownloadFail, and only the success path moves
                    // the machine on.
                    mProvisionManager.processDownloadedData(isDirectoryAttached, isPolicyAttached, isProfileAttached, false, mStatusHandler, false, this);
                }
            }
        }

        @Override
        public void onExit()
        {
            Logger2.d(TAG, "Profile download state exit");
        }
        
        /**
         * Stores the reply before reporting completion: credentials and password, dynamic
         * credential data, the DS registration flag and the client ID. principal and clientInfo
         * must be present, since both are dereferenced. It then posts 4 and resets the device
         * status, and only last posts the done event, so RequestDoneState is entered after
         * everything is stored.
         */
        @Override
        public void onDownloadSucess()
        {
            Logger2.d(TAG, "Profile download successful");
            
            Principal principal = mActivationResponse.getPrincipal();
            ClientInfo clientInfo = mActivationResponse.getClientInfo();
            
            mUserPref.setCredentials(principal.getPrefix(), principal.getUserName(), principal.getDomain(), true);
            mUserPref.setPassword(principal.getPassword());
            
            if(principal.getCredType() != null)
            {
                Logger2.i(TAG, "principal.CredType :" + principal.getCredType());
            }
            mUserPref.setDynamicCredData(principal.getCredType(), principal.getActivationEmail(), principal.getSecret(), principal.getAuthToken());

            DSRegisterResponse dsRegisterResponse = mActivationResponse.getDSRegisterResponse();
            DsRegistrar dsRegistrar = new DsRegistrar(mAppContext);
            if (null != dsRegisterResponse)
            {
                Logger2.i(TAG, "DSStatus : ", dsRegisterResponse.getStatus(), "DSErrorcode : ", dsRegisterResponse.getErrCode());
                // Registration is set only when the status equals OK, ignoring case. Any other
                // status, a null status or a missing DS response stores false.
                boolean isRegistered = ((null != dsRegisterResponse.getStatus()) && (0 == dsRegisterResponse.getStatus().compareToIgnoreCase("OK")));
                dsRegistrar.setDSRegistered(isRegistered);
            }
            else
            {
                Logger2.e(TAG, "DSRegistrationResponse is null");
                dsRegistrar.setDSRegistered(false);
            }
            
            Logger2.i(TAG, "Client DialerId " + clientInfo.getDialerId());
            ApplicationPrefs.setClientID(mAppContext, clientInfo.getDialerId());
            
            // An activated state of 3 is treated as reactivation: resume is called and the state
            // is left unchanged. Otherwise the state is set to 2. The log line that follows is
            // written in both cases.
            boolean isReactivation = mApplicationPref.activatedState == 3;
            if(isReactivation)
            {
                // If reactivation then call Resume
                SolleVel.resume(true);
            }
            else
            {
                mApplicationPref.setActivatedState(2);
            }
            Logger2.i(TAG, "setActivatedState=ACTIVATED_COMPLETE");
            
            postMessage(4, null);
            
            resetDeviceState();
            
            sendActivationDoneEvent(mActivationResponse);
            // Dropping the reference after the done event leaves no reply held by this state
            // between activations.
            mActivationResponse = null;
        }

        /**
         * Reports -1 and posts no event, so the machine stays in ResponseDownloadState until a new
         * activate call replaces it.
         */
        @Override
        public void onDownloadFail()
        {
            Logger2.d(TAG, "Profile download failed");
            postMessage(-1, null);
            mActivationResponse = null;
        }
    }
    
    /**
     * Sets the device status to 0 and asks the registration manager to run its check. It is called
     * only after a successful download.
     */
    private void resetDeviceState()
    {
        mApplicationPref.setDeviceStatus(0);
        AcaRegistrationManager aca = AcaRegistrationManager.getInstance(mAppContext);
        aca.doRegistrationCheck();
    }
    
    /**
     * Last state reached by the transition table. Entering it only writes a log line.
     */
    class RequestDoneState extends BaseActivationState
    {
        public RequestDoneState(StateMachine stateMachine)
        {
            super("RequestDoneState", stateMachine);
        }

        @Override
        public void onEnter()
        {
            Logger2.i(TAG, "RequestDoneState.onEnter");
        }

        @Override
        public void onExit()
        {
            // Do nothing
        }
    }
    
    /**
     * Common base for every state here. It adds nothing to State beyond passing the name and the
     * machine through.
     */
    class BaseActivationState extends State
    {
        public BaseActivationState(String name, StateMachine stateMachine)
        {
            super(name, stateMachine);
        }
    }
    
    /**
     * Returned as the final state, but no row of the transition table leads to it.
     */
    class ExitState extends BaseActivationState
    {
        public ExitState(StateMachine stateMachine)
        {
            super("ExitState", stateMachine);
        }
    }

    /**
     * Each constructor builds the matching payload. ActivationRequestProgressState.onEnter reads
     * it back as mPayload and checks its type before using it.
     */
    private class ActivationRequestStartEvent extends StateMachineEvent
    {
        public ActivationRequestStartEvent(ActivationRequestType activationType,String url, SMCVoucherData voucherData) {
            super("ActivationRequestStartEvent");
            mPayload = new ActivationRequestEventPayload(activationType, url, voucherData);
        }
        
        public ActivationRequestStartEvent(ActivationRequestType activationType,String url, SMCCredential credential) {
            super("ActivationRequestStartEvent");
            mPayload = new ActivationRequestEventPayload(activationType, url, credential);
        }
        
        public ActivationRequestStartEvent(ActivationRequestType activationType, String url, String token) {
            super("ActivationRequestStartEvent");
            mPayload = new ActivationRequestEventPayload(activationType, url, token);
        }
    }

    class ResponseDownloadEvent extends StateMachineEvent
    {
        public ResponseDownloadEvent(ResponseDownloadType ResponseDownloadType, ActivationResponse activationResponse)
        {
            super("ResponseDownloadEvent");
            mPayload = new ResponseDownloadEventPayload(ResponseDownloadType, activationResponse);
        }
    }
    
    class ResponseDownloadEventPayload extends StatePayload
    {
        public ResponseDownloadType mDownloadType;
        public ActivationResponse mActivationResponse;

        public ResponseDownloadEventPayload(ResponseDownloadType mDownloadType, ActivationResponse activationResponse)
        {
            this.mDownloadType = mDownloadType;
            this.mActivationResponse = activationResponse;
        }
        
        public ResponseDownloadType getResponseDownloadType()
        {
            return mDownloadType;
        }
        
        public ActivationResponse getActivationResponse()
        {
            return mActivationResponse;
        }
    }
    
    /**
     * Its name string differs from the class name, but the transition table and onEvent match on
     * the class, not on the name.
     */
    class ActivationRequestDoneEvent extends StateMachineEvent
    {
        public ActivationRequestDoneEvent(ActivationResponse activationResponse)
        {
            super("RequestDoneEvent");
            mPayload = new ActivationRequestDoneEventPayload(activationResponse);
        }
    }
    
    class ActivationRequestDoneEventPayload extends StatePayload
    {
        public ActivationResponse mActivationResponse;

        public ActivationRequestDoneEventPayload(ActivationResponse activationResponse)
        {
            this.mActivationResponse = activationResponse;
        }
        
        public ActivationResponse getActivationResponse()
        {
            return mActivationResponse;
        }
    }
    
    /**
     * Builds a plain Message with only what and obj set, and sends it to mStatusHandler, which an
     * activate call must have set. Codes used: 1 when the request state is entered, 2 when the
     * download state is entered, 4 on completion, -1 and -2 for failures, and 201 to 211 for
     * voucher errors.
     */
    private void postMessage(int what, Object obj)
    {
        Message message = new Message();
        message.what = what; 
        message.obj = obj;
        
        mStatusHandler.sendMessage(message);
    }
    
    /**
     * Gson fills these public fields by matching JSON key names, so renaming a field changes which
     * key it reads. Every value is a string; compressed must be exactly true for extraction to
     * happen.
     */
    public static class Resource implements NonObfuscateable
    {
        public String url;
        public String encrypted;
        public String signed;
        public String compressed;
        public String direction;
        public String name;
        
        
        public String getUrl()
        {
            return this.url;
        }
        public String getEncrypted()
        {
            return this.encrypted;
        }
        public String getSigned()
        {
            return this.signed;
        }
        public String getCompressed()
        {
            return this.compressed;
        }
        public String getDirection()
        {
            return this.direction;
        }
        public String getName()
        {
            return this.name;
        }
    }
    /**
     * Only resources is read by the download state. A missing resources key leaves it null, which
     * skips the download loop.
     */
    public static class JobData implements NonObfuscateable
    {
        public  String id;
        public  String statusRequired;
        public String initiatedBy;
        public String date;
        public String service;
        public List<Resource> resources;
        
        public String getID()
        {
            return this.id;
        }
        public String getStatusRequired()
        {
            return this.statusRequired;
        }
        public String getInitiatedBy()
        {
            return this.initiatedBy;
        }
        public String getDate()
        {
            return this.date;
        }

        public String getService()
        {
            return this.service;
        }
        public List<Resource> getResources()
        {
            return this.resources;
        }
    }

    /**
     * The JSON key for the job data is jobdata in lower case, matching the field name Gson reads.
     */
    public static class Profile implements NonObfuscateable
    {
        public JobData jobdata;
        public String profileVersion;
        public String profileId;
        public String customerId;
        public String pin;    
        
        public JobData getJobData()     
        {   
            return this.jobdata;    
        }    
        public String getProfileVersion()     
        {      
            return this.profileVersion;     
        }      
        public String getProfileId()     
        {       
            return this.profileId;    
        }    
    	public String getCustomerId() 
    	{ 
    	    return this.customerId; 
    	}  
    	public String getPin() 
    	{ 
    	    return this.pin; 
    	}
    }
    
    /**
     * onDownloadSucess copies every field into user preferences. Keys missing from the reply
     * arrive as null and are stored as such.
     */
    public static class Principal implements NonObfuscateable
    {
        public String credType ;
        public String domain ;
        public String userName;
        public String prefix;
        public String password;
        public String authToken;
        public String activationEmail;
        public String secret;
        
        public String getCredType()
        {
            return credType;
        }

        public String getDomain()
        {
            return domain;
        }

        public String getUserName()
        {
            return userName;
        }

        public String getPrefix()
        {
            return prefix;
        }

        public String getPassword()
        {
            return password;
        }
        public String getAuthToken() 
        { 
            return this.authToken; 
        } 
        public String getActivationEmail() 
        { 
            return this.activationEmail; 
        } 
        public String getSecret() 
        { 
            return this.secret; 
        } 
    }
    
    /**
     * dialerId is stored as the client ID after a successful download.
     */
    public static class ClientInfo implements NonObfuscateable
    {
        public String dialerId;
        
        public String getDialerId()
        {
            return dialerId;
        }
    }
    
    /**
     * Top-level shape of the activation reply. status drives the success check, profile drives the
     * downloads, and principal, clientInfo and dsRegisterResponse supply the stored settings.
     */
    public static class ActivationResponse implements NonObfuscateable
    {
        public  String status;
        public  ClientInfo clientInfo;
        public  Principal principal;
        public Profile profile;
        public DSRegisterResponse dsRegisterResponse;
        
        public ClientInfo getClientInfo()
        {
            return clientInfo;
        }

        public Principal getPrincipal()
        {
            return principal;
        }

        public String getStatus()
        {
            return status;
        }
        
        public Profile getProfile(){
            return profile;
        }

        public DSRegisterResponse getDSRegisterResponse()
        {
            return dsRegisterResponse;
        }
    }
    
    /**
     * Shape of the redeem reply. status is checked for Success ignoring case, message becomes the
     * error text, and acaToken feeds the second activation step.
     */
    private class VoucherActivationResponse implements NonObfuscateable
    {
        public String status;
        public String message;
        public String acaToken;
        
        public VoucherActivationResponse()
        {
        }
        
        public String getAcaToken(){
            return acaToken;
        }
        
        public String getMessage()
        {
            return message;
        }

        public String getStatus()
        {
            return status;
        }
    }
    
    /**
     * errCode is a primitive int, so an absent key reads as 0. Only status decides the registered
     * flag; errCode is only logged.
     */
    public static class DSRegisterResponse implements NonObfuscateable
    {
        public String status;
        public int errCode;
        public String errMsg;
        
        public int getErrCode()
        {
            return errCode;
        }
        public String getErrMsg()
        {
            return errMsg;
        }
        public String getStatus()
        {
            return status;
        }
    }
}
