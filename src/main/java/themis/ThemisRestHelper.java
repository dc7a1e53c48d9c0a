/*
 * Sends Wi-Fi access point and cellular network lookups to a REST endpoint and turns the replies
 * into broadcast response events. processNewNetworks builds a JSON body from a ResponseBatch and
 * picks a route. It either posts at once, or queues a clone of the batch while a cellular network
 * is requested. NetworkCallback then posts the queued batches asynchronously over that network's
 * sockets, unless a ten second timer fails them first. Every reply meets in ThemisHttpHandler: a
 * 200 is parsed, merged with cached answers and posted to this event thread for rebroadcast, while
 * any other code falls back to the cache, broadcasts failures and drives ThemisBackoff. The static
 * lock guards pendingRequests, which the caller, the timer thread and the network callback all
 * share, and timerLock guards the timer fields.
 */
package themis;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Network;
import android.os.Build;

import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisFindCNResponseEvent;

import app.config.ApplicationPrefs;
import app.config.Config;
import app.connection.NetworkTransportHelper.RequestState;
import app.events.EventCenter;
import app.net.http.HttpResponse2;
import app.net.http.OkHttpClientImpl;
import app.net.http.OkHttpClientImpl.ClientBuilder;
import app.net.http.ResponseListener;
import app.network.NetworkService;
import app.network.OmNetwork;
import cellular.CellularNetworkHolder;
import cellular.CellularResponse;
import app.cellular.policy.UsePolicy;
import app.device.state.EventThread;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.wlan.types.TransportNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemisRestHelper extends EventThread{
    
    /**
     * Shared retry state: handleFailedResponse arms it by result code, and a 200 reply resets it
     * when a back-off is pending.
     */
    public ThemisBackoff backoff;
    /**
     * Static, so every instance reads the context passed to the most recently constructed helper;
     * the timer task and network callback use it to reach ThemisNetworkHelper and Config.
     */
    public static Context appContext;
    /**
     * Consulted for cached answers on failure, and on success it receives the use policy and the
     * clears caused by an ignore reply.
     */
    public ThemisHandler cache;
    /**
     * Static monitor guarding pendingRequests across the calling thread, the Timer thread and the
     * network callback.
     */
    public final static Object lock = new Object();
	public final Object timerLock = new Object();
    public Timer timer;
    public RequestTimeoutTask timerTask;	
    /**
     * Batches waiting for a requested cellular network; entries are clones, added by
     * processNewNetworks and removed all at once by either OnNetworkAvailable or the timeout task.
     */
    public List<ResponseBatch> pendingRequests = new ArrayList <ResponseBatch>();
    
    public ThemisRestHelper(Context context, ThemisHandler cache) {
        super("OM.ThemisRestHelper");
        
        // Starts the event thread that runs onEvent; parsed results reach it through _postEvent.
        super.start();       
 
        this.appContext = context;
        this.cache = cache;
        backoff = new ThemisBackoff();
       
    }
    
    /**
     * Runs on the Timer thread once the startTimer delay passes without a cellular network. Under
     * lock it releases the network request, broadcasts status -1 for every queued batch that has
     * access points, and empties the queue. Clearing active lets the next startTimer schedule a
     * fresh timeout.
     */
    private class RequestTimeoutTask extends TimerTask {
		public boolean active = true;
		@Override
		public void run() {
			Logger2.info("OM.ThemisRestHelper", 
					"Network Request Timed Out");
			synchronized(lock){
				// The network request is given up before the queued batches are failed, so a late
				// OnNetworkAvailable finds no work.
				ThemisNetworkHelper.getInstance(appContext).releaseNetwork();
				for(ResponseBatch request: pendingRequests){
					if(!request.pendingApRequests.isEmpty()){
						OMThemisFindAPResponseEvent event = new OMThemisFindAPResponseEvent(request.pendingApRequests,
								null, -1, request.lastSyncTime, 0, 0, 0);
						EventCenter.getInstance().broadcast(event);
					}
				}
				pendingRequests.clear();
				active = false;
			}

		}
	}
    /**
     * Runs on this event thread. Only ScanListResponseEvent is handled: it is rebroadcast as an
     * OMThemisFindAPResponseEvent with status 200, carrying the request list, parsed answers, sync
     * time and the duration, start and end values, so listeners receive results from this thread
     * rather than the HTTP thread.
     */
    @Override
    public void onEvent(EventThread.Event event) {
        
        try {    
            // Exact class match, so only events of exactly this type are rebroadcast.
            if(event != null  && event.getClass().equals(ScanListResponseEvent.class)) {
            	ScanListResponseEvent  scanListResponseEvent = (ScanListResponseEvent) event; 
            	ArrayList<ThemisApResponse> accessPoints;            	
            	accessPoints = scanListResponseEvent.accessPoints;
            	OMThemisFindAPResponseEvent accessPointResponseEvent = new OMThemisFindAPResponseEvent(scanListResponseEvent.networks,
        				accessPoints, 200, scanListResponseEvent.source, 
        				scanListResponseEvent.durationMillis, scanListResponseEvent.startMillis,
        				scanListResponseEvent.endMillis);
        		EventCenter.getInstance().broadcast(accessPointResponseEvent);
            } 
        }
        catch (Exception e) {
            Logger2.error("OM.ThemisRestHelper",
                    "ThemisRestHelper raised exception while processing ThemisScanListResponseEvent event:",
                    e.getMessage());
        }  
        
    }

    /**
     * Builds the request body once and chooses the route. Returns -1 on every path, success
     * included, so callers learn the outcome only from broadcast events. The method is
     * synchronized on the helper, so a synchronous post made here blocks other calls until its
     * reply has been handled.
     */
    public synchronized int processNewNetworks(ResponseBatch request, boolean avoidCellular , boolean needWait) 
    {
    	// A null batch is rejected before backoff.lastCallTime is touched.
    	if(request == null){
			return -1;
		}
            
    	boolean sendAllNetworkRequest = true;
		// Stamped on every call with a non-null batch, whichever route is taken afterwards.
		backoff.lastCallTime = System.currentTimeMillis();
		Logger2.debug("OM.ThemisRestHelper", "processNewNetworks via Rest called for networks= " ,
				NetworkEntry.getLogString(request.pendingApRequests));
		try{
			ArrayList<NetworkEntry> networks = request.pendingApRequests;			
			JSONObject jsonObject = getJSONObjectforFindNetworks(networks, request.pendingCnRequests , request);
			String requestBody = jsonObject.toString();
			String restApCallEndPoint = Config.getInstance(appContext).getKronosRestAPQueryApi();
			ThemisHttpHandler httpHandler = null;
            // The cellular route is used only when both avoidCellular and needWait are true;
            // avoidCellular alone still falls through to the default post below.
            if (avoidCellular) {
    			int apiLevel = android.os.Build.VERSION.SDK_INT;
				/* Request for TRANSPORT_NETWORK_CELLULAR */
            	if(needWait){	/* Check if cellular connection is needed */
            		NetworkCallback callback = new NetworkCallback();
            		RequestState requestState = ThemisNetworkHelper.getInstance(appContext)
            										.requestNetwork(TransportNetwork.TRANSPORT_NETWORK_CELLULAR,callback);
            		// AVAILABLE means a network already exists, so the post runs synchronously on
            		// this thread through that network's socket factory; if the helper holds no
            		// network the batch fails at once with status -1.
            		if(requestState == RequestState.AVAILABLE){
            			Network network = ThemisNetworkHelper.getInstance(appContext).network;
            			if(network != null){
            				Logger2.info("OM.ThemisRestHelper", "Transport Available. Sending request through mobile data");
        				httpHandler = new ThemisHttpHandler("ExampleClient", 
        										network.getSocketFactory(), request.clone());
        				httpHandler.sendHttpRequestSync(networks , restApCallEndPoint, requestBody);      			
                		}else{
                			broadcastFailure(request);
                		}
            		}else if(requestState == RequestState.REQUESTED){
            			Logger2.info("OM.ThemisRestHelper", "Requesting transport through mobile data");
            			synchronized(lock){
            				pendingRequests.add(request.clone());
            			}
            			startTimer();
            		}else{
            			broadcastFailure(request);
            		}
            		// Cleared on every cellular outcome so the default post below never repeats
            		// the request.
            		sendAllNetworkRequest = false;
            	}
			}
            if(sendAllNetworkRequest){
            	// A null socket factory leaves the client on its default route; the handler gets a
            	// clone of the batch, while the original pendingApRequests list is the one the
            	// reply is reported against.
            	httpHandler = new ThemisHttpHandler("ExampleClient", null, request.clone());
				httpHandler.sendHttpRequestSync(networks , restApCallEndPoint, requestBody);
            }
		}
		catch (Exception e) {
			// Exceptions are only logged here; no failure event is broadcast from this method.
			Logger2.error("OM.ThemisRestHelper", "processNewNetworks Exception: " + e.getMessage());
		}
		return -1;
     
    }
     
    /**
     * Stops the event thread and drops the cache and back-off; later calls that touch them, such
     * as processNewNetworks reading backoff, would then throw.
     */
    public  void uninitialize() 
    {
        // Shutdown EventThread
        super.shutdown();
        
        cache= null;
        
        backoff.uninitialize();
        backoff = null;

    }
    
    /**
     * Builds parallel request and response lists. Cached cellular successes from request.succeeded
     * come first, then the batch's pendingCnRequests alongside the fresh cnResponses, added only
     * when there are fresh responses. Nothing is broadcast when both sources are empty; otherwise
     * the event carries status 200.
     */
    public final void broadcastCellularResults(ArrayList<CellularResponse> cnResponses , ResponseBatch request){
    	
   		ArrayList<CellularNetworkHolder> cnRequests = new ArrayList<CellularNetworkHolder>();
   		ArrayList<CellularResponse> cellularResponses = new ArrayList<CellularResponse>();
   		if(request.hasSuccessfulCNResponses()){
	    		cnRequests.addAll(request.succeeded.cnRequests);
	    		cellularResponses.addAll(request.succeeded.cnResults);
   		}
	    if(cnResponses.size() >0){
	    	cnRequests.addAll(request.pendingCnRequests);
	    	cellularResponses.addAll(cnResponses);
	    }
	    if(cellularResponses.size() >0) {
	    	OMThemisFindCNResponseEvent event = new OMThemisFindCNResponseEvent(cnRequests, cellularResponses, 200);
			EventCenter.getInstance().broadcast(event);
	    }
    }
    
    /**
     * Carries a finished access point result from the HTTP or failure path to onEvent; source
     * holds the batch's lastSyncTime and the three millisecond fields give duration, start and
     * end.
     */
    class ScanListResponseEvent extends EventThread.Event {
        public ArrayList<NetworkEntry> networks;
        public final  long source;
        public ArrayList<ThemisApResponse> accessPoints;
        public final long durationMillis;
        public final long startMillis;
        public final long endMillis;
       
        public ScanListResponseEvent(ArrayList<NetworkEntry> networks, ArrayList<ThemisApResponse> accessPoints, long source,
        		long durationMillis, long startMillis, long endMillis) {
            super("ThemisScanListResponseEvent");
            this.networks = new ArrayList<NetworkEntry>();
            this.accessPoints = accessPoints;
            this.networks = networks;
            this.source = source;
            this.durationMillis = durationMillis;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
        }
    }
    
    /**
     * Builds the request body: platform, profile string, client ID, optional location, access
     * point list and cellular list. Location keys are omitted when the batch has none, and aps or
     * cns is omitted when its list is null, while an empty list yields an empty array. A
     * JSONException stops filling at that point and the partly built object is still returned.
     */
    public JSONObject getJSONObjectforFindNetworks(ArrayList<NetworkEntry> networks , ArrayList<CellularNetworkHolder> cnRequestList, ResponseBatch request) {
    	JSONObject requestJson = new JSONObject();
    	try {
    		
    		requestJson.put("pl", "android");
    		requestJson.put("pv", profileString());
    		requestJson.put("did", ApplicationPrefs.getInstance(appContext).getClientID());

    		Logger2.debug("OM.ThemisRestHelper","Dialer ID for REST = " , ApplicationPrefs.getInstance(appContext).getClientID());
    		
    		Location lastLocation = request.location;
    		if(lastLocation != null){
    			requestJson.put("lat", lastLocation.getLatitude());
    			requestJson.put("lng", lastLocation.getLongitude());
    		}
    		if(networks != null){
    			requestJson.put("aps", getJSONArrayForNetworkList(networks));
    		}
    		
            // Cellular networks whose toJsonObject returns null are skipped, so cns can be shorter
            // than cnRequestList.
            if (cnRequestList != null) {
                JSONArray cnList = new JSONArray();

                for (int i=0; i < cnRequestList.size(); i++) {
                	JSONObject cellularNetworkJSON = cnRequestList.get(i).network.toJsonObject();
                    if (cellularNetworkJSON != null) {
                        cnList.put(cellularNetworkJSON);
                    }
                }
                requestJson.put("cns", cnList);
            }
    		
    		// With org.json, putting a null value removes the key, so the body carries no ks
    		// entry.
    		requestJson.put("ks", null);

		} catch (JSONException e) {
			Logger2.error("OM.ThemisRestHelper", "Exception:", e.getMessage());
		}
    	
    	
    	return requestJson;   
    }

	/**
	 * One object per entry, in list order: s is the SSID hex-encoded by asciiToHex, b lists the
	 * entry's attributes, and se is 1 when selected and 0 otherwise. A JSONException leaves that
	 * object partly filled but it is still appended, so the array always matches the input length.
	 */
	public  JSONArray getJSONArrayForNetworkList(ArrayList<NetworkEntry> networks ) {
		
		JSONArray networksJsonArray = new JSONArray();

		for (int i = 0; i < networks.size(); ++i) {
			
			NetworkEntry entry = networks.get(i);
			
			JSONObject networkJsonObject = new JSONObject();
			

            try {
            	
            	String ssidHexFormat = StringUtils.asciiToHex(entry.name);
                networkJsonObject.put("s", ssidHexFormat);

                JSONArray bssids = new JSONArray();
                
                for (String bssid : entry.attributes) {
                	
                    bssids.put(bssid);
                }

                networkJsonObject.put("b", bssids);
                networkJsonObject.put("se", entry.selected ? 1 : 0);

            } catch (JSONException e) {
            	
            	Logger2.error("OM.ThemisRestHelper", "JSONException: "+ e.getMessage());
            }

            networksJsonArray.put(networkJsonObject);
        }
		return networksJsonArray;
	}
	
	/**
	 * Joins profile ID and profile version as ID.Vversion; for example ID p1 and version 2 give
	 * p1.V2.
	 */
	public final String profileString(){
		
		StringBuilder profileStringLocal = new StringBuilder();
		profileStringLocal.append(Config.getInstance(appContext).getProfileID());	
		profileStringLocal.append(".");
		profileStringLocal.append("V");
		String descriptorVersion = Config.getInstance(appContext).getProfileVersion();
		profileStringLocal.append(descriptorVersion);
		return profileStringLocal.toString();
	}
	
	/**
	 * Handles every non-200 reply. It first tries to answer each pending access point from the
	 * cache, moving hits into the succeeded lists. It then posts the succeeded set through the
	 * event thread and broadcasts status -1 for whatever is still pending. Finally it adjusts the
	 * back-off by result code.
	 */
	public final void handleFailedResponse(long requestStartTime, int resultCode,ResponseBatch request){
		
		long currentTime = System.currentTimeMillis();
		Logger2.info("OM.ThemisRestHelper", "Failed to get response from Themis server..., rechecking cache ");
		ArrayList<NetworkEntry> apRequestList = request.pendingApRequests;
		boolean isFromCache = true;
		ArrayList<NetworkEntry> cachedApRequests = request.succeeded.apRequests;
		ArrayList<ThemisApResponse> cachedApResults = request.succeeded.apResults;
		// Walks backwards so remove(i) never shifts an entry not yet visited; with three entries
		// and a hit at index 2, indexes 1 and 0 are still checked.
		for(int i = apRequestList.size()-1; i>=0; i--){
			NetworkEntry networkEntry = apRequestList.get(i);
			String ssid = networkEntry.name;
			// Lookups go by SSID alone; entries with no matching OmNetwork or no cached answer
			// stay pending.
			OmNetwork n = NetworkService.getInstance(appContext).getOMNetwork(ssid);
			if(n != null){
				ThemisApResponse cachedResponse = cache.cache.getResponse(n,isFromCache);
				if(cachedResponse != null){
					cachedApRequests.add(networkEntry);
					cachedApResults.add(cachedResponse);
					apRequestList.remove(i);
				}
			}
		}
		
		if(request.hasSuccessfulResponses()){
			ResponseBatch.SucceededLists srlists = request.succeeded;
			// Duration is now minus start; a start of 1000 and a now of 1450 report 450 ms.
			_postEvent(new ScanListResponseEvent(srlists.apRequests, srlists.apResults, request.lastSyncTime, 
					currentTime - requestStartTime, requestStartTime, currentTime), 0);
		}
		if(!request.pendingApRequests.isEmpty()){
			OMThemisFindAPResponseEvent event = new OMThemisFindAPResponseEvent(request.pendingApRequests, null,
					-1, request.lastSyncTime, currentTime - requestStartTime, requestStartTime, currentTime);
			EventCenter.getInstance().broadcast(event);
		}
		switch(resultCode){
		// A 200 routed here changes no back-off state.
		case  200:
			break;
		// Codes 500 to 508, 510 and 511 mark a server error and start the exponential back-off.
		case  500:
		case  501:
		case  502:
		case  503:
		case  504:
		case  505:
		case  506:
		case  507:
		case  508:
		case  510:
		case  511:
			Logger2.info("OM.ThemisBackoff","Exponential back off started for rest AP querry");
			backoff.set5XXError(true);
			backoff.backOffThemisCall(true);
			break;
		default:
			// Every other code clears the server-error flag; -3 starts the general back-off only
			// once isThresholdReached(5) reports true, 400 to 451 start it at once, and anything
			// else leaves the back-off unchanged.
			backoff.set5XXError(false);
			if(resultCode == -3 && backoff.isThresholdReached(5)){
				Logger2.info("OM.ThemisBackoff","General back off started for rest AP querry");
				backoff.backOffThemisCall(false);
			}else if(resultCode >= 400 && resultCode <= 451){
				Logger2.info("OM.ThemisBackoff","General back off started for rest AP querry");
				backoff.backOffThemisCall(false);
			}
			break;
		}
	}
	
	/**
	 * One handler per request: it holds an HTTP client, optionally bound to a network's socket
	 * factory, and the batch it reports on. Replies arrive either straight from
	 * sendHttpRequestSync or through onResponse after postAsync, and both paths meet in
	 * handleHttpResponse.
	 */
	private class ThemisHttpHandler implements ResponseListener{
		
		public OkHttpClientImpl httpClient;
	    /**
	     * Only replaced by OnNetworkAvailable for asynchronous posts; onResponse passes it on,
	     * while the synchronous path passes its own list.
	     */
	    public ArrayList<NetworkEntry> networks;
	    /**
	     * Set just before posting on both paths; it supplies the start time and duration of the
	     * reported results.
	     */
	    public long requestStartTime;
	    public String requestName;
	    public ClientBuilder clientConfig;
	    public final ResponseBatch request;
	    
	    public ThemisHttpHandler(String requestName , SocketFactory socketFactory , ResponseBatch request) {
	    	httpClient =null;
	    	networks = new ArrayList<NetworkEntry>();
	    	clientConfig = null;
	    	this.requestName = requestName;
	    	this.request = request;
	    	clientConfig = new ClientBuilder();
	    	clientConfig.connectTimeout = 60 ;
			clientConfig.logRequests = false;
			clientConfig.logResponses = false;
			clientConfig.socketFactory = socketFactory;
	    	httpClient = clientConfig.createUnsafeIpassHttpClient();
	    }
	    
	    @Override
		public void onResponse(HttpResponse2 response) {
			handleHttpResponse(networks , requestStartTime , response , request);
	    }
	    
	    /**
	     * Only status 200 counts as success; every other code, including -3, goes to
	     * handleFailedResponse. After a 200 a pending back-off is fully reset even if parsing
	     * failed, because handleSuccessResponse catches its own errors.
	     */
	    public synchronized void handleHttpResponse(ArrayList<NetworkEntry> apRequestList, long startTime, HttpResponse2 response , ResponseBatch request){
	        int resultCode = response.getResponseCode();
	        if (resultCode == 200) {
	            try {
	                handleSuccessResponse(apRequestList, response.responseBody, startTime , request);
	            } catch (SecurityException e) {
	                Logger2.error("OM.ThemisRestHelper", String.format(
	                        "SecurityException %s", e.getMessage()));
	                
	            } catch (Exception e) {
	                Logger2.error("OM.ThemisRestHelper", e.getMessage());
	               
	            }
	            
	            Logger2.debug("OM.ThemisRestHelper", "Successfully processed response from Themis server");
	            if(backoff.backOffPending){
	            	ThemisBackoff resetBackoff = backoff;
	            	resetBackoff.backOffUntil = 0L;
	            	resetBackoff.backOffCount = 0;
	            	resetBackoff.failureCount = 0;
	            	resetBackoff.backOffMultiplier = 0.0;
	            	resetBackoff.backOffPending = false;
				}
	        } else {
	            handleFailedResponse(startTime, resultCode, request);
	        }
	    }
	    
	    /**
	     * Parses a 200 body. The global fields act, ttml and lat/lng apply to every access point
	     * answer, and each aps entry becomes a ThemisApResponse. Cellular entries become
	     * CellularResponse objects and cached successes are merged in. Cellular results are
	     * broadcast directly, while access point results are posted to the event thread. Any parse
	     * error, such as a missing aps or b array, abandons the whole reply and broadcasts status
	     * -1 for the batch.
	     */
	    public final void handleSuccessResponse(ArrayList<NetworkEntry> apRequestList, 
	            String responseBody, long requestStartTime, ResponseBatch request) 
	    {
	    	try{

                ArrayList<CellularResponse> cnResponses;

                JSONObject responseJson = new JSONObject(responseBody);
                ArrayList<ThemisApResponse> accessPoints = new ArrayList<ThemisApResponse>();
                int ttml=0;
                // -181 lies outside every valid latitude and longitude, so it marks a coordinate
                // the reply did not supply.
                double latitude = -181;
                double longitude = -181;
                UsePolicy kronosState = UsePolicy.use;
                
                // accept keeps use, ignore switches to doNotUse and drops the requested access
                // points from the cache, and any other value or a missing act keeps use.
                if(!responseJson.isNull("act")) { 
                    String act = responseJson.getString("act");
                    Logger2.info("OM.ThemisRestHelper", String.format(
                            "handleSuccessResponse : act value = %s", act));
                    if(act.equalsIgnoreCase("accept"))
                    {
                        kronosState = UsePolicy.use;

                    } else if (act.equalsIgnoreCase("ignore"))
                    {
                        kronosState = UsePolicy.doNotUse;
                        if(cache != null) {
                            cache.clearFromCache(apRequestList);
                        }
                    }
                }else {
                    Logger2.error("OM.ThemisRestHelper", "handleSuccessResponse : act value is null!");
                }

                
                if(!responseJson.isNull("ttml")) { 
                    ttml = responseJson.getInt("ttml");
                    Logger2.info("OM.ThemisRestHelper", String.format(
                            "handleSuccessResponse : ttml value = %d", ttml));
                    
                    // The reply value is treated as minutes and may be signed; 5 and -5 both
                    // become 300 seconds.
                    ttml = Math.abs(ttml);
                    ttml = ttml*60;
                    
                }else {
                    ttml=0;
                    Logger2.info("OM.ThemisRestHelper", "handleSuccessResponse: ttml value is null");
                }
                
                if(!responseJson.isNull("lat")) { 
                    latitude = responseJson.getDouble("lat");
                }
                
                if(! responseJson.isNull("lng")) { 
                    longitude = responseJson.getDouble("lng");
                }
                              
                
                if(latitude != -181 && longitude != -181) {
                	Logger2.info("OM.ThemisRestHelper", "Valid latlng values available");
                    
                }
                ApplicationPrefs prefs = ApplicationPrefs.getInstance(appContext);
                // Zero stores 0; a positive value stores an absolute expiry in milliseconds, the
                // stored last call time plus ttml*1000, so 1,000,000 plus 300 seconds gives
                // 1,300,000.
                if(ttml == 0) {
                	SharedPreferences.Editor editor = prefs.sharedPrefs.edit();
                	editor.putLong("ThemisRestAPQueryTtml", 0);
                	editor.commit();

                }
                else if(ttml > 0) 
                {
                    long tempLastCallTime = prefs.sharedPrefs.getLong("ThemisRestAPQueryLastCallTime", 0);
                    long tempTtml = tempLastCallTime + (ttml *1000);
                    SharedPreferences.Editor editor = prefs.sharedPrefs.edit();
                    editor.putLong("ThemisRestAPQueryTtml", tempTtml);
                    editor.commit();
                    
                }
                Logger2.info("OM.ThemisRestHelper", "handleSuccessResponse: ttmlSeconds value is " , + ttml);
                // The policy reaches the handler before any access point is parsed, and each
                // answer below also carries its own copy.
                cache.setKronosState(kronosState);
               
                // aps is required: getJSONArray throws when it is absent, which sends the reply to
                // the failure broadcast in the catch block.
                JSONArray apResponses = responseJson.getJSONArray("aps");
                for(int i = 0; i < apResponses.length(); i++) {
                    JSONObject apResponse = apResponses.getJSONObject(i);

                    ThemisApResponse themisApResponse = new ThemisApResponse(ThemisApResponse.ProbeType.REST);
                    
                    themisApResponse.kronosState = kronosState;
                    themisApResponse.latitude = latitude;
                    themisApResponse.longitude = longitude;
                    
                    if(!apResponse.isNull("pr")) { 
                        themisApResponse.profileRestricted = apResponse.getInt("pr");
                    }
                    else {
                        Logger2.info("OM.ThemisRestHelper", "handleSuccessResponse: pr value is null");
                    }
                    
                    if(!apResponse.isNull("s")) { 
                        String hexSSID = apResponse.getString("s");
                        themisApResponse.label= StringUtils.hexToAscii(hexSSID);
                        
                        if(StringUtils.isNullOrEmpty(themisApResponse.label)){
                        	Logger2.error("OM.ThemisRestHelper", String.format("handleSuccessResponse: Invalid ssid value in response : %s", hexSSID));
                        }
                    }else {
                        Logger2.info("OM.ThemisRestHelper", "handleSuccessResponse: ssid value is null");
                    }
                    
                    if(!apResponse.isNull("mss")) { 
                        themisApResponse.maxSegmentSize = apResponse.getInt("mss");
                    }
                    else {
                        Logger2.info("OM.ThemisRestHelper", "handleSuccessResponse: min Signal Strength value is null");
                    }
                    
                    if(!apResponse.isNull("mob")) { 
                        themisApResponse.mobile = apResponse.getBoolean("mob");
                    }
                    else {
                        Logger2.info("OM.ThemisRestHelper", "handleSuccessResponse: isMobile/Moving flag is null");
                    }
                    
                    // b is required per access point; each BSSID string is added to capabilities
                    // in reply order.
                    JSONArray bssidArray = apResponse.getJSONArray("b");
                    int bssidsCount = bssidArray.length();
                    for(int j = 0; j < bssidArray.length(); j++) {
                        String bssid = bssidArray.getString(j);
                        themisApResponse.capabilities.add(bssid);
                    }
                    
                    int networksCount = 0;
                    // as is optional; an access point without it gets no network entries and
                    // networksCount stays 0.
                    if(!apResponse.isNull("as")) {
                    JSONArray availabeNetworks = apResponse.getJSONArray("as");
                    networksCount = availabeNetworks.length();
                    for(int j = 0; j < networksCount; j++) {
                        NetworkResponse networkResponse = new NetworkResponse();
                        JSONObject availableNetwork = availabeNetworks.getJSONObject(j);
                        
                        String network ;
                        String type = null;
                        // These locals are only what gets logged when ps, pb or rc are absent; a
                        // missing key leaves the NetworkResponse field untouched.
                        int predictedSuccess =-1;
                        int probe=-1;
                        int rc =0;
                        
                        if(!availableNetwork.isNull("t")) { 
                            type = availableNetwork.getString("t");
                            networkResponse.type = type;
                        }
                        else {
                            Logger2.info("OM.ThemisRestHelper", "handleSuccessResponse: type value is null");
                        }
                        
                        if(!availableNetwork.isNull("ps")) { 
                            predictedSuccess = availableNetwork.getInt("ps");
                            networkResponse.predictedSuccess = predictedSuccess;
                        }
                        else {
                            Logger2.info("OM.ThemisRestHelper", "handleSuccessResponse: predictedSuccess value is null");
                        }
                       
                        if(!availableNetwork.isNull("pb")) {
                            probe = availableNetwork.getInt("pb");
                            networkResponse.predictedBytes = probe;
                        }
                        else {
                            Logger2.info("OM.ThemisRestHelper", "handleSuccessResponse: probe value is null");
                        }
                        
                        if(!availableNetwork.isNull("rc")) {
                            rc = availableNetwork.getInt("rc");
                            networkResponse.responseCode = rc;
                            Logger2.info("OM.ThemisRestHelper", "handleSuccessResponse: rc value is ", + rc);
                        }
                                                
                        if(!availableNetwork.isNull("net")) { 
                            network = availableNetwork.getString("net");
                            networkResponse.network = network;
                            Logger2.info("OM.ThemisRestHelper", "handleSuccessResponse: net value is" , network);
                        }
                        
                        if(!availableNetwork.isNull("b1")) { 
                            long blobId = availableNetwork.getLong("b1");
                            networkResponse.blobIdFirst = blobId;

                        }
                       
                        if(!availableNetwork.isNull("b2")) { 
                            long blobId = availableNetwork.getLong("b2");
                            networkResponse.blobIdSecond = blobId;
                        }
                        
                        themisApResponse.networks.add(networkResponse);

                        // The network= item logs the 1-based index j+1, not the net string.
                        Logger2.info("OM.ThemisRestHelper", String.format("SSID=%s(%s), BSSID count=%s, network=%s, type=%s, predictedSuccess=%s, probe=%s, isRecovery=%s", 
                                                    themisApResponse.label, StringUtils.asciiToHex(themisApResponse.label), bssidsCount, j+1, type, predictedSuccess, probe, rc));
                    }
                }
                
                parseQoe(apResponse, themisApResponse);
                
                Logger2.info("OM.ThemisRestHelper",String.format("SSID=%s(%s), BSSID Count=%s, Bssids = %s, networks count=%s, mss=%s, canUse=%s, pr=%s, isMobile=%s", 
                            themisApResponse.label, StringUtils.asciiToHex(themisApResponse.label), bssidsCount, formatList(themisApResponse.capabilities), 
                            networksCount, themisApResponse.maxSegmentSize , 
                            themisApResponse.canUse() , themisApResponse.profileRestricted , themisApResponse.mobile));
                
                if(themisApResponse.qoeMetrics != null) {
                    Logger2.info("OM.ThemisRestHelper",String.format("qoe uploadSpeed=%s, downloadSpeed=%s, latency=%s, packetLoss=%s", 
                            themisApResponse.qoeMetrics.uploadSpeed,themisApResponse.qoeMetrics.downloadSpeed, 
                            themisApResponse.qoeMetrics.getLatency(), themisApResponse.qoeMetrics.getPacketLoss()));
                }
                else 
                {
                    Logger2.info("OM.ThemisRestHelper", "QoE is null");
                }
                
                accessPoints.add(themisApResponse);
                }
                
                // A fresh list, so any earlier cellular results come only from request.succeeded
                // below.
                cnResponses = new ArrayList<CellularResponse>();
                parseCellularNetworks(responseJson, cnResponses);
                       
                // Cached access point hits are appended after the fresh answers; apRequestList is
                // extended in place, so the caller's list grows too.
                if(request.hasSuccessfulResponses()){
                	apRequestList.addAll(request.succeeded.apRequests);
                	accessPoints.addAll(request.succeeded.apResults);
                }
                if(request.hasSuccessfulCNResponses()){
                	cnResponses.addAll(request.succeeded.cnResults);
                }
                	
                broadcastCellularResults(cnResponses, request);
                // With a positive lastSyncTime the batch's lastScanTime becomes the reported
                // start; otherwise the request start is used, so lastSyncTime 0 and start 1000
                // report 1000.
                long source = (request.lastSyncTime > 0) ? request.lastScanTime : requestStartTime;
                long responseTimeMillis = System.currentTimeMillis() ;
       		
                ScanListResponseEvent event = new ScanListResponseEvent(apRequestList, accessPoints, request.lastSyncTime, 
	           				responseTimeMillis - requestStartTime, source, responseTimeMillis);
	            _postEvent(event, 0);
	        }
	        catch(Exception e) {
	            
	            Logger2.error("OM.ThemisRestHelper", e.getMessage());
	            broadcastFailure(request);
	        }
	    }
		/**
		 * Appends one CellularResponse per object in cns, in reply order. A null output list, a
		 * missing cns or an empty array adds nothing. A malformed entry throws JSONException,
		 * which the caller treats as a failed reply.
		 */
		public final void parseCellularNetworks(JSONObject responseJson, ArrayList<CellularResponse> cnResponses) throws JSONException {
            if (cnResponses == null) {
                return;
            }

            if (responseJson.isNull("cns")) {
                return;
            }

            JSONArray cellularNetworks = responseJson.getJSONArray("cns");

            Logger2.info("OM.ThemisRestHelper", "Cellular networks REST response = ", cellularNetworks.toString());

            if (cellularNetworks.length() == 0) {
                return;
            }

            int cnCount = cellularNetworks.length();

            for (int i=0; i < cnCount; i++) {
                JSONObject cnJson = cellularNetworks.getJSONObject(i);

                if (cnJson != null) {
                	CellularResponse cnResFinal = new CellularResponse(cnJson);
                	cnResponses.add(cnResFinal);
                    Logger2.info("OM.ThemisRestHelper", "Received response for cellular network with id = ", cnResFinal.cellularNetwork.cacheKey);
                }
            }
        }
		/**
		 * qoe is optional: a missing value leaves qoeMetrics unset, and a malformed one is logged
		 * without failing the rest of the access point answer.
		 */
		public final void parseQoe(JSONObject apResponse, ThemisApResponse themisApResponse) {
			if(!apResponse.isNull("qoe")) { 
			    try { 
			        themisApResponse.qoeMetrics = QoeMetrics.loadJsonObject(apResponse.getJSONObject("qoe"));
			    } catch (JSONException e) {
			        Logger2.error("OM.ThemisRestHelper", e.getMessage());
			    }
			}
			else {
			    Logger2.info("OM.ThemisRestHelper", "handleSuccessResponse: qoe value is null");
			}
		}
		/**
		 * Blocks the calling thread until postSync returns, then handles the reply on that same
		 * thread.
		 */
		public void sendHttpRequestSync(ArrayList<NetworkEntry> apRequestList, String url , String req){
			requestStartTime = System.currentTimeMillis();
			HttpResponse2 response = httpClient.postSync(-1, url, req , "application/json", requestName, null);	            				
			handleHttpResponse(apRequestList , requestStartTime , response, request);
		}
	}
	
	/**
	 * Null gives an empty string; otherwise each element is followed by a comma, so a and b give
	 * [a,b,] and an empty list gives [].
	 */
	public final String formatList(List<String> list) {
        if (list == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        
        for (String e : list) {
            sb.append(e).append(',');
        }
        
        sb.append(']');
        return sb.toString();
    }
	/**
	 * Under timerLock it cancels and purges the pending timeout and drops both references; a
	 * cancelled Timer cannot schedule again, which is why startTimer always builds a new one. Does
	 * nothing when no timer exists.
	 */
	public void cancelTimer() {
		
		synchronized(timerLock) {
			if(timer != null) {
				Logger2.info("OM.ThemisRestHelper", "Resetting timer");
				if (timerTask != null) {
					timerTask = null;
				}
				timer.cancel();
				timer.purge();
				timer = null;
				
			}
		}	
	}
	/**
	 * Returns early while an active timeout exists, so only the first queued batch sets the
	 * deadline. Otherwise it replaces any old timer and schedules RequestTimeoutTask after 10000
	 * ms.
	 */
	public final void startTimer() {
		
		if(timerTask != null && timerTask.active) { 
			return;
		}
		long timeOut = 10000;
		cancelTimer();
		synchronized(timerLock){
			Logger2.info("OM.ThemisRestHelper", "Timer Started");
			timer = new Timer();
			timerTask = new RequestTimeoutTask();
			timer.schedule(timerTask, timeOut);
		}
		
	}
	
	/**
	 * Receives the cellular network that processNewNetworks requested. Under lock it stops the
	 * timeout, then for each queued batch it rebuilds the body and posts it asynchronously through
	 * the network's sockets. The handler is the listener, so each reply reaches handleHttpResponse
	 * through onResponse. The queue is emptied afterwards.
	 */
	class NetworkCallback implements ThemisMarker {
		
		@TargetApi (Build.VERSION_CODES.LOLLIPOP)
		public void OnNetworkAvailable(Network network) {
			synchronized (lock) {
				cancelTimer();
				for (ResponseBatch request: pendingRequests) {
					if(network != null && request != null){
						Logger2.info("OM.ThemisRestHelper", "Received mobile network. Sending request");
						ThemisHttpHandler handler = new ThemisHttpHandler("ExampleClient", network.getSocketFactory(),request);
						
						ArrayList<NetworkEntry> networks = request.pendingApRequests;
						
						JSONObject jsonObject = getJSONObjectforFindNetworks(networks, request.pendingCnRequests , request);
						String requestBody = jsonObject.toString();

						String restApCallEndPoint = Config.getInstance(appContext).getKronosRestAPQueryApi();
						handler.requestStartTime = System.currentTimeMillis();
						// Set so onResponse reports against the batch's own pending access point
						// list.
						handler.networks = networks;
						handler.httpClient.postAsync(-1, restApCallEndPoint, requestBody, "application/json", handler.requestName, null, handler);
					}
				}	 				
				pendingRequests.clear();
			}
		}
	}
	
	/**
	 * Reports every pending access point of the batch with status -1, no answers and zero timing;
	 * pending cellular requests get no event from here.
	 */
	public final void broadcastFailure(ResponseBatch request){
		OMThemisFindAPResponseEvent accessPointResponseEvent = new OMThemisFindAPResponseEvent(request.pendingApRequests,
				null, -1, request.lastSyncTime, 0, 0,0);
		EventCenter.getInstance().broadcast(accessPointResponseEvent);
	}
}
