/*
 * Parcelable.Creator that rebuilds an OMWiFiNetworkChangedEvent from a Parcel through its Parcel
 * constructor and allocates OMWiFiNetworkChangedEvent arrays of the requested size, so the event
 * can cross a Parcel.
 */
package app.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;

@SuppressWarnings("unchecked")
public final class WiFiNetworkChangedEventCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel source)
    {
        return new OMWiFiNetworkChangedEvent(source);
    }

    @Override
    public Object[] newArray(int size)
    {
        return new OMWiFiNetworkChangedEvent[size];
    }
}
