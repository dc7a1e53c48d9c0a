/*
 * Parcelable.Creator that rebuilds an OMScreenEvent from a Parcel through its Parcel constructor
 * and allocates OMScreenEvent arrays of the requested size.
 */
package app.events.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMScreenEvent;

@SuppressWarnings("unchecked")
public final class ScreenEventCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel source)
    {
        return new OMScreenEvent(source);
    }

    @Override
    public Object[] newArray(int size)
    {
        return new OMScreenEvent[size];
    }
}
