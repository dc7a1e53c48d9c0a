/*
 * On click, toggles the bottom sheet between collapsed and anchored and starts the matching color
 * animation before the state change. It first records whether the sheet was anchored, reading
 * state before setState changes it.
 */
package e.i.e.sheet;

import android.view.View;

import com.bramevel.ui.util.LSInfoBottomSheetBehavior;

public class BottomSheetToggleListener implements View.OnClickListener {

	public final LSInfoBottomSheetBehavior behavior;

	public BottomSheetToggleListener(LSInfoBottomSheetBehavior behavior) {
		this.behavior = behavior;
	}

	@Override
	public void onClick(View v) {
		// the anchored state is the half-expanded one
		behavior.wasHalfExpanded = behavior.state == LSInfoBottomSheetBehavior.STATE_ANCHORED;

		// Any state other than collapsed, anchored included, leads to collapsing.
		if (behavior.state == LSInfoBottomSheetBehavior.STATE_COLLAPSED) {
			behavior.animateColors(behavior.expandedBackgroundColor, behavior.expandedTextColor);
			behavior.setState(LSInfoBottomSheetBehavior.STATE_ANCHORED);
		} else {
			behavior.animateColors(behavior.collapsedBackgroundColor, behavior.collapsedTextColor);
			behavior.setState(LSInfoBottomSheetBehavior.STATE_COLLAPSED);
		}
	}
}
