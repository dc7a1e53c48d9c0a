/*
 * Reacts to ACA-related events published through EventCenter: the constructor subscribes one
 * listener each for connection progress, ACA state changes and ACA suspension. Depending on the
 * connection phase, progress events either clear the stored per-BSSID error list or add an entry
 * to it. On phase ordinal 33 over Wi-Fi or non-roaming MDS, the code counts how many BSSIDs are
 * stored under error 17505. At four or more it starts a background AcaCredentialCheckTask, which
 * calls back handleCredentialStatus. That callback clears the list or broadcasts a reissue
 * request.
 */
package aca.registration;

import android.content.Context;

import app.config.ApplicationPrefs;
import app.device.state.Logger2;
import app.device.state.NamedThread;
import app.device.state.StringUtils;
import app.events.EventCenter;
import app.wlan.types.NetworkTransport;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.events.OMAcaSuspendedEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;

import net.zallalio.MdsNetwork;
import wifi.network.WiFiNetwork;
import app.receiver.EventListener;

/**
 * ACAController is responsible to handle the Aca Events and kicking the subsequent
 * actions.
 */
public class AcaController {
  private static final String TAG = "SMC.AcaController";
  public static AcaController instance;
  public Context context;
  public ApplicationPrefs settingsManager;
  /**
   * Holds the credential-check thread; it is replaced only when null or no longer alive, so this
   * controller never starts a second check while one is still running.
   */
  public NamedThread workerThread;

  /**
   * AcaController Constructor.
   */
  public AcaController(Context context) {
    // AcaCredentialCheckTask reads this context to create the shared AcaCredentialChecker on first
    // use.
    this.context = context;
    settingsManager = ApplicationPrefs.getInstance(context);
    // The listeners are registered in the constructor, so this controller sees events only after
    // it has been constructed.
    EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class,
        new ConnectionProgressListener());
    EventCenter.getInstance().subscribe(OMAcaStateChangeEvent.class,
        new StateChangeListener());
    EventCenter.getInstance().subscribe(OMAcaSuspendedEvent.class, new AcaSuspendedListener());
  }

  /**
   * Method to handle connection progress event.
   */
  public final void handleConnectionProgress(OMConnectionProgressEvent connectionProgress) {
    // Dispatches on the ordinal value of the connection phase.
    switch (connectionProgress.connectionPhase.ordinal()) {
      // In phase ordinal 29, only error 17050 or 26050 wipes the stored BSSID list; any other code
      // leaves it as it is.
      case 29:
        if (connectionProgress.errorCode == 17050 || connectionProgress.errorCode == 26050) {
          settingsManager.clearUniqueBssidList();
        }
        break;

      case 30:
        // The cast below requires that, for this phase and code, connectionResult is a
        // WiFiNetwork; its ssid and bssid are stored under the error code.
        if (connectionProgress.errorCode == 17505) {
          WiFiNetwork wifiNetwork = (WiFiNetwork) connectionProgress.connectionResult;
          settingsManager.setErrorCodeWithBssid(connectionProgress.errorCode,
              wifiNetwork.ssid, wifiNetwork.bssid);
        }
        break;

      case 33:
        NetworkTransport connectionStatus = connectionProgress.connectionStatus;
        // An MDS result is cast to MdsNetwork, and a roaming one falls through to the else branch
        // without any count.
        if (connectionStatus == NetworkTransport.WIFI
            || (connectionStatus == NetworkTransport.MDS
            && !((MdsNetwork) connectionProgress.connectionResult).roaming)) {
          // Count the unique BSSIDs that failed with error 17505.
          int bssidNum = 0;
          // The stored value is expected to be a JSON object such as
          // {"errorCode":{"17505":["b1","b2"]}}; an empty string, a missing "errorCode" object or
          // a missing key leaves bssidNum at 0.
          String unique_bssids = settingsManager.preferences.getString("errorcode_bssid", "");
          if (!StringUtils.isNullOrEmpty(unique_bssids)) {
            JsonParser parser = new JsonParser();
            JsonObject details = parser.parse(unique_bssids).getAsJsonObject();
            JsonObject errorCodes = details.getAsJsonObject("errorCode");
            String localAuthError = String.valueOf(17505);
            if (errorCodes != null && errorCodes.size() > 0 && errorCodes.has(localAuthError)) {
              JsonArray bssids = errorCodes.getAsJsonArray(localAuthError);
              bssidNum = bssids.size();
            }
          }
          // With ["b1","b2","b3","b4"] stored, bssidNum is 4 and a check starts; with three
          // entries, nothing happens until another is added.
          if (bssidNum >= 4) {
            Logger2.info(TAG, "Total connections failed on unique bssids:", bssidNum);
            if (workerThread == null || !workerThread.isAlive()) {
              workerThread = new NamedThread(new AcaCredentialCheckTask(this),
                  "OM.AcaController.PerformCredentialCheck");
              workerThread.start();
            }
          }
        } else {
          Logger2.info(TAG, "connected to network type other than Wi-Fi");
        }
        break;

      default:
        break;
    }
  }


  /**
   * On suspension, the BSSID list is cleared so that counting toward the threshold of four starts
   * again from zero.
   */
  private class AcaSuspendedListener extends EventListener {
    @Override
    public void onEvent(OMEvent event) {
      OMAcaSuspendedEvent suspendedEvent = (OMAcaSuspendedEvent) event;
      Logger2.info(TAG, "Receieved Aca Suspended Event");
      settingsManager.clearUniqueBssidList();
    }
  }

  private class ConnectionProgressListener extends EventListener {
    @Override
    public void onEvent(OMEvent event) {
      OMConnectionProgressEvent connectionProgressEvent = (OMConnectionProgressEvent)event;
      if (connectionProgressEvent != null) {
        handleConnectionProgress(connectionProgressEvent);
      }
    }
  }

  /**
   * Only aca_reissue_success clears the list; every other state type is ignored.
   */
  private class StateChangeListener extends EventListener {
    @Override
    public void onEvent(OMEvent event) {
      OMAcaStateChangeEvent stateChangeEvent = (OMAcaStateChangeEvent) event;
      if (stateChangeEvent != null) {
        OMAcaStateChangeEvent.StateChangeType acaStateType = stateChangeEvent.stateType;
        if (acaStateType == OMAcaStateChangeEvent.StateChangeType.aca_reissue_success) {
          Logger2.info(TAG, "received OMAcaStateChangeEvent AcaStateType = ", acaStateType);
          settingsManager.clearUniqueBssidList();
        }
      }
    }
  }

  /**
   * Handles the credential status returned by the credential check.
   */
  public final void handleCredentialStatus(String credentialStatus) {
    // Runs on the worker thread. An empty status, which the checker returns when it skips the
    // check or fails, changes nothing, and the BSSID list is kept.
    if (!StringUtils.isNullOrEmpty(credentialStatus)) {
      Logger2.info(TAG, "Aca Credential status:", credentialStatus);
      switch (credentialStatus) {
        case "AUTHENTICATED":
          settingsManager.clearUniqueBssidList();
          break;
        // The list is not cleared here; it is cleared later, when StateChangeListener receives
        // aca_reissue_success.
        case "REJECTED":
          Logger2.info(TAG, "Credentials are rejected."
              + "Sending Aca reissue event");
          EventCenter.getInstance().broadcast(new OMRequestAcaReissueEvent());
          break;
        default:
          break;
      }
    }
  }

}
