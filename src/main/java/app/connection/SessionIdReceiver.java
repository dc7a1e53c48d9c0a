/*
 * Listens for the client-ID-received broadcast. On that action it starts dialer registration
 * through the shared ConnectionManager and then has the SessionIdManager update its client ID.
 * Intents with no action or any other action are only logged.
 */
package app.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import logging.connection.ConnectionLogger;

public class SessionIdReceiver extends BroadcastReceiver
{
    public final SessionIdManager sessionManager;

    public SessionIdReceiver(SessionIdManager sessionManager)
    {
        super();
        this.sessionManager = sessionManager;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action == null)
        {
            ConnectionLogger.info("OM.SessionIdMgr", "no action specified in the intent");
        }
        else
        {
            ConnectionLogger.info("OM.SessionIdMgr", "Received intent " + action);
            // Only this exact action string leads to any work.
            if (action.equals("com.iPass.OpenMobile.ClientIDReceived"))
            {
                // The manager is looked up with SessionIdManager's static context, not the context
                // passed to onReceive. Registration is started before the client ID is updated.
                ConnectionManager.getInstance(SessionIdManager.context).registerDS();
                this.sessionManager.updateClientId();
            }
        }
    }
}
