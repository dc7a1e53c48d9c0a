/*
 * Parcelable.Creator that rebuilds an OMWiFiRssiEvent from a Parcel through its Parcel constructor
 * and allocates OMWiFiRssiEvent arrays of the requested size.
 */
package app.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.wifi.OMWiFiRssiEvent;

@SuppressWarnings("unchecked")
public final class WiFiRssiEventCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel source)
    {
        return new OMWiFiRssiEvent(source);
    }

    @Override
    public Object[] newArray(int size)
    {
        return new OMWiFiRssiEvent[size];
    }
}
