/*
 * Rebuilds FHISConfig.Actions objects from a Parcel by handing it to the Actions constructor, and
 * allocates empty typed arrays of the requested length for Parcelable unmarshalling.
 */
package app.solnenex.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.auth.fhis2.FHISConfig;

public final class ActionsCreator implements Parcelable.Creator<FHISConfig.Actions>
{
    @Override
    public FHISConfig.Actions createFromParcel(Parcel source)
    {
        return new FHISConfig.Actions(source);
    }

    @Override
    public FHISConfig.Actions[] newArray(int unusedSize)
    {
        return new FHISConfig.Actions[unusedSize];
    }
}
