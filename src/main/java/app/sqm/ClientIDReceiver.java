package app.sqm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.device.state.Logger2;
import app.device.state.NamedThread;

/**
 * Listens through LocalBroadcastManager for the client ID broadcast and then sends the SQM client
 * record, which is skipped while no client ID is known.
 */
public class ClientIDReceiver extends BroadcastReceiver {

    public final SqmClientHelper owner;

    public ClientIDReceiver(SqmClientHelper owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals("com.iPass.OpenMobile.ClientIDReceived")) {
            Logger2.i("OM.SQMClientHelper", "client id received, sending client record");
            new NamedThread(new Runnable() {
                @Override
                public void run() {
                    owner.sendClientRecord();
                }
            }, "OM.SQMClientRecordSender").start();
        }
    }
}
