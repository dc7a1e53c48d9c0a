/*
 * Bottom-sheet callback bound to a MapsActivity. Its onSlide body is empty, so slide offsets are
 * received and dropped.
 */
package app.location;

import android.view.View;

import com.bramevel.ui.activity.MapsActivity;
import com.bramevel.ui.util.LSInfoBottomSheetBehavior;

public class SheetSlideListener extends LSInfoBottomSheetBehavior.BottomSheetCallback
{
	public final MapsActivity activity;
	
	public SheetSlideListener(MapsActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onSlide(View bottomSheet, float slideOffset) {
    }
}
