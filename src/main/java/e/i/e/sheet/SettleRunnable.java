/*
 * Defers a settling animation: it captures the behavior, view and target offset at construction
 * and, when run later, calls startSettlingAnimation with them.
 */
package e.i.e.sheet;

import android.view.View;

import com.bramevel.ui.util.LSInfoBottomSheetBehavior;

public class SettleRunnable implements Runnable {

	public final LSInfoBottomSheetBehavior behavior;
	public final View view;
	public final int settleOffset;

	public SettleRunnable(LSInfoBottomSheetBehavior behavior, View view, int settleOffset) {
		this.behavior = behavior;
		this.view = view;
		this.settleOffset = settleOffset;
	}

	@Override
	public void run() {
		behavior.startSettlingAnimation(view, settleOffset);
	}
}
