package com.sollevel.events;

import java.util.List;

import app.device.state.DetectedActivity2;

/**
 * A result of activity recognition: the most probable activity, all probable activities, the
 * time of the result and its wall-clock time.
 */
public class OMActivityUpdateEvent extends OMEvent
{
	public DetectedActivity2 detectedActivity;
	public List<DetectedActivity2> activities;
	public long timestamp;
	public long elapsedTime;

	public OMActivityUpdateEvent(DetectedActivity2 detectedActivity, List<DetectedActivity2> activities,
			long timestamp, long elapsedTime)
	{
		this.detectedActivity = detectedActivity;
		this.activities = activities;
		this.timestamp = timestamp;
		this.elapsedTime = elapsedTime;
	}

	public DetectedActivity2 getDetectedActivity()
	{
		return detectedActivity;
	}

	public List<DetectedActivity2> getProbableActivities()
	{
		return activities;
	}
}
