package com.sollevel.events;

public class OMLocationRequestEvent extends OMEvent {

	public int priority;	
	public int interval;
	public float distance;
	public boolean oneShot;

    /**
     * Force this request. By default it is set to false
     */
    public boolean forceRequest = false;
	
	/**
	 * Leaves distance at 0 and forceRequest false; callers set them afterwards when needed.
	 */
	public OMLocationRequestEvent(int priority, int interval, boolean oneShot) {
		this.priority = priority;
		this.interval = interval;
		this.oneShot = oneShot;
	}
}
