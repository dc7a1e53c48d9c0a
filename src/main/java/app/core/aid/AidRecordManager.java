/*
 * Decides when the advertising-ID record is uploaded. initialize builds the creator from the
 * configured feed URL, records whether MdsUtil or Wi-Fi reports a connection, subscribes to
 * connection results, registers for the client-ID broadcast and checks whether the stored client
 * ID counts as valid. An upload runs on a new named thread through RecordUploadTask: at launch
 * when activated and connected, on each connection while a valid client ID is known, and on each
 * client-ID broadcast. The static helpers give the listener and receiver access to the instance's
 * fields.
 */
package app.core.aid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMEvent;

import app.config.ApplicationPrefs;
import app.config.Config;
import app.events.EventCenter;
import app.receiver.EventListener;
import net.zallalio.MdsUtil;
import wifi.network.WifiUtil;
import app.device.state.Logger2;
import app.device.state.NamedThread;
import app.wlan.types.ConnectionEventType;

public class AidRecordManager {

    public static AidRecordManager instance;
    public AidRecordCreator creator;
    /**
     * Static, so RecordUploadTask can read it directly.
     */
    public static Context context;
    public boolean connected;
    public boolean hasValidClientId;
    /**
     * Created by the field initializer, so it exists before initialize registers it.
     */
    public BroadcastReceiver clientIdReceiver = new ClientIdReceiver(this);
    public static String TAG = "Contoso.AidRecordManager";

    public void initialize(Context context) {
        AidRecordManager.context = context;
        String feedUrl = Config.getInstance(AidRecordManager.context).settings.aidFeedUrl;
        creator = new AidRecordCreator(AidRecordManager.context, feedUrl);
        // Either an MdsUtil connection or a Wi-Fi connection counts as connected.
        connected = MdsUtil.isMdsConnected(context) || WifiUtil.getsInstance(context).isConnected();

        EventCenter.getInstance().subscribe(OMConnectionResultEvent.class, new ConnectionEventListener());
        // register for client id receivedEvent
        Logger2.info(TAG, "registering for client id intent");
        IntentFilter f = new IntentFilter();
        f.addAction("com.iPass.OpenMobile.ClientIDReceived");
        
        // Registered through LocalBroadcastManager, so only broadcasts sent within the app reach
        // this receiver.
        LocalBroadcastManager.getInstance(AidRecordManager.context).registerReceiver(clientIdReceiver, f);

        String clientId = ApplicationPrefs.getInstance(AidRecordManager.context).getClientID();
        // A missing ID or the exact string 00000 counts as not valid.
        if (clientId != null && clientId.compareTo("00000") != 0) {
            hasValidClientId = true;
        } else {
            hasValidClientId = false;
        }

        // if activated , upload ad id on launch
        if (ApplicationPrefs.getInstance(AidRecordManager.context).activatedState == 1) {
           if (connected) {
               startUpload();
           } else {
               Logger2.info(TAG, "not connected, pending submit ");
           }
        }
    }

    private class ConnectionEventListener extends EventListener {

        @Override
        public void onEvent(OMEvent event) {

            OMConnectionResultEvent connectionEvent = (OMConnectionResultEvent) event;
            ConnectionEventType result = connectionEvent.connectionPhase;
            // Each CONNECTED result starts a new upload when a valid client ID is known, so
            // repeated connections upload repeatedly.
            if (result == ConnectionEventType.CONNECTED) {
                AidRecordManager.setConnected(AidRecordManager.this, true);
                if (AidRecordManager.hasValidClientId(AidRecordManager.this)) {
                    AidRecordManager.postRecordNow(AidRecordManager.this);
                } else {
                    // valid client id not available
                    Logger2.error(AidRecordManager.getTag(), "valid client id not available to post record");
                }
            } else if (result == ConnectionEventType.DISCONNECTED
                    || result == ConnectionEventType.CONNECTION_FAILED) {
                // Any other phase leaves the connected flag unchanged.
                AidRecordManager.setConnected(AidRecordManager.this, false);
            }
        }
    }

    public final void startUpload() {
        // Each call starts a separate thread, which keeps the ID lookup and the network post off
        // the caller's thread; calls are not deduplicated.
        new NamedThread(new RecordUploadTask(this), "Contoso.AidRecordUpload").start();
    }

    public static boolean hasValidClientId(AidRecordManager manager) {
        return manager.hasValidClientId;
    }

    public static AidRecordCreator getCreator(AidRecordManager manager) {
        return manager.creator;
    }

    public static String getTag() {
        return TAG;
    }

    public static void postRecordNow(AidRecordManager manager) {
        manager.startUpload();
    }

    /**
     * Returns the value it was given, not the previous one.
     */
    public static boolean setValidClientId(AidRecordManager manager, boolean hasValidClientId) {
        manager.hasValidClientId = hasValidClientId;
        return hasValidClientId;
    }

    public static boolean setConnected(AidRecordManager manager, boolean connected) {
        manager.connected = connected;
        return connected;
    }
}
