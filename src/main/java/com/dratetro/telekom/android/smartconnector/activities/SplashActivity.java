/*
 * Shows the splash screen, runs the tutorial once, finds an activation token and waits for
 * activation replies before it opens MainActivity. Each of onCreate, onStart and onPostCreate runs
 * isDeviceCompromised, and a positive result stops the normal start-up path. After the tutorial,
 * onStart takes the token from the stored preference, the Play install referrer or the launch
 * intent, and passes it to activate. activate starts SDK activation and a device-validation call,
 * and records their progress in sdkStatus and serverStatus. openNextScreen reads both fields and
 * does nothing while either is still PENDING, so every reply path must update its field and call
 * it again.
 */
package com.dratetro.telekom.android.smartconnector.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.dratetro.telekom.android.smartconnector.Account;
import com.dratetro.telekom.android.smartconnector.App;
import com.dratetro.telekom.android.smartconnector.networking.ManagedConnectivity;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.activation.SMCActivation;
import com.scottyab.rootbeer.RootBeerNative;
import com.telekom.premiumwifi.R;

import app.diagnostics.PrefKey;
import app.inflight.network.AccountCallback;
import app.inflight.network.InflightAccountHandler;
import app.inflight.network.SdkKeysHandler;
import app.inflight.network.TokenHandler;
import app.diagnostics.referral.ActivationHelper;
import app.diagnostics.ui.DeviceValidationCallback;
import app.hotspot.HotspotSdk;
import app.root.RootBinaryPaths;
import app.root.RootDetector;
import app.root.log.RootLog;
import app.util.AppHelpers;

import retrofit2.Call;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Displays an icon, relevant product information and performs passive SDK activation.
 */
public class SplashActivity extends AppCompatActivity implements SMCActivation.ISCActivationListener, InstallReferrerStateListener
{
    /**
     * Describes the replies that were received from the ACA server or SmartConnect SDK.
     */
    public enum ActivationStatus
    {
        /**
         * Activation/validation has just been initiated.
         */
        PENDING,
        /**
         * No reply has been received for the activation/validation.
         */
        NO_REPLY,
        /**
         * Activation/validation was initiated and a negative response has been received.
         */
        REPLY_NEGATIVE,
        /**
         * Activation/validation was initiated and a positive response has been received.
         */
        REPLY_POSITIVE,
        /**
         * Activation/validation was initiated and an error reply has been received.
         */
        REPLY_ERROR,
        /**
         * The service was already activated and does not need to be activated again.
         */
        UNNECESSARY,
    }

    /**
     * Created with the thread that constructs the activity; only used to delay hideSystemUi.
     */
    public final Handler handler = new Handler();
    public View fullscreenContent;
    public InstallReferrerClient installReferrerClient;
    /**
     * Set once the upgrade prompt has been scheduled, so a later call of openNextScreen cannot
     * start a second Play store redirect.
     */
    public boolean upgradeShown = false;
    /**
     * Both stay null when activate got no token, and openNextScreen reads two nulls as nothing
     * having been attempted.
     */
    public ActivationStatus sdkStatus = null, serverStatus = null;

    /**
     * A null token skips all network work and goes straight to openNextScreen. Otherwise it sets
     * sdkStatus from the SDK path, fires three account calls, and sets serverStatus to PENDING for
     * the device-validation call.
     */
    public final void activate(String acaToken)
    {
        if (acaToken == null)
        {
            // A zero delay still posts to the message queue, so openNextScreen runs after the
            // current callback returns rather than inside it.
            new Handler().postDelayed(this::openNextScreen, 0);
        }
        else
        {
            Context context = getBaseContext();
            // Stays NO_REPLY only if initialization throws SMCException, because every other path
            // assigns PENDING or UNNECESSARY.
            ActivationStatus status = ActivationStatus.NO_REPLY;

            String smcKey = PrefKey.SDK_KEY_IPASS_SMARTCONNECT.getStringValue(context);
            String locKey = PrefKey.SDK_KEY_IPASS_LOCATION.getStringValue(context);
            // If either stored SDK key is missing, the keys are fetched first, and SdkKeysHandler
            // receives this activity along with the token. No SDK is initialized on this path.
            if (smcKey == null || locKey == null)
            {
                ManagedConnectivity connectivity = ManagedConnectivity.Factory.getManagedConnectivity();
                connectivity.getSDKKeys(new ManagedConnectivity.Token(acaToken))
                        .enqueue(new SdkKeysHandler(context, this, acaToken));
                status = ActivationStatus.PENDING;
            }
            else
            {
                try
                {
                    HotspotSdk.initialize(locKey, null, context.getApplicationContext(), context.getString(R.string.app_name));
                    SolleVel.initialize(smcKey, context);
                    // An already activated SDK expects no listener callback, so it is marked
                    // UNNECESSARY and is never PENDING.
                    if (!SolleVel.isActivated())
                    {
                        status = ActivationStatus.PENDING;
                        ActivationHelper.startActivation(acaToken, this);
                    }
                    else
                    {
                        status = ActivationStatus.UNNECESSARY;
                    }
                }
                catch (SMCException e)
                {
                    Log.e(ActivationHelper.class.getCanonicalName(), "Failed to activate SmartConnect SDK", e);
                }
            }
            // Assigned after the branch so that all three outcomes (PENDING, UNNECESSARY,
            // NO_REPLY) land in sdkStatus.
            sdkStatus = status;

            App app = (App) getApplication();
            ManagedConnectivity connectivity = ManagedConnectivity.Factory.getManagedConnectivity();
            ManagedConnectivity.Token token = new ManagedConnectivity.Token(acaToken);

            // These three calls are independent of activation state, and their handlers receive
            // the App rather than this activity.
            Call<Account> validTimesCall = connectivity.validTimes(token);
            Call<ManagedConnectivity.Token> jwTokenCall = connectivity.getJwToken(token);
            Call<ManagedConnectivity.InflightAccount> inflightAccountCall = connectivity.getInflightAccount(token);

            jwTokenCall.enqueue(new TokenHandler(app));
            validTimesCall.enqueue(new AccountCallback(app));
            inflightAccountCall.enqueue(new InflightAccountHandler(app));

            Call<ManagedConnectivity.DeviceValidation> call = ManagedConnectivity.Factory.getManagedConnectivity().updateDevice(new ManagedConnectivity.UserDevice(getBaseContext(), acaToken));
            // Set before enqueueing so that openNextScreen, reached through any SDK reply, keeps
            // waiting for the device-validation reply.
            serverStatus = ActivationStatus.PENDING;
            call.enqueue(new DeviceValidationCallback(this));
        }
    }

    /**
     * Checks the device for signs of root access.
     *
     * @return True to block the app, which cannot be used on a rooted device.
     */
    public final boolean isDeviceCompromised()
    {
        // Returns true at the first check that matches and skips the rest. The checks run in
        // order: two lists of root packages, an su binary, build properties, read-write system
        // mounts, test-keys tags, `which su`, a native su probe, and a magisk binary.
        RootDetector rootDetector = new RootDetector(this);

        ArrayList<String> suspiciousPaths = new ArrayList<>();
        suspiciousPaths.addAll(Arrays.asList(RootBinaryPaths.binaryPaths));
        if (rootDetector.hasRootPackages(suspiciousPaths))
            return true;
        suspiciousPaths.clear();
        suspiciousPaths.addAll(Arrays.asList(RootBinaryPaths.extraBinaryPaths));
        if (rootDetector.hasRootPackages(suspiciousPaths))
            return true;

        if (rootDetector.checkForBinary("su"))
            return true;

        // Reused as the result flag for both the getprop check and the mount check.
        boolean isDebug = false;
        Map<String, String> buildProperties = new HashMap<>();
        buildProperties.put("ro.debuggable", "1");
        buildProperties.put("ro.secure", "0");
        String[] list = null;
        try
        {
            Process process = Runtime.getRuntime().exec("getprop");
            InputStream inputStream = process.getInputStream();
            if (inputStream!=null) {
                // The "\A" delimiter matches only at input start, so next() returns the whole
                // output as one token. Empty output throws NoSuchElementException, which is
                // caught, and list then stays null.
                Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
                String output = scanner.next();
                list = output.split("\n");
            }
        }catch (IOException | NoSuchElementException e) {
            e.printStackTrace();
        }
        if(list!=null){
            for(String line : list){
                for(String key : buildProperties.keySet()) {
                    // For example, the line "[ro.secure]: [0]" contains the key ro.secure and the
                    // bracketed value "[0]", so it sets isDebug. The test matches substrings, not
                    // exact fields.
                    if (line.contains(key)) {
                        String value = "[" + buildProperties.get(key) + "]";
                        if (line.contains(value)) {
                            RootLog.verbose(key + " = " + value + " detected!");
                            isDebug = true;
                        }
                    }
                }
            }
        }
        if (isDebug)
            return true;

        list = null;
        try
        {
            Process process = Runtime.getRuntime().exec("mount");
            InputStream inputstream = process.getInputStream();
            if (inputstream!=null) {
                Scanner mount = new Scanner(inputstream).useDelimiter("\\A");
                String output = mount.next();
                list = output.split("\n");
            }
        }catch (IOException | NoSuchElementException e) {
            e.printStackTrace();
        }
        if(list!=null){
            for(String line:list){
                // Split lines into parts
                String[] args = line.split(" ");
                if (args.length < 4) {
                    // If we don't have enough options per line, skip this and log an error
                    RootLog.error("Error formatting mount line: " + line);
                    continue;
                }

                String mountPoint = args[1];
                String mountOptions = args[3];

                for (String pathToCheck : RootBinaryPaths.mountPaths) {
                    // Split options out and compare against "rw"
                    if (mountPoint.equalsIgnoreCase(pathToCheck))
                        for (String option : mountOptions.split(","))
                            if (option.equalsIgnoreCase("rw")) {
                                RootLog.verbose(pathToCheck + " path is mounted with rw permissions! " + line);
                                isDebug = true;
                                // This break leaves only the option loop; the remaining mount
                                // paths are still compared, but the result is already true.
                                break;
                            }
                }
            }
        }
        if (isDebug)
            return true;

        // Builds whose TAGS contain "test-keys" are treated as compromised.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
            return true;

        boolean possibleRoot = false;
        Process process = null;
        try
        {
            // `which su` prints a path only when su is found, so any line of output counts as a
            // hit. Errors, including a missing `which`, leave possibleRoot false.
            process = Runtime.getRuntime().exec(new String[] { "which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            possibleRoot = in.readLine() != null;
        }
        catch (Throwable t)
        {
            // Do Nothing
        }
        finally
        {
            // Destroyed in finally so the child process is released even when reading fails.
            if (process != null)
                process.destroy();
        }
        if (possibleRoot)
            return true;

        boolean available = false;
        // If the native library is not loaded, the native probe is skipped and available stays
        // false.
        if (!new RootBeerNative().wasNativeLibraryLoaded())
        {
            RootLog.error("We could not load the native library to test for root");
        }
        else
        {
            // Builds one candidate path per prefix in RootBinaryPaths.pathPrefixes, each combined
            // with "su", for the native probe.
            String[] paths = new String[RootBinaryPaths.pathPrefixes.length];
            for (int i = 0; i < paths.length; i++)
                paths[i] = AppHelpers.appendTwoStrings(new StringBuilder(), RootBinaryPaths.pathPrefixes[i], "su");
            RootBeerNative rootBeerNative = new RootBeerNative();
            try
            {
                rootBeerNative.setLogDebugMessages(rootDetector.enabled);
                // Any positive count from the native check counts as root.
                available = rootBeerNative.checkForRoot(paths) > 0;
            }
            catch (UnsatisfiedLinkError e)
            {
                // Do Nothing
            }
        }
        if (available)
            return true;

        if (rootDetector.checkForBinary("magisk"))
            return true;

        return false;
    }

    /**
     * Acts only when the tutorial has been shown, the activity is not finishing and neither status
     * is PENDING. There are four outcomes. If the SDK reply is positive or unnecessary and the
     * server reply is positive or absent, it opens MainActivity, with a success snackbar only
     * after a fresh activation. A negative server reply shows an upgrade prompt and opens the
     * store. A partial or error outcome shows a no-response message and stays on the splash.
     * Otherwise it opens MainActivity on the account section with a failure snackbar. For example,
     * sdk UNNECESSARY with server REPLY_ERROR gives the no-response message. With both statuses
     * null, the flow reaches the last branch.
     */
    public final void openNextScreen()
    {
        if (PrefKey.TUTORIAL_SHOWN.getBooleanValue(getBaseContext()))
        {
            Intent intent = new Intent(this, MainActivity.class);

            if (!isFinishing())
                if (!Arrays.asList(new ActivationStatus[] {sdkStatus, serverStatus}).contains(ActivationStatus.PENDING))
                {
                    if (Arrays.asList(new ActivationStatus[] {ActivationStatus.REPLY_POSITIVE, ActivationStatus.UNNECESSARY}).contains(sdkStatus)
                            && Arrays.asList(new ActivationStatus[] {ActivationStatus.NO_REPLY, ActivationStatus.REPLY_POSITIVE}).contains(serverStatus))
                    {
                        // UNNECESSARY passes the same test but gets no snackbar, because nothing
                        // new was activated.
                        if (sdkStatus == ActivationStatus.REPLY_POSITIVE)
                            intent.putExtra("snackbar_resource", R.string.msg_sdk_activation_success);
                    }
                    else if (serverStatus == ActivationStatus.REPLY_NEGATIVE && !upgradeShown)
                    {
                        upgradeShown = true;
                        AppCompatImageView icon = findViewById(R.id.icon);
                        icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.wifi_off));
                        ((TextView) findViewById(R.id.caption)).setText(R.string.upgrade_required_caption);
                        ((TextView) findViewById(R.id.text)).setText(R.string.upgrade_required_text);
                        new Handler().postDelayed(
                                () -> {
                                    String applicationId = getPackageName();
                                    try
                                    {
                                        // Tries the market: scheme first and falls back to the
                                        // https store page when no app handles that scheme.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + applicationId)));
                                    }
                                    catch (ActivityNotFoundException e)
                                    {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + applicationId)));
                                    }
                                },
                                1000);
                        // Returns without finish(), so the upgrade message stays visible behind
                        // the store.
                        return;
                    }
                    else if (!Arrays.asList(new ActivationStatus[] {ActivationStatus.REPLY_ERROR, ActivationStatus.REPLY_NEGATIVE}).contains(sdkStatus)
                            && (sdkStatus != null || serverStatus != null))
                    {
                        AppCompatImageView icon = findViewById(R.id.icon);
                        icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.wifi_off));
                        ((TextView) findViewById(R.id.caption)).setText(R.string.error_activation_noresponse_caption);
                        ((TextView) findViewById(R.id.text)).setText(R.string.error_activation_noresponse_text);
                        // The no-response message is left on screen; nothing here advances
                        // further.
                        return;
                    }
                    else
                    {
                        intent.putExtra("snackbar_resource", R.string.msg_sdk_activation_failed);
                        intent.putExtra("Fragment", MainActivity.Section.ACCOUNT_DATA.ordinal());
                    }

                    // finish() removes the splash from the back stack, so Back from MainActivity
                    // does not return here.
                    startActivity(intent);
                    finish();
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On a compromised device the layout is never inflated, so fullscreenContent stays null.
        // Cancelling the dialog (cancelable is true) closes every activity in the task through
        // finishAffinity. The OK button only dismisses it.
        if (isDeviceCompromised())
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.TKomDialogTheme);
            dialog.setCancelable(true);
            dialog.setTitle(R.string.device_error_rooted_caption);
            dialog.setMessage(R.string.device_error_rooted_message);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setOnCancelListener(dialogInterface -> finishAffinity());
            DialogInterface.OnClickListener onClick = (dialogInterface, i) -> dialogInterface.dismiss();
            dialog.setPositiveButton(android.R.string.ok, onClick);
            dialog.create().show();

        }
        else
        {
            setContentView(R.layout.activity_splash);

            // The force_portrait resource boolean decides whether portrait orientation is locked.
            if (getResources().getBoolean(R.bool.force_portrait))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Kept for hideSystemUi, which applies the visibility flags to this view.
            fullscreenContent = findViewById(R.id.fullscreen_content);
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected()
    {
        // Ends and drops the client once the service disconnects, so a null field means there is
        // no live connection.
        if (installReferrerClient != null)
        {
            installReferrerClient.endConnection();
            installReferrerClient = null;
        }
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode)
    {
        // On OK the token is taken from the Play referrer, then from the stored preference, then
        // from the launch intent, in that order. Any non-null value from the first two is stored,
        // and the connection is ended after activate. A RemoteException is only logged. All other
        // response codes use the launch intent alone.
        switch (responseCode)
        {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try
                {
                    String referrer = ActivationHelper.parseReferrer(installReferrerClient.getInstallReferrer().getInstallReferrer());
                    if (referrer == null)
                        referrer = PrefKey.ACA_TOKEN.getStringValue(this);
                    if (referrer != null)
                        PrefKey.ACA_TOKEN.setValue(this, referrer);
                    if (referrer == null)
                        referrer = ActivationHelper.processReferralIntent(this, getIntent());
                    activate(referrer);
                    installReferrerClient.endConnection();
                }
                catch (RemoteException e)
                {
                    Log.w(SplashActivity.class.getCanonicalName(), "Failed to obtain Google Play referrer", e);
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
            case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
            default:
                activate(ActivationHelper.processReferralIntent(this, getIntent()));
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The checks run in priority order. The tutorial comes first, started with request code 1.
        // With no stored token, the referrer client connects and onInstallReferrerSetupFinished
        // continues the flow. Otherwise activate gets the token from the launch intent.
        if (!isDeviceCompromised())
        {
            if (!PrefKey.TUTORIAL_SHOWN.getBooleanValue(this))
                startActivityForResult(new Intent(this, TutorialActivity.class), 1);
            else if (PrefKey.ACA_TOKEN.getStringValue(this) == null)
            {
                installReferrerClient = InstallReferrerClient.newBuilder(this).build();
                installReferrerClient.startConnection(this);
            }
            else
                activate(ActivationHelper.processReferralIntent(this, getIntent()));
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Hides system UI after 200 ms, only when onCreate inflated the layout.
        if (!isDeviceCompromised())
            handler.postDelayed(this::hideSystemUi, 200);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // The icon animation is started here because an AnimationDrawable is started once the
        // window has focus; non-animated drawables are left alone.
        if (hasFocus)
        {
            AppCompatImageView icon = findViewById(R.id.icon);
            Drawable drawable = icon != null ? icon.getDrawable() : null;
            if (drawable instanceof AnimationDrawable)
                ((AnimationDrawable) drawable).start();
        }
    }

    @Override
    public void onFail(int errorCode, String errorDescription)
    {
        Log.w(SplashActivity.class.getCanonicalName(), "Failed to activate SmartConnect SDK; " + errorDescription);
        // With REPLY_NEGATIVE, openNextScreen takes the failure branch unless the server reply was
        // negative too.
        sdkStatus = ActivationStatus.REPLY_NEGATIVE;
        openNextScreen();
    }

    @Override
    public void onPostProgress()
    {
    }

    @Override
    public void onSuccess()
    {
        Log.i(SplashActivity.class.getCanonicalName(), "Activated SmartConnect SDK");
        // This REPLY_POSITIVE lets openNextScreen show the activation success snackbar.
        sdkStatus = ActivationStatus.REPLY_POSITIVE;
        openNextScreen();
    }

    public final void hideSystemUi()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        // Immersive sticky mode with hidden navigation and status bars; LAYOUT_STABLE and
        // LAYOUT_HIDE_NAVIGATION keep the content from resizing as the bars show and hide.
        fullscreenContent.setSystemUiVisibility
                (View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 is the tutorial started from onStart; it is marked shown whatever the
        // result code.
        if (requestCode == 1)
            PrefKey.TUTORIAL_SHOWN.setValue(getBaseContext(), true);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
