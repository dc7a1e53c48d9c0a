/*
 * Parcelable.Creator that rebuilds an OMLocaleEvent from a Parcel through its Parcel constructor
 * and allocates OMLocaleEvent arrays of the requested size.
 */
package app.events.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMLocaleEvent;

@SuppressWarnings("unchecked")
public final class LocaleEventCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel source)
    {
        return new OMLocaleEvent(source);
    }

    @Override
    public Object[] newArray(int size)
    {
        return new OMLocaleEvent[size];
    }
}
