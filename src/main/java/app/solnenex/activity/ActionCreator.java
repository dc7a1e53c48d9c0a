/*
 * Rebuilds FHISConfig.Action objects from a Parcel by handing it to the Action constructor, and
 * allocates empty typed arrays of the requested length for Parcelable unmarshalling.
 */
package app.solnenex.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.auth.fhis2.FHISConfig;

public final class ActionCreator implements Parcelable.Creator<FHISConfig.Action>
{
    @Override
    public FHISConfig.Action createFromParcel(Parcel source)
    {
        return new FHISConfig.Action(source);
    }

    @Override
    public FHISConfig.Action[] newArray(int unusedSize)
    {
        return new FHISConfig.Action[unusedSize];
    }
}
