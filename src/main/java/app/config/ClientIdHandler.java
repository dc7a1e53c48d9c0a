/*
 * Handles two message codes on the given looper: code 1 calls triggerClientIdRequest with the
 * ApplicationPrefs instance, and code 2 delivers a received client ID in the message bundle, which
 * is stored and then announced both by a local broadcast and through EventCenter.
 */
package app.config;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.events.EventCenter;
import com.sollevel.events.OMClientIDReceivedEvent;

/**
 * Handler for client id messages.
 */
public final class ClientIdHandler extends Handler {

    public ClientIdHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(final Message msg) {
        // Any code other than 1 or 2 does nothing here.
        switch (msg.what) {
            case 1:
                ApplicationPrefs.triggerClientIdRequest(ApplicationPrefs.getInstance(ApplicationPrefs.MessageSender.context));
                break;
            case 2:
                // The ID arrives under the bundle key dialer_data_key; a null or empty value is
                // dropped, so nothing is stored or announced.
                String val = msg.getData().getString("dialer_data_key");

                if (!StringUtils.isNullOrEmpty(val)) {
                    ApplicationPrefs.setClientID(ApplicationPrefs.MessageSender.context, val);
                    // Tell everyone the new client ID if we got one
                    final Intent clientAckIntent = new Intent();
                    clientAckIntent.setAction("com.iPass.OpenMobile.ClientIDReceived");
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ApplicationPrefs.MessageSender.context).sendBroadcast(clientAckIntent);
                    Logger2.info("OM.ApplicationPrefs", "Retrieved dialer ID [" + val + "]");
                    EventCenter.getInstance().broadcast(new OMClientIDReceivedEvent(val));
                }
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
