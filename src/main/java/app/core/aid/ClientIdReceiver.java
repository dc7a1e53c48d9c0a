/*
 * Receives the client-ID broadcast that AidRecordManager registers it for, marks the client ID as
 * valid and starts an upload at once.
 */
package app.core.aid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.device.state.Logger2;

public class ClientIdReceiver extends BroadcastReceiver {

    public final AidRecordManager manager;

    public ClientIdReceiver(AidRecordManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The action check filters out other intents; the upload starts even if the manager last
        // recorded no connection.
        if (action != null && action.equals("com.iPass.OpenMobile.ClientIDReceived")) {
            Logger2.info(AidRecordManager.TAG, "creating record on client id received ");
            AidRecordManager.setValidClientId(manager, true);
            AidRecordManager.postRecordNow(manager);
        }
    }
}
