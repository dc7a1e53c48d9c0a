/*
 * Front end for activation. Each constructor picks one ISMCActivation strategy (token, credential,
 * voucher or open-id) and records a matching type label in a static field shared by all instances.
 * activate stores the listener and hands a new ActivationHandler to the strategy, which posts
 * Message codes back. The handler maps progress codes to onPostProgress and completion to
 * onSuccess. Failure codes go to onFail, with message.obj cast to String as the text.
 */
package com.fendatro.smartconnect.activation;

import android.os.Handler;
import android.os.Message;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.credential.SMCCredential;

import app.device.state.Logger2;
import app.demeter.RecordUtils;

public final class SMCActivation {
  public final ISMCActivation mSMCActivation;
  /**
   * Static, so the most recently constructed instance sets it for every caller of
   * getActivationType. It is assigned only after the strategy constructor returns, so a throwing
   * constructor leaves the previous label.
   */
  public static String mActivationtype = "";
  public static final String TAG = "SMCActivation";

  /**
   * Activation states.
   */
  public static final int ACTIVATION_STARTED = 1;
  public static final int RESOURCE_DOWNLOADING = 2;
  public static final int RESOURCE_DOWNLOADED = 3;
  public static final int ACTIVATION_COMPLETED = 4;
  public static final int ACTIVATION_SUSPENDED = 5;
  @Deprecated
  public static final int PROFILE_LOADED = 6;

  // errors
  public static final int NOT_ACTIVATED = 0;
  public static final int ACTIVATION_ERROR = -1;
  public static final int AUTHENTICATION_FAILED = -2;
  public static final int USER_SUSPENDED = 201;
  public static final int SDK_KEY_INVALID = 202;
  public static final int SDK_KEY_NULL = 203;
  public static final int VOUCHER_SETUP_UNAVAILABLE = 204;
  public static final int VOUCHER_INVALID = 205;
  public static final int VOUCHER_EXPIRED = 206;
  public static final int VOUCHER_SUSPENDED = 207;
  public static final int USER_EMAIL_IN_USE = 208;
  public static final int USER_REGISTRATION_FAILURE = 209;
  public static final int VOUCHER_EMPTY = 210;
  public static final int VOUCHER_REDEEM_FAILED = 211;

  /********** Constructors **********/
  public SMCActivation(String tokenData) throws SMCException {
    // SMCTokenData calls toString on the token, so a null tokenData throws NullPointerException
    // before the label is set.
    mSMCActivation = new SMCTokenActivation(new SMCTokenActivation.SMCTokenData(tokenData));
    mActivationtype = "token";
  }

  public SMCActivation(SMCCredential smcCredential) throws SMCException {
    mSMCActivation = new SMCCredentialActivation(smcCredential);
    mActivationtype = "email";
  }

  public SMCActivation(SMCVoucherData smcVoucherData) throws SMCException {
    mSMCActivation = new SMCVoucherActivation(smcVoucherData);
    mActivationtype = "voucher";
  }

  public SMCActivation(SMCOpenId smcOpenId) throws SMCException {
    mSMCActivation = new SMCOpenIdActivation(smcOpenId);
    mActivationtype = "openId";
  }

  public static String getActivationType() {
    return mActivationtype;
  }

  /**
   * Interface which provides callback function notification for SMCActivation class
   *
   */
  public static interface ISCActivationListener {
    public void onPostProgress();

    public void onFail(int errorCode, String errorMessage);

    public void onSuccess();
  }

  public ISCActivationListener mSCActivationListener;

  /********** Public APIs **********/
  /**
   * Starts the activation.
   * 
   * <p>
   * This call is asynchronous. The result will be available in the {@link ISCActivationListener}
   * callbacks accordingly. Once {@code activate(...)} returns, activation will continue on the
   * background.
   * </p>
   * 
   * <p>
   * {@code ISCActivationListener} callbacks may be notified multiple times. The final status will
   * be notified by calling either {@code ISCActivationListener#onSuccess()} or
   * {@code ISCActivationListener#onFail(int, String)}
   * </p>
   * 
   * @param scActivationListener {@code ISCActivationListener}
   * @throws SMCException {@link SMCException}
   */
  public void activate(ISCActivationListener scActivationListener) throws SMCException {
    Logger2.info(TAG, "starting activation");
    // A null listener is rejected before any field changes, so an earlier listener stays in place.
    if (scActivationListener == null || mSMCActivation == null) {
      throw new SMCException("Invaild Activation listener/constructor");
    }
    // Kept in a field that the handler reads at dispatch time. A second activate call replaces it,
    // and later messages from an earlier run reach the new listener.
    mSCActivationListener = scActivationListener;
    // A Handler built with no Looper argument binds to the calling thread's Looper. activate must
    // therefore run on a thread that has one, or the Handler constructor throws.
    ActivationHandler activationHandler = new ActivationHandler();
    mSMCActivation.activate(activationHandler);
  }

  // Internal Handler for handling messages from activation implementation.
  private class ActivationHandler extends Handler {
    @Override
    public void handleMessage(Message message) {
      switch (message.what) {
        case ACTIVATION_COMPLETED:
          Logger2.info(TAG, "Activation is completed");
          mSCActivationListener.onSuccess();
          break;
        case ACTIVATION_STARTED:
        case RESOURCE_DOWNLOADING:
        case RESOURCE_DOWNLOADED:
          mSCActivationListener.onPostProgress();
          break;
        // Suspension is swallowed: the listener gets no callback for it.
        case ACTIVATION_SUSPENDED:
          break;
        // Logs are flushed with the "USER_SUSPENDED" tag before onFail. The cast means message.obj
        // must be a String or null.
        case USER_SUSPENDED:
          RecordUtils.flushActivationLogs("USER_SUSPENDED");
          mSCActivationListener.onFail(message.what, (String) message.obj);
          break;
        // Flushes logs tagged "SUCCESS" but does not notify the listener.
        case PROFILE_LOADED:
          RecordUtils.flushActivationLogs("SUCCESS");
          break;
        case ACTIVATION_ERROR:
        case AUTHENTICATION_FAILED:
        case SDK_KEY_INVALID:
        case SDK_KEY_NULL:
        case VOUCHER_SETUP_UNAVAILABLE:
        case VOUCHER_INVALID:
        case VOUCHER_EXPIRED:
        case VOUCHER_SUSPENDED:
        case USER_EMAIL_IN_USE:
        case USER_REGISTRATION_FAILURE:
        case VOUCHER_EMPTY:
        case VOUCHER_REDEEM_FAILED:
          // Every failure code flushes logs tagged "FAIL" before onFail receives the code and
          // message text.
          RecordUtils.flushActivationLogs("FAIL");
          mSCActivationListener.onFail(message.what, (String) message.obj);
          break;
        // NOT_ACTIVATED and any unknown code are dropped without a callback.
        default:
          break;
      }
    }
  }
}
