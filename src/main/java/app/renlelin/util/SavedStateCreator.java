package app.renlelin.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.internal.wonderlist.renlelin.RenleLin;

/**
 * Rebuilds RenleLin.SavedState from a parcel; newArray supplies typed arrays of it.
 */
public final class SavedStateCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel parcel) {
		return new RenleLin.SavedState(parcel);
	}

	@Override
	public Object[] newArray(int size) {
		return new RenleLin.SavedState[size];
	}

}
