package com.fendatro.smartconnect.activation;

import android.content.Context;
import android.os.Handler;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;

import app.device.state.Logger2;
import app.config.Config;

/**
 * SMCOpenIdActivation - Activation using Open Identifier specification
 * 
 * <p>
 * To use this mechanism, a {@code SMCOpenId} instance should be used to hold the identifier.
 * </P>
 */
public class SMCOpenIdActivation implements ISMCActivation
{

	public final ActivationManager mActivationManager;
	public final SMCOpenId mSMCOpenId;
	public final Context mAppContext;
	public static final String TAG = "SMCOpenIdActivation";

	public SMCOpenIdActivation(SMCOpenId smcOpenId) throws SMCException
	{
		mSMCOpenId = smcOpenId;
		// The SDK initialization check runs before SolleVel.sContext is read.
		SolleVel.checkSdkInitialization();
		mAppContext = SolleVel.sContext;
		mActivationManager = ActivationManager.getInstance(mAppContext);
	}

	@Override
	public boolean activate(Handler activationHandler)
	{
		Config config = Config.getInstance(mAppContext);
		String sdkConfigUrl = config.getSdkActivationServerURL();
		Logger2.verbose(TAG, "Starting OpenID activation");
		mActivationManager.activateOpenId(sdkConfigUrl,	mSMCOpenId.getOpenIdToken(), activationHandler);
		// Returns false where the other activations return true. SMCActivation.activate does not
		// read this result.
		return false;
	}
}
