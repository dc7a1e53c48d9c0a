/*
 * Creator callbacks that rebuild LSInfoBottomSheetBehavior.SavedState from a parcel with the
 * supplied class loader, and allocate typed arrays of that state for the parceling framework.
 */
package e.i.e.sheet;

import android.os.Parcel;

import androidx.core.os.ParcelableCompatCreatorCallbacks;

import com.bramevel.ui.util.LSInfoBottomSheetBehavior;

public final class SavedStateCreator implements ParcelableCompatCreatorCallbacks<LSInfoBottomSheetBehavior.SavedState> {
	@Override
	public LSInfoBottomSheetBehavior.SavedState createFromParcel(Parcel in, ClassLoader loader) {
		return new LSInfoBottomSheetBehavior.SavedState(in, loader);
	}

	@Override
	public LSInfoBottomSheetBehavior.SavedState[] newArray(int size) {
		return new LSInfoBottomSheetBehavior.SavedState[size];
	}
}
