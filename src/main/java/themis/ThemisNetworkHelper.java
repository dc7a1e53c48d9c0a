/*
 * Requests a cellular or Wi-Fi network with NET_CAPABILITY_NOT_RESTRICTED from ConnectivityManager
 * and serves as the callback for that request. requestNetwork stores the caller's ThemisMarker and
 * registers this object; onAvailable marks the network available once and hands it to the marker
 * as a ThemisRestHelper.NetworkCallback. onLost and releaseNetwork clear the state and unregister.
 * Only one request is held at a time, because a new request first unregisters the previous one,
 * and available, network, requestedType and networkCallback are shared across these calls.
 */
package themis;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import app.connection.NetworkTransportHelper.RequestState;
import app.device.state.Logger2;
import app.wlan.types.TransportNetwork;

/**
 * This class requests and releases a network transport through the connectivity manager.
 * 
 */
@TargetApi(21)
public class ThemisNetworkHelper extends ConnectivityManager.NetworkCallback
{
    /**
     * NONE means no callback is registered; both requestNetwork and releaseNetwork check it before
     * unregistering.
     */
    public TransportNetwork requestedType = TransportNetwork.NONE;

    /**
     * Set true by the first onAvailable after a request, so later onAvailable calls for that
     * request do not notify the marker again.
     */
    public Boolean available = false;

    public final Context context;

    public ConnectivityManager connectivityManager;

    public static ThemisNetworkHelper instance;

    public Network network;

    public ThemisMarker networkCallback;

    public ThemisNetworkHelper(Context context)
    {
        this.context = context;
        connectivityManager = (ConnectivityManager) (this.context.
                getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * Created on first use; later calls ignore their context argument.
     */
    public static ThemisNetworkHelper getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ThemisNetworkHelper(context);
        }
        return instance;
    }

    /**
     * The marker is notified only when one is set and the network was not already available; a
     * marker of another type than ThemisRestHelper.NetworkCallback would fail the cast with a
     * ClassCastException.
     */
    @Override
    public void onAvailable(Network network)
    {
        super.onAvailable(network);
        ThemisMarker marker = networkCallback;
        if (network != null && marker != null)
        {
            if (!available)
            {
                available = true;
                this.network = network;
                ((ThemisRestHelper.NetworkCallback) marker).OnNetworkAvailable(network);
            }
        }
    }

    /**
     * Losing the network drops the whole request, marker included, through releaseNetwork.
     */
    @Override
    public void onLost(Network network)
    {
        // releases the current network
        if (network != null)
        {
            Logger2.info("OM.ThemisNetworkTransportHelper", "onLost,", "Network:",
                    network.toString());
            super.onLost(network);
            releaseNetwork();
        }
        else
        {
            Logger2.error("OM.ThemisNetworkTransportHelper",
                    "invalid active transport network");
        }
    }

    /**
     * State is cleared before the manager check, so it is reset even when false is returned; false
     * means only that no connectivity manager was obtained.
     */
    public boolean releaseNetwork()
    {
        boolean ret = true;
        Logger2.debug("OM.ThemisNetworkTransportHelper", "releaseNetwork");
        available = false;
        this.network = null;
        networkCallback = null;
        if (connectivityManager != null)
        {
            if (requestedType != TransportNetwork.NONE)
            {
                connectivityManager.unregisterNetworkCallback(this);
                requestedType = TransportNetwork.NONE;
            }
        }
        else
        {
            ret = false;
            Logger2.error("OM.ThemisNetworkTransportHelper", "failed to get",
                    Context.CONNECTIVITY_SERVICE, "service");
        }
        return ret;
    }

    public RequestState requestNetwork(TransportNetwork t, ThemisMarker tm)
    {
        // The marker is replaced even when an existing request is reused.
        networkCallback = tm;
        // The same transport already available returns AVAILABLE without a new request, and the
        // new marker gets no onAvailable call, so callers rely on the returned state.
        if (available && requestedType == t)
        {
            return RequestState.AVAILABLE;
        }
        try
        {
            if (connectivityManager != null)
            {
                // A different or pending request is unregistered first so that only one request
                // stays registered.
                if (requestedType != TransportNetwork.NONE)
                {
                    connectivityManager.unregisterNetworkCallback(this);
                    requestedType = TransportNetwork.NONE;
                    available = false;
                    this.network = null;
                }
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                // Cellular is the default, so an unsupported type is logged and a cellular network
                // is requested anyway.
                int transportType = NetworkCapabilities.TRANSPORT_CELLULAR;
                switch (t)
                {
                    case TRANSPORT_NETWORK_CELLULAR:
                        transportType = NetworkCapabilities.TRANSPORT_CELLULAR;
                        break;
                    case TRANSPORT_NETWORK_WIFI:
                        transportType = NetworkCapabilities.TRANSPORT_WIFI;
                        break;
                    default:
                        Logger2.error("OM.ThemisNetworkTransportHelper", "unsupported type:",
                                t);
                        break;
                }
                builder.addTransportType(transportType);
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);

                NetworkRequest request = builder.build();

                if (request != null)
                {
                    Logger2.info("OM.ThemisNetworkTransportHelper", "requestNetwork:", t);
                    connectivityManager.requestNetwork(request, this);
                    // Set after requestNetwork returns; if that call throws, requestedType stays
                    // NONE and NOT_REQUESTED is returned.
                    requestedType = t;
                    return RequestState.REQUESTED;
                }
                else
                {
                    Logger2.error("not a valid network request");
                }
            }
            else
            {
                Logger2.error("OM.ThemisNetworkTransportHelper", "failed to get",
                        Context.CONNECTIVITY_SERVICE, "service");
            }
        }
        catch (Exception e)
        {
            Logger2.error("OM.ThemisNetworkTransportHelper", e.getMessage());
        }
        return RequestState.NOT_REQUESTED;
    }
}
