package com.sollevel.statemachine;

import com.sollevel.events.OMEvent;

import app.diagnostics.accumulator.Accumulator;
import app.statemachine2.StateContext;
import app.statemachine2.StatePayload;

/**
 * Base class for state machine events. Each concrete event sets the
 * StatePayload it carries.
 */
public abstract class StateMachineEvent extends OMEvent
{
	/**
	 * Each concrete event assigns this in its constructor; getPayload returns it as is.
	 */
	public StatePayload mPayload;
	public final String mName;
	public Accumulator mAccumulator;
	public StateContext mContext;

	/**
	 * Subclasses pass a fixed name string, which stays constant for the event.
	 */
	public StateMachineEvent(String name)
	{
		mName = name;
	}

	/**
	 * Returns the name of this event.
	 */
	public final String getName()
	{
		return mName;
	}

	public StatePayload getPayload()
	{
		return mPayload;
	}

    public StateContext getContext() {
	    return null;
    }

    public void setContext(StateContext context) {

	}

	/**
	 * Returns the Accumulator set for this event.
	 */
	public Accumulator getAccumulator() {
		return mAccumulator;
	}

	/**
	 * Sets the Accumulator for this event.
	 */
	public void setAccumulator(Accumulator acc) {
		mAccumulator = acc;
	}
}
