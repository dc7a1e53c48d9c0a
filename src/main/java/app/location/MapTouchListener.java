/*
 * Touch handler that feeds down, move and up events to the sliding fragment's gesture detector and
 * every event to the getRenleLin view.
 */
package app.location;

import android.view.MotionEvent;
import android.view.View;

import com.bramevel.ui.activity.MapsActivity;

public class MapTouchListener implements View.OnTouchListener
{
	public final MapsActivity activity;
	
	public MapTouchListener(MapsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP: 
				MapsActivity.getSlidingFragment(activity).gestureDetector.onTouchEvent(event);
				break;
		}
		MapsActivity.getRenleLin(activity).onTouchEvent(event);
		// Returning true marks the event as consumed, so the attached view's own touch handling
		// does not run.
		return true;
	}
}
