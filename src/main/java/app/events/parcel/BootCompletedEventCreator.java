/*
 * Parcelable.Creator that rebuilds an OMBootCompletedEvent from a Parcel through its Parcel
 * constructor and allocates OMBootCompletedEvent arrays of the requested size.
 */
package app.events.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMBootCompletedEvent;

@SuppressWarnings("unchecked")
public final class BootCompletedEventCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel source)
    {
        return new OMBootCompletedEvent(source);
    }

    @Override
    public Object[] newArray(int size)
    {
        return new OMBootCompletedEvent[size];
    }
}
