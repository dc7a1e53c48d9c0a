/*
 * Token activation strategy. SMCTokenData keeps the token's toString text, and activate sends it
 * with the configured server URL and the caller's handler to ActivationManager.activateToken.
 */
package com.fendatro.smartconnect.activation;

import android.content.Context;
import android.os.Handler;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;

import app.device.state.Logger2;
import app.config.Config;

public class SMCTokenActivation implements ISMCActivation 
{

  public static final String TAG = "SMCTokenActivation";

  public final ActivationManager mActivationManager;
  public final SMCTokenData      mTokenData;
  public final Context mAppContext;

  static class SMCTokenData 
  {
    public final String mToken;

    public SMCTokenData(Object token) 
    {
      // Accepts any object by converting it to text; a null token throws NullPointerException
      // here.
      mToken = token.toString();
    }

    public String getTokenData() 
    {
      return mToken;
    }
  }

  public SMCTokenActivation(SMCTokenData smcTokenData) throws SMCException 
  {
    mTokenData = smcTokenData;
    // The SDK initialization check runs before SolleVel.sContext is read.
    SolleVel.checkSdkInitialization();
    mAppContext = SolleVel.sContext;
    mActivationManager = ActivationManager.getInstance(mAppContext);
  }

  @Override
  public boolean activate(Handler activationHandler) 
  {
    Logger2.verbose(TAG, "Starting activation");
    Config config = Config.getInstance(mAppContext);
    mActivationManager.activateToken(config.getSdkActivationServerURL(),
        mTokenData.getTokenData(), activationHandler);
    // Always returns true; results are reported through the handler, not this return value.
    return true;
  }
}
