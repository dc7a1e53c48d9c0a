/*
 * Provides a NetworkTransport for SDK levels below 21 that does nothing. It never requests a
 * network and reports no network or capabilities. evaluate returns false, while
 * bindProcessToNetwork returns true, so callers treat binding as having succeeded.
 */
package app.connection;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.wlan.types.TransportNetwork;

@SuppressLint("NewApi")
public class LegacyNetworkTransport implements NetworkTransportHelper.NetworkTransport
{
    /**
     * The manager argument is not stored or used.
     */
    public LegacyNetworkTransport(ConnectivityManager connectivityManager)
    {

    }


    @Override
    public NetworkTransportHelper.RequestState requestNetwork(TransportNetwork type)
    {
        return NetworkTransportHelper.RequestState.NOT_REQUESTED;
    }

    @Override
    public boolean evaluate(boolean mayHaveInternet)
    {
        return false;
    }

    @Override
    public NetworkCapabilities getNetworkCapabilities()
    {
        return null;
    }

    @Override
    public Network getTransportNetwork()
    {
        return null;
    }

    @Override
    public boolean bindProcessToNetwork()
    {
        return true;
    }
}
