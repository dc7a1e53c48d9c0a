package com.fendatro.smartconnect.activation;

/**
 * Holds OAuth application token and associate realm used for activation.
 */
public class SMCOAuthData extends SMCActivationData
{
	public final String mRealm;
	public final String mToken;

	/**
	 * Constructs SMCOAuthData
	 * @param realm the realm used for OAuth
	 * @param token the application token
	 */
	public SMCOAuthData(final String realm, final String token)
	{
		// Both values are stored as given, with no null or empty check.
		mRealm = realm;
		mToken = token;
	}

	/**
	 * Returns the realm used for OAuth
	 * @return String The realm
	 */
	public String getRealm()
	{
		return mRealm;
	}

	/**
	 * Returns the application token
	 * @return String The application token
	 */
	public String getToken()
	{
		return mToken;
	}
}
