/*
 * Provisions a client profile from query parameters in the data URI of a queued work intent and
 * reports a numeric result code by broadcast. onHandleWork reads the parameters, optionally
 * decrypts the password, validates the Y/N flags, then calls ProvisionManager.doProvision.
 * Statuses returned at once are reported immediately, while a completed provisioning arrives later
 * through onProvisionCallback via the EventBus registered in onCreate. sendResult picks a local or
 * global broadcast from silentMode, which onHandleWork sets for each intent and the callback reads
 * later, so they share that field.
 */
package com.sollevel.service;

import android.content.Intent;
import android.net.Uri;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.events.OMProvisionEvent;

import app.sqm2.ClientUtil;
import app.receiver.EventBus;
import app.provision.ProfileCredentials;
import app.provision.ProvisionManager;
import app.wlan.types.ActivationMode;
import app.device.state.Logger2;
import app.device.state.StringUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ClientProvisioning extends JobIntentService implements EventBus.EventReceiverListener {
    public static String TAG = "OM.ClientProvisioning";
    /**
     * Action and extra key of the result intent; receivers read the integer code under
     * extraResult.
     */
    public static String resultAction = "client_x.android.prov.result";
    public static String extraResult = "EXTRA_RESULT";
    public EventBus receiver;
    /**
     * Reset to false at the start of every intent. The most recent request's value is what later
     * sendResult calls use.
     */
    public Boolean silentMode;

    public ClientProvisioning() {
        silentMode = false;
        receiver = new EventBus();
    }

    @Override
    public void onHandleWork(Intent intent) {
        // A null intent or missing data URI ends the work without sending any result.
        if(intent != null){
            Uri data = intent.getData();
            if(data != null){
                String pid = data.getQueryParameter("pid");
                String pin = data.getQueryParameter("pin");
                String testMode = data.getQueryParameter("test");
                String obfuscated = data.getQueryParameter("obfuscation");
                String userName = data.getQueryParameter("username");
                String password = data.getQueryParameter("password");
                String domain = data.getQueryParameter("domain");
                String realm = data.getQueryParameter("prefix");
                String autologin = data.getQueryParameter("autologin");
                String silentmode = data.getQueryParameter("silentmode");
                String securityProtocolVersion = data.getQueryParameter("version");
                // Passed to doProvision; it becomes false only in silent mode.
                boolean broadcastStatus = true;

                silentMode = false;
                // Only "Y", in any case, turns silent mode on; any other value or a missing
                // parameter keeps normal mode.
                if (silentmode != null && silentmode.equalsIgnoreCase("Y")) {
                    silentMode = true;
                    broadcastStatus = false; // false for silent mode
                    Logger2.info(TAG, "Provisioning started  in Silent Mode");
                }
                //Decrypt password
                boolean isProfileError = false;
                boolean isObfuscated = false;
                if (obfuscated != null && obfuscated.equalsIgnoreCase("Y")) {
                    isObfuscated = true;
                }
                // Decryption runs only when the flag parameter is Y and a password is present;
                // otherwise the password is used as given, possibly null.
                if (isObfuscated && !StringUtils.isNullOrEmpty(password)) {

                    // getQueryParameter has already decoded the value once; this applies a second
                    // URI decode before decryption.
                    String rawPassword = Uri.decode(password);

                    String psw = null;

                    // Version "2" selects RSA decryption through ClientUtil.decryptRsa; any other
                    // or missing version uses the AES/CBC branch below.
                    if (!StringUtils.isNullOrEmpty(securityProtocolVersion) &&
                            securityProtocolVersion.equals("2")) {

                        try {
                            // Any failure is logged and leaves psw null, which is reported after
                            // the branches.
                            psw = ClientUtil.decryptRsa(
                                    "RSA_PRIVATE_KEY_PLACEHOLDER",rawPassword);

                        } catch (InvalidKeyException e) {
                            Logger2.error("OM.SecureProvisionUtil", e.getMessage());
                        } catch (InvalidKeySpecException e) {
                            Logger2.error("OM.SecureProvisionUtil", e.getMessage());
                        } catch (NoSuchAlgorithmException e) {
                            Logger2.error("OM.SecureProvisionUtil", e.getMessage());
                        } catch (NoSuchPaddingException e) {
                            Logger2.error("OM.SecureProvisionUtil", e.getMessage());
                        } catch (IllegalBlockSizeException e) {
                            Logger2.error("OM.SecureProvisionUtil", e.getMessage());
                        } catch (BadPaddingException e) {
                            Logger2.error("OM.SecureProvisionUtil", e.getMessage());
                        } catch (Exception e) {
                            Logger2.error("OM.SecureProvisionUtil", e.getMessage());
                        }
                    } else {
                        byte bytes[] = new byte[] { 0x00, 0x00 , 0x00 , 0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00};
                        SecretKeySpec passwordKey = new SecretKeySpec(bytes, "AES");
                        IvParameterSpec iv = new IvParameterSpec(new byte[]{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00});
                        try {
                            Cipher ECcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                            ECcipher.init(Cipher.DECRYPT_MODE, passwordKey, iv);
                            // The value is parsed from hex into ciphertext bytes before
                            // decryption. Format, padding or key errors are caught below and leave
                            // psw null.
                            byte[] pwd = ECcipher.doFinal(ClientUtil.parseHexBytes(rawPassword)); // decrypt here
                            psw = new String(pwd);
                        }  catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (NoSuchPaddingException e) {
                            e.printStackTrace();
                        } catch (InvalidKeyException e) {
                            e.printStackTrace();
                        } catch (IllegalBlockSizeException e) {
                            e.printStackTrace();
                        } catch (BadPaddingException e) {
                            e.printStackTrace();
                        } catch (InvalidAlgorithmParameterException e) {
                            e.printStackTrace();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    // A failed decryption sends code 11 and marks the request as failed, so
                    // provisioning is skipped. password is still replaced by null on the next
                    // line.
                    if (psw == null) {
                        Logger2.info(TAG, "invalid parameter");
                        isProfileError = true;
                        sendResult(11);
                    }

                    password = psw;
                }

                // When present, autologin and test must each be Y or N in any case, and test is
                // checked only when pid is non-empty. The first invalid flag sends code 11 and
                // stops provisioning.
                if (autologin != null && !autologin.equalsIgnoreCase("Y")
                        && !autologin.equalsIgnoreCase("N")) {
                    // autologin value should be either 'Y' or 'N'
                    Logger2.info(TAG, "invalid parameter");
                    isProfileError = true;
                    sendResult(11);
                } else if (!StringUtils.isNullOrEmpty(pid) && testMode != null
                        && !testMode.equalsIgnoreCase("Y") && !testMode.equalsIgnoreCase("N")) {
                    // test value should be either 'Y' or 'N'
                    Logger2.info(TAG, "invalid parameter");
                    isProfileError = true;
                    sendResult(11);
                }

                if(!isProfileError){

                    // A missing autologin means not specified (false, false). Present means
                    // specified, with the value true only for Y; for example, autologin=N gives
                    // (true, false).
                    ProfileCredentials profileUserCredentials =  new ProfileCredentials(realm,
                            userName, domain, password , autologin != null,
                            autologin != null && autologin.equalsIgnoreCase("Y"));

                    // A missing pin becomes an empty string, and test mode is true only for Y.
                    ProvisionManager.ProvisionStatus status = ProvisionManager.getInstance(getApplicationContext())
                            .doProvision(pid, (pin != null) ? pin : "", "",
                                    (testMode != null)?testMode.equalsIgnoreCase("Y"):false,
                                    profileUserCredentials, broadcastStatus, ActivationMode.URL_DRIVEN);

                    // Maps immediate statuses to codes: busy gives 34 in silent mode, without
                    // stopping the service, or 1 otherwise; invalid profile gives 10; not possible
                    // gives 32; success gives 0. Any other status sends nothing here and leaves
                    // the result to onProvisionCallback. Success also sets isProfileError, so the
                    // flag effectively means "result already sent" and triggers stopSelf.
                    if(status == ProvisionManager.ProvisionStatus.STATUS_BUSY){
                        if (silentMode) {
                            sendResult(34);
                        } else {
                            sendResult(1);
                            isProfileError = true;
                        }
                    }else if(status == ProvisionManager.ProvisionStatus.STATUS_INVALID_PROFILE) {
                        sendResult(10);
                        isProfileError = true;
                    }else if(status == ProvisionManager.ProvisionStatus.STATUS_NOT_POSSIBLE) {
                        sendResult(32);
                        isProfileError = true;
                    }else if(status == ProvisionManager.ProvisionStatus.STATUS_PROVISION_SUCCESSFUL) {
                        sendResult(0);
                        isProfileError = true;
                    }
                }
                // Ends the service once this request has sent its result.
                if(isProfileError) {
                    stopSelf();
                }
            }
        }
    }

    /**
     * Logic to handle provisioning result
     * @param omProvisionEvent provisioning event
     */
    @Override
    public void onProvisionCallback(OMProvisionEvent omProvisionEvent) {
        // Serializes callbacks on this instance. Only PROVISION_COMPLETED sends a result and stops
        // the service; other states are only logged.
        synchronized (this) {
            ProvisionManager.ProvisionState provisionState = omProvisionEvent.provisionState;
            ProvisionManager.ProvisionResult result = omProvisionEvent.provisionResult;
            Logger2.info(TAG , "state:", provisionState, "result:", result);
            if (provisionState == ProvisionManager.ProvisionState.PROVISION_COMPLETED) {
                int resultCode;
                // Codes are chosen by enum ordinal, so they depend on the declaration order of
                // ProvisionResult; reordering its constants changes the code sent. For example,
                // ordinal 5 or 7 gives 23, and an unlisted ordinal such as 0 or 2 gives 1.
                switch (result.ordinal()) {
                    case 1:
                        resultCode = 0;
                        break;
                    case 3:
                        resultCode = 2;
                        break;
                    case 4:
                        resultCode = 10;
                        break;
                    case 5:
                    case 7:
                        resultCode = 23;
                        break;
                    case 6:
                        resultCode = 20;
                        break;
                    case 8:
                        resultCode = 21;
                        break;
                    case 9:
                        resultCode = 22;
                        break;
                    case 10:
                        resultCode = 30;
                        break;
                    case 11:
                        resultCode = 31;
                        break;
                    case 12:
                        resultCode = 32;
                        break;
                    case 13:
                    case 14:
                        resultCode = 33;
                        break;
                    default:
                        resultCode = 1;
                        break;
                }
                sendResult(resultCode);
                stopSelf();
            }
        }
    }

    /**
     * In silent mode the result stays inside the app through LocalBroadcastManager; otherwise it
     * goes out as an ordinary context broadcast.
     */
    public final void sendResult(int resultCode) {
        Intent resultIntent = new Intent(resultAction);
        resultIntent.putExtra(extraResult, resultCode);
        if (silentMode) {
            Logger2.info(TAG,"Notifying Provision Result in Silent Mode "+resultCode);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(resultIntent);
        } else {
            sendBroadcast(resultIntent);
        }
    }
    @Override
    public void onCreate() {
        // The EventBus registration delivers onProvisionCallback for the whole life of the service
        // and is removed in onDestroy.
        receiver.register(this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        receiver.unregister();
        super.onDestroy();
    }
}
