package com.sollevel.events;

/**
 * A location fix: rounded latitude and longitude as strings, the provider, the fix time and
 * the extras of the fix.
 */
public class OMLocationEvent extends OMEvent
{
	public String latitude;
	public String longitude;
	public String provider;
	public long fixTimeMillis;
	public float accuracy;
	public long elapsedRealtimeNanos;
	public double altitude;
	public float bearing;
	public float speed;

	public OMLocationEvent(String latitude, String longitude, String provider, long fixTimeMillis,
			float accuracy, long elapsedRealtimeNanos, double altitude, float bearing, float speed)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.provider = provider;
		this.fixTimeMillis = fixTimeMillis;
		this.accuracy = accuracy;
		this.elapsedRealtimeNanos = elapsedRealtimeNanos;
		this.altitude = altitude;
		this.bearing = bearing;
		this.speed = speed;
	}

	public float getAccuracy()
	{
		return accuracy;
	}

	public double getAltitude()
	{
		return altitude;
	}
}
