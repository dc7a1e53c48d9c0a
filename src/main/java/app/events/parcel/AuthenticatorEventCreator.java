/*
 * Parcelable.Creator that rebuilds an OMAuthenticatorEvent from a Parcel through its Parcel
 * constructor and allocates OMAuthenticatorEvent arrays of the requested size.
 */
package app.events.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMAuthenticatorEvent;

@SuppressWarnings("unchecked")
public final class AuthenticatorEventCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel source)
    {
        return new OMAuthenticatorEvent(source);
    }
    @Override
    public Object[] newArray(int size)
    {
        return new OMAuthenticatorEvent[size];
    }
}
