package com.fendatro.smartconnect.activation;

import android.os.Handler;

// Stands in for the SDK's activation method interface: each kind (token, credential, voucher, openId) starts its request here.
public interface ISMCActivation
{
  /**
   * Starts the activation; progress and result codes of SMCActivation arrive on the handler.
   */
  public boolean activate(Handler activationHandler);
}
