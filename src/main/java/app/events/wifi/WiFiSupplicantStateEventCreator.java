/*
 * Parcelable.Creator that rebuilds an OMWiFiSupplicantStateEvent from a Parcel through its Parcel
 * constructor and allocates OMWiFiSupplicantStateEvent arrays of the requested size, so the event
 * can cross a Parcel.
 */
package app.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;

@SuppressWarnings("unchecked")
public final class WiFiSupplicantStateEventCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel source)
    {
        return new OMWiFiSupplicantStateEvent(source);
    }

    @Override
    public Object[] newArray(int size)
    {
        return new OMWiFiSupplicantStateEvent[size];
    }
}
