/*
 * Credential activation strategy. The constructor checks SDK initialization, then takes the shared
 * context and the ActivationManager singleton. activate passes the configured server URL, the
 * credential and the caller's handler to ActivationManager.activateCredential.
 */
package com.fendatro.smartconnect.activation;

import android.content.Context;
import android.os.Handler;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.credential.SMCCredential;

import app.device.state.Logger2;
import app.config.Config;

/**
 * SMCCredentialActivation - Activation using email and credential
 */
public class SMCCredentialActivation
  implements ISMCActivation
{

  public final ActivationManager mActivationManager;
  public final SMCCredential        mSMCCredential;
  public final Context mAppContext;
  public static final String TAG = "SMCCredentialActivation";
  
  public SMCCredentialActivation(SMCCredential smcCredential) throws SMCException
  {
    mSMCCredential = smcCredential;
    // The SDK initialization check runs before SolleVel.sContext is read, so the context is taken
    // only after the check.
    SolleVel.checkSdkInitialization();
    mAppContext = SolleVel.sContext;
    mActivationManager = ActivationManager.getInstance(mAppContext);
  }

  @Override
  public boolean activate(Handler activationHandler)
  {
	Logger2.verbose(TAG, "Starting credential activation");
    Config config = Config.getInstance(mAppContext);
    // The server URL is fetched when activate runs, not when the object is built.
    mActivationManager.activateCredential(config.getSdkActivationServerURL(),
        mSMCCredential, activationHandler);
    // Always returns true; the actual outcome arrives later as handler messages.
    return true;
  }
}
