/*
 * Represents one Wi-Fi network as seen by a scan, together with the authentication records the app
 * may try on it and the Themis prediction data that can reshape those records. The scan
 * constructor fills the SSID, BSSID, capabilities and security and starts with an unknown record.
 * loadDirectoryRecord or loadPersonalDirectoryRecord then builds authRecords from the network list
 * store, and setThemisNetworksResponse feeds server responses into reorganizeAuthRecords, which
 * rebuilds that list. Connection attempts walk the enabled records with resetAuthRecordIteration,
 * hasNextEnabledAuthRecord and getNextEnabledAuthRecord; each step moves currentRecord, from which
 * accessType and most predicates are derived. configureSecurity finally turns the security string,
 * passphrase and current record into a WifiConfiguration.
 */
package wifi.network;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.text.TextUtils;

import com.fendatro.smartconnect.credential.SMCCredential;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;

import app.blacklist.BlacklistNetworkStore;
import app.cert.CertKey;
import app.cert.CertificateHolder;
import app.cert.CertificateManager;
import app.config.CmPolicyParser2;
import app.config.Config;
import app.config.NetworkListStore;
import app.config.NetworkRecord;
import app.config.NetworkRecordList;
import app.config.PreferredNetworkList;
import app.config.UserPrefs;
import app.connection.CredentialInfo;
import app.connection.PendingRequest;
import app.connection.telemetry.NetworkUtil;
import app.device.state.DeviceInfoUtil;
import app.device.state.StringUtils;
import app.events.EventCenter;
import app.util.AppHelpers;
import app.wlan.types.AccessType;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.NetworkTransport;
import auth.AuthRecord;
import auth.AuthRecordBuilder;
import auth.AuthRecordList;
import connection.policy.CMPolicyManager;
import fhis.cache.Fhis2DbHelper;
import fhis.cache.FhisDbHelper;
import inflight.policy.AuthServicePolicy;
import logging.connection.ConnectionLogger;
import themis.NetworkResponse;
import themis.QoeMetrics;
import themis.ThemisApResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Equality, hashing and ordering are based on the SSID and BSSID.
 * Collection methods are synchronized, but the public fields are read and written without locking.
 */
public final class WiFiNetwork extends PendingRequest implements Comparable
{
    private static final String TAG = "OM.WiFiNetwork";
    
    /**
     * Used as the directory value both in the NetworkRecord and in the AuthRecord that
     * addAuthRecordsFor builds for access type ordinals 4, 6, 7, 8 and 12.
     */
    private static final String DIR_AUTO_CONNECT = "IPASS/"; // managed auto connector prefix
    /**
     * Returned by getDirID whenever there is no current record.
     */
    private static final String DIR_UNKNOWN = "";           // Generic authentication
    /**
     * Passed into the constructor of every NetworkRecord that addAuthRecordsFor builds from a
     * Themis response.
     */
    private static final String THEMIS_NO_SUCCESS = "0";

    /**
     * configureSecurity matches the exact strings "WEP", "WPA", "WPA2", "EAP", "8021X" and "Open",
     * and rewrites an empty value to "Open" on this object; android2ipassWifiEncryption maps the
     * same strings to directory codes.
     */
    public  String security = "";            // e.g. "Open", "WEP", "WPA", "WPA2"
    /**
     * Only substring tests read it: supportsEap looks for "EAP" and isSecured looks for "WPA" or
     * "WEP".
     */
    public  String capabilities = "";        // e.g. "[WPA2-PSK-TKIP]"

    /**
     * initNetworkFields overwrites it from the current record's securityKey only when that key is
     * non-empty, so an existing passphrase survives a record that carries no key.
     */
    public  String passphrase;          // WPA or WEP secret
    /**
     * configureSecurity reads it only for WEP: 0 picks hex or quoted ASCII from the key itself, 1
     * always quotes, and any other value uses the key unquoted.
     */
    public  int keyFormat;              // WEP keying format
    
    
    /**
     * Set into the WifiEnterpriseConfig for EAP networks; copy() does not carry this field or
     * anonymousIdentity over.
     */
    public  String identity;
    public  String anonymousIdentity;
    public  int priority = -1;
    public  int connectionState = -1;
    public  String ssid = "";
    public  String bssid = "";
    public  String bssidPlain = "";
    /**
     * setSignal raises anything below -100 to -99, and clear() sets -1.
     */
    public  int signalLevel = -100;
    public  int noiseLevel = -100;
    /**
     * Stays -1 until the scan constructor or copy() sets it, and clear() puts -1 back.
     */
    public  double frequency = -1;
    public  boolean pendingUpdate = false;
    public  long timestamp;
    public  boolean savedFlag = false;
    /**
     * initNetworkFields sets it to the inverse of the current record's passwordEnabled flag.
     */
    public  boolean passwordRequired = false;
    /**
     * The record list loaded from the store; reorganizeAuthRecords treats the network as a
     * directory network when its first entry has type DIRECTORY, and addAuthRecordsFor rebuilds
     * auth records from it for ordinals 10 and 11.
     */
    public  NetworkRecordList networkRecord; // Current NetworkRecordList
    /**
     * updateAccessTypes derives this from the current record's authMethod and authAccessType from
     * its altAuthMethod.
     */
    public  AccessType accessType = AccessType.Unknown;            // Current auth access type
    public  AccessType authAccessType = AccessType.Unknown;        // Actual auth access type
    /**
     * compareTo sorts a preferred network before a non-preferred one.
     */
    public  boolean preferred = false;
    
    
    public String aliasName;
    /**
     * When true, isIpassIdentifiedNetwork returns true whatever the auth records hold.
     */
    public boolean ipassIdentified = false;
    public String ipassId;
    public SMCCredential credential;

    /**
     * The record in use for the current attempt. It is set by initNetworkFields to the first auth
     * record, by setNetworkRecord, by getNextEnabledAuthRecord and to an unknown record by the
     * scan constructor; while it is null, getAccessType returns Other, getDirID returns "" and
     * getAuthMethod returns "".
     */
    public NetworkRecord currentRecord;

    /**
     * Set to true at the end of both load methods and copied by copy().
     */
    public boolean recordsLoaded = false;
    /**
     * Replaced as a whole by the load methods and by reorganizeAuthRecords; its userProbe flag is
     * what isExclusive returns, so it also decides several of the predicates below.
     */
    public  AuthRecordList authRecords = new AuthRecordList(null, false);
    
    /**
     * -1 means iteration has not started; nextEnabledRecordIndex scans from this index plus one,
     * and getCurrentAuthRecord falls back to index 0 while it is out of range.
     */
    public int authRecordIndex = -1;

    /**
     * Only assigned in copy() within this class.
     */
    public CmPolicyParser2.NetworkRule accessInfo = null;

    public int retryCount = 3;

    /**
     * isThemisStatusKnown accepts only 2 or 50; with any other value, including the default -1,
     * reorganizeAuthRecords returns false and getThemisDerivedConfidence returns themisConfidence
     * unchanged.
     */
    public int themisStatus = -1;
    /**
     * loadPersonalDirectoryRecord puts this back to -128.
     */
    public int rssiSample = -128;
    /**
     * Taken from response.profileRestricted; reorganizeAuthRecords rebuilds from the responses
     * only when this is not 1, and otherwise leaves just a dummy record.
     */
    public int themisCode = 0;
    /**
     * Taken from response.mobile and cleared by loadPersonalDirectoryRecord.
     */
    public boolean themisKnownFlag = false;
    /**
     * When true, reorganizeAuthRecords keeps every existing auth record instead of filtering by
     * prediction, and skips applyFirstAuthService.
     */
    public boolean forceAllRecords = false;
    
    /**
     * Taken from response.qoeMetrics; loadPersonalDirectoryRecord sets it to null.
     */
    public QoeMetrics themisDetails;
    
    public String locationTag = null;

    /**
     * getThemisDerivedConfidence returns this as is when the Themis status is not known, and when
     * it is known a value of 5 alone is enough for a result of 5.
     */
    public int themisConfidence = -1;

    /** Holds the list of network responses received from the themis server */
    public ArrayList<NetworkResponse> themisNetworks =
            new ArrayList<NetworkResponse>();
    
    /********************************************************
     * An access point (BSSID) seen for this WiFiNetwork
     */
    public static class AccessPoint
    {
        /**
         * equals and hashCode use only this field, so a set keeps one entry per BSSID whatever its
         * signal or frequency.
         */
        public final String bssid;
        public final int signalStrength;
        public final double frequency;
    
        public AccessPoint(String bssid, int signal, double frequency)
        {
            this.bssid = bssid;
            this.signalStrength = signal;
            this.frequency = frequency;
        }
    
        @Override
        public boolean equals(Object obj)
        {
            return obj != null
                    && obj instanceof AccessPoint
                    && this.bssid.equals(((AccessPoint) obj).bssid);
        }
    
        @Override
        public int hashCode()
        {
            return this.bssid.hashCode();
        }
    
        /**
         * copy() uses this so the two networks' access point sets never hold the same AccessPoint
         * objects.
         */
        @Override
        public AccessPoint clone()
        {
            return new AccessPoint(this.bssid, this.signalStrength, this.frequency);
        }
        
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("bssid ").append("= ").append(this.bssid)
                .append(", ")
                .append("signalStr ").append("= ").append(this.signalStrength)
                .append(", ")
                .append("frequency ").append("= ").append(this.frequency);
            return sb.toString();
        }
    }
    
    /**
     * Keyed by BSSID through AccessPoint.equals; addAccessPoint replaces an entry, while
     * addAccessPoints keeps entries that are already present.
     */
    public HashSet<AccessPoint> accessPoints = new HashSet<AccessPoint>();
    /**
     * Ordered history in which addAccessPoint-style deduplication only drops a repeat of the last
     * entry; copy() shares this list object with the source instead of copying it.
     */
    public ArrayList<AccessPoint> hopOnAccessPoints = new ArrayList<AccessPoint>();

    public boolean roamingAlertShown = false;
    /**
     * Set by reorganizeAuthRecords; while true, getThemisDerivedConfidence returns 0 once the
     * Themis status is known.
     */
    public boolean falsePositive = false;

    public boolean autoJoinBlocked = false;

    public boolean overrideFlag = false;
    public boolean userSelected = false;
  
    /**
     * false after loadDirectoryRecord, true after loadPersonalDirectoryRecord.
     */
    public boolean personal;

    /**
     * Filled from PreferredNetworkList in loadDirectoryRecord; when true, isAutoConnectable
     * returns true without checking anything else.
     */
    public boolean inPreferredList = false;
    
    /**
     * Set from response.canUse(); reorganizeAuthRecords does nothing unless it is true, and
     * isThemisDefinedNetwork also needs a non-empty response list.
     */
    public boolean themisDefined = false;

	public boolean pendingRecheck = false;
	public boolean managedQoE = false;

    /**
     * reorganizeAuthRecords sets 7 when it marks a directory network as a false positive; copy()
     * does not carry it over.
     */
    public int failureReason = 0;

    /**
     * Makes the first auth record current and pulls its key, access types and password flag into
     * this object; with an empty list or a null first record only a log line is written and
     * currentRecord keeps whatever it held.
     */
    public void initNetworkFields() {

        if (authRecords.size() > 0 && authRecords.get(0) != null) {
            currentRecord = authRecords.get(0).network;
            if (currentRecord != null) {
                if (currentRecord.securityKey != null && currentRecord.securityKey.length() > 0) {
                    this.passphrase = currentRecord.securityKey;
                }
                // Called only inside the null check because updateAccessTypes dereferences
                // currentRecord.
                updateAccessTypes();

                this.passwordRequired = !currentRecord.passwordEnabled;
            }

        } else {
            ConnectionLogger.i(TAG, "Not a OMC managed network");
        }

        // The summary is logged only for networks whose access type is neither Other nor Unknown
        // and that are not exclusive.
        if (supportsAuthentication()) {
            ConnectionLogger.i(TAG, String.format("%s initialized with %s (%s)", ssid, accessType, themisNetworks.toString()) );
        }
    }
    public String getDirID() {

        if (currentRecord != null) {
            return currentRecord.sourceId;
        } else {
            return DIR_UNKNOWN;
        }
    }

    public String getAuthMethod() {

        if (currentRecord != null) {
            return currentRecord.authMethod;
        } else {
            return "";
        }

    }
    /**
     * Requires currentRecord to be non-null; every caller in this class checks the record before
     * calling.
     */
    public final void updateAccessTypes() {
        accessType = NetworkUtil.getAccessType(currentRecord.authMethod);
        authAccessType = NetworkUtil.getAccessType(currentRecord.altAuthMethod);
    }
    
    /**
     * Returns Other while there is no current record, even if the accessType field still holds
     * another value.
     */
    public AccessType getAccessType() {
        if (currentRecord == null) {
            return AccessType.Other;
        } else {
            return accessType;
        }
    }

    public void setAccessType( AccessType t ) {
        accessType = t;
    }

    public void setAuthAccessType( AccessType t ) {
        authAccessType = t;
    }

    /**
     * Reads the first auth record's network without touching currentRecord or the iteration index;
     * an empty list or a null first entry gives null.
     */
    public NetworkRecord getBestNwRecord(){
        if(authRecords != null && authRecords.size()>0 && authRecords.get(0)!= null)
        return authRecords.get(0).network;
        else
        	return null;
    }
    
    /**
     * A null or empty BSSID is ignored; otherwise the entry for that BSSID is replaced so its
     * signal and frequency reflect this call.
     */
    public synchronized void addAccessPoint(String bssid, int signal, double frequency)
    {
        if (StringUtils.isNullOrEmpty(bssid))
        {
            return;
        }
        // remove the old access point first, so that the access points
        // in the set get refreshed
        AccessPoint newAp = new AccessPoint(bssid, signal, frequency);
        // HashSet.add keeps an element that is already equal, so without this removal the stale
        // signal and frequency of the old entry would stay in the set.
        accessPoints.remove(newAp);
        // add the new (update) access point
        accessPoints.add(newAp);
    }
    
    /**
     * Unlike addAccessPoint, addAll keeps the existing entry for any BSSID already present, so
     * this does not refresh signal or frequency.
     */
    public synchronized void addAccessPoints(HashSet<AccessPoint> aps)
    {
    	accessPoints.addAll(aps);
    }
    
    /**
     * Returns the set itself rather than a copy, so changes made through it bypass this object's
     * lock.
     */
    public synchronized HashSet<AccessPoint> getAccessPointList()
    {
    	return accessPoints;
    }
    
    public synchronized void clearAccessPoints()
    {
    	accessPoints.clear();
    }

    /**
     * Appends only when the BSSID differs from the last entry, so consecutive repeats collapse: A,
     * A, B, A is stored as A, B, A. A null or empty BSSID is ignored.
     */
    public synchronized void addHopOnAccessPoint(String bssid, int signal, double frequency)
    {
        if (StringUtils.isNullOrEmpty(bssid))
        {
            return;
        }
        AccessPoint newAp = new AccessPoint(bssid, signal, frequency);
        int size = this.hopOnAccessPoints.size();
        if (!this.hopOnAccessPoints.isEmpty()) {
            // check if last hopon accesspoint is same with the current one.
            AccessPoint lastAp = this.hopOnAccessPoints.get(size-1);

            if (lastAp.bssid.equals(bssid))
            {
                ConnectionLogger.d(TAG,"Last AP is same with the current one");
                return;
            }
        }
        this.hopOnAccessPoints.add(newAp);
    }
    
    /**
     * Appends unconditionally, with neither the empty-BSSID check nor the repeat check of the
     * other overload.
     */
    public synchronized void addHopOnAccessPoint(AccessPoint newAp)
    {
    	this.hopOnAccessPoints.add(newAp);
    }
    
    public synchronized void clearHopOnAccessPoints()
    {
    	hopOnAccessPoints.clear();
    }
    
    /**
     * Returns the live list, not a copy.
     */
    public synchronized ArrayList<AccessPoint> getHopOnAccessPointList()
    {
    	return hopOnAccessPoints;
    }

    /**
     * Rewrites every record whose access type is in the premium set: the record's access type, its
     * network's authMethod and the matching accessProcedure string all switch to the given method.
     * Records of other types are left alone; the method itself is not synchronized, and
     * applyFirstAuthService calls it under the lock.
     */
    public void applyPolicyAuthMethod(String authMethod) {

        AccessType type = NetworkUtil.getAccessType(authMethod);

        List<AuthRecord> tempRecords = authRecords.getAllRecords();

        for (AuthRecord r : tempRecords) {
            if (AccessType.getPremiumAuthMethods().contains(r.accessType)) {
                r.accessType = type;
                NetworkRecord network = r.network;
                network.authMethod = authMethod;
                network.accessProcedure = NetworkUtil.getAuthMethodStr(type);
            }
        }
    }

    /**
     * Asks the policy manager for the auth services of this SSID; with none, the records stay as
     * they are. Otherwise the premium records are passed to discardRecords first, and then only
     * the first service's auth method is applied to the premium records through
     * applyPolicyAuthMethod.
     */
    public final synchronized void applyFirstAuthService() {
        CMPolicyManager policyParser = CMPolicyManager.getInstance();

        List<AuthServicePolicy>  authService = policyParser.connectionConfig.getAuthServices(ssid);

        if (authService.size() == 0) {
            return;
        }
        authRecords.discardRecords(AccessType.getPremiumAuthMethods());
        applyPolicyAuthMethod(authService.get(0).authMethod);
    }

    public boolean ssidDefined()
    {
		return (ssid != null && ssid.length() > 0 );
    }

    /**
     * Used by clone(); leaves currentRecord null, so getAccessType returns Other until a record is
     * set.
     */
    public WiFiNetwork()
    {
        super(NetworkTransport.WIFI);
        ssid = "";
        connectionState = -1;
        passwordRequired = false;
        callback = ConnectionEventType.DISCONNECTED;
    }
    
    public WiFiNetwork( String ssid, String bssid, String capabilities, int signal, double frequency, String security )
    {
        super(NetworkTransport.WIFI);
        // On SDK 17 and above surrounding quotes are stripped, so "\"Cafe\"" becomes Cafe; on
        // older versions only null is turned into "".
        this.ssid = (DeviceInfoUtil.getAndroidSdkVersion() >= 17) ? stripSsidQuotes(ssid) : StringUtils.null2Empty(ssid);
        this.bssid = StringUtils.null2Empty(bssid);
        this.bssidPlain = stripBssid(this.bssid);
        this.capabilities = StringUtils.null2Empty(capabilities);
        this.signalLevel = signal;
        this.frequency = frequency;
        // security must be assigned before createUnknownRecord runs, because that method reads
        // this.ssid and this.security.
        this.security = security;
        currentRecord = createUnknownRecord();
        callback = ConnectionEventType.DISCONNECTED;
    }

    /**
     * Removes one pair of surrounding double quotes; null or empty gives "". The length test above
     * two means a bare pair of quotes, two characters long, is returned unchanged.
     */
    public static String stripSsidQuotes(String ssid)
    {
        if (StringUtils.isNullOrEmpty(ssid)) {
            return "";
        }
        return (ssid.length() > 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"')
                ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    public void setCapabilities( String s )
    {
        capabilities = s;
    }

    /**
     * Unlike the scan constructor, this does not strip quotes; null becomes "".
     */
    public void setSsid(String s)
    {
        ssid = StringUtils.null2Empty( s );

    }

    /**
     * Once the BSSID is "any" it is never changed again; otherwise bssidPlain is recomputed from
     * the new value.
     */
    public void setBssid(String s)
    {
        if (!bssid.equals("any")) {
            bssid = StringUtils.null2Empty( s );
            bssidPlain = stripBssid(bssid);
        }

    }

    /**
     * Example: -105 is stored as -99, while -100 and -60 are stored unchanged.
     */
    public void setSignal(int n)
    {
        signalLevel = (n < -100 ? -99 : n);
    }

    /**
     * A null record is ignored, so the current record and access types stay as they were.
     */
    public void setNetworkRecord(NetworkRecord record)
    {
        if (record != null) {
            currentRecord = record;
            updateAccessTypes();
        }
    }

    /**
     * Drops every colon: "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"; null gives "".
     */
    public String stripBssid(String bssid)
    {
        String bssidPlain = "";
        
        if( bssid == null )
        {
            return "";
        }
        
        for( int i = 0 ; i < bssid.length() ; i++ )
        {
            if( bssid.charAt(i) != ':' )
            {
                bssidPlain += bssid.charAt(i);
            }
        }

        return bssidPlain;
    }
    
    /**
     * Returns the highest non-negative predictedSuccess among the responses, or -1 when the list
     * is empty or all are negative. Example: 30, -1 and 70 give 70.
     */
    public synchronized int getBestThemisPredictedSuccess()
    {
        int best = -1;

        for( NetworkResponse nw : themisNetworks )
        {        	
            if (nw.predictedSuccess >= 0 && nw.predictedSuccess > best)
            {
                best = nw.predictedSuccess;
            }
        }        	
        return best;
    }

    /**
     * Returns the themis network responses for this WiFiNetwork.
     *
     * @return Set of themis networks for this WiFiNetwork
     */
    public ArrayList<NetworkResponse> getThemisNetworksResponse()
    {
        return themisNetworks;
    }

    /**
     * Setup a shiny new network record for this wifi network based on the themis data.
     */
    public synchronized void setThemisNetworksResponse(Context context, ThemisApResponse response)
    {
        // themisDefined is set first because reorganizeAuthRecords checks it; when the response
        // cannot be used, the earlier response list and the fields derived from it are kept.
        this.themisDefined = response.canUse();

        if (this.themisDefined) {

            // The list is cleared and refilled rather than replaced, so holders of the list from
            // getThemisNetworksResponse see the new responses.
            themisNetworks.clear();
            themisNetworks.addAll(response.networks);
            // reorganizeAuthRecords runs before themisCode and the other fields below are taken
            // from this response, so its themisCode test sees the value left by the previous call.
            reorganizeAuthRecords(context);
            this.themisInfo = response.probeType;
            this.themisCode = response.profileRestricted;
            this.themisKnownFlag = response.mobile;
            this.themisDetails = response.qoeMetrics;

            // A location is built only when neither coordinate equals -181.0; otherwise any
            // earlier location stays.
            if (response.latitude != -181.0
                    && response.longitude != -181.0) {
                this.location = new Location("location");
                this.location.setLatitude(response.latitude);
                this.location.setLongitude(response.longitude);
            }
        }
    }

    /**
     * Loads the store's record list for this SSID, builds auth records from it, marks exclusivity
     * from the blacklist, and then lets Themis data reshape the list if it can; otherwise it
     * applies the policy service and initializes the fields directly.
     */
    public void loadDirectoryRecord(Context context, boolean useUnknownRecord) {
        ConnectionLogger.i(TAG, "Loading directory record for ", ssid);

        NetworkRecordList records;
        if (!useUnknownRecord) {
            // The normal lookup uses the security string; the unknown-record lookup uses the
            // encryption code from android2ipassWifiEncryption, for example "512" for WPA2.
            records = NetworkListStore.getInstance(context).getNetworkRecord(ssid, security);
        } else {
            String encryption = android2ipassWifiEncryption(security);
            records = NetworkListStore.getInstance(context).getUnknownNetworkRecord(ssid, encryption);
        }
        networkRecord = records.clone();

        List<String> preferredSsids = PreferredNetworkList.getInstance(context).preferredNetworks;
        // True only when the preferred list exists and contains this exact SSID.
        inPreferredList = preferredSsids != null && preferredSsids.contains(ssid);

        authRecords = AuthRecordBuilder.getInstance().buildAuthRecords(context, networkRecord);

        // A blacklist match sets userProbe on the new list, which makes isExclusive true and so
        // turns off supportsAuthentication, isDirectoryNetwork and the other predicates that test
        // it.
        if (BlacklistNetworkStore.getInstance(context).checkBlacklist(ssid, bssid, "DoNotShowAsiPass", "ManualNetworkLogin")) {
            ConnectionLogger.d(TAG, "N/W is set exclusive from profile ", ssid);
            authRecords.userProbe = true;
        }

        // A true result means reorganizeAuthRecords has already called initNetworkFields and,
        // where it applies, applyFirstAuthService, so they run here only when it returned false.
        if (!reorganizeAuthRecords(context)) {
            applyFirstAuthService();
            initNetworkFields();
        }
        personal = false;
        recordsLoaded = true;
    }

    /**
     * Always uses the unknown-record lookup and clears the Themis data; it does not call
     * reorganizeAuthRecords or applyFirstAuthService, and it leaves themisDefined and themisStatus
     * as they were.
     */
    public void loadPersonalDirectoryRecord(Context context) {
        ConnectionLogger.i(TAG, "Loading personal directory record for ", ssid);

        networkRecord = NetworkListStore.getInstance(context)
                .getUnknownNetworkRecord(ssid, android2ipassWifiEncryption(security)).clone();
        authRecords = AuthRecordBuilder.getInstance().buildAuthRecords(context, networkRecord);
        // A new list object is assigned, so a list obtained earlier from getThemisNetworksResponse
        // no longer follows this network.
        themisNetworks = new ArrayList<NetworkResponse>();
        initNetworkFields();
        rssiSample = -128;
        themisInfo = null;
        themisCode = 0;
        themisKnownFlag = false;
        themisDetails = null;
        personal = true;
        recordsLoaded = true;
    }

    /**
     * Rebuilds authRecords from the Themis responses and returns true; it returns false and
     * changes nothing when there is no response list, the status is not known or the response was
     * not usable.
     */
    public final synchronized boolean reorganizeAuthRecords(Context context) {
        if (themisNetworks == null || !isThemisStatusKnown() || !themisDefined) {
            return false;
        }

        ConnectionLogger.d(TAG, "Reorganizing auth records based on Themis response");
        List<AuthRecord> tempRecords = new ArrayList<AuthRecord>();

        // The network counts as a directory network only when its first loaded record has type
        // DIRECTORY; with no loaded records this is false.
        boolean directoryAvailable = ((networkRecord != null
                                        && networkRecord.size() > 0)
                                        && (networkRecord.get(0).networkType
                                                == NetworkRecord.NetworkType.DIRECTORY)) ? true : false;

        // When themisCode is 1 none of the branches below run, tempRecords stays empty, and the
        // list ends up holding only a dummy unknown record.
        if (themisCode != 1) {
            // An empty response for a directory network marks it as a false positive and replaces
            // its records with an unknown record; for any other network the flag is cleared.
            if (themisNetworks.size() == 0)
            {
                if (directoryAvailable) {
                    ConnectionLogger.i(TAG, String.format("Marking %s as false positive based on Themis response", ssid));
                    falsePositive = true;
                    authRecords.dropAllRecords();

                    NetworkRecord record = createUnknownRecord();
                    // Because this adds a record, dummyAdded stays false and applyFirstAuthService
                    // still runs later on this path.
                    tempRecords.add(new AuthRecord(record));
                    failureReason = 7;

                    EventCenter.getInstance().broadcast(new OMThemisFalsePositiveResponseEvent(this));

                } else {
                    //Mark false positive to be OFF. It could have turned ON by previous requests.
                    falsePositive = false;
                }
            } else if (this.forceAllRecords) {
                // keep all existing auth records
                tempRecords = authRecords.getAllRecords();
            } else {
                // Works on a sorted array so the order in which records are added follows
                // ScanResultComparator.
                NetworkResponse[] nwResponses = themisNetworks.toArray(new NetworkResponse[themisNetworks.size()]);
                Arrays.sort(nwResponses , new ScanResultComparator());

                boolean matchFound = false;

                for (NetworkResponse nwResponse : nwResponses) {
                    // Example with a threshold of 50: responses at 70 with predictedBytes 0, 20
                    // with predictedBytes 1 and 10 with predictedBytes 0 add records for the first
                    // as a match, for the second with forceDynamic set, and nothing for the third.
                    if (nwResponse.predictedSuccess >= UserPrefs.getInstance(context).themisMinThreshold) {
                        addAuthRecordsFor(context, tempRecords, nwResponse, false);
                        matchFound = true;
                    } else if (nwResponse.predictedBytes == 1) {
                        ConnectionLogger.i(TAG, "found network:", ssid, " for userProbe",
                                nwResponse.predictedSuccess);
                        // user probe: force dynamic
                        addAuthRecordsFor(context, tempRecords, nwResponse, true);
                    }
                }

                // Only a response at or above the threshold counts, so a network whose records all
                // came from user-probe responses is still marked false positive.
                this.falsePositive = matchFound ? false : true;

            }
        }

        // Read from the old list before it is replaced, so exclusivity carries over to the rebuilt
        // list.
        boolean isUserProbeNw = authRecords.userProbe;
        boolean dummyAdded = false;

        // in case no authrecords are added, simply add a dummy record
        if (tempRecords.size() == 0) {
            // A dummy keeps the list non-empty, so initNetworkFields always finds a first record
            // and the policy service is skipped for it.
            final NetworkRecord unknownRecord = createUnknownRecord();

            tempRecords.add(new AuthRecord(unknownRecord));
            dummyAdded = true;
        }

        authRecords = new AuthRecordList(context, tempRecords, true, isUserProbeNw);

        // apply the policy auth service unless all records are kept or only the dummy was added
        if (!forceAllRecords && !dummyAdded) {
            applyFirstAuthService();
        }

        // Makes the new first record current; authRecordIndex is not reset here, which
        // resetAuthRecordIteration does.
        initNetworkFields();
        ConnectionLogger.v(TAG + "-OM.Themis", authRecords.getLogString());

        return true;
    }

    /**
     * Builds a record of type UNKNOWN for this SSID, with the encryption code derived from the
     * current security string.
     */
    public final NetworkRecord createUnknownRecord() {
        return new NetworkRecord(ssid, "", "", "", "", android2ipassWifiEncryption(security),
                "", NetworkRecord.NetworkType.UNKNOWN, 1000, "", "", "");
    }

    public final boolean hasNonFhisThemisResponse() {
        /*
         * Return true if themis returned a page response (not a probe)
         * for an auth method other than FHIS2
         */

        for (NetworkResponse nResp : themisNetworks) {
            if (nResp.predictedBytes == 0
                    && NetworkUtil.getAccessType(nResp.type) != AccessType.FHIS2) {
                return true;
            }
        }
        return false;
    }

    /***
     * Creates blob id set for a given network response if a valid fhis config for its blob ids is present in the database
     * @param response The network response
     * @param context The context
     * @return An instance of Blob id set if probed successfully, null otherwise
     */
    public final NetworkRecord.BlobIdSet createFhisProbe(NetworkResponse response, Context context) {

        // Only the first check reads this; the blob-ID path ignores confidence.
        long confidence = response.predictedSuccess;

        // A response at or above the threshold with predictedBytes 1 and no valid blob ID gives
        // null, which callers treat as a user probe.
        if (confidence >= UserPrefs.getInstance(context).themisMinThreshold && response.predictedBytes == 1
                && !NetworkResponse.isBlobIDValid(response.blobIdFirst) && !NetworkResponse.isBlobIDValid(response.blobIdSecond)) {
            ConnectionLogger.i(TAG, "Dynamic page response. Returning user probe");
            return null;
        }

        // If either blob ID is valid, both are looked up in the FHIS2 database together; any
        // config found puts both IDs into the returned set, and none found gives null.
        if (NetworkResponse.isBlobIDValid(response.blobIdFirst) || NetworkResponse.isBlobIDValid(response.blobIdSecond)) {
            List<?> configs = Fhis2DbHelper.getInstance(context)
                    .createConfigByID(
                            Arrays.asList(response.blobIdFirst,
                                    response.blobIdSecond));
            if (configs.size() > 0) {
                ConnectionLogger.i(TAG, "Valid config. Creating FHIS2");
                NetworkRecord.BlobIdSet blobIdSet = new NetworkRecord.BlobIdSet();
                blobIdSet.addBlobId(response.blobIdFirst);
                blobIdSet.addBlobId(response.blobIdSecond);
                return blobIdSet;
            } else {
                ConnectionLogger.i(TAG, "BlobIDs not present in DB. Returning user probe");
                return null;
            }
        }

        ConnectionLogger.i(TAG, "Returning user probe");
    	return null;
    }

    /**
     * For an access type that already has records, flags those records and adds them all to
     * tempRecords; otherwise builds one new record for the type's ordinal, provided the network
     * needs no key, and adds nothing for ordinals without a case. forceDynamic comes from the
     * caller for user-probe responses.
     */
    public final void addAuthRecordsFor( Context context, List<AuthRecord> tempRecords, NetworkResponse nw, boolean forceDynamic) {
        NetworkRecord record;


        // Upper-cased before lookup so the type string matches whatever its case.
        String nwType = nw.type.toUpperCase();
        AccessType thisType = NetworkUtil.getAccessType(nwType);

        List<AuthRecord> records = authRecords.getAuthRecordsForAuthMethod(thisType);

        if (records.size() > 0) {
            for (AuthRecord thisRecord : records) {
                // forceNai follows predictedBytes 1 and forceDynamic follows the caller, each set
                // on every matching record.
                thisRecord.forceNai = nw.predictedBytes == 1;
                thisRecord.forceDynamic = forceDynamic;
                if (thisType == AccessType.FHIS2) {
                    final NetworkRecord.BlobIdSet blobIdSet = createFhisProbe(nw, context);
                    // When no blob set can be built and some non-FHIS2 page response exists, the
                    // method returns at once, so none of the matching records are added, even
                    // those already flagged earlier in the loop.
                    if (blobIdSet == null
                            && hasNonFhisThemisResponse()) {
                        //Ignore this auth record due to user probe
                        ConnectionLogger.i(TAG, "Ignoring auth record due to non probe response");
                        return;
                    }
                    thisRecord.network.blobIds = blobIdSet;
                    // A record with no blob set is always forced dynamic.
                    thisRecord.forceDynamic = forceDynamic || blobIdSet == null;
                }
            }
            //This means the records were found. Add it to the auth list
            tempRecords.addAll(records);
        } else {
            // cases are AccessType ordinals
            switch (thisType.ordinal()) {
                // Builds a record only for a network without a key and only when FHIS data for
                // this SSID exists in the database.
                case 2:
                    if (!isKeyNotRequired(nw.network)) {
                        ConnectionLogger.i(TAG, "True Positive Network: Not creating Auth record for network with key provided by themis");
                        return;
                    }
                    if (FhisDbHelper.getInstance(context).getFhisData(ssid) == null) {
                        ConnectionLogger.i(TAG, "Not creating FHIS auth method as definition is not present in the DB");
                        return;
                    }
                    record = new NetworkRecord(ssid, "", "", NetworkUtil.getAuthMethodStr(thisType), "", android2ipassWifiEncryption(security),
                            "", NetworkRecord.NetworkType.THEMIS, 1, "-111",
                            THEMIS_NO_SUCCESS,
                            NetworkUtil.getAuthMethodStr(thisType));

                    record.setPasswordMode(UserPrefs.getInstance(context));
                    // forceNai is true when the response has predictedBytes 1; forceDynamic passes
                    // through from the caller.
                    AuthRecord fhisTemp = new AuthRecord(record,
                            Config.getInstance(context).getAuthFormat(""), "", "", true,
                            nw.predictedBytes == 1, forceDynamic);
                    tempRecords.add(fhisTemp);
                    break;

                // Like ordinal 2 but without the FHIS database check; the blob set comes from
                // createFhisProbe, and the record is skipped when there is none while some
                // non-FHIS2 page response exists.
                case 3:
                    if (!isKeyNotRequired(nw.network)) {
                        ConnectionLogger.i(TAG, "True Positive Network: Not creating Auth record for network with key provided by themis");
                        return;
                    }
                    record = new NetworkRecord(ssid, "", "", NetworkUtil.getAuthMethodStr(thisType), "", android2ipassWifiEncryption(security),
                            "", NetworkRecord.NetworkType.THEMIS, 1, "-111",
                            THEMIS_NO_SUCCESS,
                            NetworkUtil.getAuthMethodStr(thisType));

                    NetworkRecord.BlobIdSet blobIdSet = createFhisProbe(nw, context);
                    if (blobIdSet == null
                            && hasNonFhisThemisResponse()) {
                        return;
                    }
                	record.blobIds = blobIdSet;
                    record.setPasswordMode(UserPrefs.getInstance(context));
                    // With no blob set the new record is forced dynamic whatever the caller
                    // passed.
                    AuthRecord threeCTemp = new AuthRecord(record,
                            Config.getInstance(context).getAuthFormat(""), "", "", true,
                            nw.predictedBytes == 1, forceDynamic || blobIdSet == null);
                    tempRecords.add(threeCTemp);
                    break;

                // These ordinals build a record with DIR_AUTO_CONNECT as its directory value,
                // passed both to the NetworkRecord and to the AuthRecord.
                case 4:
                case 6:
                case 7:
                case 8:
                    if (!isKeyNotRequired(nw.network)) {
                        ConnectionLogger.i(TAG, "True Positive Network: Not creating Auth record for network with key provided by themis");
                        return;
                    }
                    record = new NetworkRecord(ssid, DIR_AUTO_CONNECT, "", NetworkUtil.getAuthMethodStr(thisType), "", android2ipassWifiEncryption(security),
                            "", NetworkRecord.NetworkType.THEMIS, 1, "-108",
                            THEMIS_NO_SUCCESS,
                            NetworkUtil.getAuthMethodStr(thisType));

                    record.setPasswordMode(UserPrefs.getInstance(context));
                    AuthRecord eeTemp = new AuthRecord(record,
                            Config.getInstance(context).getAuthFormat(""), DIR_AUTO_CONNECT, "", true,
                            nw.predictedBytes == 1, forceDynamic);
                    tempRecords.add(eeTemp);
                    break;

                // Same shape as ordinal 2 without the database check, with its own constant value
                // in the record.
                case 5:
                    if (!isKeyNotRequired(nw.network)) {
                        ConnectionLogger.i(TAG, "True Positive Network: Not creating Auth record for network with key provided by themis");
                        return;
                    }
                    record = new NetworkRecord(ssid, "", "", NetworkUtil.getAuthMethodStr(thisType), "", android2ipassWifiEncryption(security),
                            "", NetworkRecord.NetworkType.THEMIS, 1, "-109",
                            THEMIS_NO_SUCCESS,
                            NetworkUtil.getAuthMethodStr(thisType));

                    record.setPasswordMode(UserPrefs.getInstance(context));
                    AuthRecord eeFipsTemp = new AuthRecord(record,
                            Config.getInstance(context).getAuthFormat(""), "", "", true,
                            nw.predictedBytes == 1, forceDynamic);
                    tempRecords.add(eeFipsTemp);
                    break;
                // These ordinals add every record rebuilt from the loaded networkRecord, with no
                // key check and no flags from the response.
                case 10:
                case 11:
                    AuthRecordList eeRecords = AuthRecordBuilder.
                            getInstance().
                            buildAuthRecords(context, networkRecord);
                    if (eeRecords.size() > 0) {
                        tempRecords.addAll(eeRecords.getAllRecords());
                    }
                    break;
                // Same shape as ordinals 4, 6, 7 and 8, including the DIR_AUTO_CONNECT directory
                // value, with its own constant value in the record.
                case 12:
                	if (!isKeyNotRequired(nw.network)) {
                		ConnectionLogger.i(TAG, "True Positive Network: Not creating Auth record for network with key provided by themis");
                		return;
                	}

                    NetworkRecord trustRecord = new NetworkRecord(ssid, DIR_AUTO_CONNECT, "", NetworkUtil.getAuthMethodStr(thisType), "", android2ipassWifiEncryption(security),
                            "", NetworkRecord.NetworkType.THEMIS, 1, "-112",
                            THEMIS_NO_SUCCESS,
                            NetworkUtil.getAuthMethodStr(thisType));

                    trustRecord.setPasswordMode(UserPrefs.getInstance(context));
                    AuthRecord trustTemp = new AuthRecord(trustRecord,
                    		Config.getInstance(context).getAuthFormat(""), DIR_AUTO_CONNECT, "", true,
                    		nw.predictedBytes == 1, forceDynamic);
                    tempRecords.add(trustTemp);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * The result always equals !hasSecurity(): the first alternative already requires
     * !hasSecurity(), so the encryption argument never changes the outcome.
     */
    public final boolean isKeyNotRequired(String encryption) {
        return ((StringUtils.isNullOrEmpty(encryption) && !hasSecurity()) || !hasSecurity());
    }

    /**
     * Example: "WPA2" gives true, while "Open", "" and null give false; any string containing
     * "Open" counts as unsecured.
     */
    public boolean hasSecurity() {
        return (security != null && security.length() > 0 && !security.contains("Open"));
    }

    /**
     * True only for a current record of type DIRECTORY on a network that is not exclusive.
     */
    public boolean isDirectoryNetwork() {
        return (currentRecord != null
                && currentRecord.networkType == NetworkRecord.NetworkType.DIRECTORY
                && !isExclusive());
    }

    /**
     * Same as isDirectoryNetwork but for records of type THEMIS.
     */
    public boolean isThemisTruePositiveNetwork() {
        return (currentRecord != null
                && currentRecord.networkType == NetworkRecord.NetworkType.THEMIS
                && !isExclusive());
    }

    /**
     * Needs a usable Themis response with at least one entry and a network that is not exclusive.
     */
    public boolean isThemisDefinedNetwork() {
        return (themisDefined && !hasEmptyThemisNetworksResponse() && !isExclusive());
    }

    /**
     * Either the flag is set, or the list holds more than just a user-probe record and the current
     * record is a directory or Themis record.
     */
    public boolean isIpassIdentifiedNetwork() {
        return ipassIdentified
                || (!authRecords.hasOnlyUserProbeAuthRecord()
                   && (isDirectoryNetwork() || isThemisTruePositiveNetwork()));

    }

    /**
     * True when any response has predictedBytes 0, the page kind rather than a probe; an empty
     * list gives false.
     */
    public synchronized boolean hasAutoConnectableThemisResponse() {

        for (NetworkResponse themisNw : themisNetworks) {
            if (themisNw.predictedBytes == 0) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Restarts iteration: the index goes back to -1, the first record becomes current again, and
     * every record is enabled.
     */
    public void resetAuthRecordIteration() {
    	authRecordIndex = -1;
        initNetworkFields();
        authRecords.enableAllRecords();
    	ConnectionLogger.i(TAG, "" + ssid + ": AuthRecords Iteration has been reset...");
    }

    /**
     * nextEnabledRecordIndex returns either -1 or an index below the size, so the second check
     * holds whenever the first one passes.
     */
    public boolean hasNextEnabledAuthRecord() {
        ConnectionLogger.i(TAG, "Size of mAuthRecordsList ::" ,
                Integer.toString(authRecords.size()));
        if (nextEnabledRecordIndex() == -1) {
            return false;
        }
        return (nextEnabledRecordIndex() < authRecords.size());
    }

    /**
     * Moves to the next enabled record and makes its network current. Example: with records A
     * enabled, B disabled and C enabled, calls from index -1 return A, then C, after which
     * nextEnabledRecordIndex gives -1.
     */
    public AuthRecord getNextEnabledAuthRecord() {

        int index = nextEnabledRecordIndex();

        if (index < authRecords.size()) {
            authRecordIndex = index;
        }

        AuthRecord record = authRecords.get(authRecordIndex);

        if (record != null) {
            currentRecord = record.network;
            updateAccessTypes();
        }

        return record;
    }

    /**
     * Before iteration starts, or if the index is out of range, this returns the first record.
     */
    public AuthRecord getCurrentAuthRecord () {
        return authRecords.get(authRecordIndex >= 0 && authRecordIndex < authRecords.size() ? authRecordIndex : 0);
    }

    /**
     * Only reads authRecordIndex; it skips null and disabled entries and gives -1 once the end of
     * the list is reached.
     */
    public final int nextEnabledRecordIndex() {

        int index = authRecordIndex;

        while (true) {
            index++;

            if (index >= authRecords.size()) {
                return -1;
            }

            if (authRecords.get(index) == null ) {
                continue;
            }

            if (authRecords.get(index).enabled) {
                return index;
            }
        }
    }

    /**
     * All five bit sets are cleared first so nothing from an earlier setup of the configuration
     * survives; then the exact security string picks the branch. For EAP the enterprise config is
     * added only when a current record, its account info and the credential info are all present.
     */
    public final void configureSecurity(Context context, WifiConfiguration configuration, CredentialInfo info) {

        configuration.allowedAuthAlgorithms.clear();
        configuration.allowedGroupCiphers.clear();
        configuration.allowedKeyManagement.clear();
        configuration.allowedPairwiseCiphers.clear();
        configuration.allowedProtocols.clear();

        // The rewrite to "Open" is stored on this object, so later calls and predicates see
        // "Open".
        if( TextUtils.isEmpty(this.security) ) {
        	
        	this.security = "Open";
            ConnectionLogger.w(TAG, "Empty security, assuming open");
        }

        if(this.security.equals("WEP") ){

            if( !TextUtils.isEmpty(this.passphrase) ) {

            	// Example: "0123456789" is ten hex digits and is used as is, while "secret" is
            	// stored as "\"secret\"".
            	if( this.keyFormat == 0 ){ //auto
                    int len = this.passphrase.length(); //string
                    
                    //
                    // Hex WEP keys have 10, 26 or 58 hex digits and are used as is;
                    // anything else is treated as ASCII and quoted.
                    //
                    if ((len == 10 || len == 26 || len == 58) &&
                    		isHexKey(this.passphrase)) {
                        configuration.wepKeys[0] = this.passphrase;
                    } else {
                        configuration.wepKeys[0] = convertToQuotedString(this.passphrase);
                    }
                }
                else {
                	
                    if( this.keyFormat == 1 ) //ascii
                    	
                    	configuration.wepKeys[0] = convertToQuotedString(this.passphrase); // for ASCII
                    else
                    	configuration.wepKeys[0] = this.passphrase; // for Hex, no quotes
                }
            }

            // Only key slot 0 is ever filled, so slot 0 is the one used for sending.
            configuration.wepTxKeyIndex = 0;

            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        }
        else if( this.security.equals("WPA") || this.security.equals("WPA2") )
        {
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

            // WPA2 selects RSN and WPA selects WPA; only one protocol bit is set here.
            configuration.allowedProtocols.set(this.security.equals("WPA2") ? WifiConfiguration.Protocol.RSN : WifiConfiguration.Protocol.WPA);

            // A 64-character hex string is used as a raw key; anything else, such as an ordinary
            // passphrase, is stored in quotes.
            if( !TextUtils.isEmpty(this.passphrase) )
                configuration.preSharedKey = ( this.passphrase.length() == 64 && isHexKey(this.passphrase)) ? this.passphrase : convertToQuotedString(this.passphrase);
        }
        else if( this.security.equals("EAP"))
        {
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);

            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

            configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

            WifiEnterpriseConfig config = null;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            } else {
            }

            // These early returns leave the key management and cipher bits set but install no
            // enterprise config.
            NetworkRecord sRecord = currentRecord;

            if (sRecord == null) {
                ConnectionLogger.e(TAG, "no record exists");
                return;
            }

            NetworkRecord.AccountInfo acctInfo = sRecord.accountInfo;

            if (acctInfo == null || info == null) {
                return;
            }

            config = new WifiEnterpriseConfig();
            config.setIdentity(identity);
            config.setAnonymousIdentity(anonymousIdentity);
            config.setPassword(info.password);

            // The protocol is split on '-': "PEAP-MSCHAPV2" gives method PEAP and phase 2
            // MSCHAPV2, while "TLS" gives method TLS and no phase 2.
            String protocol = acctInfo.protocol;
            String method = extractEapMethod(protocol);
            String phase2method = extractPhase2Method(protocol);

            // PEAP selects EAP method 0, TTLS 2 and TLS 1; any other name leaves the method unset.
            if( method.equalsIgnoreCase("PEAP") ) {
                config.setEapMethod(0);
            }
            else if ( method.equalsIgnoreCase("TTLS") ) {
                config.setEapMethod(2);
            }
            else if ( method.equalsIgnoreCase("TLS") ) {
                config.setEapMethod(1);
            }

            // MSCHAPV2 selects phase 2 method 3, MSCHAP 2 and PAP 1; the comparisons ignore case,
            // and an unlisted or missing phase 2 leaves it unset.
            if ( phase2method != null && phase2method.equalsIgnoreCase("MSCHAPV2") ) {
                config.setPhase2Method(3);
            }

            if ( phase2method != null && phase2method.equalsIgnoreCase("MSCHAP") ) {
                config.setPhase2Method(2);
            }

            if ( phase2method != null && phase2method.equalsIgnoreCase("PAP") ) {
                config.setPhase2Method(1);
            }

            // Only the first server name becomes the subject match, and only when validation is
            // requested.
            if (acctInfo.validateCertificate ) {

                String[] serverNames = acctInfo.serverNameArray;

                if (serverNames != null && serverNames.length > 0) {
                    config.setSubjectMatch(serverNames[0]);
                }
            }

            // Any failure while loading the CA certificate is logged and swallowed, and the config
            // is still installed without a CA certificate.
            try {
                String caCert = acctInfo.caCertificate;

                if (!StringUtils.isNullOrEmpty(caCert)) {

                    CertKey certKey = new CertKey(caCert);

                    CertificateHolder holder = new CertificateManager(context).getValidCert(certKey);

                    if (holder != null && holder.certificate != null) {
                        config.setCaCertificate(holder.certificate);
                    }
                }
            } catch (Exception ex) {
                ConnectionLogger.e(TAG, "Exception:", ex.getMessage());
            }
            configuration.enterpriseConfig = config;
        }
        else if( this.security.equals("8021X"))
        {
            // 802.1X uses IEEE8021X key management and, unlike WPA, also allows a NONE pairwise
            // cipher.
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);

            configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        }
        else if( !this.security.equals("Open"))
        {
            // An unrecognized security string returns with every bit set left cleared.
            return;
        }
        else
        {
          // Open networks need only NONE key management.
          configuration.allowedKeyManagement.set( WifiConfiguration.KeyMgmt.NONE );
        }
    }

    /**
     * Exact, case-sensitive comparison; an empty argument is logged before it is compared.
     */
    public boolean isSsidSame( String s )
    {
        if( StringUtils.isNullOrEmpty(s)) {
            ConnectionLogger.e(TAG, "ssid is null/empty");
        }

        return ( s.equals( this.ssid ) );
    }

    /**
     * A null network or null SSID is logged and gives false.
     */
    public boolean isSsidSame( WiFiNetwork config )
    {
        if( config == null || config.ssid == null)
        {
            ConnectionLogger.e(TAG, "config/ssid is null");

            return false;
        }
        return ( config.ssid.equals( this.ssid ) );
    }

    public String getLogString()
    {
        return String.format("Network properties : %s - BSSID = %s, AccessType = %s, Instance = %s", this.ssid, this.bssid, getAccessType(), createdAt );
    }

    /**
     * The confidence and access type are appended only for networks whose access type is neither
     * Other nor Unknown and that are not exclusive.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(ssid ).append("(")
                        .append( bssid ).append("):")
                        .append( " lvl=" ).append( signalLevel )
                        .append( " freq=" ).append( frequency );

        sb.append(" cap=").append(capabilities);
        if( supportsAuthentication() ) {

            sb.append(" ocn=").append(getThemisDerivedConfidence())
                .append(" acc=").append(accessType);
        }

        return sb.toString();
    }
    
    @Override
    public boolean equals(Object object)
    {
        // Two networks are equal only if their SSID and BSSID both match. The argument is cast
        // without a check, so null throws NullPointerException and any other type throws
        // ClassCastException.
        WiFiNetwork other = (WiFiNetwork) object;
        return this.ssid.equals(other.ssid) && this.bssid.equals(other.bssid);
    }

    @Override
    public int hashCode()
    {
       // Combines the SSID and BSSID hashes by multiplication, consistent with equals(). An
       // empty BSSID hashes to 0, so every network with an empty BSSID gets
       // hash 0 whatever its SSID. Swapping the two values gives the same hash.
       int value = this.ssid.hashCode();
       value *= this.bssid.hashCode();
       return value;
    }

    /**
     * Substring match on the security string: "WPA", "WPA2" and "WEP" give true, while "EAP",
     * "8021X" and "Open" give false.
     */
    public boolean requiresPsk()
    {
       return ( this.security != null && (this.security.contains("WPA") || this.security.contains("WPA2") || this.security.contains("WEP")) );
    }

    /**
     * Ordinals other than 0 and 1 always need a username and password. For 0 and 1 the answer
     * depends on the current record's protocol: "PEAP-MSCHAPV2", "TTLS-MSCHAPV2" and "TTLS-PAP" in
     * any case give true, while anything else or a missing protocol gives false.
     */
    public boolean requiresUsernamePassword() {

        // cases are AccessType ordinals
        switch (accessType.ordinal()) {
            case 0:
            case 1:
                break;
            default:
                return true;
        }

        if (currentRecord != null
                && currentRecord.accountInfo != null
                && currentRecord.accountInfo.protocol != null) {

            String protocol = currentRecord.accountInfo.protocol;

            if (protocol != null
                    && (protocol.compareToIgnoreCase("PEAP-MSCHAPV2") == 0
                    || protocol.compareToIgnoreCase("TTLS-MSCHAPV2") == 0
                    || protocol.compareToIgnoreCase("TTLS-PAP") == 0)) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Needs a known access type other than Other and a network that is not exclusive.
     */
    public boolean supportsAuthentication()
    {
        return (accessType != AccessType.Other && accessType != AccessType.Unknown && !isExclusive());
    }

    // This is a conservative 'best effort' attempt to detect EAP support
    // based on wifi manager network attributes
    public boolean supportsEap()
    {
        return ( this.capabilities.contains("EAP") );
    }

    /**
     * Example: "[WPA2-PSK-CCMP]" contains "WPA" and gives true, while "[ESS]" gives false.
     */
    public boolean isSecured()
    {
        return ( this.capabilities.contains("WPA") || this.capabilities.contains("WEP") );
    }

    /**
     * A network on the preferred list is always auto-connectable. Otherwise the access type must
     * be allowed, a PSK network must hold a non-empty passphrase, and the network must not be
     * exclusive.
     */
    public  boolean isAutoConnectable()
    {
        boolean typeAllowed;

        // cases are AccessType ordinals
        switch (accessType.ordinal()) {
            // For ordinals 0 and 1 only a current record of type DIRECTORY or THEMIS qualifies.
            case 0:
            case 1:
                // only directory or themis records qualify
                if (currentRecord == null) {
                    typeAllowed = false;
                } else {
                    NetworkRecord.NetworkType type = currentRecord.networkType;
                    typeAllowed = type == NetworkRecord.NetworkType.DIRECTORY
                            || type == NetworkRecord.NetworkType.THEMIS;
                }
                break;
            // These ordinals are never allowed, and every ordinal not listed is allowed.
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
                typeAllowed = false;
                break;
            default:
                typeAllowed = true;
                break;
        }

        if (!this.inPreferredList) {
            // Example: an allowed WPA2 network with an empty passphrase gives false, while an
            // allowed Open network that is not exclusive gives true.
            if (typeAllowed && (!requiresPsk() || ( requiresPsk() && (this.passphrase != null && this.passphrase.length() > 0)))) {
                if (!isExclusive()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the second token only when there are exactly two: "TTLS-PAP" gives PAP, while "TLS"
     * and "A-B-C" give null.
     */
    public final String extractPhase2Method( String protocol ) {
        String[] tokens = protocol.split("-");
        if( tokens.length == 2 ) {
            return tokens[1];

        } else {
            return null;

        }
    }
    
    /**
     * Returns the text before the first '-', or the whole string when there is none.
     */
    public final String extractEapMethod( String protocol ) {
        String[] tokens = protocol.split("-");
        return tokens[0];
    }
    
    @Override
	public int compareTo(Object nw) {
		
    	WiFiNetwork anotherNetwork = (WiFiNetwork)nw;
        // Ordering: equal networks give 0. Otherwise a preferred network sorts before a
        // non-preferred one, and the SSID, compared ignoring case, breaks remaining ties. Two
        // different networks with the same SSID and preference therefore compare as 0 here even
        // though equals() is false.
        return this.equals(anotherNetwork) ? 
        		0 : (this.preferred && !anotherNetwork.preferred ? -1 : 
        					(!this.preferred && anotherNetwork.preferred ? 
        						1 : 
        						this.ssid.compareToIgnoreCase(anotherNetwork.ssid)));
	}
    
    /**
     * Copies field by field. Lists, records and auth records are shared by reference with the
     * source, while access points are cloned and location is rebuilt; identity, anonymousIdentity,
     * inPreferredList and failureReason are not copied.
     */
    public synchronized void copy( WiFiNetwork anotherNetwork ) {

        if (anotherNetwork == null) {
            return;
        }

        accessType = anotherNetwork.accessType;
        authAccessType = anotherNetwork.authAccessType;
        authRecords = anotherNetwork.authRecords;
        bssid = anotherNetwork.bssid;
        bssidPlain = anotherNetwork.bssidPlain;
        capabilities = anotherNetwork.capabilities;
        ipassId = anotherNetwork.ipassId;

        accessInfo = anotherNetwork.accessInfo;

        savedFlag = anotherNetwork.savedFlag;
        callback = anotherNetwork.callback;
        createdAt = anotherNetwork.createdAt;
        authRecordIndex = anotherNetwork.authRecordIndex;

        pendingUpdate = anotherNetwork.pendingUpdate;

        frequency = anotherNetwork.frequency;
        passwordRequired = anotherNetwork.passwordRequired;
        preferred = anotherNetwork.preferred;

        overrideFlag = anotherNetwork.overrideFlag;
        autoJoinBlocked = anotherNetwork.autoJoinBlocked;
        falsePositive = anotherNetwork.falsePositive;
        roamingAlertShown = anotherNetwork.roamingAlertShown;

        connectionState = anotherNetwork.connectionState;
        currentRecord = anotherNetwork.currentRecord;
        networkRecord = anotherNetwork.networkRecord;
        priority = anotherNetwork.priority;
        retryCount = anotherNetwork.retryCount;
        timestamp = anotherNetwork.timestamp;
        security = anotherNetwork.security;

        userSelected = anotherNetwork.userSelected;

        signalLevel = anotherNetwork.signalLevel;
        ssid = anotherNetwork.ssid;
        noiseLevel = anotherNetwork.noiseLevel;
        passphrase = anotherNetwork.passphrase;
        keyFormat = anotherNetwork.keyFormat;
        themisNetworks = anotherNetwork.themisNetworks;
        themisStatus = anotherNetwork.themisStatus;
        themisInfo = anotherNetwork.themisInfo;
        themisCode = anotherNetwork.themisCode;
        credential = anotherNetwork.credential;
        themisKnownFlag = anotherNetwork.themisKnownFlag;
        themisDefined = anotherNetwork.themisDefined;
        rssiSample = anotherNetwork.rssiSample;
        aliasName = anotherNetwork.aliasName;
        ipassIdentified = anotherNetwork.ipassIdentified;
        pendingRecheck = anotherNetwork.pendingRecheck;
        recordsLoaded = anotherNetwork.recordsLoaded;
        personal = anotherNetwork.personal;
        forceAllRecords = anotherNetwork.forceAllRecords;
        themisDetails = anotherNetwork.themisDetails;
        managedQoE = anotherNetwork.managedQoE;
        // Cleared and refilled with clones, so later changes to an access point in the source do
        // not reach this set.
        accessPoints.clear();
        for (AccessPoint ap : anotherNetwork.accessPoints) {
        	accessPoints.add(ap.clone());
        }
        themisConfidence = anotherNetwork.themisConfidence;
        hopOnAccessPoints = anotherNetwork.hopOnAccessPoints;
        // Only a source that has a location replaces this one; otherwise this network keeps its
        // own.
        if( anotherNetwork.location != null ) {
            this.location = new Location("location");
            this.location.setLatitude(anotherNetwork.location.getLatitude());
            this.location.setLongitude(anotherNetwork.location.getLongitude());
        }
        this.locationTag = anotherNetwork.locationTag;
    }

    /**
     * Because copy() shares the auth records, Themis response list and hop-on list, changes to
     * those lists through the clone are seen by the original.
     */
    @Override
    public synchronized WiFiNetwork clone()
    {
       WiFiNetwork instance = new WiFiNetwork();
       instance.copy( this );
       return instance;
    }  
    
    /**
     * Resets only the identity and radio fields; records, Themis state and access points are left
     * untouched, and the signal goes to -1 rather than the -100 default.
     */
    public void clear()
    {
        ssid = "";
        bssid = "";
        bssidPlain = "";
        capabilities = "";
        signalLevel = -1;
        frequency = -1;
    }
    
    public boolean isRoamingAlertShown() {
        return this.roamingAlertShown;
    }

    /***
     * Helper method to convert security string to the directory encryption code
     * @param security The security string
     * @return The directory encryption code
     */
    public static String android2ipassWifiEncryption(String security)
    {
        // Exact match on each known string; anything else yields "1", the same code as Open.
        if (security.equals("Open"))
        {
            return "1";
        }
        else if (security.equals("WEP")) {
            return "2";
        }
        else if (security.equals("WPA")) {
            return "16";
        }
        else if (security.equals("WPA2")) {
            return "512";
        }
        else if (security.equals("8021X")) {
            // 4 | 8 gives 12, so "8021X" maps to "12".
            return Integer.toString(Integer.valueOf("4") | Integer.valueOf("8"));
        }
        else if (security.equals("EAP")) {
            // 64 | 128 | 1024 | 2048 gives 3264, so "EAP" maps to "3264".
            return Integer.toString((Integer.valueOf("64") | Integer.valueOf("128") | Integer.valueOf("1024") | Integer.valueOf("2048")));
        }
        return "1"; // no encryption
    }


    /**
     * Matches single codes only, so the combined codes "12" and "3264" that
     * android2ipassWifiEncryption produces for 8021X and EAP fall through to "Open".
     */
    public static String ipass2AndroidWifiEncryption(String encryption) {
        if (encryption.equals("1")) {
            return "Open";
        }
        else if (encryption.equals("2"))
        {
            return "WEP";
        }
        else if (encryption.equals("16")) {
            return "WPA";
        }
        else if (encryption.equals("512")) {
            return "WPA2";
        }
        else if (encryption.equals("4") || encryption.equals("8") ) {
            return "8021X";
        }
        else if (encryption.equals("64") || encryption.equals("128") || encryption.equals("1024") || encryption.equals("2048") ) {
            return "EAP";
        }
        return "Open"; // no encryption
    }

    /**
     * Checks every character, from last to first, against 0-9, A-F and a-f; "1aF" gives true,
     * "12g" gives false, and an empty string gives true because the loop never runs.
     */
    public static boolean isHexKey( String k )
    {
        int n = k.length() - 1;        
        for( int i = n ; i >= 0 ; i-- )
        {
            char chr = k.charAt( i );
            
            if( !((chr >= '0' && chr <= '9') || (chr >= 'A' && chr <= 'F') || (chr >= 'a' && chr <= 'f') ) )
            {                
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Null or empty gives "", a string that already starts and ends with a quote is returned
     * unchanged, and "abc" becomes "\"abc\"".
     */
    public static String convertToQuotedString( String s )
    { 
        if( TextUtils.isEmpty(s))
        {
            return "";
        }
        
        int n = s.length() - 1;
        
        if( n >= 0 )
        {
            if( s.charAt(0) != '"' || s.charAt(n) != '"' )
            {
                return AppHelpers.concatThreeStrings("\"", s, "\"");
            }
        }

        return s;
    }

    public double getFrequency() {
        return this.frequency;
    }

    /**
     * Once the status is known, the result is 5 unless the network is a false positive or has
     * neither a non-negative prediction nor a stored confidence of 5, in which case it is 0;
     * before that, the stored themisConfidence is returned.
     */
    public int getThemisDerivedConfidence() {

        if (isThemisStatusKnown()) {
            if (!falsePositive &&  (getBestThemisPredictedSuccess() >= 0 || themisConfidence == 5)) {
                return 5;
            } else {
                return 0;
            }
        }

        return themisConfidence;
    }

    /**
     * Only the status values 2 and 50 count as known.
     */
    public boolean isThemisStatusKnown() {
    	return (themisStatus == 2
				|| themisStatus == 50);
    }

	public synchronized boolean hasEmptyThemisNetworksResponse() {
		return themisNetworks.size() == 0;
	}

	/**
	 * Set from the Themis response coordinates and by copy(); no other method in this class clears
	 * it.
	 */
	public Location location;
	/**
	 * Taken from response.probeType and cleared by loadPersonalDirectoryRecord.
	 */
	public ThemisApResponse.ProbeType themisInfo;

    public boolean getManagedQoEFlag() { return this.managedQoE; }

    /**
     * Exclusive means the current auth list has its userProbe flag set, for example by a blacklist
     * match in loadDirectoryRecord.
     */
    public boolean isExclusive() {
        return (authRecords.userProbe);

    }
}
