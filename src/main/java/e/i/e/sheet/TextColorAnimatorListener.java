/*
 * Sets the given text view's color to each frame value of the animator it listens to; the value is
 * cast to int, so the animator must produce Integer values.
 */
package e.i.e.sheet;

import android.animation.ValueAnimator;
import android.widget.TextView;

import com.bramevel.ui.util.LSInfoBottomSheetBehavior;

public class TextColorAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

	public final TextView textView;

	public TextColorAnimatorListener(LSInfoBottomSheetBehavior behavior, TextView textView) {
		this.textView = textView;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animator) {
		textView.setTextColor((int) animator.getAnimatedValue());
	}
}
