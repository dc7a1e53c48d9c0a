/*
 * Rebuilds FHISConfig objects from a Parcel through the FHISConfig constructor and allocates empty
 * typed arrays of the requested length for unmarshalling.
 */
package app.solnenex.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.auth.fhis2.FHISConfig;

public final class FhisConfigCreator implements Parcelable.Creator<FHISConfig>
{
    @Override
    public FHISConfig createFromParcel(Parcel source)
    {
        return new FHISConfig(source);
    }

    @Override
    public FHISConfig[] newArray(int unusedSize)
    {
        return new FHISConfig[unusedSize];
    }
}
