/*
 * Parcelable.Creator that rebuilds an OMActiveWiFiScanRequestEvent from a Parcel through its
 * Parcel constructor and allocates OMActiveWiFiScanRequestEvent arrays of the requested size, so
 * the event can cross a Parcel.
 */
package app.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;

@SuppressWarnings("unchecked")
public final class ActiveWiFiScanRequestEventCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel source)
    {
        return new OMActiveWiFiScanRequestEvent(source);
    }

    @Override
    public Object[] newArray(int size)
    {
        return new OMActiveWiFiScanRequestEvent[size];
    }
}
