/*
 * Quintic ease-out curve f(t) = (t − 1)^5 + 1, which starts fast and finishes slowly: f(0) = 0,
 * f(0.5) = 0.96875, f(1) = 1.
 */
package app.renlelin.util;

import android.view.animation.Interpolator;

public final class QuinticEaseOutInterpolator implements Interpolator {

	@Override
	public float getInterpolation(float input) {
		float result = (input - 1.0f);
		result = (float) Math.pow(result, 5.0) + 1.0f;
		return result;
	}

}
