/*
 * Applies each animation frame's value, cast to an int color, as the background of the behavior's
 * header view, so the header follows the animator it is registered on.
 */
package e.i.e.sheet;

import android.animation.ValueAnimator;

import com.bramevel.ui.util.LSInfoBottomSheetBehavior;

public class BackgroundColorAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

	public final LSInfoBottomSheetBehavior behavior;

	public BackgroundColorAnimatorListener(LSInfoBottomSheetBehavior behavior) {
		this.behavior = behavior;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animator) {
		behavior.headerView.setBackgroundColor((int) animator.getAnimatedValue());
	}
}
