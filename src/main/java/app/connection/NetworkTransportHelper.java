/*
 * Picks one NetworkTransport implementation by SDK level and exposes it through a lazily created
 * shared instance. The constructor chooses the SDK 23 transport for level 23 and up, the SDK 21
 * transport for 21–22, and the no-op legacy transport below that. bindProcessToNetwork and
 * getTransportNetwork delegate to the chosen transport.
 */
package app.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import app.device.state.DeviceInfoUtil;
import app.wlan.types.TransportNetwork;
import logging.connection.ConnectionLogger;

public class NetworkTransportHelper
{
    public NetworkTransport transport = null;
    public static String TAG = "OM.NetworkTransportHelper";
    public static NetworkTransportHelper instance;
    /**
     * Implemented once per SDK range. requestNetwork starts or reuses a request, evaluate reports
     * connectivity to the system, and bindProcessToNetwork binds the process to the obtained
     * network.
     */
    public interface NetworkTransport
    {
        RequestState requestNetwork(TransportNetwork type);
        boolean evaluate(boolean mayHaveInternet);
        NetworkCapabilities getNetworkCapabilities();
        Network getTransportNetwork();
        boolean bindProcessToNetwork();
    }

    /**
     * NOT_REQUESTED means no request is pending, REQUESTED means the result will arrive through
     * callbacks, and AVAILABLE means the requested type is already bound.
     */
    public enum RequestState
    {
        NOT_REQUESTED,
        REQUESTED,
        AVAILABLE
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore ctx.
     */
    public static NetworkTransportHelper getInstance(Context ctx)
    {
        if(instance == null)
        {
            instance = new NetworkTransportHelper(ctx);
        }
        return instance;
    }

    public NetworkTransportHelper(Context context)
    {
        if (DeviceInfoUtil.getAndroidSdkVersion() >= Build.VERSION_CODES.M)
        {
            ConnectionLogger.debug(TAG, "creating NetworkTransportManager for API 23 and above");
            transport = new Api23NetworkTransport(getConnectivityManager(context));
        }
        else if (DeviceInfoUtil.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
        {
            ConnectionLogger.debug(TAG, "creating NetworkTransportManager for API 21 to 22");
            transport = new Api21NetworkTransport(getConnectivityManager(context));
        }
        else
        {
            ConnectionLogger.debug(TAG, "creating NetworkTransportManager for API lower than 21");
            transport = new LegacyNetworkTransport(getConnectivityManager(context));
        }
    }

    public final ConnectivityManager getConnectivityManager(Context context)
    {
        // getSystemService can return null, and the SDK 21 and 23 transports check for a null
        // manager before they call it.
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean bindProcessToNetwork()
    {
        // No null check is needed because each constructor branch assigns a transport.
        boolean success = transport.bindProcessToNetwork();
        ConnectionLogger.info(TAG, "bindProcessToNetwork = ", success);
        return success;
    }

    public Network getTransportNetwork()
    {
        if (transport != null)
        {
            return transport.getTransportNetwork();
        }
        else
        {
            return null;
        }
    }
}
