/*
 * Checks, on each client-initiated Wi-Fi connection, whether the user may use the service, and
 * acts on the server's answer. onConnectionEvent checks activation and credentials, builds the URL
 * with getAuthorizationUrl and sends an HTTP request. Its AuthHttpCallback hands a 200 body to
 * processAuthorizationResponse. An authorized answer with a switch action to a different profile
 * registers this object on the inherited eventBus and starts ProvisionManager.doProvision, whose
 * progress then arrives through onProvisionCallback. A rejection on a network that supports
 * authentication deactivates and disconnects. resetProvisionState unregisters from eventBus and
 * clears provisionState and provisionResult; it is called from many of these outcomes and on Wi-Fi
 * disconnect.
 */
package app.provision;

import android.content.Context;

import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMProvisionEvent;

import app.resources2.StringResIds;
import app.receiver.EventListener;
import app.config.ApplicationPrefs;
import app.config.AuthorizationResponseParser;
import app.config.Config;
import app.config.ProfileBuilder;
import app.config.ServerConfigParser;
import app.connection.ConnectionManager;
import wifi.network.WiFiNetwork;
import app.events.EventCenter;
import app.handlers.DeviceEventHandler;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;
import app.network.NetworkService;
import app.provision.ProvisionManager.ProvisionResult;
import app.provision.ProvisionManager.ProvisionState;
import app.provision.ProvisionManager.ProvisionStatus;
import app.device.state.AppConstants;
import app.device.state.Logger2;
import app.device.state.NaiUtils;
import app.device.state.StringUtils;
import app.wlan.types.ActivationMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This class checks if user is authorized to access the service by using profileid and NAI. If the connection
 * to the network is not client initiated then authorization is not checked.
 */

public class AuthorizationManager extends BaseProvisionListener {

    /**
     * Static, so one value is shared by every instance. When set, it receives handleDeactivated
     * after a rejected authorization over a network that supports authentication. Nothing in this
     * class assigns it, so the null check below skips the call while it is unset.
     */
    public static DeviceEventHandler activationListener;
    private static final String TAG = "OM.AuthorizationManager";
    /**
     * Hold the last provisioning state and result reported through onProvisionCallback;
     * resetProvisionState puts both back to NONE.
     */
    public ProvisionResult provisionResult = ProvisionResult.NONE;
    public ProvisionState provisionState = ProvisionState.NONE;
    public Context context;

    public enum AuthState {
        Pending, Rejected, Authorized, AuthorizedSwitchProfile
    }
    
    /**
     * Starts as Pending and is changed only by processAuthorizationResponse, to Authorized,
     * AuthorizedSwitchProfile or Rejected. Nothing here sets it back to Pending, so it keeps the
     * outcome of the most recently parsed response.
     */
    public AuthState authState = AuthState.Pending ;
    public static AuthorizationManager instance;

    public AuthorizationManager(Context context) {
        Logger2.info(TAG, String.format("Authorizationmanager instance %d", this.hashCode()));
        this.context = context;
        // Each instance subscribes its own ConnectivityEventSubscriber, so connectivity events
        // reach onConnectionEvent on that instance.
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, new ConnectivityEventSubscriber());        
    }

    private class ConnectivityEventSubscriber extends EventListener {
        @Override
        public void onEvent(OMEvent theEvent) {
            // The subscription is only for OMConnectivityEvent, so the cast is expected to hold;
            // the null check guards only against a null event.
            final OMConnectivityEvent ce = (OMConnectivityEvent)theEvent;
            if (ce != null)
                onConnectionEvent(ce);
        }
    }
	 
    /* Http callback handler */
    private class AuthHttpCallback implements HttpInterfaceCallback {
        public OMHttpClient httpClient = null;

        @Override
        public void httpInterfaceCallback(RequestData reqData) {
            // Locks on this callback object, so two deliveries to the same callback run one after
            // the other. Each connection creates its own callback, so separate requests are not
            // serialized against each other.
            synchronized (this) { 	 
            	int code = httpClient.getStatusCode();
                // Only 200 leads to parsing. 401, 404 and every other code except 403 drop
                // provisioning notifications through resetProvisionState, while authState stays as
                // it was.
                switch (code) {
                case 200:
                    /* Process response */
                    Logger2.info(TAG, "processing authorization resposne stream");
                    processAuthorizationResponse(httpClient.getResponseData());
                    break;

                case 401:
                    Logger2.info(TAG, "not authorized");
                    resetProvisionState();
                    break;

                case 403:
                    // forbidden: provision state is left as it is
                    break;

                case 404:
                    Logger2.info(TAG, "not found");
                    resetProvisionState();
                    break;

                default:
                    Logger2.error(TAG, "http error code " + code);
                    resetProvisionState();
                    break;
                }	 
            }
        }
        
        /**
         * Builds the HTTP client with this object as its callback, so the response comes back to
         * httpInterfaceCallback.
         */
        public AuthHttpCallback(String appContext) {
            httpClient = new OMHttpClient(this, appContext);
        }

        public OMHttpClient getHttpClient() {
            return httpClient;
        }
    }


    /**
     * Parses the authorization response from the server 
     *
     * @param  xml (authorization response from server)
     * @return none
     */
    public final void processAuthorizationResponse(final String xml) {
        InputStream stream = null;
        AuthorizationResponseParser parser = new AuthorizationResponseParser();
        
        try {
            // getBytes uses the platform default charset. Any exception while reading, including
            // one from a null xml, is logged, and the method returns with authState unchanged and
            // no reset.
            stream = new ByteArrayInputStream(xml.getBytes());
            parser.readXML(stream);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error(TAG, "Error parsing authorizationResponse");
            return;
        } finally {
            // The finally block closes the stream on both the success and the failure path;
            // closeStream tolerates a null stream.
            closeStream(stream);
        }

        // The pin itself is never logged, only whether it is empty.
        Logger2.info(TAG, new StringBuffer()
                .append("AuthorizationResponse [")
                .append("\n action\t= ").append(parser.action)
                .append("\n reason\t= ").append(parser.reason)
                .append("\n result\t= ").append(parser.authorized ? "Authorized" : "Rejected")
                .append("\n profileid\t= ").append(parser.profileId)
                .append("\n pin\t\t= ").append(StringUtils.isNullOrEmpty(parser.pin) ? "empty" : "not empty")
                .append("\n]")
                .toString());
        if (parser.authorized) {
            Logger2.info(TAG, "authorization success, checking for profile switch");                            
            // Set before the action is examined, so an empty action leaves the state Authorized
            // with no registration and no reset.
            authState = AuthState.Authorized;
            String action = parser.getAction();
            
            if (StringUtils.isNullOrEmpty(action)) {
                Logger2.info(TAG, "profile switch not required");
            } else if (action.equalsIgnoreCase("switch")) {                            
                // equalsIgnoreCase matches the action in any case, so "Switch" or "SWITCH" also
                // starts a profile switch.
                authState = AuthState.AuthorizedSwitchProfile;
                String profileId = parser.profileId;
                String pin = parser.pin;
                Logger2.info(TAG, String.format("profile switch: new ProfileId=%s, Pin=%s", 
                        profileId, 
                        StringUtils.isNullOrEmpty(pin) ? "empty" : "not empty"));
                // Registration comes before the profile comparison so that a provisioning started
                // below can report back through onProvisionCallback. The equal-profile path undoes
                // it at once through resetProvisionState.
                eventBus.register(this);
                Logger2.info(TAG, "registered ProvisionManager notifications");                                                        
                Config config = Config.getInstance(context);
                String currProfileId = config.getProfileID();
                // The comparison ignores case, so a current profile "ABC" and an offered "abc"
                // count as the same profile and no download starts.
                if (currProfileId.compareToIgnoreCase(profileId) == 0) {
                    Logger2.info(TAG, "not switching profile - current profile and configured profile are same");
                    resetProvisionState();
                } else {
                    try {
                        ProvisionManager manager = ProvisionManager.getInstance(context);
                        boolean isTest = config.isTestProfile();
                        
                        // perform the actual profile download
                        ProvisionStatus status = manager.doProvision(profileId, pin, null, isTest, null, false, ActivationMode.NONE);
                        // IN_PROGRESS keeps the eventBus registration so completion is handled in
                        // onProvisionCallback. BUSY and NOT_POSSIBLE fall through to
                        // resetProvisionState. Any other status returns early and leaves the
                        // registration in place.
                        if (status == ProvisionStatus.STATUS_PROVISION_IN_PROGRESS) {
                          Logger2.info(TAG, "provisioning in progress");
                    	} else {
                            if (status == ProvisionStatus.STATUS_BUSY) {
                              Logger2.info(TAG, "a provisioning is already in progress");
                            } else if (status == ProvisionStatus.STATUS_NOT_POSSIBLE) {
                              Logger2.error(TAG, "provisioning failed - " + status);
                            } else {
                              Logger2.info(TAG, "provisioning status - " + status);
                              return;          					
                            }
                           resetProvisionState();
                    	}
                    } catch (Exception ex) {
                        // An exception from doProvision is only logged. The registration stays
                        // until a later reset, such as the one on Wi-Fi disconnect, and the next
                        // client-initiated connection authorizes again.
                        Logger2.error(TAG, "error downloading profile, will try on next connection");
                        ex.printStackTrace();
                    }
                }
                
            } else {
                // action is ignored
                Logger2.info(TAG, "profile switch not required - authorization complete");
                resetProvisionState();
            }
        } else {
        	Logger2.info(TAG, "authorization rejected with action ", parser.getAction());
            // On rejection, the disconnect happens only if the active network from
            // ConnectionManager supports authentication; a null active network counts as not
            // supporting it.
            authState = AuthState.Rejected;
            WiFiNetwork activeNetwork = ConnectionManager.getInstance(context).getActiveNetwork();
            boolean supportsAuthentication = activeNetwork != null ? activeNetwork.supportsAuthentication() : false;
            if (supportsAuthentication) {
                if (activationListener != null)
                    activationListener.handleDeactivated();
                
                ConnectionManager cm = ConnectionManager.getInstance(context);
                // The network to disconnect is looked up again, this time from NetworkService.
                // disconnect runs only when that lookup is non-null, and it is passed
                // AuthState.Rejected.
                WiFiNetwork network = NetworkService.getInstance(context).getActiveNetwork();
                if (network != null) {
                    Logger2.info(TAG, "disconnecting from network " + network.ssid);
                    cm.disconnect(ConnectionManager.SwitchReason.NONE, true, AuthState.Rejected);
                } else {
                    Logger2.error(TAG, "network is null, will not call disconnect");
                }
            }            
        }
    }

    /**
     * Closes a stream quietly: a null stream is ignored and an IOException is only logged, so
     * callers can use it inside a finally block.
     */
    public final void closeStream(InputStream stream) {
        try {
            if (stream != null) {
            	stream.close();
            }
        } catch (IOException e) {
            Logger2.error(TAG, "IOException: ", e.getMessage());
        }
    }
    
    /**
     * Builds the authorization URL from the profile's URL template, with the
     * server placeholder replaced, followed by the encoded parameters.
     *     
     * @param   profileid (profile id)
     * @param   username (nai)     
     * @return  url (URL for authorization)
     */      
	public String getAuthorizationUrl(String profileid, String username) throws UnsupportedEncodingException {
        String encodedUrl;
        // Example: profileid "12 3" and username "a@b" encode to profileid=12+3 and
        // username=a%40b, because URLEncoder turns a space into + and @ into %40. targetclass
        // comes from a string resource and is inserted unencoded.
        String paramUrl = String.format(
				"?profileid=%s&username=%s&targetplatform=Android&targetclass=%s",
				URLEncoder.encode(profileid, "UTF-8"),
				URLEncoder.encode(username, "UTF-8"),
				context.getString(StringResIds.target_class));
        StringBuilder builder = new StringBuilder();
        ProfileBuilder profile = Config.getInstance(context).settings;
        String urlTemplate = profile.profileUrls.userAuthorizationUrl;
        String defaultServer = profile.serverConfig.activationServer;
        // The override server is used only when overrideConfig exists and its activationServer is
        // non-empty; otherwise the profile's default activation server is used.
        ServerConfigParser overrideServer = profile.overrideConfig;
        // prefer the override server when one is configured
        String server = overrideServer != null && !StringUtils.isNullOrEmpty(overrideServer.activationServer)
                ? profile.overrideConfig.activationServer : defaultServer;
        // Every occurrence of the placeholder in the template is replaced by the chosen server.
        // The parameters, which begin with ?, are then appended as the URL's query.
        encodedUrl = builder
                .append(urlTemplate.replace(profile.activationPlaceholder, server))
                .append(paramUrl).toString();
        return encodedUrl;
    }

    /**
     * Handle connection events like CONNECTED, DISCONNECTED and so on
     * @param OMConnectivityEvent event
     * @return None
     */
    public void onConnectionEvent(OMConnectivityEvent event) {
    	// Only events whose message is exactly "wifi" are handled; other connection types and
    	// event types fall through with no effect.
    	switch (event.type) {
			case CONNECTED:
				if (event.message.equals("wifi")) {
					// authorize user as soon as we connect
					boolean clientInitiatedConnection = 
							ConnectionManager.getInstance(context).isClientInitiatedConnection();
					
					// Connections not started by the client skip authorization entirely and leave
					// every state field untouched.
					if (clientInitiatedConnection) {
						boolean prerequisites = true;		// assume everything is OK
						/*
						 * Make sure we know the following before trying to authorize
						 * 1.  application is activated
						 * 2.  username & password are defined
						 */
						int activatedState = ApplicationPrefs.getInstance(context).activatedState;
						// An activatedState of 0 means not activated. Credentials are checked only
						// when activation passed, and either failure defers authorization to the
						// next connection.
						if (activatedState == 0) {
		                    Logger2.error(TAG, "application not activated");
							prerequisites = false;
						}

						if ((prerequisites == true) && !NaiUtils.areCredentialsSet(context)) {
		                    Logger2.error(TAG, "account information missing");
							prerequisites = false;
						}
						
						if (prerequisites == false) {
							Logger2.error(TAG, "prerequisites not met. Will check user authorization on next connection.");
							return;
						}
						String username = NaiUtils.getFormattedNai(context);
			            String profileid = Config.getInstance(context).getProfileID();
			            // A null profile id stops here before URL building, where
			            // URLEncoder.encode would throw on null.
			            if (profileid == null) {
		                    Logger2.error(TAG, "profile id is null");
			            	return;
			            }
			            String url;
						try {
							url = getAuthorizationUrl(profileid, username);
						} catch (UnsupportedEncodingException e) {
		                    Logger2.error(TAG, "error formatting URL parameters");
		                    e.printStackTrace();
							return;
						}
		                    
		                // A fresh callback and HTTP client are made for each connection. Logging
		                // of the response data, and of the URL that carries the encoded username,
		                // is turned off before sending.
		                AuthHttpCallback callback = new AuthHttpCallback(AppConstants.appName);
		                OMHttpClient httpClient  = callback.getHttpClient();
		                httpClient.logResponseData = false;
		                httpClient.setLogUrl(false);
		                httpClient.sendHttpRequest(url, 0, null, 0);
					} else {
		                Logger2.debug(TAG, "Inherited connection - skipped user authorization check");
					}
				}
				break;
				
			case DISCONNECTED:
				// A Wi-Fi disconnect always drops provisioning notifications, even when no profile
				// switch was started.
				if (event.message.equals("wifi")) {
					// stop listening for provisioning notifications
					resetProvisionState();
				}
				break;
				
			default:
				break;
    	}
    }
    
    ////******  ProvisionManager Notifications  ****//////
    
    @Override
    public void onProvisionCallback(OMProvisionEvent omProvisionEvent) {
        // Both fields are stored before branching, so they hold the latest reported values even
        // for states that need no action.
        provisionState = omProvisionEvent.provisionState;
        provisionResult = omProvisionEvent.provisionResult;

        // Every result of PROVISION_COMPLETED, SUCCESS and unknown results included, ends with
        // resetProvisionState; the cases differ only in what they log.
        if (provisionState == ProvisionState.PROVISION_COMPLETED) {
            switch(provisionResult) {
                case SUCCESS:
                    Logger2.info(TAG, "profile replaced successfully");
                    resetProvisionState();
                    break;
                case INVALID_PIN:
                    Logger2.error(TAG, "error - invalid profileid/pin");
                    resetProvisionState();
                    break;
                case SERVER_ERROR:
                    Logger2.info(TAG, "server error");
                    resetProvisionState();
                    break;
                case INVALID_PROFILEID:
                case INVALID_PROFILE_MODE:
                    Logger2.error(TAG, "error - invalid profileid/pin");
                    resetProvisionState();
                    break;
                case NO_INTERNET_CONNECTION:
                    Logger2.info(TAG, "no internet connection");
                    resetProvisionState();
                    break;
                
                default:
                    Logger2.error(TAG, "unknown error - ", provisionResult);
                    resetProvisionState();
                    break;
            }
        } else if (provisionState == ProvisionState.DOWNLOADED_RESOURCES) {
            // DOWNLOADED_RESOURCES and all other states keep the registration, so later callbacks
            // still arrive.
            Logger2.info(TAG, "downloading profile");
        }
        
    }

	/**
	 * Unregisters this object from its eventBus and returns both provisioning fields to NONE. It
	 * is also called on paths where no registration was made, such as a 401 reply or a Wi-Fi
	 * disconnect.
	 */
	public final void resetProvisionState() {
	    eventBus.unregister();
	    Logger2.info(TAG, "unregistered ProvisionManager notifications");
	    provisionResult = ProvisionManager.ProvisionResult.NONE;
	    provisionState = ProvisionManager.ProvisionState.NONE;
	}
}
