/*
 * Parcelable.Creator that rebuilds an OMActiveWiFiScanEndRequestEvent from a Parcel through its
 * Parcel constructor and allocates OMActiveWiFiScanEndRequestEvent arrays of the requested size,
 * so the event can cross a Parcel.
 */
package app.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.wifi.OMActiveWiFiScanEndRequestEvent;

@SuppressWarnings("unchecked")
public final class ActiveWiFiScanEndRequestEventCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel source)
    {
        return new OMActiveWiFiScanEndRequestEvent(source);
    }

    @Override
    public Object[] newArray(int size)
    {
        return new OMActiveWiFiScanEndRequestEvent[size];
    }
}
