/*
 * Holds a snapshot of one Wi-Fi network, copied once by the WiFiNetwork constructor into public
 * mutable fields, which callers read through getters and partly change through setters. While
 * copying, the constructor also derives two flags: whether the network's saved configuration may
 * be removed, and whether it is marked for an FHIS2 user probe. Other methods work out answers
 * from the stored strings, such as a usage type from the access-type prefix and security or
 * capability checks by substring. Equality and hashing depend only on SSID and BSSID. clone copies
 * every field one by one and shares the credential and QoE objects rather than copying them.
 */
package com.fendatro.smartconnect.connection;

import android.net.wifi.WifiManager;

import com.fendatro.smartconnect.credential.SMCCredential;

import app.util.AppHelpers;
import themis.QoeMetrics;
import app.device.state.StringUtils;
import app.wlan.types.AccessType;
import wifi.network.WiFiNetwork;
import app.connection.telemetry.NetworkUtil;

public class SMCWiFiNetwork extends SMCNetwork {


	//auth constants
	public static final String EAP = "EAP";

	public static final String WEP = "WEP";
	public static final String WPA = "WPA";
	public static final String WPA2 = "WPA2";
	public static final String IEEE8021X = "8021X";
	public static final String CAPABILITY_PSK = "-PSK-";
	public static final String CAPABILITY_WEP = "WEP";
	public static final String OPEN = "Open";


	public SMCCredential mCredential = null;
	/**
	 * Used by getUiSignalLevel, which asks WifiManager.calculateSignalLevel for a bar count in the
	 * range 0 to 3.
	 */
	public static final int UI_SIGNAL_LEVELS = 4;//constant for Android signal strength display levels


	public String mAccessType = "";
	public String mBssid = "";
	public String mCapabilities = "";
	public String mCaptchaUrl = "";
	public String mDirId = "";
	public String mPreAuthActionCommand = "";
	public String mSecurity = "";
	public String mSsid = "";	
	public String mTncMessage = "";
	public String mWifiKey =  "";
	

	public boolean mDirectoryNetwork = false;
	public boolean mIsBlackListedInPreAuth = false;//blacklisted in the pre-auth process
	public boolean mIsExclusive = false;
	public boolean mIsHidden = false;
	public boolean mIsIpassIdentifiedNetwork = false;
	public boolean mIsManagedQoE = false;
	public boolean mIsMovingNetwork = false;
	public boolean mIsPreferredNetwork = false;
	public boolean mIsThemisStatusKnown = false;
	public boolean mIsThemisDefinedNetwork = false;
	public boolean mIsThemisFalsePositiveNetwork = false;
	public boolean mIsThemisTruePositiveNetwork = false;
	public boolean mIsUserProbeEnabled = false;
	public boolean mRemoveNetworkAllowed = false;
	public boolean mRequiresAuthentication = false;
	public boolean mRequiresCredentials = false;
	public boolean mIsAutoConnectable = false;

	/**
	 * The -1 values mean "not set"; only the WiFiNetwork constructor fills them, so an instance
	 * from the no-arg constructor keeps them.
	 */
	public int mConfidence = -1;
	public int mConnectionStatus = 0;
	public int mPredictedSuccess = -1;//predicted probability of success in getting connected
	public int mSignalLevel = -1;
	public int mThemisRankingStatus = -1;

	public long mConnectionTimeStamp = 0;
	public boolean mMarkedForFHIS2UserProbe = false;

	public String mRedirectionUrl = null;
	public QoeMetrics mQoE;


	/**
	 * Several fields take source fields under other names: mCaptchaUrl from ipassId, mTncMessage
	 * from aliasName, mIsHidden from savedFlag, mIsMovingNetwork from themisKnownFlag and
	 * mIsBlackListedInPreAuth from overrideFlag.
	 */
	public SMCWiFiNetwork(WiFiNetwork wifiNetwork) {
		super("wifi");

		mAccessType = NetworkUtil.getAccessProcedure(wifiNetwork.getAccessType());

		mBssid = wifiNetwork.bssid;
		mCapabilities = wifiNetwork.capabilities;
		mCaptchaUrl = wifiNetwork.ipassId;
		// Turns the WiFiNetwork callback into a status code, so mConnectionStatus reflects the
		// state at construction time only.
		mConnectionStatus = SMCConnectionUtil.getConnectionStatusCode(wifiNetwork.callback);
		mDirId = wifiNetwork.getDirID();
		mPreAuthActionCommand = "";
		mSecurity = wifiNetwork.security;
		mSsid = wifiNetwork.ssid;
		mWifiKey = wifiNetwork.passphrase;
		

		mDirectoryNetwork = wifiNetwork.isDirectoryNetwork();
		mIsIpassIdentifiedNetwork = wifiNetwork.isIpassIdentifiedNetwork();

		mIsBlackListedInPreAuth = wifiNetwork.overrideFlag;
		mIsExclusive = wifiNetwork.isExclusive();
		mIsThemisStatusKnown = wifiNetwork.isThemisStatusKnown();

		mIsThemisDefinedNetwork = wifiNetwork.isThemisDefinedNetwork();
		mIsThemisFalsePositiveNetwork = wifiNetwork.falsePositive;
		mIsThemisTruePositiveNetwork = wifiNetwork.isThemisTruePositiveNetwork();
		mRemoveNetworkAllowed = isRemoveNetworkConfigAllowed(wifiNetwork);

		mRequiresAuthentication = wifiNetwork.supportsAuthentication();
		mRequiresCredentials = wifiNetwork.requiresUsernamePassword();



		mConfidence = wifiNetwork.getThemisDerivedConfidence();
		mSignalLevel = wifiNetwork.signalLevel;
		mThemisRankingStatus = wifiNetwork.themisStatus;
		mTncMessage = wifiNetwork.aliasName;
		mPredictedSuccess = wifiNetwork.getBestThemisPredictedSuccess();

		mIsMovingNetwork = wifiNetwork.themisKnownFlag;
		mQoE = wifiNetwork.themisDetails;
		mIsManagedQoE = wifiNetwork.managedQoE;


		mIsHidden = wifiNetwork.savedFlag;
		mIsPreferredNetwork = wifiNetwork.inPreferredList;
		mIsUserProbeEnabled = wifiNetwork.pendingRecheck;
		mIsAutoConnectable = wifiNetwork.isAutoConnectable();


		// Because && short-circuits, authRecords is read only when ipassIdentified is false; it
		// must then be non-null, or this line throws NullPointerException.
		mMarkedForFHIS2UserProbe = wifiNetwork.ipassIdentified == false && wifiNetwork.authRecords.hasOnlyUserProbeAuthRecord() && wifiNetwork.accessType == AccessType.FHIS2;
		mRedirectionUrl = wifiNetwork.locationTag;

	}

	/**
	 * Used by clone; fields keep their declared defaults (empty strings, false, -1, null QoE), and
	 * the base class gets "wifi" as the constructor argument.
	 */
	public SMCWiFiNetwork() {
		super("wifi");
	}

	/**
	 * The SSID must be non-empty, and then at least one of three conditions must hold. Example: an
	 * unsecured "Cafe" gives true, while a network with an empty SSID gives false even when it is
	 * a directory network.
	 */
	private boolean isRemoveNetworkConfigAllowed(WiFiNetwork network) {
		return (!StringUtils.isNullOrEmpty(network.ssid) &&
				(network.isDirectoryNetwork() || network.isThemisTruePositiveNetwork() || !network.hasSecurity()));
	}

	public long getQoEDownloadSpeed() {
		// -1 means "no historic QoE", the same sentinel that the three getters below use.
		return (mQoE != null ) ? mQoE.downloadSpeed : -1;
	}

	public int getQoELatency() {
		return (mQoE != null ) ? mQoE.latency : -1;
	}

	public long getQoEUploadSpeed() {
		return (mQoE != null ) ? mQoE.uploadSpeed : -1;
	}

	public int getQoePacketLoss() {
		return (mQoE != null ) ? mQoE.packetLoss : -1;
	}

	@Override
	public synchronized SMCWiFiNetwork clone() {
		SMCWiFiNetwork network = new SMCWiFiNetwork();

		network.mSsid = this.mSsid;
		network.mBssid = this.mBssid;
		network.mCapabilities = this.mCapabilities;
		network.mSecurity = this.mSecurity;
		network.mWifiKey = this.mWifiKey;

		network.mAccessType = this.mAccessType;

		network.mSignalLevel = this.mSignalLevel;
		network.mConfidence = this.mConfidence;
		network.mDirectoryNetwork = this.mDirectoryNetwork;
		network.mIsIpassIdentifiedNetwork = this.mIsIpassIdentifiedNetwork;
		network.mRemoveNetworkAllowed = this.mRemoveNetworkAllowed;
		network.mRequiresAuthentication = this.mRequiresAuthentication;
		network.mCaptchaUrl = this.mCaptchaUrl;
		network.mDirId = this.mDirId;	
		network.mRequiresCredentials = this.mRequiresCredentials;
		network.mThemisRankingStatus = this.mThemisRankingStatus;


		network.mIsThemisTruePositiveNetwork = this.mIsThemisTruePositiveNetwork;
		network.mIsBlackListedInPreAuth = this.mIsBlackListedInPreAuth;
		network.mIsThemisFalsePositiveNetwork = this.mIsThemisFalsePositiveNetwork;
		network.mIsThemisDefinedNetwork = this.mIsThemisDefinedNetwork;
		network.mIsExclusive = this.mIsExclusive;


		//other state info
		network.mConnectionStatus = this.mConnectionStatus;
		network.mConnectionTimeStamp = this.mConnectionTimeStamp;
		network.mPreAuthActionCommand = this.mPreAuthActionCommand;
		network.mTncMessage = this.mTncMessage;
		network.mPredictedSuccess = this.mPredictedSuccess;

		network.mCredential = this.mCredential;      
		network.mIsMovingNetwork = this.mIsMovingNetwork;
		network.mQoE = this.mQoE;
		network.mIsManagedQoE = this.mIsManagedQoE;


		network.mIsHidden = this.mIsHidden;
		network.mIsPreferredNetwork = this.mIsPreferredNetwork;
		network.mIsUserProbeEnabled = this.mIsUserProbeEnabled;


		network.mIsThemisStatusKnown = this.mIsThemisStatusKnown;
		network.mIsAutoConnectable = this.mIsAutoConnectable;

		network.mMarkedForFHIS2UserProbe = this.mMarkedForFHIS2UserProbe;
		network.mRedirectionUrl = this.mRedirectionUrl;
		return network;
	}




	@Override
	public boolean equals(Object object) {
		// Equality is decided by mSsid and mBssid, so changing mSsid or mBssid through the setters
		// also changes which networks this one equals.
		return (object != null && object instanceof SMCWiFiNetwork && (hashCode() == object.hashCode())
				&& mSsid.equals(((SMCWiFiNetwork) object).mSsid) && mBssid.equals(((SMCWiFiNetwork) object).mBssid));
	}

	public String getAccessType() {
		return mAccessType;
	}

	public String getBssid() {
		return mBssid;
	}

	public String getCapabilities() {
		return mCapabilities;
	}

	public String getCaptchaUrl() {
		return mCaptchaUrl;
	}

	@Deprecated
	public int getConfidence() {
		return mConfidence;
	}

	public int getConnectionStatus() {
		return mConnectionStatus;
	}

	/**
	 * Timestamp when ConnectionStatus was changed to CONNECTED.
	 * @return Timestamp in ms, 0 if it has not been set
	 */
	public long getConnectionTimeStamp() {
		return mConnectionTimeStamp;
	}

	public SMCCredential getCredential() {
		return mCredential;
	}

	public String getDirId() {
		return mDirId;
	}

	public boolean getManagedQoEFlag() {
		return mIsManagedQoE;
	}

	public int getPredictedSuccess() {
		return mPredictedSuccess;
	}

	public boolean getPreferredFlag() {
		return mIsPreferredNetwork;
	}

	public String getRedirectionUrl() {
		return mRedirectionUrl;
	}

	public String getSecurity() {
		return mSecurity;
	}

	public int getSignalLevel() {
		return mSignalLevel;
	}

	public String getSsid() {
		return mSsid;
	}

	public String getTncMessage() {
		return mTncMessage;
	}
	/**
	 * mSignalLevel is passed as an RSSI in dBm, so the returned UI level always falls between 0
	 * and UI_SIGNAL_LEVELS - 1.
	 */
	public int getUiSignalLevel() {
		return WifiManager.calculateSignalLevel(mSignalLevel, UI_SIGNAL_LEVELS); 
	}

	public int getUsageType() {
		// Any network not identified by iPass, or one with a null access type, returns 0.
		if (mIsIpassIdentifiedNetwork == true && mAccessType != null) {
			// The prefix test is case-sensitive. Example: "GIS" returns 1 and "FHIS2" returns 2,
			// but "8021X" (the IEEE8021X constant) matches neither group and returns 0.
			if (mAccessType.startsWith("GI") ||
					mAccessType.startsWith("GC") ||
					mAccessType.startsWith("CG") ||
					mAccessType.startsWith("FLT1") ||
					mAccessType.startsWith("FLT.2") ||
					mAccessType.startsWith("8021x")) {
				return 1;
			}
			else if (mAccessType.startsWith("FH") ||
					mAccessType.startsWith("DS")) {
				return 2;
			}
		}
		return 0;
	}

	public String getWifiKey() {
		return mWifiKey;
	}

	public boolean hasHistoricQoE() {
		return (mQoE != null);
	}

	@Override
	public int hashCode() {
		// Multiplying the two string hashes may overflow and wrap, which is allowed. Networks that
		// are equal always hash the same, which keeps hashCode consistent with equals.
		return ((mSsid.hashCode()) * (mBssid.hashCode()));
	}

	public boolean isAssessSupported() {
		// True when the network is in the directory, is Themis-defined, or is a Themis false
		// positive.
		return (mDirectoryNetwork || mIsThemisDefinedNetwork || mIsThemisFalsePositiveNetwork);
	}

	public boolean isAutoConnectable() {
		return mIsAutoConnectable;
	}

	public boolean isBlackListedInPreAuth() {
		return mIsBlackListedInPreAuth;
	}

	public boolean isFalsePositiveNetwork() {
		return mIsThemisFalsePositiveNetwork;
	}

	public boolean isHidden() {
		return mIsHidden;
	}

	public boolean isIpassNetwork() {
		return mIsIpassIdentifiedNetwork;
	}

	public boolean isMarkedForFHIS2UserProbe() {
		return mMarkedForFHIS2UserProbe;
	}
	public boolean isMovingNetwork() {
		return mIsMovingNetwork;
	}

	public boolean isRemoveNetworkAllowed() {
		return mRemoveNetworkAllowed;
	}

	public boolean isThemisStatusKnown() {
		return mIsThemisStatusKnown;
	}

	public boolean isThemisTruePositiveNetwork() {
		return mIsThemisTruePositiveNetwork;
	}

	public boolean isUserProbeEnabled() {
		return mIsUserProbeEnabled;
	}


	public boolean requiresAuthentication() {
		return mRequiresAuthentication;
	}

	public boolean requiresCredentials() {
		return mRequiresCredentials;
	}

	/**
	 * Checks if this network's security could require an access key.
	 * Warning: the SMCWiFiNetwork object is not guaranteed to have the key itself.
	 * @return True if the security shows WPA, WPA2, or WEP.
	 */
	public boolean requiresPsk() {
		// The match is by substring, so "WPA2-PSK" already matches through WPA alone, and the WPA2
		// check never changes the result.
		return (mSecurity != null && (mSecurity.contains(WPA) || mSecurity.contains(WPA2) || mSecurity.contains(WEP)));
	}

	public void setBssid(String bssid) {
		mBssid = bssid;
	}

	public void setConnectionTimeStamp(long connectionTimeStamp) {
		this.mConnectionTimeStamp = connectionTimeStamp;
	}


	public void setCredential(SMCCredential credential) {
		mCredential = credential;
	}

	public void setManagedQoEFlag(boolean managedQoEFlag) {
		mIsManagedQoE = managedQoEFlag;
	}

	public void setPreferredFlag(boolean preferredFlag) {
		mIsPreferredNetwork = preferredFlag;
	}

	public void setSsid(String ssid) {
		mSsid = ssid;
	}

	public void setWifiKey(String key) {
		mWifiKey = key;
	}

	public boolean supportsEap() {
		// Substring check on the raw capabilities string, for example "[WPA2-EAP-CCMP][ESS]".
		// mCapabilities must be non-null, which also holds for the two checks below.
		return mCapabilities.contains(EAP);
	}

	/**
	 * The "open" term is not a literal capability. This returns true if the discrete capabilities for the network identify as an open network.
	 * This is based on the lack of true capabilities: WEP, PSK, and EAP.
	 * @return True if none of EAP, PSK or WEP is supported.
	 */
	public boolean supportsOpen() {
		// Example: "[ESS]" gives true, while "[WPA2-PSK-CCMP][ESS]" gives false because
		// supportsPsk matches.
		return (!supportsEap() && !supportsPsk() && !supportsWep());
	}

	public boolean supportsPsk() {
		// A bracketed "[WEP]" token also counts as PSK, so "[WEP][ESS]" returns true here and from
		// supportsWep.
		return (mCapabilities.contains("PSK") || (mCapabilities.contains("[" + CAPABILITY_WEP + "]")));
	}

	public boolean supportsWep() {
		// Matches "WEP" anywhere in the string, not only as a bracketed token.
		return mCapabilities.contains(CAPABILITY_WEP);
	}

	public String toCompactString() {
		// Builds "ssid(" and passes the BSSID and "):" to the helper, giving a short key made only
		// of the two fields that equality uses.
		return AppHelpers.appendTwoStrings(new StringBuilder().append(mSsid).append("("), mBssid, "):");
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(mSsid);
		builder.append("(");
		// Adds the BSSID, the closing "):" and the start of the security label, in that order.
		AppHelpers.appendThreeStringsVoid(builder, mBssid, "):", " sec=");
		builder.append(mSecurity);
		builder.append(" lvl=");
		builder.append(mSignalLevel);
		builder.append(" cap=");
		builder.append(mCapabilities);
		builder.append(" acc=");
		builder.append(mAccessType);
		// Confidence is printed only for iPass-identified networks, so the other networks' log
		// lines end at the access type.
		if (mIsIpassIdentifiedNetwork) {
			builder.append(" ocn=");
			builder.append(mConfidence);
		}
		return builder.toString();
	}
}
