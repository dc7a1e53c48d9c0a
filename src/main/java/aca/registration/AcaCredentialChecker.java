/*
 * Runs one blocking ACA credential check. The check runs only when the activated state is 2,
 * credentials are auto-assigned and credentials are set. It derives a one-time or dynamic password
 * through the native AcaDynamicPasswordJni and builds an NAI username. It then resolves the
 * credentials-check URL against the activation server and sends a JSON body carrying the ACA key
 * header. After sending, it reads the HTTP status and the "status" field back from the same
 * client. An empty string is returned when the check is skipped or no status can be read.
 */
package aca.registration;

import android.content.Context;

import app.resources2.StringResIds;
import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.ProfileBuilder;
import app.config.ServerConfigParser;
import app.config.UserPrefs;
import app.device.state.AppConstants;
import app.device.state.Logger2;
import app.device.state.NaiFormatter;
import app.device.state.NaiUtils;
import app.device.state.StringUtils;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;


import com.cytaren.aca.AcaDynamicPasswordJni;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AcaCredentialChecker implements the status of Credential
 * over Http calls.
 */
public class AcaCredentialChecker implements HttpInterfaceCallback {
  private static final String TAG = "SMC.AcaCredentialCheck";
  /**
   * Created lazily by AcaCredentialCheckTask and then reused for every later check.
   */
  public static AcaCredentialChecker instance;
  /**
   * Read once from resources in the constructor and sent as a header on every request.
   */
  public final String acaKey;
  public OMHttpClient httpClient = null;
  public Context context;

  /**
   * Constructor.
   */
  public AcaCredentialChecker(Context context) {
    this.context = context;
    // The client gets this object as its callback, but results are read back from the client
    // through fetchCredentialStatus after sendHttpRequest returns.
    this.httpClient = new OMHttpClient(this, AppConstants.appName);
    this.acaKey = context.getResources().getString(StringResIds.aca_key_value);
  }

  @Override
  public void httpInterfaceCallback(RequestData rsp) {
  }

  /**
   * The performAcaCredentialCheck is triggered to fetch the AcaCredentialCheck
   * status.
   */
  public synchronized String performAcaCredentialCheck() {
    // Only an activatedState of exactly 2 counts as activated here.
    boolean acaActivated = ApplicationPrefs.getInstance(context).activatedState == 2;
    boolean autoAssigned = UserPrefs.getInstance(context).isAutoAssignedCredentials();
    boolean credsEmpty = !NaiUtils.areCredentialsSet(context);
    // All three conditions must hold; otherwise the else branch logs the three flags and returns
    // "".
    if (acaActivated && autoAssigned && !credsEmpty) {
      Logger2.info(TAG, "Performing Aca credential Check");
      String otp;
      UserPrefs userPrefs = UserPrefs.getInstance(context);
      String accountEmail = userPrefs.getAcaSecret();
      String aca_sessionId = userPrefs.getAcaUserAuthToken();
      AcaDynamicPasswordJni.Platform platform = AcaDynamicPasswordJni.Platform.eANDROID;
      String clientId = ApplicationPrefs.getInstance(context).getClientID();
      String sessionIdentifierPrefix = UserPrefs.getInstance(context).getSessionIdentifierPrefix();
      if (!StringUtils.isNullOrEmpty(sessionIdentifierPrefix)) {
        // Prefix "1M" selects getOTPPassword; any other prefix, or an empty one, uses
        // getDynamicPassword with the same arguments.
        if (sessionIdentifierPrefix.equals("1M")) {
          otp = new AcaDynamicPasswordJni().getOTPPassword(aca_sessionId, accountEmail,
              platform.code, "999", clientId);
        } else {
          otp = new AcaDynamicPasswordJni().getDynamicPassword(aca_sessionId, accountEmail,
              platform.code, "999", clientId);
        }
      } else {
        otp = new AcaDynamicPasswordJni().getDynamicPassword(aca_sessionId, accountEmail,
            platform.code, "999", clientId);
      }
      // The same prefix also selects the "1N" or "0X" usid form inside buildNaiRequest.
      String naiString = buildNaiRequest(sessionIdentifierPrefix, clientId);
      // The NAI string becomes the "username" of the request body.
      String msisdn = naiString;

      ProfileBuilder settings = Config.getInstance(context).settings;
      String credUrl = settings.profileUrls.credentialsCheck;
      String activationServer = settings.serverConfig.activationServer;
      ServerConfigParser overrideConfig = settings.overrideConfig;
      // A non-empty override activation server replaces the configured one; a null override or an
      // empty value keeps the configured server.
      if (overrideConfig != null) {
        if (!StringUtils.isNullOrEmpty(overrideConfig.activationServer)) {
          activationServer = overrideConfig.activationServer;
        }
      }
      // Every occurrence of the placeholder is replaced, e.g. placeholder "P" in "P/check" with
      // server "S" gives "S/check".
      String profileUrl = credUrl.replace(settings.activationPlaceholder, activationServer);

      String targetClass = context.getString(StringResIds.target_class);
      String targetPlatform = "Android";
      String prodName = context.getString(StringResIds.entity_name);
      String prodVersion = context.getString(StringResIds.ipass_internal_version_number);
      String jsonPayload = buildCredentialJson(targetClass, targetPlatform, prodName, prodVersion,
          msisdn, otp);

      // The content type and ACA key header are set on the shared client before each send, so
      // every request made through it carries them.
      httpClient.contentType = "application/json";
      httpClient.requestHeaders.put("X-OM-ACA-Key", this.acaKey);
      httpClient.sendHttpRequest(profileUrl, 1, jsonPayload,
          true, 20);
    } else {
      Logger2.info(TAG,String.format("Skipping Aca Credential check as Activation State=%s"
          + " Auto Assigned=%s Credential Empty=%s",acaActivated,autoAssigned,credsEmpty));
      return "";
    }

    // The result reflects whatever status and response data the client holds once sendHttpRequest
    // has returned.
    return fetchCredentialStatus();
  }
  /**
   * Fetch the credential status from http response.
   */
  public final String fetchCredentialStatus() {
    // Uses the same monitor as the synchronized performAcaCredentialCheck, so a read cannot
    // interleave with another check on this instance.
    synchronized (this) {
      String statusCode = "";

      // Only HTTP 200 leads to the body being parsed; any other code is logged and "" is returned.
      int httpStatusCode = httpClient.getStatusCode();
      String receivedData;
      switch (httpStatusCode) {

        case HttpURLConnection.HTTP_OK:
          Logger2.info(TAG, "processing authentication resposne stream");
          receivedData = httpClient.getResponseData();
          if (receivedData != null) {
            try {
              JSONObject resp = new JSONObject(receivedData);
              // A body of {"status":"REJECTED"} yields "REJECTED"; a missing "status" or non-JSON
              // text throws JSONException, which is logged, leaving "".
              statusCode = resp.getString("status");
            } catch (JSONException e) {
              Logger2.error(TAG, e.getMessage());
            }
          } else {
            Logger2.error(TAG, "Response is empty");
          }
          break;

        default:
          Logger2.error(TAG, "http error code " + httpStatusCode);

      }

      return statusCode;
    }
  }


  /**
   * This builds the naiRequest string required for credential checks.
   * @return naiRequest String
   */
  public final String buildNaiRequest(String prefix, String clientId) {
    String usidString;
    String customPrefix;
    String naiString;

    UserPrefs prefs = UserPrefs.getInstance(context);
    // With clientId "123", prefix "1M" gives usid "1N123999"; any other or empty prefix gives
    // "0X123999".
    if (!StringUtils.isNullOrEmpty(prefix) && prefix.equals("1M")) {
      usidString = "1N" + clientId + "999";
    } else {
      usidString = "0X" + clientId + "999";
    }

    // Combines the auth format from config with the stored domain, user name, usid and customer
    // prefix, then formats them against the current Config.
    NaiFormatter naiFormatter = new NaiFormatter();
    naiFormatter.authFormat = Config.getInstance(context).accountsConfig.authFormat;
    naiFormatter.domain = prefs.getDomain();
    naiFormatter.user = prefs.getUserName();
    naiFormatter.usid = usidString;
    naiFormatter.skipRealm = true;
    naiFormatter.usePrefixUsid = true;
    customPrefix = NaiUtils.getPrefix(context);
    naiFormatter.custPrefix = customPrefix;

    naiString = naiFormatter.naiString(Config.getInstance(context));

    return naiString;
  }

  /**
   * Build the Credential request body json.
   */
  public final String buildCredentialJson(String targetClass, String targetPlatform,
      String prodName, String prodVersion, String userName, String password) {
    // Produces an object with keys username, password, targetclass, targetplatform, prodname and
    // prodversion; on JSONException the keys added so far are still returned.
    JSONObject jsonBody = new JSONObject();
    try {
      jsonBody.put("username", userName);
      jsonBody.put("password", password);
      jsonBody.put("targetclass", targetClass);
      jsonBody.put("targetplatform", targetPlatform);
      jsonBody.put("prodname", prodName);
      jsonBody.put("prodversion", prodVersion);
    } catch (JSONException e) {
      Logger2.error(TAG, e.getMessage());
    }
    return jsonBody.toString();
  }
}
