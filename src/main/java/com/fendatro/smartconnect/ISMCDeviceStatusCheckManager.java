package com.fendatro.smartconnect;

import android.os.Handler;

// Stands in for the SDK's device registration status interface (implemented by SMCDeviceStatusCheckManager).
public interface ISMCDeviceStatusCheckManager
{
  public int getDeviceStatus();

  public void registerDeviceStatusListener(SMCDeviceStatusCheckManager.ISMCDeviceStatusListener statusListener);

  public void registerDeviceStatusListener(SMCDeviceStatusCheckManager.ISMCDeviceStatusListener statusListener, Handler handler);

  public void performDeviceRegistrationCheck();

  public void removeDeviceStatusListener(SMCDeviceStatusCheckManager.ISMCDeviceStatusListener statusListener);
}
