/*
 * Parcelable.Creator that rebuilds an OMWiFiStateChangeEvent from a Parcel through its Parcel
 * constructor and allocates OMWiFiStateChangeEvent arrays of the requested size.
 */
package app.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.wifi.OMWiFiStateChangeEvent;

@SuppressWarnings("unchecked")
public final class WiFiStateChangeEventCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel source)
    {
        return new OMWiFiStateChangeEvent(source);
    }

    @Override
    public Object[] newArray(int size)
    {
        return new OMWiFiStateChangeEvent[size];
    }
}
