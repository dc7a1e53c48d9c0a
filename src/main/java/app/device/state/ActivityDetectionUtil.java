package app.device.state;

import android.content.Context;

import app.events.EventCenter;
import app.receiver.EventListener;

import com.sollevel.events.DeviceMovingEvent;
import com.sollevel.events.OMActivityUpdateEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.osplugin.activity.ActivityDetection;

import java.util.List;

/**
 * Static state shared by the whole app; each activity update overwrites currentActivity and
 * isMoving.
 */
public class ActivityDetectionUtil {
	public static ActivityUpdateListener activityListener;

	public static DetectedActivity2 currentActivity;
	/**
	 * Primary activity must reach 50 to count as moving; the second-most-probable activity only
	 * needs 40.
	 */
	public static int confidenceThreshold = 50;
	public static int secondaryConfidenceThreshold = 40;
	public static Context appContext;
	public static boolean isMoving;
	/**
	 * Higher levels make fewer activity types count as moving; see isActivityMoving.
	 */
	public static int movementLevel = 1;

	/**
	 * Removes the request for activity updates
	 */
	public static void stopDetection(Context context) {
		// Creates the detector on demand, so stopping works even if detection was never started.
		if (ActivityDetection.instance == null)
			ActivityDetection.instance = new ActivityDetection(context);

		// isMoving is cleared only when stopping succeeds; otherwise the last value stays.
		if (ActivityDetection.instance.stopDetection()) {
			isMoving = false;
		}

	}

	/**
	 * Returns a boolean value indicating whether the user is moving or not
	 */
	public static boolean isMoving() {
		return isMoving;
	}

	/**
	 * returns true if value is at least threshold
	 */
	public static boolean isAtLeast(int value, int threshold) {
		return value >= threshold;
	}

	/**
	 * Receives activity updates, sets field currentActivity and the moving state
	 */
	public static class ActivityUpdateListener extends EventListener {
		@Override
		public void onEvent(OMEvent omEvent) {
			// The cast throws for any other event type, so this listener must only be subscribed
			// to OMActivityUpdateEvent.
			OMActivityUpdateEvent event = (OMActivityUpdateEvent) omEvent;
			
			// Show the current activity
			currentActivity = event
					.getDetectedActivity();
			List<DetectedActivity2> probableActivities =event.getProbableActivities();
			Logger2.debug("OM.ActivityDetectionUtil", "Activity received!"
					, String.valueOf(event.getDetectedActivity()));
			
			// First - Check if activity info is available at all
			if (currentActivity == null) {
				Logger2.error("OM.ActivityDetectionUtil",
						"activity not available");
				// No activity data is treated as not moving, and that state is still broadcast.
				isMoving = false;
			} else {
				// check if it is moving and if it is with at least the
				// confidence threshold
				isMoving = isActivityMoving(currentActivity.activity) && isAtLeast(currentActivity.confidence, confidenceThreshold);
				// Index 1 is read only when at least two probable activities exist, so a
				// single-entry or null list never throws.
				if(probableActivities!=null && probableActivities.size()>1)
				{
					DetectedActivity2 secondActivity =probableActivities.get(1);
					Logger2.debug("OM.ActivityDetectionUtil", "second activity",secondActivity.activity);
					
					// The second activity can only turn moving on. Example: primary moving at 45
					// fails 50, second moving at 42 passes 40, so the result is moving.
					if(!isMoving)
					{
						isMoving = (isActivityMoving(secondActivity.activity) && isAtLeast(secondActivity.confidence, secondaryConfidenceThreshold));	
					}
				}
			}
			Logger2.info("OM.ActivityDetectionUtil", "moving:" , isMoving());
			
			// Notify listeners of the moving state
			EventCenter.getInstance().broadcast(
					new DeviceMovingEvent(isMoving()));

		}
	}

	// Define what is moving type activities, by the activity type's position
	public static boolean isActivityMoving(app.wlan.types.DetectedActivity2 activity) {

		if (activity != null) {
			// Matches on ordinal position, so reordering ActivityType silently changes which types
			// count as moving.
			switch (activity.ordinal()) {
			// With the default movementLevel 1, ordinals 0, 1 and 7 count as moving and 6 does
			// not; at level 4 or above none do.
			case 0:
				if (movementLevel <= 3) {
					return true;
				}
				break;
			case 1:
				if (movementLevel <= 2) {
					return true;
				}
				break;
			case 6:
				if (movementLevel == 0) {
					return true;
				}
				break;
			case 7:
				if (movementLevel <= 1) {
					return true;
				}
				break;
			default:
				break;
			}
		}
		return false;
	}
}
