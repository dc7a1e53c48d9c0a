/*
 * Rebuilds AuthNotification objects from a Parcel and allocates AuthNotification arrays of the
 * requested size when Android unmarshals parcels.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.auth.AuthNotification;

public final class AuthNotificationCreator implements Parcelable.Creator
{
  @Override
  public Object createFromParcel(Parcel parcel)
  {
    return new AuthNotification(parcel);
  }

  @Override
  public Object[] newArray(int size)
  {
    return new AuthNotification[size];
  }
}
