/*
 * Wraps an Android Network so one object can be passed in transport available and lost events.
 */
package app.connection;

import android.net.Network;

public class NetworkHolder
{
    public Network network;

    public NetworkHolder(Network network)
    {
        this.network = network;
    }
}
