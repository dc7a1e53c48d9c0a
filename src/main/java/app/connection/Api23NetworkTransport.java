/*
 * Requests a Wi-Fi or cellular network through ConnectivityManager on SDK 23 and above and follows
 * it through the NetworkCallback methods this class overrides. requestNetwork registers this
 * object as the callback and replaces any earlier registration. onAvailable stores the granted
 * network and broadcasts an available event. onCapabilitiesChanged caches capabilities and
 * broadcasts an internet-validated event once the granted network is validated. onLost broadcasts
 * a lost event, unregisters, clears the fields and unbinds the process. evaluate forwards the
 * caller's connectivity verdict to the system, and bindProcessToNetwork binds to the network
 * stored by onAvailable.
 */
package app.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.sollevel.events.OMInternetValidatedEvent;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.events.OMTransportLostEvent;

import app.events.EventCenter;
import app.wlan.types.TransportNetwork;
import logging.connection.ConnectionLogger;

/**
 * NetworkTransportHelper constructs this class only when the SDK level is 23 or higher, and that
 * is what the suppressed API-level warnings rely on.
 */
@SuppressLint("NewApi")
public class Api23NetworkTransport extends ConnectivityManager.NetworkCallback implements NetworkTransportHelper.NetworkTransport
{
    /**
     * May be null if the system service lookup failed; requestNetwork and evaluate check for it
     * before use.
     */
    public ConnectivityManager connectivityManager;
    /**
     * Null until the first onAvailable and set back to null by onLost. onCapabilitiesChanged
     * compares incoming networks against it.
     */
    public Network transportNetwork;
    /**
     * Holds the last capabilities delivered for any network on this callback, and is null before
     * the first delivery and after onLost.
     */
    public NetworkCapabilities capabilities;
    public static String TAG = "OM.NetworkTransportManager_API23";
    /**
     * NONE means this object is not registered as a callback. Any other value is the type of the
     * active registration, and it is also the type carried by the validated event.
     */
    public TransportNetwork requestedType = TransportNetwork.NONE;
    /**
     * Set from the result of bindProcessToNetwork. Together with requestedType it lets
     * requestNetwork return AVAILABLE without a new request.
     */
    public Boolean processBound = false;
    /**
     * Wraps the network from the latest onAvailable. evaluate reports only when this is non-null.
     */
    public NetworkHolder activeHolder;

    public Api23NetworkTransport(ConnectivityManager connectivityManager)
    {
        this.connectivityManager = connectivityManager;
        this.transportNetwork = null;
    }

    @Override
    public NetworkTransportHelper.RequestState requestNetwork(TransportNetwork type)
    {
        // Repeating the request for the type that is already bound short-circuits. For example,
        // after a bound WIFI request, requestNetwork(WIFI) returns AVAILABLE, while CELLULAR falls
        // through to a fresh registration.
        if(processBound)
        {
            if(requestedType == type)
            {
                return NetworkTransportHelper.RequestState.AVAILABLE;
            }
        }
        try
        {
            if (connectivityManager != null)
            {
                int transportType;
                NetworkRequest request = null;
                NetworkRequest.Builder builder;

                // selected by TransportNetwork ordinal
                switch (type.ordinal())
                {
                    case 2:
                        transportType = NetworkCapabilities.TRANSPORT_CELLULAR;
                        break;
                    // Ordinal 1 maps to Wi-Fi and ordinal 2 to cellular. Every other ordinal is
                    // logged and requested as cellular.
                    case 1:
                        transportType = NetworkCapabilities.TRANSPORT_WIFI;
                        break;
                    default:
                        // unsupported types fall back to cellular
                        transportType = NetworkCapabilities.TRANSPORT_CELLULAR;
                        ConnectionLogger.error(TAG, "unsupported type:", type);
                }
                builder = new NetworkRequest.Builder();
                builder.addTransportType(transportType);
                // Adding NOT_RESTRICTED limits matches to unrestricted networks of the chosen
                // transport.
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
                request = builder.build();


                if(request != null)
                {
                    ConnectionLogger.info(TAG, "requestNetwork:", type);
                    // an earlier request still holds this callback, so it is unregistered first
                    if (requestedType != TransportNetwork.NONE)
                    {
                        connectivityManager.unregisterNetworkCallback(this);
                        requestedType = TransportNetwork.NONE;
                    }
                    // results arrive through the callback methods of this class
                    connectivityManager.requestNetwork(request, this);
                    // requestedType is set only after requestNetwork returns. If that call throws,
                    // the catch returns NOT_REQUESTED and no type is recorded as registered.
                    requestedType = type;
                    return NetworkTransportHelper.RequestState.REQUESTED;
                }
                else
                {
                    ConnectionLogger.error("not a valid network request");
                    return NetworkTransportHelper.RequestState.NOT_REQUESTED;
                }
            }
            else
            {
                ConnectionLogger.error(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
                return NetworkTransportHelper.RequestState.NOT_REQUESTED;
            }
        }
        catch (Exception ex)
        {
            // Any exception yields NOT_REQUESTED. If the unregister step had already run,
            // requestedType is left as NONE.
            ConnectionLogger.error(TAG, ex.getMessage());
            return NetworkTransportHelper.RequestState.NOT_REQUESTED;
        }
    }

    @Override
    public void onAvailable(Network network)
    {
        if (network != null)
        {
            ConnectionLogger.info(TAG, "onAvailable,", "Network:", network.toString());
            super.onAvailable(network);
            // A new holder is created on each availability, so the event and a later evaluate both
            // refer to the latest network.
            activeHolder = new NetworkHolder(network);
            this.transportNetwork = network;
            EventCenter.getInstance().broadcast(new OMTransportAvailableEvent(activeHolder));
        }
        else
        {
            ConnectionLogger.error(TAG, "invalid active transport network");
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
    {
        super.onCapabilitiesChanged(network, networkCapabilities);
        // Capabilities are cached for any network, but the validated event fires only for the
        // stored transport network.
        this.capabilities = networkCapabilities;
        // The event is broadcast on every capabilities update in which the stored network still
        // carries VALIDATED, so listeners can receive it more than once.
        if (this.transportNetwork.equals(network) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        {
            EventCenter.getInstance().broadcast(new OMInternetValidatedEvent(this.requestedType));
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties)
    {
        // Link property changes are only logged and change no state.
        ConnectionLogger.verbose(TAG, "onLinkPropertiesChanged,", "Network:", network.toString(), "LinkProperties:", linkProperties.toString());
        super.onLinkPropertiesChanged(network, linkProperties);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive)
    {
        ConnectionLogger.info(TAG, "onLosing,", "Network:", network.toString(), "maxMsToLive:", maxMsToLive);
        super.onLosing(network, maxMsToLive);
    }

    @Override
    public void onLost(Network network)
    {
        if (network != null)
        {
            ConnectionLogger.info(TAG, "onLost,", "Network:", network.toString());
            super.onLost(network);

            // The lost event carries a new holder for the lost network, not activeHolder, and is
            // broadcast before any state is cleared.
            EventCenter.getInstance().broadcast(new OMTransportLostEvent(new NetworkHolder(network)));

            ConnectionLogger.debug(TAG, "releaseNetwork");
            if (connectivityManager != null)
            {
                // The unregister step runs only while a request is recorded, so a second onLost
                // does not unregister again.
                if (requestedType != TransportNetwork.NONE)
                {
                    connectivityManager.unregisterNetworkCallback(this);
                    requestedType = TransportNetwork.NONE;
                    transportNetwork = null;
                }
            }
            else
            {
                ConnectionLogger.error(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
            }

            // clear the state and the process binding of the lost network
            processBound = false;
            transportNetwork = null;
            capabilities = null;
            // Binding to null removes the process binding to the lost network, which matches
            // processBound being reset above.
            connectivityManager.bindProcessToNetwork(null);
            activeHolder = null;
        }
        else
        {
            ConnectionLogger.error(TAG, "invalid active transport network");
        }
    }

    @Override
    public boolean evaluate(boolean mayHaveInternet)
    {
        // The result is true whenever the manager exists, even if no holder is active and nothing
        // is reported.
        boolean result = true;
        ConnectionLogger.debug(TAG, "evaluateNetwork");
        if (connectivityManager != null)
        {
            if (activeHolder != null)
            {
                Network network = activeHolder.network;
                // The network is identified in the log by its hashCode only.
                ConnectionLogger.info(TAG, String.format("reportNetworkConnectivity on network %d as %b", network.hashCode(), mayHaveInternet));
                // Unlike the SDK 21 variant, the caller's verdict is passed through: true reports
                // working connectivity, false reports none.
                connectivityManager.reportNetworkConnectivity(network, mayHaveInternet);
            }
            else
            {
                ConnectionLogger.error(TAG, "no active transport network");
            }
        }
        else
        {
            result = false;
            ConnectionLogger.error(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
        }
        return result;
    }

    @Override
    public NetworkCapabilities getNetworkCapabilities()
    {
        // Can be null before the first capabilities callback or after the network is lost.
        return capabilities;
    }

    @Override
    public Network getTransportNetwork()
    {
        return transportNetwork;
    }

    @Override
    public boolean bindProcessToNetwork()
    {
        // If transportNetwork is null, before onAvailable or after onLost, the process binding is
        // cleared rather than set.
        processBound = connectivityManager.bindProcessToNetwork(this.transportNetwork);
        return processBound;
    }
}
