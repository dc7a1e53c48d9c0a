/*
 * Parcelable.Creator that rebuilds an OMWiFiScanResultEvent from a Parcel through its Parcel
 * constructor and allocates OMWiFiScanResultEvent arrays of the requested size.
 */
package app.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.wifi.OMWiFiScanResultEvent;

@SuppressWarnings("unchecked")
public final class WiFiScanResultEventCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel source)
    {
        return new OMWiFiScanResultEvent(source);
    }

    @Override
    public Object[] newArray(int size)
    {
        return new OMWiFiScanResultEvent[size];
    }
}
