/*
 * Parcelable.Creator that rebuilds an OMConnectivityEvent from a Parcel through its Parcel
 * constructor and allocates OMConnectivityEvent arrays of the requested size.
 */
package app.events.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMConnectivityEvent;

@SuppressWarnings("unchecked")
public final class ConnectivityEventCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel source)
    {
        return new OMConnectivityEvent(source);
    }

    @Override
    public Object[] newArray(int size)
    {
        return new OMConnectivityEvent[size];
    }
}
