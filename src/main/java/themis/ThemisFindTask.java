package themis;

import app.connection.ConnectionManager;
import wifi.network.WiFiNetwork;
import app.events.EventCenter;
import app.themis.dns.ThemisDnsHandler;

import com.sollevel.events.OMFindThemisStatusResultEvent;

/**
 * Runs one find-status lookup through REST or DNS.
 */
public class ThemisFindTask implements Runnable
{
    public final ThemisHandler manager;

    public final ResponseBatch callback;

    public final WiFiNetwork statusRequest;

    public final ThemisDnsHandler requestHandler;

    public ThemisFindTask(ThemisHandler manager, ResponseBatch batch,
            ThemisDnsHandler handler, WiFiNetwork request)
    {
        this.manager = manager;
        callback = batch;
        requestHandler = handler;
        statusRequest = request;
    }

    /**
     * When an object implementing interface <code>Runnable</code> is used to create a thread,
     * starting the thread causes the object's <code>run</code> method to be called in that
     * separately executing thread.
     * <p>
     * The general contract of the method <code>run</code> is that it may take any action whatsoever.
     * 
     * @see java.lang.Thread#run()
     */
    @Override
    public void run()
    {
        ConnectionManager connectionManager = ConnectionManager.getInstance(manager.context);
        // When MDS is connected on home service, choose the REST path. Otherwise try the DNS path
        // and report a failed status if it could not be queried.
        if (connectionManager.isMdsConnected() && !connectionManager.isMdsRoaming())
        {
            manager.queryRest(callback, true, connectionManager.isAssociated());
        }
        else if (!manager.queryDns(requestHandler, callback, requestHandler.probeManager))
        {
            // Broadcast only when the DNS query could not be issued; this task reports nothing
            // else.
            EventCenter.getInstance().broadcast(new OMFindThemisStatusResultEvent(statusRequest, false));
        }
    }
}
