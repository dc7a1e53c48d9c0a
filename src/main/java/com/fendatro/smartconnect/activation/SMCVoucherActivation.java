/*
 * Voucher activation strategy. activate builds the request URL from the profile settings by
 * putting a host in place of the activation placeholder in the voucher URL template. It then
 * passes that URL, the voucher data and the handler to ActivationManager.activateVoucher.
 */
package com.fendatro.smartconnect.activation;

import android.content.Context;
import android.os.Handler;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;

import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.config.ProfileBuilder;
import app.config.Config;
import app.config.ServerConfigParser;

/**
 * Activation using Voucher
 */
public class SMCVoucherActivation implements ISMCActivation
{

	public final ActivationManager mActivationManager;
	public final SMCVoucherData mVoucherData;
	public final Context mAppContext;
	public static final String TAG = "SMCVoucherActivation";

	public SMCVoucherActivation(SMCVoucherData smcVoucherData)
			throws SMCException 
	{
		mVoucherData = smcVoucherData;
		// The SDK initialization check runs before SolleVel.sContext is read.
		SolleVel.checkSdkInitialization();
		mAppContext = SolleVel.sContext;
		mActivationManager = ActivationManager.getInstance(mAppContext);
	}

	@Override
	public boolean activate(Handler activationHandler)
	{
		Logger2.info(TAG, "Starting Activation");
		Config config = Config.getInstance(mAppContext);
		ActivationManager activationManager = this.mActivationManager;
		ProfileBuilder profileBuilder = config.settings;
		String voucherUrl = profileBuilder.profileUrls.sdkVoucherActivationUrl;
		String defaultHost = profileBuilder.serverConfig.activationServer;
		// When overrideConfig is null, or its activationServer is null or "", the host falls back
		// to serverConfig.activationServer.
		ServerConfigParser serverOverride = profileBuilder.overrideConfig;
		// a non-empty override host takes precedence over the default one
		String host = serverOverride != null && !StringUtils.isNullOrEmpty(serverOverride.activationServer)
				? profileBuilder.overrideConfig.activationServer : defaultHost;
		// String.replace substitutes every occurrence of the placeholder, so a template holding it
		// twice gets the host in both places. A template without it is sent unchanged.
		activationManager.activateVoucher(
				voucherUrl.replace(profileBuilder.activationPlaceholder, host), mVoucherData,
				activationHandler);
		// Always returns true; success or failure reaches the caller only through handler
		// messages.
		return true;
	}

}
