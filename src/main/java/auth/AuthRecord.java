/*
 * Holds one network's authentication settings and turns a user's credentials into the key/value
 * map that a connection attempt uses. The constructors fix realm, domain, password mode and access
 * type; getAuthCreds then chooses a password path (dynamic password, SPAP-encrypted or plain),
 * writes PASSWORD, and only when that step succeeded builds the inner NAI and the outer NAI.
 * buildNai loads the record's authMethod or inner template into an NaiFormatter. toString runs
 * buildNai with fixed marker values, so records that would format alike render to the same text;
 * AuthRecordBuilder relies on this to drop duplicates.
 */
package auth;

import android.content.Context;

import com.cytaren.aca.AcaDynamicPasswordJni;

import app.config.Config;
import app.config.NetworkRecord;
import app.config.NetworkRecord.PasswordMode;
import app.config.UserPrefs;
import app.credential.CredentialSource;
import app.credential.StringNaiTemplate;
import app.credential.TypedNaiTemplate;
import app.connection.CredentialInfo;
import app.connection.telemetry.NetworkUtil;
import logging.connection.ConnectionLogger;
import app.device.state.Logger2;
import app.device.state.NaiFormatter;
import app.device.state.StringUtils;
import app.wlan.types.AccessType;
import app.otp.OtpProvider;
import crypto.spap.core.cipher.SpapCipher;

import java.util.ArrayList;
import java.util.Map;

public class AuthRecord
{	public final NetworkRecord network;
	/**
	 * Derived from the network's authMethod by NetworkUtil, or Unknown when there is no network;
	 * X8021 sends getAuthCreds down the inner-template path for the NAI.
	 */
	public AccessType accessType;
	/**
	 * Never null after construction, because null prefixes become ""; it becomes buildNai's realm
	 * argument for non-802.1X records and in toString.
	 */
	public final String realm;
	public final String domain;
	public String authMethod;
	public boolean usidEnabled;
	/**
	 * Copied from the network only by the realm/domain constructor, while the 802.1X and
	 * network-only constructors force false; canDoISEELAuth returns false whenever this is false.
	 */
	public final boolean iseelEnabled;
	public final PasswordMode passwordMode;
	/**
	 * Every constructor except the network-only one sets this to true; while it is false, buildNai
	 * returns "".
	 */
	public boolean requiresNai = false;
	public boolean forceNai;
	public boolean forceDynamic;
	/**
	 * Set only by the 802.1X constructor and null otherwise; a null value makes getAuthCreds fall
	 * back to buildNai for both NAIs.
	 */
	public AccountHolder accountInfo;
	public boolean enabled = true;
	
	/**
	 * The static getters dereference the holder without a null check, so callers test accountInfo
	 * first, as getAuthCreds does.
	 */
	private static class AccountHolder
	{
		public String account;
		public StringNaiTemplate innerFormat;
		public TypedNaiTemplate outerFormat;
		
		public AccountHolder(String account, StringNaiTemplate innerFormat, TypedNaiTemplate outerFormat)
		{
			this.account = account;
			this.innerFormat = innerFormat;
			this.outerFormat = outerFormat;
		}
		
		public static String getAccount(AccountHolder holder)
		{
			return holder.account;
		}
		
		public static TypedNaiTemplate getOuterFormat(AccountHolder holder)
		{
			return holder.outerFormat;
		}
	}
	

	/**
	 * Takes innerPrefix as realm and outerPrefix as domain, with null becoming "". ISEEL is
	 * switched off and both force flags are cleared whatever the network says.
	 */
	public AuthRecord(NetworkRecord network, String authMethod, String account, StringNaiTemplate innerFormat,
			TypedNaiTemplate outerFormat, String innerPrefix, String outerPrefix, boolean usidEnabled)
	{
		super();
		this.requiresNai = true;
		this.network = network;
		this.accessType = NetworkUtil.getAccessType(network.authMethod);
		this.realm = innerPrefix == null ? "" : innerPrefix;
		this.domain = outerPrefix == null ? "" : outerPrefix;
		this.authMethod = authMethod;
		this.accountInfo = new AccountHolder(account, innerFormat, outerFormat);
		this.usidEnabled = usidEnabled;
		this.iseelEnabled = false;
		this.passwordMode = this.network.passwordMode;
		this.forceNai = false;
		this.forceDynamic = false;
	}

	/**
	 * Unlike the 802.1X constructor, this one keeps the network's ISEEL setting.
	 */
	public AuthRecord(NetworkRecord network, String authMethod, String realm, String domain,
		boolean usidEnabled, boolean forceNai, boolean forceDynamic)
	{
		super();
		this.requiresNai = true;
		this.network = network;
		this.accessType = NetworkUtil.getAccessType(network.authMethod);
		this.realm = realm == null ? "" : realm;
		this.domain = domain == null ? "" : domain;
		this.authMethod = authMethod;
		this.usidEnabled = usidEnabled;
		this.iseelEnabled = this.network.iseelEnabled;
		this.passwordMode = this.network.passwordMode;
		this.forceNai = forceNai;
		this.forceDynamic = forceDynamic;
	}

	/**
	 * Leaves requiresNai false, so buildNai and toString produce an empty NAI for records the
	 * builder passes through untouched.
	 */
	public AuthRecord(NetworkRecord network)
	{
		super();
		this.network = network;
		this.accessType = NetworkUtil.getAccessType(network.authMethod);
		this.realm = "";
		this.domain = "";
		this.authMethod = "";
		this.usidEnabled = false;
		this.iseelEnabled = false;
		this.passwordMode = this.network.passwordMode;
		this.forceNai = false;
		this.forceDynamic = false;
	}

	/**
	 * With no network, accessType is Unknown, so getAuthCreds never takes the 802.1X branch and
	 * logs an empty network name.
	 */
	public AuthRecord(boolean iseelEnabled, boolean usidEnabled, 
		String authMethod, PasswordMode passwordMode)
	{
		super();
		this.requiresNai = true;
		this.network = null;
		this.accessType = AccessType.Unknown;
		this.realm = "";
		this.domain = "";
		this.authMethod = authMethod;
		this.usidEnabled = usidEnabled;
		this.iseelEnabled = iseelEnabled;
		this.passwordMode = passwordMode;
		this.forceNai = false;
	}

	public void setAuthMethod(String authMethod)
	{
		this.authMethod = authMethod;
	}
	
	public void setNetworkUSIDEnabled(boolean enabled) 
	{
		this.usidEnabled = enabled;
	}
	 
	public void setRequiresNAI(boolean requiresNai)
	{
		this.requiresNai = requiresNai;
	}

	/**
	 * True only when all three hold: the record enables ISEEL, the shared helper reports support,
	 * and the user preferences (read through the helper's context) say the ISEEL keys are valid.
	 */
	public boolean canDoISEELAuth(Context context) {
		if (iseelEnabled) {
			IseelAccessHelper helper = IseelAccessHelper.getInstance(context);
			boolean validKeys = UserPrefs.getInstance(helper.context).isISEELKeysValid();
			if (helper.iseelSupported && validKeys) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Returns true when a password was produced; in that case authCreds gains PASSWORD, NAI and
	 * OUTER_NAI. Null creds return false with the map untouched, and a failed SPAP encryption
	 * returns false with no entry written. The ISEEL decision is taken from the caller's flag, not
	 * recomputed.
	 */
	public boolean getAuthCreds(OtpProvider otpProvider, Context context, Config config, UserPrefs userPrefs, String usid, String macAddr, String postSignature,
		CredentialInfo creds, boolean canDoISEELAuth, Map<String, String> authCreds, String salt, String nonce, String seName)
  	{
		boolean dynamicPassword = false;
		String friendlyName = null;
		boolean valid = false;
		
		if (creds != null)
		{
			friendlyName = network == null ? "" : network.ssid;
			ConnectionLogger.info("OM.AuthRecord", new Object[]{"getAuthCreds for Network=", friendlyName, 
				", iSEELEnabled=", iseelEnabled, ", canDoISEELAuth=", canDoISEELAuth, ", PasswordMode=", passwordMode});
			String eiseelPass = null, eiseelUname = null;
			// Dynamic password mode wins even when canDoISEELAuth is true. valid is set before the
			// provider is called, so whatever string it returns is stored. dynamicPassword later
			// sets skipRealm in buildNai.
			if (passwordMode == PasswordMode.DynPwd)
			{
				String acaSecret = userPrefs.getAcaSecret();
				String userAuthToken = userPrefs.getAcaUserAuthToken();
				AcaDynamicPasswordJni.Platform plat = AcaDynamicPasswordJni.Platform.eANDROID;
				String otp = "";
				dynamicPassword = valid = true;
				String sessionIdPrefix = UserPrefs.getInstance(context).getSessionIdentifierPrefix();
				// Only the exact session prefix "1M" selects getOTPPassword; a null, empty or
				// other prefix uses getDynamicPassword with the same arguments.
				if(!StringUtils.isNullOrEmpty(sessionIdPrefix) && sessionIdPrefix.equals("1M")){
					otp = otpProvider.getOTPPassword(userAuthToken, acaSecret, plat.code, postSignature, macAddr);
					boolean beta = Config.getInstance(context).isBetaCustomer();
					if (beta) {
						ConnectionLogger.info("OM.AuthRecord", new Object[]{"acaSecret: ", "***", "userAuthToken: ", "***", "otp: ", "***"});
					}
				}else{
					otp = otpProvider.getDynamicPassword(userAuthToken, acaSecret, plat.code, postSignature, macAddr);
					boolean beta = config.isBetaCustomer();
					if (beta) {
						ConnectionLogger.info("OM.AuthRecord", new Object[]{"acaSecret: ", "***", "userAuthToken: ", "***", "dynpwd: ", "***"});
					}
				}

				authCreds.put("PASSWORD", otp);
				ConnectionLogger.info("OM.AuthRecord", new Object[]{"Dynamic password generated, client will do dynamic password authentication"});
			}
			else if (canDoISEELAuth)
			{
				// SpapCipher.encrypt gets these seven values in a fixed positional order. The code
				// reads the first output builder as the encrypted user name and the second as the
				// encrypted password, so reordering either list changes what is sent.
				ArrayList<String> inp = new ArrayList<String>();
				ArrayList<StringBuilder> out = new ArrayList<StringBuilder>();
				
				// Prepare the input
				inp.add(creds.userName);
				inp.add(creds.password);
				inp.add(macAddr);
				inp.add(postSignature);
				inp.add(salt);
				inp.add(nonce);
				inp.add(seName);

				// Prepare the output
				StringBuilder builder1, builder2;
				builder1 = new StringBuilder();
				builder2 = new StringBuilder();
				out.add(builder1);
				out.add(builder2);
				
				// Encrypt
				try
				{
					// Any exception counts as a failure: no PASSWORD is written and the method
					// returns false.
					valid = SpapCipher.encrypt(inp, out, true);
				}
				catch (Exception ex)
				{
					Logger2.error("OM.ISEELHelper", ex);
					valid = false;
				}
	
				if (valid)
				{
					ConnectionLogger.info("", new Object[]{"SPAP encryption Success"});
					// The encrypted user name is passed to every NAI builder below as the password
					// argument. It stays null outside the ISEEL path, which leaves provSuffix
					// unset in buildNai.
					eiseelUname = out.get(0).toString();
					eiseelPass = out.get(1).toString();
				}
				else
				{
					ConnectionLogger.error("", "SPAP encryption Failure");
				}
				
				if (valid)
				{
					authCreds.put("PASSWORD", eiseelPass);
				}
			}
			else
			{
				// unencrypted password - no encryption
				valid = true;
				// Plain mode stores creds.password exactly as given.
				authCreds.put("PASSWORD", creds.password);
			}
			
			if (valid)
			{
				String nai = null;
				// For 802.1X the inner NAI ignores this record's realm and domain and passes ""
				// instead. The account's inner template is used when an account name is set, and
				// buildNai otherwise.
				if (accessType == AccessType.X8021)
				{
					if (accountInfo == null || StringUtils.isNullOrEmpty(AccountHolder.getAccount(accountInfo)))
					{
						nai = buildNai(config, canDoISEELAuth, dynamicPassword, usid, creds.prefix, creds.userName, creds.domain, eiseelUname, "", "");
					}
					else
					{
						nai = accountInfo.innerFormat.getNaiString(config, canDoISEELAuth, dynamicPassword, usid, creds.prefix, creds.userName, creds.domain, eiseelUname, "", "", usidEnabled);
					}
				}
				else
				{
					// Other access types put the record's realm and domain into the NAI.
					nai = buildNai(config, canDoISEELAuth, dynamicPassword, usid, creds.prefix, creds.userName, creds.domain, eiseelUname, this.realm, this.domain);
				}
				
				authCreds.put("NAI", nai);
				
				// Only an outer template yields an outer NAI. USER_SPECIFIED uses the template's
				// naiFormat text literally. DEFINED_SOURCE renders through the template when an
				// account is set, and through buildNai otherwise. Any other source leaves it null.
				String outerNai = null;
				if (accountInfo != null && 
					AccountHolder.getOuterFormat(accountInfo) != null)
				{
					TypedNaiTemplate tp = 
						AccountHolder.getOuterFormat(accountInfo);
					CredentialSource stype = tp.getCredentialType();
					if (stype == CredentialSource.USER_SPECIFIED)
					{
						outerNai = tp.naiFormat;
					}
					else if (stype == CredentialSource.DEFINED_SOURCE)
					{
						if (!StringUtils.isNullOrEmpty(AccountHolder.getAccount(accountInfo)))
						{
							// this MUST be a campus case
							ConnectionLogger.info("OM.AuthRecord", new Object[]{"account defined, must be campus network"});
							outerNai = tp.getNaiString(config, canDoISEELAuth, dynamicPassword, usid, creds.prefix, creds.userName, creds.domain, eiseelUname, realm, domain, usidEnabled);
						}
						else
						{
							outerNai = buildNai(config, canDoISEELAuth, dynamicPassword, usid, creds.prefix, creds.userName, creds.domain, eiseelUname, realm, domain);
						}
					}
				}
				
				// OUTER_NAI is written whenever the password step succeeded; without an outer
				// value it repeats the inner NAI.
				if (outerNai != null)
				{
					authCreds.put("OUTER_NAI", outerNai);
				}
				else
				{
					authCreds.put("OUTER_NAI", nai);
				}
			}
			else
			{
				ConnectionLogger.info("OM.AuthRecord", new Object[]{"Failed to form NAI"});
			}
		}
		else
		{
			ConnectionLogger.info("OM.AuthRecord", new Object[]{"No credentials to form NAI"});
		}
		
		return valid;
	}
	
	/**
	 * Returns "" when requiresNai is false. The parameters are remapped: domain goes to
	 * provPrefix, password (when not null) to provSuffix and suffix to domain.
	 */
	public final String buildNai(Config config, boolean iseelUsed, boolean dynamicPassword, String usid, 
		String prefix, String username, String domain, String password,
		String realm, String suffix)
	{
		String nai = "";
		if (requiresNai)
		{
			NaiFormatter naiFormatter = new NaiFormatter();
			
			// Check if there is specific NAI format for this network
			if (!authMethod.isEmpty())
			{
				// A non-empty authMethod overrides the account's inner template. The template's
				// naiFormat is used only when authMethod is empty and that format is non-empty;
				// otherwise the formatter keeps the authFormat it was created with.
				naiFormatter.authFormat = authMethod;
			}
			else 
			{
				if (accountInfo != null && accountInfo.innerFormat != null)
				{
					String naiFormat = accountInfo.innerFormat.naiFormat;
					if (!StringUtils.isNullOrEmpty(naiFormat))
					{
						naiFormatter.authFormat = naiFormat;
					}
				}
			}
			
			// The record's USID flag decides whether the usid argument is used as a prefix.
			boolean usidEnabled = this.usidEnabled;			
			NaiFormatter naiFormater = naiFormatter;			
			naiFormater.usePrefixUsid = usidEnabled;
			naiFormater.usid = usid;			
			naiFormater.custPrefix = prefix;
			naiFormater.user = username;
			naiFormater.realm = realm;
			naiFormater.domain = suffix;
			naiFormater.provPrefix = domain;
			// without ISEEL there is no encrypted name: the suffix stays empty
			if (password != null)
				naiFormater.provSuffix = password;
			// useRealm follows the ISEEL flag and skipRealm the dynamic-password flag, so the same
			// arguments give different NAIs depending on the password path taken.
			naiFormater.useRealm = iseelUsed;
			naiFormater.skipRealm = dynamicPassword;
			
			nai = naiFormater.naiString(config);
		}
		
		return nai;
	}

	public String toString(Context context)
	{
		// Unlike getAuthCreds, ISEEL use is recomputed here from the context, and the dynamic flag
		// comes from the record's password mode.
		boolean iseelUsed = canDoISEELAuth(context);
		boolean dynamicPassword = passwordMode == PasswordMode.DynPwd;
		// placeholder values stand in for the real credentials
		String nai = buildNai(Config.getInstance(context), iseelUsed, dynamicPassword, "##USID##", "##CUSTPREFIX##", "##USERNAME##", "##DOMAIN##", "##ISEELUNAME##", realm, domain);
		// Renders as the access type name, a hyphen and the quoted NAI; a network-only 802.1X
		// record, whose NAI is empty, gives X8021-"".
		return accessType.name() + "-\"" + nai +"\"";
	}
	
}
