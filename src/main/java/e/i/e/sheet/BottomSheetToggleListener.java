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
		// states: 4 = collapsed, 6 = half expanded
		behavior.wasHalfExpanded = behavior.state == 6;

		// Collapsed goes to half expanded. Any other state collapses, and the colours animate
		// toward the target state.
		if (behavior.state == 4) {
			behavior.animateColors(behavior.expandedBackgroundColor, behavior.expandedTextColor);
			behavior.setState(6);
		} else {
			behavior.animateColors(behavior.collapsedBackgroundColor, behavior.collapsedTextColor);
			behavior.setState(4);
		}
	}
}
