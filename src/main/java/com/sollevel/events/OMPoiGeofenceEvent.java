package com.sollevel.events;

import app.geofence.GeofenceTransition;
import app.geofence.GeofencePoi;

import java.util.List;

/**
 * Event for notifying activation of geofence and provide selected details about the POIs and trigger.
 * 
 */
public class OMPoiGeofenceEvent extends OMEvent {
	
	public final GeofenceTransition transition;
	public final List<GeofencePoi> pois;

	/**
	 * Both values are final; the list is stored as a reference.
	 */
	public OMPoiGeofenceEvent(GeofenceTransition transition, List<GeofencePoi> pois) 
	{
		this.transition = transition;
		this.pois = pois;
	}
	
}
