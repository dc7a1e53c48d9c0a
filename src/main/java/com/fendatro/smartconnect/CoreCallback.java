/*
 * Implements the device event handler contract almost entirely as no-ops. Methods return empty
 * Intents, an empty list, an empty version string, a null handler class, false for pre-connect
 * handling and true for alerts. Only handleDeactivated does real work: it tears down
 * configuration, motion detection, provisioning state and the SQM connection helper when the
 * device is deactivated.
 */
package com.fendatro.smartconnect;

import android.content.Context;
import android.content.Intent;

import app.config.Config;
import app.device.state.ActivityDetectionUtil;
import app.events.EventCenter;
import app.handlers.AlertListener;
import app.handlers.DeviceEventHandler;
import app.sqm2.SqmConnectionHelper;
import wifi.network.WiFiNetwork;

import java.util.ArrayList;
import java.util.List;

public class CoreCallback
  implements DeviceEventHandler
{
  /**
   * Kept only for looking up the SQM helper during deactivation.
   */
  public Context mContext;
  
  public CoreCallback(Context context)
  {
    this.mContext = context;
  }
  
  @Override
  public void deleteHotspotDb(Context context) {}
  
  @Override
  public void dismissAlert(String alert) {}
  
  public Intent getAcaDeactivateIntent()
  {
    return new Intent();
  }
  
  @Override
  public List<String> getDependentPartnerFiles(String partnerId, List<String> files)
  {
    // Ignores both arguments and returns a new empty mutable list on each call.
    return new ArrayList<>();
  }
  
  @Override
  public String getNotificationsVersion()
  {
    return "";
  }
  
  @Override
  public Class getWifiSessionLimitHandler()
  {
    // Callers get no session-limit handler class from this implementation.
    return null;
  }
  
  @Override
  public void handleAcaSucceeded() {}
  
  @Override
  public void handleDeactivated()
  {
    // Deactivation steps: drop the configuration, clear the motion flag so no stale moving state
    // remains, then stop detection and remove its event listener.
    Config.uninitialize();
    ActivityDetectionUtil.isMoving = false;
    ActivityDetectionUtil.stopDetection(ActivityDetectionUtil.appContext);
    EventCenter.getInstance().unsubscribe(ActivityDetectionUtil.activityListener);
    // After detection is shut down, a provision event with false is sent, and the SQM helper for
    // the stored context is uninitialized.
    SolleVel.sendProvisionEvent(false);
    SqmConnectionHelper.getInstance(this.mContext).uninitialize();
  }
  
  @Override
  public void handleDeviceRegistrationStatusChange(int status, boolean registered) {}
  
  public void handleEmailAddressRequired(ArrayList<String> emailAddresses) {}
  
  @Override
  public void handleNotifications() {}
  
  @Override
  public boolean handlePreConnectEvent(WiFiNetwork network)
  {
    // Returning false reports that the pre-connect event was not handled here.
    return false;
  }
  
  @Override
  public void handleProvisionDeactivated() {}
  
  @Override
  public void handleRoamServerUser() {}
  
  @Override
  public void handleUpdate() {}
  
  @Override
  public Intent handleUserSuspendedInActivated()
  {
    return new Intent();
  }
  
  @Override
  public void handleUserSuspendedInDeactivated() {}
  
  public void launchAcaDeactivatedActivity() {}
  
  @Override
  public void launchAcaEmailVerifiedActivity(ArrayList<String> emailAddresses) {}
  
  public void launchAcaSucceededActivity() {}
  
  public void launchEmailVerificationStartActivity(ArrayList<String> emailAddresses) {}
  
  @Override
  public Intent makeAcaEmaVerifiedScreenIntent(ArrayList<String> emailAddresses)
  {
    return new Intent();
  }
  
  @Override
  public Intent makeAcaEmailRequiredIntent(ArrayList<String> emailAddresses)
  {
    return new Intent();
  }
  
  public void showAcaDeactivateNotification() {}
  
  @Override
  public boolean showAlert(String message, AlertListener listener)
  {
    // Reports the alert as shown even though nothing is displayed.
    return true;
  }
  
  public void showNotification(int id, String message, AlertListener listener) {}
}
