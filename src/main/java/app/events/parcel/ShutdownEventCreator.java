/*
 * Parcelable.Creator that rebuilds an OMShutdownEvent from a Parcel through its Parcel constructor
 * and allocates OMShutdownEvent arrays of the requested size.
 */
package app.events.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMShutdownEvent;

@SuppressWarnings("unchecked")
public final class ShutdownEventCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel source)
    {
        return new OMShutdownEvent(source);
    }

    @Override
    public Object[] newArray(int size)
    {
        return new OMShutdownEvent[size];
    }
}
